/*
 * Signals a failed cache read; the one-argument constructor passes a null cause.
 */
package tle.webcache;

public class FailToGetCacheException extends WebCacheException {

	public FailToGetCacheException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public FailToGetCacheException(String message) {
		super(message, null);
	}

}
