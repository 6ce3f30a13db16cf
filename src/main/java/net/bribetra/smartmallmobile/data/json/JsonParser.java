/*
 * Reads JSON from a file path, an input stream or a string into a JsonData tree via a Jackson
 * ObjectMapper. The path form opens the file, reads it as UTF-8 text through
 * loadJsonByInputStream, parses it with readJsonByString and closes the file. Each step returns
 * null or an empty string instead of throwing.
 */
package net.bribetra.smartmallmobile.data.json;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonParser {
	public static final String TAG = "JsonParser";
	private static JsonParser mJsonParser = null;
	// mapper器
	private ObjectMapper mMapper = null;

	public JsonParser(){
		mMapper = new ObjectMapper();
	}
	
	public static JsonParser getInstance(){
		if(mJsonParser == null){
			mJsonParser = new JsonParser();
		}
		return mJsonParser;
	}
	

	public JsonData readJson(String path){
		JsonData jsonData = null;
		// Null when the file cannot be opened. The stream is closed here because
		// loadJsonByInputStream leaves it open.
		InputStream in = loadJsonByPath(path);
		if(in != null){
			jsonData = readJson(in);
			closeStream(in,null);
		}
		return jsonData;
	}
	public JsonData readJson(InputStream in){
		JsonData jsonData = null;
		String json = loadJsonByInputStream(in);
		// An empty or unreadable stream gives "", and so a null result.
		if(!json.equals("")){
			jsonData = readJsonByString(json);
			
		}
		return jsonData;
	}
	public JsonData readJsonByString(String json){
		JsonData jsonData = null;
		try{
			if(!json.equals("")){
				// Malformed text or a null string ends in one of the catches and returns null.
				JsonNode node = mMapper.readValue(json,JsonNode.class);
				jsonData = new JsonData(node);
			}
		}catch(JsonParseException e){
			Log.e(TAG,"JsonParseException = "+e.toString());
		}catch(JsonMappingException e){
			Log.e(TAG,"JsonMappingException = "+e.toString());
		}catch(Exception e){
			Log.e(TAG,"Exception = "+e.toString());
		}
		
		return jsonData;
	}
	
	
	private InputStream loadJsonByPath(String path){
		InputStream in = null;
		try {
			in = new FileInputStream(new File(path));
		} catch (Exception e) {
			// in is still null when the constructor throws, so this close does nothing.
			closeStream(in,null);
			in = null;
			e.printStackTrace();
		}
		return in;
	}
	
	public String loadJsonByInputStream(InputStream in){
		String json = "";
		BufferedReader bufReader = null;
		try {		
			bufReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			
			// lines are joined without separators
			while ((line = bufReader.readLine()) != null) {
				buffer.append(line);
			}
			// Empty content returns "". An I/O or encoding failure is swallowed and also returns
			// "", losing any text read so far.
			if(!(buffer.length()==0)){
				json = buffer.toString();
			}else{
				return "";
			}
			
		}catch (Exception e) {
		}
		
		return json;
	}
	
	private void closeStream(InputStream is, BufferedReader br){
		try {
			
			if (is != null) {
				is.close();
			}
			if (br != null) {
				br.close();
			}
		} catch (Exception e) {

		}
	}
	
}
