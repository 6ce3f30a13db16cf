/*
 * Serializes an object or a list to a JSON string with a Jackson ObjectMapper. It writes through a
 * UTF-8 generator into an in-memory byte buffer, then reads the buffer back as text. A shared
 * instance is created on the first getInstance call. Any failure is logged and yields an empty
 * string rather than an exception.
 */
package net.bribetra.smartmallmobile.data.json;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonGenerator {
	public static final String TAG = "JsonGenerator";
	private static JsonGenerator mJsonGenerator = null;
	private ObjectMapper mMapper = null; 
	
	public JsonGenerator(){
		mMapper = new ObjectMapper();
	}
	
	/**
	 * Created on the first call, then shared.
	 */
	public static JsonGenerator getInstance(){
		if(mJsonGenerator == null){
			mJsonGenerator = new JsonGenerator();
		}
		return mJsonGenerator;
	}
	
	/**
	 * 將物件資料轉成json字串
	 * @param <T> 物件的泛型
	 * @param entity 物件變數
	 * @return json字串
	 */
	public <T> String generateEntityJson(T entity){
		String jsonStr = "";
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			//取得 json產生器
			org.codehaus.jackson.JsonGenerator jsonBuilder = 
				mMapper.getJsonFactory().createJsonGenerator(bos, JsonEncoding.UTF8);
			jsonBuilder.writeObject(entity);
			
			// Converts the buffered bytes with the platform's default charset.
			jsonStr = bos.toString();
			
		}catch(JsonProcessingException e){
			Log.e(TAG, "generateEntityJson JsonProcessingException");
		}catch(Exception e){
			Log.e(TAG, "generateEntityJson Exception");
		}
		
		return jsonStr;	
	}

	/**
	 * 將物件清單資料轉成json字串
	 * @param <T> 物件的泛型
	 * @param lists 物件資料
	 * @return json字串
	 */
	public <T> String generateListJson(List<T> lists){
		// Same steps as generateEntityJson. The list is written as a JSON array of its elements.
		String jsonStr = "";
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			//取得 json產生器
			org.codehaus.jackson.JsonGenerator jsonBuilder = 
				mMapper.getJsonFactory().createJsonGenerator(bos, JsonEncoding.UTF8);
			
			jsonBuilder.writeObject(lists);
			
			jsonStr = bos.toString();
			
		}catch(JsonProcessingException e){
			Log.e(TAG, "generateListJson JsonProcessingException");
		}catch(Exception e){
			Log.e(TAG, "generateListJson Exception");
		}
		
		return jsonStr;
	}
}
