/*
 * Differs from RequestFileByGet only in the request it builds, so the network check, timeouts,
 * saving, renaming and failure reporting are all inherited. The POST goes to getUrl(), without any
 * parameters added through addParameter.
 */
package net.bribetra.smartmallmobile.net.request;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * RequestFileByGet sent as a POST: the message's parameters go in the body as RequestDataByPost
 * sends them, and the reply is saved to the local file.
 */
public class RequestFileByPost extends RequestFileByGet {
	public static final String TAG = "RequestFileByPost";

	private static final long serialVersionUID = 5L;

	public RequestFileByPost(RequestMessage _message, BaseRequestListener _listener) {
		super(_message, _listener);
	}

	@Override
	protected HttpUriRequest createRequest() throws UnsupportedEncodingException {
		return RequestDataByPost.createPost(mMessage);
	}
}
