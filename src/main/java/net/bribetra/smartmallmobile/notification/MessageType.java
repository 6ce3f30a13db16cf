/*
 * Maps a text message type to one of three int codes, ignoring case. Unknown text throws
 * IllegalArgumentException. Each call returns a new object, so compare results with toInt rather
 * than by identity.
 */
package net.bribetra.smartmallmobile.notification;

public class MessageType {
    public static final int LOGIN = 0;
    public static final int QUIT = 1;
    public static final int DATA = 2;
 
    private final int num;
 
    private MessageType(int num) {
        this.num = num;
    }
 
    public int toInt() {
        return num;
    }
 
    public static MessageType valueOf(String s) {
        s = s.toUpperCase();
        if ("LOGIN".equals(s)) {
            return new MessageType(LOGIN);
        } else if ("QUIT".equals(s)) {
            return new MessageType(QUIT);
        } else if ("DATA".equals(s)) {
            return new MessageType(DATA);
        } else {
            throw new IllegalArgumentException("Unrecognized type: " + s);
        }
    }
}
