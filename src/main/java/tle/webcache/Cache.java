/*
 * Holds one rendered cache: its directory, its ID, its text (returned by toString), and the file
 * timestamp that CacheEngine compares with the file to detect rewrites.
 */
package tle.webcache;

public class Cache {

    private String path;

    private String cacheID;

    private String cachedData;

    /**
     * Set by CacheUtil after each write or read; it stays 0 until then.
     */
    private long lastModified;

    Cache(String path, String cacheID, String cachedData) {
        this.path = path;
        this.cacheID = cacheID;
        this.cachedData = cachedData;
    }

    public String getPath() {
        return path;
    }

    public String getCacheID() {
        return cacheID;
    }

    /**
     *@return  cache data
     */
    public String toString() {
        return cachedData;
    }

    /**
     * it call only cacheUtil
     */
    void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     *@return lastModified
     */
    public long getLastModified() {
        return lastModified;
    }
}
