/*
 * Groups SaveSingleEvent entries under one integer EID. The list starts empty, so a new instance
 * with EID 3 prints 3#[].
 */
package net.bribetra.statistics.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder(alphabetic=false)
public class SaveEvent implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public int EID;
	public List<SaveSingleEvent> STS;
	
	public SaveEvent() {
		STS = new ArrayList<SaveSingleEvent>();
	}
	
	@Override
	public String toString() {
		return EID + "#" + STS;
	}
}
