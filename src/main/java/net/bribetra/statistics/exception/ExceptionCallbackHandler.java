/*
 * Callback contract with one method that takes no arguments and returns nothing.
 */
package net.bribetra.statistics.exception;

public interface ExceptionCallbackHandler {

	/** 异常回调方法 */
	void exceptionCallback();
}
