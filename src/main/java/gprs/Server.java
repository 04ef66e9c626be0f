package gprs;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

/**
 * Listens on the port given as the first argument and reads each connection with a receiveThread.
 */
public class Server {

	private static Logger logger = Logger.getLogger(Server.class);

	public static void main(String[] args) throws IOException {
		// args[0] must hold the port; a missing or non-numeric argument throws before anything
		// listens.
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		// A cached pool never queues, so each connection's 25-second watchdog gets a thread at once.
		ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		logger.debug("listening on " + server.getLocalPort());
		while (true) {
			// Each accepted socket gets its own receiveThread; the loop never exits.
			new receiveThread(server.accept(), executor).start();
		}
	}
}
