/*
 * Carries the failed request and its exception to onFail, so the listener can tell which request
 * failed.
 */
package net.bribetra.smartmallmobile.net.request;

import net.bribetra.smartmallmobile.net.exception.RequestException;

/**
 * Handed to onFail. ex.getCode() is the HTTP status, the server's Code, 501 (offline without
 * cache) or 9999 (no response code).
 */
public class RequestFailResult {
	public RequestMessage req;
	public RequestException ex;
}
