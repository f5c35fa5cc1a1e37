/*
 * Runs each CacheEngine job against a fresh temporary templates folder holding page.vm ("Hello
 * $name") and an empty caches folder. Each test checks both the .cache files on disk and what
 * getCache returns. setUp registers the engine "test", and the engine helper builds more named
 * engines over the same two folders, so several engines can read and write one cache folder. The
 * tests expect cache ID "page" to map to caches/page.cache and template name "page" to
 * templates/page.vm.
 */
package tle.webcache;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of tle.webcache, through CacheEngine as a caller uses it.
 */
public class CacheEngineTest {

    /**
     * The rule gives every test new folders and deletes them afterwards, so no cache file carries
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File templates;

    private File caches;

    private CacheEngine engine;

    @Before
    public void setUp() throws Exception {
        templates = tmp.newFolder("templates");
        caches = tmp.newFolder("caches");
        write(new File(templates, "page.vm"), "Hello $name", "UTF-8");
        engine = engine("test", null);
    }

    /**
     * A null encoding leaves the property unset, so the engine falls back to its own default; only
     * the encoding test passes one.
     */
    private CacheEngine engine(String name, String encoding) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("tle.webcache.template.path", templates.getPath());
        properties.setProperty("tle.webcache.cache.path", caches.getPath());
        if (encoding != null) {
            properties.setProperty("tle.webcache.template.encoding", encoding);
        }
        CacheEngine.createCacheEngine(name, properties);
        return CacheEngine.getCacheEngine(name);
    }

    /**
     * Writes the text in the given encoding, so a test can lay down files in an encoding other
     * than the engine's.
     */
    private static void write(File file, String text, String encoding) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(encoding));
        out.close();
    }

    private static String read(File file) throws IOException {
        // Always decodes as UTF-8, matching the engines built without an encoding.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static Map data(String value) {
        return Collections.singletonMap("name", value);
    }

    @Test
    public void enginesAreKeptByName() throws Exception {
        assertEquals("test", engine.getEngineName());
        assertEquals(templates.getPath(), engine.getTemplatePath());
        assertEquals(caches.getPath(), engine.getCachePath());
        // Creating under a name already in use registers a new instance; lookups then return the
        // newest one, and unknown names give null.
        CacheEngine second = engine("test", null);
        assertNotSame(engine, second);
        assertSame(second, CacheEngine.getCacheEngine("test"));
        assertNull(CacheEngine.getCacheEngine("unknown"));
    }

    @Test
    public void makeCacheRendersTemplateOfSameID() throws Exception {
        engine.makeCache("page", data("Ada"));
        assertEquals("Hello Ada", read(new File(caches, "page.cache")));
        assertEquals("Hello Ada", engine.getCache("page").toString());
    }

    @Test
    public void makeCacheRendersNamedTemplate() throws Exception {
        engine.makeCache("home", "page", data("Bob"));
        assertEquals("Hello Bob", read(new File(caches, "home.cache")));
        assertEquals("Hello Bob", engine.getCache("home").toString());
    }

    @Test
    public void getCacheFollowsTheFile() throws Exception {
        File file = new File(caches, "old.cache");
        write(file, "before", "UTF-8");
        assertEquals("before", engine.getCache("old").toString());

        write(file, "after", "UTF-8");
        // Moving the timestamp five seconds forward makes the rewrite detectable even when the
        // write itself kept the old timestamp.
        file.setLastModified(file.lastModified() + 5000);
        assertEquals("after", engine.getCache("old").toString());

        file.delete();
        assertNull(engine.getCache("old"));
        assertNull(engine.getCache("none"));
    }

    @Test
    public void removeCacheDeletesOnlyLoadedFiles() throws Exception {
        engine.makeCache("page", data("Ada"));
        engine.removeCache("page");
        assertFalse(new File(caches, "page.cache").exists());

        File other = new File(caches, "other.cache");
        write(other, "kept", "UTF-8");
        // "other" was written straight to disk and never loaded by this engine, so removeCache
        // leaves its file in place.
        engine.removeCache("other");
        assertTrue(other.exists());
    }

    @Test
    public void removeAllCacheInMemoryKeepsFiles() throws Exception {
        engine.makeCache("page", data("Ada"));
        File file = new File(caches, "page.cache");
        long stamp = file.lastModified();
        // Same timestamp: only a cleared memory reads the new text.
        write(file, "changed", "UTF-8");
        file.setLastModified(stamp);

        engine.removeAllCacheInMemory();
        assertTrue(file.exists());
        assertEquals("changed", engine.getCache("page").toString());
    }

    @Test
    public void missingPathPropertyIsNamed() throws Exception {
        String[] names = {"tle.webcache.template.path", "tle.webcache.cache.path"};
        for (int i = 0; i < names.length; i++) {
            Properties properties = new Properties();
            // names[1 - i] sets only the other property: on the first pass only the cache path is
            // present, and the message must name the template path; the second pass is the
            // reverse.
            properties.setProperty(names[1 - i], "x");
            try {
                CacheEngine.createCacheEngine("bad", properties);
                fail();
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().contains(names[i]));
            }
        }
        // A failed creation must register nothing under its name.
        assertNull(CacheEngine.getCacheEngine("bad"));
    }

    @Test
    public void failedMakeCacheKeepsNothing() throws Exception {
        Map wrongKey = new HashMap();
        wrongKey.put(Integer.valueOf(1), "x");
        // Two failing calls: a template ID with no .vm file, and data whose key is an Integer
        // rather than the string "name".
        Object[][] calls = {{"missing", data("a")}, {"page", wrongKey}};
        for (int i = 0; i < calls.length; i++) {
            try {
                engine.makeCache((String) calls[i][0], (Map) calls[i][1]);
                fail();
            } catch (MakeCacheException e) {
                assertNull(engine.getCache((String) calls[i][0]));
            }
        }
        // delete succeeds only on an empty folder, so this also shows the failed calls left no
        // files; with the folder gone, the next write must fail.
        assertTrue(caches.delete());
        try {
            engine.makeCache("page", data("a"));
            fail();
        } catch (MakeCacheException e) {
            assertNull(engine.getCache("page"));
        }
    }

    @Test(expected = FailToGetCacheException.class)
    public void unreadableCacheFileFails() throws Exception {
        // A directory standing where the cache file should be makes reading fail with
        // FailToGetCacheException.
        new File(caches, "x.cache").mkdir();
        engine.getCache("x");
    }

    @Test
    public void encodingAppliesToTemplatesAndCacheFiles() throws Exception {
        write(new File(templates, "wide.vm"), "\u00e9 $name", "UTF-16BE");
        CacheEngine wide = engine("wide", "UTF-16BE");
        wide.makeCache("wide", data("\u00fc"));
        byte[] bytes = Files.readAllBytes(new File(caches, "wide.cache").toPath());
        // The cache file must hold exactly the UTF-16BE bytes, so the engine's encoding covers
        // both reading the template and writing the cache.
        assertTrue(Arrays.equals("\u00e9 \u00fc".getBytes("UTF-16BE"), bytes));
        // Clearing memory forces the next getCache to read the file back, decoding it as UTF-16BE.
        wide.removeAllCacheInMemory();
        assertEquals("\u00e9 \u00fc", wide.getCache("wide").toString());
    }

    @Test
    public void rewriteNeverMovesTimestampBack() throws Exception {
        // Quick rewrites often keep the same timestamp; another engine must still see them.
        CacheEngine reader = engine("reader", null);
        // reader is a second engine over the same cache folder and must see every rewrite made by
        // engine.
        for (int i = 0; i < 10; i++) {
            engine.makeCache("page", data("" + i));
            assertEquals("Hello " + i, reader.getCache("page").toString());
        }
        engine.makeCache("page", data("Ada"));
        File file = new File(caches, "page.cache");
        // Dividing by 1000 and multiplying back gives a whole-second timestamp one hour ahead.
        long future = (System.currentTimeMillis() / 1000 + 3600) * 1000;
        file.setLastModified(future);
        engine.makeCache("page", data("Bob"));
        // Instead of taking the current time, the rewrite sets the timestamp to the old one plus
        // 10 ms: for old time F the file and the cache object both report F + 10.
        assertEquals(future + 10, file.lastModified());
        assertEquals(future + 10, engine.getCache("page").getLastModified());
        assertEquals("Hello Bob", engine.getCache("page").toString());
    }
}
