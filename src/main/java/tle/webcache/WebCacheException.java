package tle.webcache;

/**
 * Checked base of the exceptions that tle.webcache throws.
 */
public class WebCacheException extends Exception {

	public WebCacheException(String message, Throwable cause) {
		super(message, cause);
	}

}
