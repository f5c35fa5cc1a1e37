/*
 * Maps a directory and cacheID to a file named cacheID plus ".cache", and reads and writes cache
 * text through it, in the given charset or the platform default when encoding is null. writeFile
 * and readFile both set the Cache's lastModified from the file, which CacheEngine later compares
 * with the file's current timestamp. removeFile deletes a file only when it exists and is
 * writable.
 */
package tle.webcache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CacheUtil {

    static File getFile(Cache cache) {
        return getFile(cache.getPath(), cache.getCacheID());
    }

    static File getFile(String path, String cacheID) {
        // Example: path "/c" and ID "abc" give /c/abc.cache.
        return new File(path, new StringBuffer(cacheID).append(".cache")
                .toString());

    }

    static void writeFile(Cache cache, String encoding) throws IOException {

        File file = getFile(cache);
        // Stays -1 when no file existed, so the check below keeps the new file's real timestamp.
        long lastModified = -1;
        if (file.exists()) {
            lastModified = file.lastModified();
        }
        BufferedWriter writer = null;
        try {
            if (encoding == null) {
                writer = new BufferedWriter(new FileWriter(file));
            } else {
                writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(file), encoding));
            }

            writer.write(cache.toString());
            writer.flush();

        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    //nothing to do
                }
            }
        }

        /* keep the timestamp moving forward so readers notice the rewrite */
        // The rewrite can carry a timestamp older than or equal to the previous one. Push it to
        // previous + 10 ms (5000 -> 5010) so the "<" check in getCache still sees a change.
        if (file.lastModified() <= lastModified) {
            long newLastModified = lastModified + 10;
            file.setLastModified(newLastModified);
            cache.setLastModified(newLastModified);
        } else {
            // Normal case: the cache records the file's own new timestamp.
            cache.setLastModified(file.lastModified());
        }
    }

    static Cache readFile(String path, String cacheID, String encoding)
            throws IOException {

        File file = getFile(path, cacheID);
        BufferedReader reader = null;
        // The file length in bytes is only the initial capacity, so multibyte text still fits.
        StringBuffer buffer = new StringBuffer((int) file.length());
        // The timestamp is taken before reading, so a rewrite during the read is seen later.
        long lastModified = file.lastModified();
        char[] chars = new char[512];
        int readSize = -1;

        try {
            if (encoding == null) {
                reader = new BufferedReader(new FileReader(file));
            } else {
                reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file), encoding));
            }
            // Reads 512-char chunks until end of stream.
            while ((readSize = reader.read(chars)) != -1) {
                buffer.append(chars, 0, readSize);
            }

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //nothing to do
                }
            }
        }
        // Open and read errors propagate to the caller; the reader is closed either way.
        Cache cache = new Cache(path, cacheID, buffer.toString());
        cache.setLastModified(lastModified);
        return cache;
    }

    static void removeFile(Cache cache) {
        File file = getFile(cache);
        if (file.exists()) {
            // An absent or non-writable file is left as it is, and no error is reported.
            if (file.canWrite()) {
                file.delete();
            }
        }
    }
}
