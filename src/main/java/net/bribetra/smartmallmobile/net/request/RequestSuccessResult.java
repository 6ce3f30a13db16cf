/*
 * Pairs the finished request with its reply, so one listener can tell its requests apart.
 */
package net.bribetra.smartmallmobile.net.request;

import net.bribetra.smartmallmobile.data.json.JsonData;

/**
 * Handed to onSuccess. data is the parsed reply; it stays null for image and file downloads.
 */
public class RequestSuccessResult {
	public RequestMessage req;
	public JsonData data;
}
