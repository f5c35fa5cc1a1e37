/*
 * Wraps any failure while rendering or writing a cache, with its cause.
 */
package tle.webcache;

public class MakeCacheException extends WebCacheException {

	public MakeCacheException(String message, Throwable cause) {
		super(message, cause);
	}

}
