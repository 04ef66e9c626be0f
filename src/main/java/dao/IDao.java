/*
 * Contract for the two storage operations: batch record insert and station list update.
 */
package dao;

import java.util.ArrayList;

public interface IDao {
	
	boolean insertSkate(ArrayList<String> list);
	
	boolean UpdateList(ArrayList<String> text);
	
}
