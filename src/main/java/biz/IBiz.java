/*
 * Contract for storing a received batch of text lines, selected by a type code.
 */
package biz;

import java.util.ArrayList;

public interface IBiz {

	boolean insert(int type,ArrayList<String> texts);
}
