/*
 * One frame stored as three strings and an int LN, all written to JSON. toString joins them with
 * '#', for example a#b#c#42.
 */
package net.bribetra.statistics.data;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder(alphabetic=false)
public class SaveStackTraceElement implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String FN;
	public String CN;
	public String MN;
	public int LN;
	
	public SaveStackTraceElement() {
	}
	
	@Override
	public String toString() {
		return FN + "#" + CN + "#" + MN + "#" + LN;
	}
}
