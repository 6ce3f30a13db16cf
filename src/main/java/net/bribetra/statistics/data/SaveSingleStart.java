/*
 * Record of two strings; ORS defaults to "" while ST stays null until set, so toString on a new
 * instance gives null#. IsUploading is kept out of JSON.
 */
package net.bribetra.statistics.data;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonIgnoreProperties(value = { "IsUploading" })
@JsonPropertyOrder(alphabetic=false)
public class SaveSingleStart implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String ST;
	public String ORS = "";
	
	@JsonIgnore
	public boolean IsUploading = false;
	
	public SaveSingleStart() {
	}
	
	@Override
	public String toString() {
		return ST + "#" + ORS;
	}
}
