/*
 * Shared string and number constants for building requests and reading their results.
 */
package net.bribetra.smartmallmobile.net.constant;

/**
 * 请求配置常量
 * 
 */
public class Constants {

	public static final String REQUEST_ACCEPT = "accept";// http请求接受的文件类型使用

	public static final String REQUEST_ACCEPT_ALL = "*/*";// http请求接受的文件类型通配使用
															// 可以接受所有类型文件
	public static final String REQUEST_POST = "POST";

	public static final String HTTP_CONTENT_LENGTH = "Content-Length";

	public static final String CONNECT_HTTPS = "https";

	// 缓存无法使用异常
	public static final int NO_CACHE = 501;

	// 请求网页不存在
	public static final int HTTP_RESPONSE_404 = 404;

	/**
	 * Net compares a message's method with GET; anything else, POST included, is sent by post.
	 */
	public static final String GET = "GET";
	public static final String POST = "POST";

	// 选用高优先级
	public static final int PRIORITY_HIGH = 3;

	// 选用中优先级
	public static final int PRIORITY_NORMAL = 2;

	// 选用低优先级
	public static final int PRIORITY_LOW = 1;

	public static final String FILE = "file";
	public static final String IMAGE = "image";
	public static final String OFILE = "ofile";
	/**
	 * Net picks a data runner only for this type; every other type goes to a file runner.
	 */
	public static final String DATA = "data";
	public static final String JSON = "Json";
	public static final String XML = "Xml";

	/**
	 * A server status code at or below this counts as success, so 100 passes and 101 fails.
	 */
	public static final int RESPONSE_SUCCESS_THRESHOLD = 100;

	public static final int CACHE_TYPE_VERSION = 0;
	public static final int CACHE_TYPE_TTL = 1;
}
