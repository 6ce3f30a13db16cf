/*
 * Holds a list of UseStay entries that the constructor creates empty.
 */
package net.bribetra.statistics.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面跳转日志
 */
public class UseData {
	public List<UseStay> mStayList;
	
	public UseData() {
		mStayList = new ArrayList<UseStay>();
	}
}
