/*
 * Record of an integer page id with enter and leave times, both null until assigned.
 */
package net.bribetra.statistics.data;

import java.io.Serializable;
import java.util.Date;

/**
 * 页面跳转日志项
 */
public class UseStay implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int mPageID;
	public Date mEnterTime;
	public Date mLeaveTime;
	
	public UseStay() {
	}
}
