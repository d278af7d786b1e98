/*
 * Runs the React EPUB reader view under Robolectric against a local HTTP server that serves EPUB
 * zips built in memory. serve registers a book under a path and returns its URL. open creates a
 * view through the view manager, sets its source prop and idles the main looper until the view
 * reports onRead or onError. A JS event emitter stub records every event as "tag name map", and
 * the tests compare those lists. The tests check download and cache reuse, rejection of bad
 * archives, swipe and tap navigation, appearance props, and finding the OPF at the archive root or
 * in a subfolder.
 */
package com.velnevo.firefly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.ixtevo.AppReactPackage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Request path to EPUB bytes; a path with no entry makes the server answer 404.
     */
    final Map<String, byte[]> books = new HashMap<>();
    /**
     * Counts every request, including 404s, so a count of 1 proves the second open never hit the
     * network.
     */
    final AtomicInteger downloads = new AtomicInteger();
    /**
     * A copy-on-write list, so the stream in open can iterate while the emitter appends.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    HttpServer http;
    Activity activity;
    ThemedReactContext context;
    ReactEpubReaderViewManager manager;

    @Before
    public void setUp() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            downloads.incrementAndGet();
            byte[] book = books.get(ex.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body; a found book is sent with its exact length.
            ex.sendResponseHeaders(book == null ? 404 : 200, book == null ? -1 : book.length);
            if (book != null) {
                ex.getResponseBody().write(book);
            }
            ex.close();
        });
        http.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext app = new ReactApplicationContext(activity);
        app.setCurrentActivity(activity);
        // Replaces the JS event module, so each event the view sends becomes one string such as "7
        // onRead {catalog=0, page=0}".
        app.setJSModule(RCTEventEmitter.class, (tag, name, map) -> events.add(tag + " " + name + " " + map));
        context = new ThemedReactContext(app, activity);
        // Takes the first view manager of the package; the cast depends on that list order.
        manager = (ReactEpubReaderViewManager) new AppReactPackage().createViewManagers(app).get(0);
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    /**
     * Leaves the entry open; the next putNextEntry or closing the stream ends it.
     */
    static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves an EPUB of the chapters c1.html, c2.html, ... beside the OPF at opfPath, and any extra entries. */
    String serve(String path, String opfPath, int chapters, String... extra) throws Exception {
        // Keeps the folder of the OPF with its trailing slash: "OEBPS/content.opf" gives "OEBPS/",
        // and "content.opf" gives lastIndexOf -1 + 1 = 0, so "".
        String dir = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
        StringBuilder items = new StringBuilder();
        StringBuilder refs = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "mimetype", "application/epub+zip");
            // Extra entries carry the text "extra" and let a test put odd names such as
            // "../escaped.html" into the archive.
            for (String name : extra) {
                put(zip, name, "extra");
            }
            for (int i = 1; i <= chapters; i++) {
                // Chapters are stored beside the OPF, while manifest hrefs stay relative to it, as
                // in "c1.html".
                put(zip, dir + "c" + i + ".html", "<html><body><p>Chapter " + i + "</p></body></html>");
                items.append("<item id=\"c" + i + "\" href=\"c" + i + ".html\" media-type=\"application/xhtml+xml\"/>");
                refs.append("<itemref idref=\"c" + i + "\"/>");
            }
            // container.xml names opfPath as the rootfile, which is how a reader finds an OPF that
            // is not at the root.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n<container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n<rootfiles>\n<rootfile full-path=\""
                    + opfPath + "\" media-type=\"application/oebps-package+xml\"/>\n</rootfiles>\n</container>");
            put(zip, opfPath, "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Book</dc:title><dc:identifier>b</dc:identifier></metadata>"
                    + "<manifest>" + items + "</manifest><spine>" + refs + "</spine></package>");
        }
        books.put(path, bytes.toByteArray());
        // The URL uses the server's actual port.
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /**
     * Every view gets tag 7, which is why each event starts with "7". canread becomes the array in
     * the source prop, one value per chapter. The loop ends as soon as any recorded event contains
     * onRead or onError. Events from an earlier open must be cleared first, or the loop returns at
     * once. It fails after 5 seconds.
     */
    ReactEpubReaderView open(String url, Object... canread) throws Exception {
        ReactEpubReaderView view = manager.createView(7, context);
        manager.updateProperties(view, "source", JavaOnlyMap.of("epub", url, "canread", JavaOnlyArray.of(canread)));
        long end = System.currentTimeMillis() + 5000;
        while (events.stream().noneMatch(e -> e.contains("onRead") || e.contains("onError"))) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper runs the work the view has posted to the main thread, such as
            // emitting events and loading the page.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return view;
    }

    static String md5(String text) throws Exception {
        // Formats the digest as 32 zero-padded lowercase hex digits, the form the cache folder
        // name is compared with; getBytes uses the platform charset.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    String loaded(ReactEpubReaderView view) {
        // The last URL the WebView was told to load, including javascript: URLs used for styling.
        return shadowOf(view.webView).getLastLoadedUrl();
    }

    static void pageFinished(ReactEpubReaderView view) {
        // Calls the client's onPageFinished by hand, so the styling the view applies to each new
        // page runs in the test.
        shadowOf(view.webView).getWebViewClient().onPageFinished(view.webView, shadowOf(view.webView).getLastLoadedUrl());
    }

    static void swipe(ReactEpubReaderView view, float fromX, float toX) {
        // Down and up share one timestamp and y = 200, so the gesture differs only in x; 300 to
        // 100 is a leftward drag of 200 px.
        long now = SystemClock.uptimeMillis();
        view.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void opensABookFromItsUrlThenFromTheCache() throws Exception {
        String url = serve("/books/three.epub", "OEBPS/content.opf", 3);
        // canread 1, 1, 0 allows the first two chapters only.
        ReactEpubReaderView view = open(url, 1, 1, 0);
        // The unpacked book is kept in the external cache under the md5 of its URL, with the
        // archive beside it as a .epub file.
        String cached = activity.getExternalCacheDir() + "/" + md5(url);
        assertEquals(List.of("7 onLoaded {}", "7 onRead {catalog=0, page=0}"), events);
        assertEquals("file://" + cached + "/OEBPS/c1.html", loaded(view));
        assertTrue(new File(cached + ".epub").isFile());

        events.clear();
        // With canread 0, 1, 1 the cached book opens without a new download, and onBuy comes
        // before onRead for chapter 0.
        ReactEpubReaderView again = open(url, 0, 1, 1);
        assertEquals(1, downloads.get());
        assertEquals(List.of("7 onLoaded {}", "7 onBuy {}", "7 onRead {catalog=0, page=0}"), events);
        assertEquals(loaded(view), loaded(again));

        events.clear();
        // A 404 yields only onError, with no onLoaded before it.
        open("http://127.0.0.1:" + http.getAddress().getPort() + "/books/gone.epub", 1, 1);
        assertEquals(List.of("7 onError {}"), events);

        // a failed download leaves nothing in the cache: once the book is there, it opens
        events.clear();
        open(serve("/books/gone.epub", "OEBPS/content.opf", 2), 1, 1);
        assertEquals(List.of("7 onLoaded {}", "7 onRead {catalog=0, page=0}"), events);

        events.clear();
        // An entry named "../escaped.html" makes the open fail, and nothing is written above the
        // cache folder.
        open(serve("/books/escaping.epub", "OEBPS/content.opf", 1, "../escaped.html"), 1);
        assertEquals(List.of("7 onError {}"), events);
        assertFalse(new File(activity.getExternalCacheDir(), "escaped.html").exists());
    }

    @Test
    public void swipesMoveBetweenChaptersAndATapOpensTheMenu() throws Exception {
        ReactEpubReaderView view = open(serve("/books/three.epub", "OEBPS/content.opf", 3), 1, 1, 0);
        events.clear();
        // Leftward drags move forward and rightward drags move back. Reaching the third chapter,
        // whose canread is 0, also yields onBuy. A 50 px drag and a leftward drag on the last
        // chapter add no event. A drag with no movement yields onMenu, and setting the catalog
        // prop returns to chapter 1, as the expected list shows.
        swipe(view, 300, 100);
        swipe(view, 300, 100);
        assertTrue(loaded(view).endsWith("/OEBPS/c3.html"));
        swipe(view, 300, 100);
        swipe(view, 300, 250);
        swipe(view, 100, 300);
        swipe(view, 150, 150);
        manager.updateProperties(view, "catalog", JavaOnlyMap.of("catalog", 0, "page", 0));
        swipe(view, 100, 300);
        assertEquals(List.of("7 onRead {catalog=1, page=0}", "7 onBuy {}", "7 onRead {catalog=2, page=0}",
                "7 onRead {catalog=1, page=0}", "7 onMenu {}", "7 onRead {catalog=0, page=0}"), events);
        assertTrue(loaded(view).endsWith("/OEBPS/c1.html"));
    }

    @Test
    public void appearancePropsStyleTheViewAndThePage() throws Exception {
        ReactEpubReaderView view = open(serve("/books/two.epub", "OEBPS/content.opf", 2), 1, 1);
        // Template 3 sets the green background on both the view and its WebView, and loads a
        // script that turns the text white.
        manager.updateProperties(view, "template", 3);
        int green = Color.parseColor("#A6BB8E");
        assertEquals(green, ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(green, shadowOf(view.webView).getBackgroundColor());
        assertEquals("javascript:document.body.style.setProperty(\"color\", \"#ffffff\");", loaded(view));

        manager.updateProperties(view, "fontsize", 24);
        // The font size prop goes straight into the WebView's default font size.
        assertEquals(24, view.webView.getSettings().getDefaultFontSize());
        manager.updateProperties(view, "fontname", 2);
        // Font 2 injects an @font-face rule that points at a bundled asset font.
        assertTrue(loaded(view).contains("@font-face{font-family:FZHei-B01S;src:url('file:///android_asset/fonts/fzht.ttf');}"));
        // a new page gets the chosen colour and font again
        swipe(view, 300, 100);
        // After the page loads, the chosen font rule is injected again.
        pageFinished(view);
        assertTrue(loaded(view).contains("@font-face{font-family:FZHei-B01S;"));
        manager.updateProperties(view, "fontname", 0);
        swipe(view, 100, 300);
        pageFinished(view);
        // With font 0 only the colour script is loaded on the new page.
        assertEquals("javascript:document.body.style.setProperty(\"color\", \"#ffffff\");", loaded(view));
        manager.updateProperties(view, "template", 0);
        assertTrue(loaded(view).contains("#000000"));

        manager.updateProperties(view, "light", 51f);
        // Brightness is light / 255: 51 / 255 = 0.2.
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
    }

    @Test
    public void findsTheOpfFolderAtTheRootAndInASubfolder() throws Exception {
        // One pass has the OPF at the archive root and one has it two folders deep, so the chapter
        // folder differs in each.
        for (String opf : new String[] {"content.opf", "OPS/book/content.opf"}) {
            events.clear();
            ReactEpubReaderView view = open(serve("/" + opf, opf, 2), 1, 1);
            swipe(view, 300, 100);
            String chapter = Uri.parse(loaded(view)).getPath();
            assertTrue(chapter, chapter.endsWith(opf.replace("content.opf", "c2.html")));
            assertEquals("<html><body><p>Chapter 2</p></body></html>", Files.readString(new File(chapter).toPath()));
        }
    }
}
