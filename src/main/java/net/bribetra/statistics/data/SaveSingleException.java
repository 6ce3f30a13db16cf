/*
 * Exception record of two strings and a list of SaveStackTraceElement frames that starts empty.
 * IsUploading is kept out of JSON in both directions. toString gives CT#C#[frames], so a#b#[] for
 * a new list.
 */
package net.bribetra.statistics.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonIgnoreProperties(value = { "IsUploading" })
@JsonPropertyOrder(alphabetic=false)
public class SaveSingleException implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String CT;
	public String C;
	public List<SaveStackTraceElement> ST;
	
	@JsonIgnore
	public boolean IsUploading = false;
	
	public SaveSingleException() {
		ST = new ArrayList<SaveStackTraceElement>();
	}
	
	@Override
	public String toString() {
		return CT + "#" + C + "#" + ST;
	}
}
