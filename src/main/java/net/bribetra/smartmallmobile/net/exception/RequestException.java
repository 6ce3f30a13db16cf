/*
 * Request failures sorted into numbered categories and built through the static obtain factories.
 * Each factory ends in obtainException, which fills in a default message for the category and
 * appends the HTTP or server response code when one is given.
 */
package net.bribetra.smartmallmobile.net.exception;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class RequestException extends BaseException {
    private static final long serialVersionUID = 1L;

    /**
     * Category codes; they choose the default message in obtainException but are not stored in the
     * exception.
     */
    public static final int SERVER_CLOSED_EXCEPTION = 1;
    public static final int CONNECT_EXCEPTION = 2;
    public static final int SOCKET_EXCEPTION = 3;
    public static final int BIND_EXCEPTION = 4;
    public static final int CONNECT_TIMEOUT_EXCEPTION = 5;
    public static final int UNSUPPORTED_ENCODING_EXCEPTION = 6;
    public static final int SOCKET_TIMEOUT_EXCEPTION = 7;
    public static final int CLIENT_PROTOCOL_EXCEPTION = 8;
    public static final int IO_EXCEPTION = 9;
    public static final int RESPONSE_CODE_EXCEPTION = 10;
    public static final int ILLEGAL_ARGUMENT_EXCEPTION = 11;
    public static final int NO_NETWORK_EXCEPTION = 12;

    /**
     * Marks that no response code applies; obtainException then adds no suffix, and this value
     * becomes the exception's code.
     */
    public static final int NO_RESPONSE_CODE = 9999;

    public RequestException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }

    public RequestException(int code, Throwable cause) {
        super(code, cause);
    }

    public RequestException(int code, String message) {
        super(code, message);
    }

    public RequestException(int code) {
        super(code);
    }

    public static RequestException obtain(int code) {
        return obtainException(code, NO_RESPONSE_CODE, "");
    }

    public static RequestException obtain(int code, int responseCode) {
        return obtainException(code, responseCode, "");
    }

    /**
     * What an HTTP request threw, by its type: an IOException of no listed kind is IO_EXCEPTION.
     */
    public static RequestException obtain(Exception e) {
        // Checks run in this order and the first match wins; an exception matching none, even one
        // that is not an IOException, becomes IO_EXCEPTION, and none of these results carries a
        // response code.
        if (e instanceof IllegalArgumentException) {
            return obtain(ILLEGAL_ARGUMENT_EXCEPTION);
        } else if (e instanceof ConnectTimeoutException) {
            return obtain(CONNECT_TIMEOUT_EXCEPTION);
        } else if (e instanceof SocketTimeoutException) {
            return obtain(SOCKET_TIMEOUT_EXCEPTION);
        } else if (e instanceof UnsupportedEncodingException) {
            return obtain(UNSUPPORTED_ENCODING_EXCEPTION);
        } else if (e instanceof HttpHostConnectException) {
            return obtain(CONNECT_EXCEPTION);
        } else if (e instanceof ClientProtocolException) {
            return obtain(CLIENT_PROTOCOL_EXCEPTION);
        }
        return obtain(IO_EXCEPTION);
    }

    public static RequestException obtainException(int code, int responseCode, String message) {
        // Only a null or empty message gets a default; SERVER_CLOSED, CONNECT, SOCKET and BIND
        // fall to the default branch.
        if (message == null || message.equals("")) {
            switch (code) {
                case CONNECT_TIMEOUT_EXCEPTION:
                    message = "connection timeout";
                    break;
                case UNSUPPORTED_ENCODING_EXCEPTION:
                    message = "encoding exception";
                    break;
                case SOCKET_TIMEOUT_EXCEPTION:
                    message = "socket timeout";
                    break;
                case CLIENT_PROTOCOL_EXCEPTION:
                    message = "negotiation exception";
                    break;
                case IO_EXCEPTION:
                    message = "data read/write exception";
                    break;
                case RESPONSE_CODE_EXCEPTION:
                    message = "response code exception";
                    break;
                case ILLEGAL_ARGUMENT_EXCEPTION:
                    message = "illegal augument exception";
                    break;
                case NO_NETWORK_EXCEPTION:
                    message = "no network exception";
                    break;
                default:
                    message = "unknow exception";
                    break;
            }
        }

        // For example, obtain(RESPONSE_CODE_EXCEPTION, 404) yields "response code exception
        // response code exception:404".
        if (responseCode != NO_RESPONSE_CODE) {
            message = message + " response code exception:" + responseCode;
        }

        // The exception's code is the response code, not the category, so obtain(IO_EXCEPTION) has
        // code 9999 and obtain(NO_NETWORK_EXCEPTION, 501) has code 501.
        return new RequestException(responseCode, message);
    }
}
