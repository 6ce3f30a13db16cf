/*
 * Root record of an upload batch: two integers and a string, plus four child lists. The
 * constructor sets every field to zero, an empty string or an empty list, so none is null until
 * other code assigns it.
 */
package net.bribetra.statistics.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder(alphabetic=false)
public class SaveData implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int AID;
	/** 用户唯一标识 */
	public String UID;
	/** 商城id */
	public int CID;
	/** 页面打开 */
	public List<SaveSingleStart> STRS;
	/** 页面停留时长*/
	public List<SaveStay> STYS;
	/** 事件统计*/
	public List<SaveEvent> ENTS;
	/** 异常 */
	public List<SaveSingleException> ECTS;
	
	public SaveData() {
		AID = 0;
		CID = 0;
		UID = "";
		STRS = new ArrayList<SaveSingleStart>();
		STYS = new ArrayList<SaveStay>();
		ENTS = new ArrayList<SaveEvent>();
		ECTS = new ArrayList<SaveSingleException>();
	}
	
	@Override
	public String toString() {
		// Joins the fields with '#', rendering the lists through their own toString; a new
		// instance with UID "u" gives u#0#0#[]#[]#[]#[].
		return UID + "#" + AID + "#" + CID + "#" + STRS + "#" + STYS + "#" + ENTS + "#" + ECTS;
	}
}
