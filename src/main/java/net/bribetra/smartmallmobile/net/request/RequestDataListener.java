package net.bribetra.smartmallmobile.net.request;

/**
 * Callback of a data or image request, as the pages write it. It is a BaseRequestListener, so
 * both methods are called from the request's run() on a pool thread, at most one of them per
 * request; callers post to their own Handler.
 */
public interface RequestDataListener extends BaseRequestListener {
}
