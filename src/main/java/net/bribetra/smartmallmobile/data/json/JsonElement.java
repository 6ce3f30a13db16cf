/*
 * Holds one node of a Jackson tree with a name. It turns scalar values into strings and walks to
 * child nodes by key or by colon-separated path the same way JsonData does, so lookups can be
 * chained.
 */
package net.bribetra.smartmallmobile.data.json;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class JsonElement {
	public static final String TAG = "JsonElement";
	private String mName = "";
	private JsonNode mNode = null;
    
	public JsonElement(JsonNode node){
		mNode = node;
	}
	public void setName(String name){
		mName = name;
	}
	public String getName(){
		return mName;
	}
	public String getValue(){
		// Branches are checked in order: ints first, then booleans, then any other number through
		// getNumberValue. Anything else falls to getTextValue, which gives null for non-text nodes
		// such as objects or arrays.
		String strValue = "";
		if(mNode.isInt()){
			strValue = "" + mNode.getIntValue();
		}else if(mNode.isBoolean()){
			strValue = "" + mNode.getBooleanValue();
		}else if(mNode.isNumber()){
			strValue = "" + mNode.getNumberValue();
		}else if(mNode.isDouble()){
			strValue = "" + mNode.getDoubleValue();
		}else{
			strValue = mNode.getTextValue();
		}
		return strValue;
	}
	
	/**
	 * Converts the child stored under name to a string. name must be a direct key of this node,
	 * because the lookup result is dereferenced with no null check.
	 */
	public String getValue(String name){
		String strValue = "";
		if(mNode.isInt()){
			strValue = "" + mNode.get(name).getIntValue();
		}else if(mNode.get(name).isBoolean()){
			strValue = "" + mNode.get(name).getBooleanValue();
		}else if(mNode.get(name).isNumber()){
			strValue = "" + mNode.get(name).getNumberValue();
		}else if(mNode.get(name).isDouble()){
			strValue = "" + mNode.get(name).getDoubleValue();
		}else{
			strValue = mNode.get(name).getTextValue();
		}
		return strValue;
	}
	
	public List<JsonElement> getArray(String name){
		List<JsonElement> list = new ArrayList<JsonElement>();
		JsonNode node = mNode;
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
			// An array yields one element per item, each named with the array's key. Any other
			// node yields a one-element list.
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
		
		if(node != null){
			je = new JsonElement(node);
			je.setName(name);
		}
		
		return je;
	}
	
}
