/*
 * Routes a received batch to the data layer: type 1 stores records, any other type updates the
 * list.
 */
package biz;

import dao.Dao;
import dao.IDao;

import java.util.ArrayList;

public class Biz implements IBiz {
	
	IDao dao=new Dao();
	
	@Override
	public boolean insert(int type,ArrayList<String> texts) {
		boolean flag=false;
		if(type==1)
			flag=dao.insertSkate(texts);
		else 
			flag=dao.UpdateList(texts);
		return flag;
	}
}
