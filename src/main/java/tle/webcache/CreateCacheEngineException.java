/*
 * Thrown when a CacheEngine cannot be built; carries message and cause.
 */
package tle.webcache;

public class CreateCacheEngineException extends WebCacheException {

	public CreateCacheEngineException(String message, Throwable cause) {
		super(message, cause);
	}

}
