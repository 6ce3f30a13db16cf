/*
 * Groups SaveSingleStay entries under one integer PID. The list starts empty, so a new instance
 * with PID 2 prints 2#[].
 */
package net.bribetra.statistics.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder(alphabetic=false)
public class SaveStay implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int PID;
	public List<SaveSingleStay> STS;
	
	public SaveStay() {
		STS = new ArrayList<SaveSingleStay>();
	}
	
	@Override
	public String toString() {
		return PID + "#" + STS;
	}
}
