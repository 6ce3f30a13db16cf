package net.bribetra.smartmallmobile.grid;

import java.util.ArrayList;
import java.util.List;

public class MyBeacon {

	private int type;
	private int id;
	/**
	 * 坐标xCoord, yCoord
	 */
	private double xCoords;

	private double yCoords;
	/*
	 * 高度
	 */
	private double zCoords;
	
	/**
	 * 此信标所在的Grid数组
	 */
	private Integer[] gridArray;
	
	/**
	 * gridStr such as "12#13#20" becomes [12, 13, 20]. Only the whole string is trimmed, so spaces
	 * around '#' make parseInt throw.
	 */
	public MyBeacon(int id, double xCoords, double yCoords, double zCoords, String gridStr) {
		this.id = id;
		this.xCoords = xCoords;
		this.yCoords = yCoords;
		this.zCoords = zCoords;
		List<Integer> alist = new ArrayList<Integer>();
		String[] tmp = gridStr.trim().split("#");
		for (int i=0; i<tmp.length; i++) {
			alist.add(Integer.parseInt(tmp[i]));
		}
		gridArray = alist.toArray(new Integer[tmp.length]);
	}

	public Integer[] getGridArray() {
		return gridArray;
	}

}
