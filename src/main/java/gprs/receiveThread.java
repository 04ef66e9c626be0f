/*
 * Serves one device socket: it assembles received frames, passes them to Biz and replies SUCCESS
 * or DEFEAT. A watchdog task closes the socket after 25 seconds, which makes a blocked read throw.
 * Both threads synchronize on this thread before touching client.
 */
package gprs;

import biz.Biz;
import biz.IBiz;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public class receiveThread extends Thread {
	Socket client;
	OutputStream os;
	Thread t = this;

	private static Logger logger = Logger.getLogger(receiveThread.class);
	ThreadPoolExecutor executor;

	public receiveThread(Socket socket, ThreadPoolExecutor executor) {
		client = socket;
		this.executor = executor;
	}

	IBiz biz = new Biz();
	/**
	 * These hold the frame number and the frame count parsed from the latest header.
	 */
	int frameId=0;
	int length=0;

	@Override
	public void run() {
		try {
			InputStream is = client.getInputStream();
			os = client.getOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			logger.debug("start reading...");

			ArrayList<String> list = new ArrayList<String>();
			// close the connection after a timeout
			executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(25000);
						synchronized (t) {
							if (client != null) {
								client.close();
								client = null;
							}
						}
						t.interrupt();
					} catch (InterruptedException e) {
						logger.error(e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});

			while ((len = is.read(buffer)) != -1) {
				String text = new String(buffer, 0, len);

				logger.debug(text);

				// A chunk without '*' ends the thread with no reply.
				if (!text.contains("*"))
					return;

				if (text.contains("update")) {
					text = text.substring(7);
					list.add(text);
					// The socket is closed inside insert, so the next read throws and run ends in
					// the catch.
					insert(2,list);
				} else {
					// A thirteen-character header precedes the payload; it ends with the frame's
					// number and the number of frames, two digits each.
					frameId = Integer.parseInt(text.substring(9, 11));
					length = Integer.parseInt(text.substring(11, 13));
					text = text.substring(13);
					// The last frame ends the read; an earlier one is taken only in its turn.
					if (text.endsWith("#") && length == frameId) {
						text = text.substring(0, text.length() - 1);
						list.add(text);
						break;
					} else if (text.endsWith("#") && list.size() + 1 == frameId) {
						text = text.substring(0, text.length() - 1);
						os.write("CONTINUE".getBytes());
						os.flush();
						list.add(text);
					}
				}
				
			}
			
			logger.debug(new Date(System.currentTimeMillis()));
			// This is reached on the final frame or at end of stream, and all held frames are
			// stored together.
			insert(1,list);

		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	private void insert(int type,ArrayList<String> list) throws IOException {
		if (biz.insert(type,list)) {
			os.write("SUCCESS".getBytes());
			os.flush();
			logger.debug("read finish..." + new Date(System.currentTimeMillis()));
		} else {
			os.write("DEFEAT".getBytes());
			os.flush();
		}
		// The socket stays open ten seconds after the reply, then it is closed and this thread is
		// interrupted.
		try {
			Thread.sleep(10000);
			synchronized (t) {
				if (client != null) {
					client.close();
					client = null;
				}
			}
			t.interrupt();
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
		}

	}
}
