/*
 * A checked exception that carries an integer code alongside the usual message and cause; every
 * constructor sets the code, read back with getCode.
 */
package net.bribetra.smartmallmobile.net.exception;

public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;
	protected int mCode;

	public BaseException(int code) {
		super();
		this.mCode = code;
	}

	public BaseException(int code, String message) {
		super(message);
		this.mCode = code;
	}

	public BaseException(int code, String message, Throwable cause) {
		super(message, cause);
		this.mCode = code;
	}

	public BaseException(int code, Throwable cause) {
		super(cause);
		this.mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
