/*
 * Holds one beacon's id, its x, y and z coordinates, and the grid numbers it belongs to, parsed
 * from a '#'-separated string.
 */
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
	 * "3#7#12" becomes [3, 7, 12]. Only the whole string is trimmed, so a piece with inner spaces
	 * such as " 7" makes Integer.parseInt throw.
	 */
	public MyBeacon(int id, double xCoords, double yCoords, double zCoords, String gridStr) {
		this.id = id;
		this.xCoords = xCoords;
		this.yCoords = yCoords;
		this.zCoords = zCoords;
		List<Integer> gridList = new ArrayList<Integer>();
		String[] grids = gridStr.trim().split("#");
		for (int i=0; i<grids.length; i++) {
			gridList.add(Integer.parseInt(grids[i]));
		}
		gridArray = gridList.toArray(new Integer[grids.length]);
	}

	/**
	 * Returns the internal array itself, so changes made by a caller alter this beacon's grid
	 * list.
	 */
	public Integer[] getGridArray() {
		return gridArray;
	}

}
