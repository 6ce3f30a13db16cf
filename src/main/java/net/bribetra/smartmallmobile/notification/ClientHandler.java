/*
 * An Apache MINA handler turns session open and close events, and each decoded text line, into
 * calls on the app's Callback. Lines take the form "TYPE STATUS text".
 */
package net.bribetra.smartmallmobile.notification;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class ClientHandler extends IoHandlerAdapter {
    public static final String TAG = "ClientHandler";
    /**
     * App related callback for whenever a message has been received.
     */
    public interface Callback {
        void connected();
        void disconnected();
        void error(String error);
        void loggedIn();
        void loggedOut();
        void messageReceived(String message);
    }
 
    private final Callback mCallback;
 
    /**
     * Construct a new message handler with the specified callback.
     *
     * @param callback
     *          The callback that will be called when a message has been
     *          received
     */
    public ClientHandler(Callback callback) {
        mCallback = callback;
    }
 
    @Override
    public void sessionOpened(IoSession session) throws Exception {
        mCallback.connected();
    }
 
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        // At most three parts, so the text keeps its spaces: "DATA OK hi there" gives ["DATA",
        // "OK", "hi there"], which leads to messageReceived("hi there").
        final String[] result = ((String) message).split(" ", 3);
        final String status = result[1];
        // The type is parsed before the status is looked at, so an unknown type throws even on an
        // error line. A line with no space fails one step earlier, on result[1].
        final MessageType theType = MessageType.valueOf(result[0]);
 
        // OK messages
        if ("OK".equals(status)) {
            switch (theType.toInt()) {
            case MessageType.LOGIN:
                mCallback.loggedIn();
                break;
            case MessageType.QUIT:
                mCallback.loggedOut();
                break;
            case MessageType.DATA:
                if (result.length == 3) {
                    mCallback.messageReceived(result[2]);
                }
                break;
            default:
                break;
            }
        // ERROR messages
        } else if (result.length == 3) {
            mCallback.error(result[2]);
        }
    }
 
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        mCallback.disconnected();
    }
}
