/*
 * Told of each request's outcome: success data or the failure's exception.
 */
package net.bribetra.smartmallmobile.net.request;

public interface BaseRequestListener {
	public void onSuccess(RequestSuccessResult result);

	public void onFail(RequestFailResult result);
}
