/*
 * Single event entry whose JSON carries only DT and CT. Year, Month, Day and IsUploading are
 * excluded by @JsonIgnore, and IsUploading is also ignored when JSON is read back.
 */
package net.bribetra.statistics.data;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonIgnoreProperties(value = { "IsUploading" })
@JsonPropertyOrder(alphabetic=false)
public class SaveSingleEvent implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@JsonIgnore
	public int Year;
	@JsonIgnore
	public int Month;
	@JsonIgnore
	public int Day;
	
	public String DT;
	public int CT;
	
	@JsonIgnore
	public boolean IsUploading = false;
	
	public SaveSingleEvent() {
	}
	
	@Override
	public String toString() {
		return DT + "#" + CT;
	}
}
