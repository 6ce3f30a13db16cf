/*
 * Posts a prepared string as a UTF-8 HTTP body to a URL shared by all senders, reads the reply,
 * and reports the outcome through an optional listener. run executes on whatever thread hosts this
 * Runnable: it sets timeouts, sends, and requires HTTP 200. It then joins the reply body into one
 * string, parses a ResponseInfo object from it and compares its Code against a threshold. Every
 * path ends in closeStream, which closes the reply stream and shuts the client down, so an
 * instance sends at most once.
 */
package net.bribetra.statistics;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class StatisticsSend implements Runnable {

	public static final String TAG = "StatisticsSend";
	
	/**
	 * Set by StatisticsCore from the manifest meta-data statistics_url.
	 */
	private static String mUrl = "";
	
	/**
	 * Both values are milliseconds: 20 * 1000 = 20000, so twenty seconds to connect and twenty
	 * seconds of read inactivity.
	 */
	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int SOCKET_TIMEOUT = 20 * 1000;
	
	/**
	 * Reply codes at or below this count as success: Code 100 or 0 succeeds, 101 fails.
	 */
	private static final int RESPONSE_SUCCESS_THRESHOLD = 100;
	
	private String mData;
	
	private SendListener mListener;
	/**
	 * Created per instance and nulled by closeStream, so a second run throws inside the try and
	 * reports failure.
	 */
	private DefaultHttpClient mHttpClient = null;
	/**
	 * Kept as a field so closeStream in the finally block can close it whichever way run exits.
	 */
	private InputStream mInputStream = null;
	
	public static void setUrl(String url) {
		mUrl = url;
	}

	public StatisticsSend(String data, SendListener l) {
		mData = data;
		mListener = l;
		
		mHttpClient = new DefaultHttpClient();
	}
	
	@Override
	public void run() {
		
		try {
			// Timeouts go on this client's own parameters before execute, so they govern this
			// request.
			HttpParams httpParams = mHttpClient.getParams();
	        httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
	        httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
			   
			HttpPost postMethod = new HttpPost(mUrl);
			
			// The charset-name constructor can throw UnsupportedEncodingException, which the catch
			// below reports as a failure.
			StringEntity postData = new StringEntity(mData, "UTF-8");
			postMethod.setEntity(postData);
	        
			HttpResponse httpResponse = mHttpClient.execute(postMethod);
	        // Any status other than 200, including other 2xx codes, is a failure, and the body is
	        // not read.
	        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        	HttpEntity entity = httpResponse.getEntity();
	        	mInputStream = entity.getContent();
	        	String jsonStr = loadJsonByInputStream(mInputStream);
	        	// An empty body, or one whose read threw, arrives here as "" and counts as a
	        	// failure.
	        	if (!jsonStr.equals("")) {
	        		// A non-numeric Code makes Integer.parseInt throw NumberFormatException, which
	        		// the IllegalArgumentException catch reports as a failure.
	        		ResponseInfo info = getResponseInfo(jsonStr);
		        	if (info.code <= RESPONSE_SUCCESS_THRESHOLD) {
		        		resultSuccess();
		        	} else {
		        		resultFail();
		        	}
	        	} else {
	        		resultFail();
	        	}
	        	
	        } else {
	        	resultFail();
	        }
	        
		} catch (IllegalArgumentException e) {
			// Every exception branch reports the same failure; the final Exception catch covers
			// the rest, including runtime errors from parsing the reply.
			resultFail();
		} catch (ConnectTimeoutException e) {
			resultFail();
		} catch (SocketTimeoutException e) {
			resultFail();
		} catch (UnsupportedEncodingException e) {
			resultFail();
		} catch (HttpHostConnectException e) {
			resultFail();
		} catch (ClientProtocolException e) {
			resultFail();
		} catch (IOException e) {
			resultFail();
		} catch (Exception e) {
			resultFail();
		} finally {
			// This runs after the listener callback, so the listener is invoked while the stream
			// and client are still open.
			closeStream();
		}
	}
	
	/**
	 * Reads the reply line by line and concatenates the lines without separators, so lines "ab"
	 * and "cd" become "abcd". Any read error yields "", because jsonStr is assigned only after the
	 * loop ends.
	 */
	private String loadJsonByInputStream(InputStream inputStream) {
    	String jsonStr = "";
    	
    	try {			
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, HTTP.UTF_8));
			StringBuffer stringBuffer = new StringBuffer();
			
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				
				stringBuffer.append(line);
			}
			if (stringBuffer.length() == 0) {
				return "";
			}
			
			jsonStr = stringBuffer.toString();
			
		} catch (Exception e) {	}

		return jsonStr;
	}
	
	/**
	 * Parses the text into a tree and copies ResponseInfo.Code and ResponseInfo.Message into a new
	 * object. It returns null when parsing fails, after logging the exception type, or when the
	 * root has no ResponseInfo member.
	 */
	private ResponseInfo getResponseInfo(String jsonStr) {
    	ResponseInfo info = null;
    	
		JsonNode rootNode = null;
		
		try {
	        ObjectMapper mapper = new ObjectMapper();
	        rootNode = mapper.readValue(jsonStr, JsonNode.class);
		} catch (JsonParseException e) {
			Log.e(TAG, "JsonParseException");
		} catch (JsonMappingException e) {
			Log.e(TAG, "JsonMappingException");
		} catch (IOException e) {
			Log.e(TAG, "IOException");
		}
		if (rootNode != null) {
			JsonNode infoNode = rootNode.get("ResponseInfo");
			if (infoNode != null) {
				info = new ResponseInfo();
				
				JsonNode codeNode = infoNode.get("Code");
				// Code is read through asText, so both 100 and "100" in the reply parse to 100.
				info.code = Integer.parseInt(codeNode.asText());
				JsonNode messageNode = infoNode.get("Message");
				info.message = messageNode.asText();
			}
		}
        
        return info;
	}
	
	/**
	 * Both callbacks tolerate a null listener, so a sender built without one still performs the
	 * post.
	 */
	private void resultSuccess() {
		if (mListener != null) {
			mListener.onSuccess();
		}
	}
	
	private void resultFail() {
		if (mListener != null) {
			mListener.onFail();
		}
	}
	
	/**
	 * Each resource is nulled after release, so a later call does nothing further; a failed close
	 * is only logged.
	 */
	protected void closeStream() {
		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (Exception e) {
				Log.e(TAG, "input stream close failed!");
			}
			mInputStream = null;
    	}
    	if (mHttpClient != null) {
    		mHttpClient.getConnectionManager().shutdown();
    		mHttpClient = null;
    	}
	}
	
	/**
	 * Holds the two ResponseInfo members read from the reply; run decides on code alone.
	 */
	private class ResponseInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        
		public int code;
        public String message;
    }	
	
	/**
	 * Receives the outcome of run, on the thread that executes run.
	 */
	public interface SendListener {
		void onSuccess();
		void onFail();
	}
}
