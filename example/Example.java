/*
 * Registers a cache engine named "example" over the template and cache folders given as the first
 * two arguments. It fills a map from the name=value arguments after the third, renders the cache
 * ID given as the third argument with that map, and prints the result.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import tle.webcache.CacheEngine;

/**
 * Renders a template into a cache and prints it.
 * Usage: Example templateFolder cacheFolder cacheID [name=value ...]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("tle.webcache.template.path", args[0]);
        properties.setProperty("tle.webcache.cache.path", args[1]);
        CacheEngine.createCacheEngine("example", properties);
        CacheEngine engine = CacheEngine.getCacheEngine("example");

        Map data = new HashMap();
        for (int i = 3; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            // Each pair splits at its first '=', so "a=b=c" gives key "a" and value "b=c".
            data.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
        engine.makeCache(args[2], data);
        System.out.print(engine.getCache(args[2]));
    }
}
