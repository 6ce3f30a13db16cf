/*
 * Wraps a parsed Jackson tree and looks up children by a key or a colon-separated path, returning
 * JsonElement wrappers named after the last key resolved.
 */
package net.bribetra.smartmallmobile.data.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class JsonData implements Serializable{
	public static final String TAG = "JsonData";
	private static final long serialVersionUID = 1L;
	private JsonNode mNode = null;
	
	public JsonData(JsonNode node){	
		mNode = node;
	}
	public JsonNode getData(){
		return mNode;
	}
	
	public List<JsonElement> getArray(String name){
		List<JsonElement> list = new ArrayList<JsonElement>();
		JsonNode node = mNode;
		// For "a:b:c" each segment is looked up in the node before it, and name ends as "c". A
		// missing segment leaves node null, so the list is empty. A single key, or one with only
		// trailing colons (which split drops), is looked up as written.
		String[] names = name.split(":");
		if(names.length>1){//node_1:node_2:node_3依節點去取得)
			for (String segment : names) {
				node = node.get(segment);
				if(node == null){
					break;
				}
				name = segment;
			}
		}else{
			node = node.get(name);
		}
		
		if(node != null){
			if(node.isArray()){
				for (int i = 0; i < node.size(); i++) {
					JsonElement je = new JsonElement(node.get(i));
					je.setName(name);
					list.add(je);
				}
			}else{
				JsonElement je = new JsonElement(node);
				je.setName(name);
				list.add(je);
			}
		}
		
		return list;
	}
	public JsonElement get(String name){
		JsonNode node = mNode;
		JsonElement je = null;
		String[] names = name.split(":");
		if(names.length>1){//node_1:node_2:node_3依節點去取得)
			for (String segment : names) {
				node = node.get(segment);
				if(node == null){
					break;
				}
				name = segment;
			}
		}else{
			node = node.get(name);
		}
		
		// Null when the key or any path segment is missing.
		if(node != null){
			je = new JsonElement(node);
			je.setName(name);
		}
		
		return je;
	}
}
