/*
 * Holds a response status: a numeric code, a message and a CodeIf string.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class ResponseInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to 0 when the response doesn't set it.
     */
    public int code;
    public String message;
    public String CodeIf;
}
