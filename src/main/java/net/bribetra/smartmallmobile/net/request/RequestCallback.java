/*
 * Callback for a result object, a failure exception, or integer progress.
 */
package net.bribetra.smartmallmobile.net.request;

public interface RequestCallback {

    public void onSuccess(Object data);

    public void onFail(Exception ex);

    public void onProgress(int progress);

}
