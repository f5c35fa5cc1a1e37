/*
 * Keeps a static registry of named engines. Each engine owns a Velocity engine that loads
 * templates from one directory, and an in-memory map of rendered caches backed by ".cache" files
 * in another directory. makeCache renders a template with a data map, writes the text to its file
 * through CacheUtil, then stores it in memory. getCache serves from memory but checks the file
 * each time: it loads a file that has no memory entry, drops the entry when the file is gone, and
 * reloads when the file's timestamp is newer. getCacheEngine returns null until createCacheEngine
 * has registered that name.
 */
package tle.webcache;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogSystem;

public class CacheEngine {

    /**
     * Keyed by engine name; creating a second engine with the same name replaces the earlier one,
     * because HashMap.put overwrites.
     */
    private static Map engineRepository = new HashMap();

    public static void createCacheEngine(String engineName, Properties property)
            throws CreateCacheEngineException {

        // The constructor can throw before the put, so a failed create leaves any earlier engine
        // with that name in place.
        CacheEngine engine = new CacheEngine(engineName, property);
        engineRepository.put(engineName, engine);
    }

    /**
     * Returns null for a name that was never created.
     */
    public static CacheEngine getCacheEngine(String engineName) {
        return (CacheEngine) engineRepository.get(engineName);
    }

    private String engineName;

    private VelocityEngine ve;

    private String cachePath;

    private String templatePath;

    private String encoding;

    /**
     * Maps cacheID to Cache; every get, put, remove and clear below runs inside
     * synchronized(repositorySync).
     */
    private Map cacheRepository = new HashMap();

    private Object repositorySync = new Object();

    private CacheEngine(String engineName, Properties property)
            throws CreateCacheEngineException {

        this.engineName = engineName;
        // Both paths are required, and a missing one throws IllegalArgumentException rather than
        // CreateCacheEngineException; encoding is optional, and null means the platform default
        // charset for templates and cache files.
        String templatePath = property
                .getProperty("tle.webcache.template.path");
        String cachePath = property.getProperty("tle.webcache.cache.path");
        if (templatePath == null) {
            throw new IllegalArgumentException(
                    "property not found:tle.webcache.template.path");
        }
        if (cachePath == null) {
            throw new IllegalArgumentException(
                    "property not found:tle.webcache.cache.path");
        }
        this.cachePath = cachePath;
        this.templatePath = templatePath;

        encoding = property.getProperty("tle.webcache.template.encoding");

        ve = new VelocityEngine();

        // Velocity's own logging is discarded.
        ve.setProperty("runtime.log.logsystem", new NullLogSystem());

        ve.setProperty("resource.loader", "file");
        ve.setProperty("file.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
        // Template names are resolved under templatePath; the loader caches parsed templates and,
        // per Velocity's setting, rechecks the files for changes every 2 seconds.
        ve.setProperty("file.resource.loader.path", templatePath);
        ve.setProperty("file.resource.loader.cache", "true");
        ve.setProperty("file.resource.loader.modificationCheckInterval", "2");

        try {
            // Any init failure is wrapped in CreateCacheEngineException, keeping the original
            // message.
            ve.init();
        } catch (Exception e) {
            throw new CreateCacheEngineException(e.getMessage(), e);
        }
    }

    public String getEngineName() {
        return engineName;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public String getCachePath() {
        return cachePath;
    }

    /**
     * when cache is not found,return value is null.<BR>
     * @param cacheID
     * @return cache
     */
    public Cache getCache(String cacheID) throws FailToGetCacheException {

        // Returns null when neither memory nor a readable file holds the ID.
        Cache cache;
        synchronized (repositorySync) {
            cache = (Cache) cacheRepository.get(cacheID);
        }
        if (cache == null) {
            /* detect new cache file exist, but first access */
            File cachedFile = CacheUtil.getFile(cachePath, cacheID);
            if (cachedFile.exists() && cachedFile.canRead()) {

                try {
                    cache = CacheUtil.readFile(cachePath, cacheID, encoding);
                    synchronized (repositorySync) {
                        cacheRepository.put(cache.getCacheID(), cache);
                    }
                    return cache;
                } catch (IOException e) {
                    throw new FailToGetCacheException(new StringBuffer(
                            "fail to read cache file:").append(cacheID)
                            .toString(), e);
                }
            }
        }

        // For an entry already in memory the file decides: a missing file removes the entry and
        // the method returns null; a newer file is reloaded. Example: stored 5000 and file 5010
        // gives a reload; stored 5000 and file 5000 returns the memory copy.
        if (cache != null) {
            File cacheFile = CacheUtil.getFile(cache);
            if (!cacheFile.exists()) {
                /*
                 * cache file was deleted: drop the cache from memory
                 */
                synchronized (repositorySync) {
                    cacheRepository.remove(cacheID);
                    cache = null;
                }
            } else if (cache.getLastModified() < cacheFile.lastModified()) {
                /*
                 * cache file was updated: reload it
                 */
                try {
                    cache = CacheUtil.readFile(cachePath, cacheID, encoding);
                    synchronized (repositorySync) {
                        cacheRepository.put(cache.getCacheID(), cache);
                    }
                } catch (IOException e) {
                    // Read failures keep the IOException as cause and put the cacheID in the
                    // message.
                    throw new FailToGetCacheException(new StringBuffer(
                            "fail to read cache file:").append(cacheID)
                            .toString(), e);
                }
            }
        }
        return cache;
    }

    /**
     * make cache with using template with same ID.
     * ex. makeCache("abc", data) -&gt; template:abc.vm -&gt; cache:abc.cache
     * @param cacheID
     * @param data
     */
    public void makeCache(String cacheID, Map data) throws MakeCacheException {
        // The template and the cache share the same ID.
        makeCache(cacheID, cacheID, data);

    }

    /**
     * make cache with specify template.
     * ex. makeCache("abc","xxx", data)
     * -&gt; template:xxx.vm -&gt;cache:abc.cache<BR>
     * 
     * @param cacheID
     * @param templateID
     * @param data
     */
    public void makeCache(String cacheID, String templateID, Map data)
            throws MakeCacheException {

        try {
            // The template name is templateID plus ".vm"; when encoding is set, the template is
            // read in that charset.
            Template template = null;

            if (encoding == null) {
                template = ve.getTemplate(new StringBuffer(templateID)
                        .append(".vm").toString());
            } else {
                template = ve.getTemplate(new StringBuffer(templateID).append(
                        ".vm").toString(), encoding);
            }

            VelocityContext context = new VelocityContext();
            // Keys are cast to String; a non-String key throws ClassCastException, which the catch
            // below turns into MakeCacheException.
            Iterator iter = data.keySet().iterator();
            while (iter.hasNext()) {
                String name = (String) iter.next();
                context.put(name, data.get(name));
            }

            StringWriter writer = new StringWriter();

            // The rendered text is collected in memory before any file is touched.
            template.merge(context, writer);

            /* write to file
             * if writing the file throws, the cache is not put into cacheRepository
             */
            Cache cache = new Cache(cachePath, cacheID, writer.toString());
            // writeFile also stamps the Cache's lastModified to match the file, so the next
            // getCache finds them equal and does not reload.
            CacheUtil.writeFile(cache, encoding);

            /* write to repository */
            synchronized (repositorySync) {
                cacheRepository.put(cache.getCacheID(), cache);
            }

        } catch (Exception e) {
            // Every failure, whether a missing template, a render error or I/O, becomes
            // MakeCacheException carrying the original message and cause.
            throw new MakeCacheException(e.getMessage(), e);
        }
    }

    /**
     * remove just specified cache.
     * @param cacheID
     */
    public void removeCache(String cacheID) {

        // Only IDs present in memory are handled; a cache file with no memory entry stays on disk.
        // The file delete runs while the lock is held.
        synchronized (repositorySync) {
            if (!cacheRepository.containsKey(cacheID)) {
                return;
            }

            Cache cache = (Cache) cacheRepository.remove(cacheID);
            CacheUtil.removeFile(cache);
        }
    }

    /**
     * remove <B>all cache in jvm</B>
     * but remain cache-file.
     * <B>please carefully use this method</B><BR>
     */
    public void removeAllCacheInMemory() {

        synchronized (repositorySync) {
            // The files remain, so a later getCache for any ID loads it again from its file.
            cacheRepository.clear();
        }
    }
}
