/*
 * Shows an EPUB book in a WebView inside a React Native view and pages through each spine document
 * horizontally by swipes. setSource turns the source string into an MD5 name for a cached .epub
 * and downloads the file on a background thread if it is missing. The download reports to a
 * main-looper Handler, which calls parse or error. parse reads the spine with epublib, unzips the
 * archive once into a hash-named folder, finds the OPF folder and builds one file URL per spine
 * item; show then loads the current one. Position state (mCatalog, mPage, mTotalpage) is shared by
 * swipes, setCatalog and the page-load callback, and each move is reported to JavaScript as a read
 * event.
 */
package com.velnevo.firefly;

import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.epub.EpubReader;

/**
 * Acts as a lifecycle listener, but the host callbacks below do no work.
 */
public class ReactEpubReaderView  extends FrameLayout  implements LifecycleEventListener {
    private ThemedReactContext mThemedReactContext;
    private RCTEventEmitter mEventEmitter;
    protected RWebView webView;
    private Book mBook;
    private String pathOPF;
    private String[] spineElementPaths;
    /**
     * Zero-based index of the spine document being shown.
     */
    private int mCatalog = 0;
    /**
     * Zero-based column page inside the current document; a page is one measured WebView width of
     * horizontal scroll.
     */
    private int mPage = 0;
    /**
     * Page count of the current document; 0 means not measured yet, and the page-load callback
     * then measures it.
     */
    private int mTotalpage = 0;
    /**
     * Spine size; swipes keep mCatalog within 0 to maxCatalog - 1.
     */
    private int maxCatalog = 0;
    /**
     * MD5 hex of the source string; it names both the cached .epub file and the folder it is
     * unzipped into.
     */
    private String hash;
    private String cacheDir;
    private String epubFileName;
    /**
     * Index into arrTheme, applied again after every page load.
     */
    private int mThemeIndex = 0;
    private ArrayList<HashMap<String, String>> arrTheme = new ArrayList<>();
    private int mFontsize = 18;
    /**
     * Index into arrFont; setFontname injects a font only when this is above 0.
     */
    private int mFontname = 0;
    private ArrayList<HashMap<String, String>> arrFont = new ArrayList<>();
    private static final int DOWNLOAD_OK = 1;
    private static final int  DOWNLOAD_ERROR = 2;
    /**
     * Per-spine flags passed from JavaScript; a value of 0 at mCatalog makes show emit a buy
     * event.
     */
    private ReadableArray mCanread;

    private int screenWidth;

    /**
     * Each constant's string is the event name sent to JavaScript through RCTEventEmitter.
     */
    public enum Events {
        LOADED("onLoaded"),
        READ("onRead"),
        SHARE("onShare"),
        BUY("onBuy"),
        ERROR("onError"),
        MENU("onMenu");
        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    public ReactEpubReaderView(ThemedReactContext context) {
        super(context);

        mThemedReactContext = context;

        mEventEmitter = mThemedReactContext.getJSModule(RCTEventEmitter.class);

        // The trailing slash lets later code append the hash and file names directly.
        cacheDir = mThemedReactContext.getApplicationContext().getExternalCacheDir() + "/";
        Log.i("firefly", cacheDir);

        // Themes are picked by list position, so setTemplate's argument must be 0 to 5 in this
        // order.
        HashMap<String, String> theme1 = new HashMap<>();
        theme1.put("bgcolor", "#ffffff");
        theme1.put("fontcolor", "#000000");
        arrTheme.add(theme1);
        HashMap<String, String> theme2 = new HashMap<>();
        theme2.put("bgcolor", "#E4C1AD");
        theme2.put("fontcolor", "#000000");
        arrTheme.add(theme2);
        HashMap<String, String> theme3 = new HashMap<>();
        theme3.put("bgcolor", "#DAAA74");
        theme3.put("fontcolor", "#000000");
        arrTheme.add(theme3);
        HashMap<String, String> theme4 = new HashMap<>();
        theme4.put("bgcolor", "#A6BB8E");
        theme4.put("fontcolor", "#ffffff");
        arrTheme.add(theme4);
        HashMap<String, String> theme5 = new HashMap<>();
        theme5.put("bgcolor", "#764A3F");
        theme5.put("fontcolor", "#ffffff");
        arrTheme.add(theme5);
        HashMap<String, String> theme6 = new HashMap<>();
        theme6.put("bgcolor", "#373E43");
        theme6.put("fontcolor", "#ffffff");
        arrTheme.add(theme6);

        // Position 0 is never injected, because setFontname only acts on indexes above 0.
        HashMap<String, String> font0 = new HashMap<>();
        font0.put("fontname", "HOBO");
        font0.put("fontfile", "hobo.ttf");
        arrFont.add(font0);
        HashMap<String, String> font1 = new HashMap<>();
        font1.put("fontname", "FZFangSong-Z02S");
        font1.put("fontfile", "fzst.ttf");
        arrFont.add(font1);
        HashMap<String, String> font2 = new HashMap<>();
        font2.put("fontname", "FZHei-B01S");
        font2.put("fontfile", "fzht.ttf");
        arrFont.add(font2);
        HashMap<String, String> font3 = new HashMap<>();
        font3.put("fontname", "FZKai-Z03S");
        font3.put("fontfile", "fzkt.ttf");
        arrFont.add(font3);

        inflate(mThemedReactContext.getApplicationContext(), R.layout.webview, this);

        //获取屏幕的宽度
        DisplayMetrics dm  = getResources().getDisplayMetrics();
        screenWidth  = dm.widthPixels;

        webView = (RWebView) findViewById(R.id.firefly_web_view);
        Map<String, String> theme = arrTheme.get(mThemeIndex);
        // The same colour goes on the container and the WebView, so no other colour shows around
        // the page.
        this.setBackgroundColor(Color.parseColor(theme.get("bgcolor")));
        webView.setBackgroundColor(Color.parseColor(theme.get("bgcolor")));

        webView.getSettings().setJavaScriptEnabled(true);
        // Every touch goes to swipePage first. Move events are then consumed, so the WebView does
        // not scroll by dragging and only swipePage's scrollTo changes the page.
        webView.setOnTouchListener (new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipePage(v, event, mCatalog);

                // If we cancel the event then we'll never get the 'up' event
                int action = event.getAction();
                if (action == MotionEvent.ACTION_MOVE) {
                    return true;
                }

                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url){
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The injected function splits the body into columns, one per screen. Example: a
                // body 2500 px high in an 800 px window gives floor(3.125) + 1 = 4 columns and a
                // body 4 × window width wide.
                String js = "function initialize(){ " +
                        "var d = document.getElementsByTagName('body')[0]; " +
                        "var ourH = window.innerHeight; " +
                        "var ourW = window.innerWidth; " +
                        "var fullH = d.offsetHeight; " +
                        "var pageCount = Math.floor(fullH/ourH)+1; " +
                        "var currentPage = 0; " +
                        "var newW = pageCount*ourW; " +
                        "d.style.height = ourH+'px'; " +
                        "d.style.width = newW+'px'; " +
                        "d.style.margin = 0; " +
                        "d.style.padding = 0; " +
                        "d.style.webkitColumnGap = '5px'; " +
                        "d.style.webkitColumnCount = pageCount; " +
                            "return pageCount;" +
                        "}";
                webView.loadUrl("javascript:" + js);
                // A second URL calls the function defined by the first, so the layout runs only
                // after the definition exists.
                webView.loadUrl("javascript:alert(initialize())");
                // Each newly loaded document loses injected colour and font styles, so both are
                // applied again here.
                setTemplate(mThemeIndex);
                setFontname(mFontname);

                Log.i("firefly", String.format("width %d", webView.getContentWidth()));

                // Measures only when the count is unknown; show is always reached with mTotalpage
                // reset to 0 by swipes, setCatalog or parse.
                if (mTotalpage == 0) {
                    // Waits 200 ms before measuring so the column layout has time to widen the
                    // content.
                    CountDownTimer ts = new CountDownTimer(200, 100) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            double vw = webView.getMeasuredWidth();
                            double vcw = webView.getContentWidth();
                            // Example: content width 4320 and view width 1080 give ceil(4.0) = 4
                            // pages.
                            mTotalpage =(int) Math.ceil(vcw / vw);

                            if (mPage > 0) {
                                // Restores a requested page, e.g. page 2 at width 1080 scrolls to
                                // x = 2160.
                                webView.scrollTo(mPage * (int) vw, 0);
                            }

                            Log.i("firefly", String.format("total pages %d", mTotalpage));
                        }
                    };
                    ts.start();
                }
            }
        });

    }

    /**
     * Bound to the main looper, so parse and its WebView calls run on the UI thread even though
     * the download runs on its own thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case DOWNLOAD_OK:
                    parse();
                    break;
                case DOWNLOAD_ERROR:
                    error();
                    break;
            }
        }
    };

    /**
     * Returns the MD5 of the string's bytes as 32 lowercase hex digits; if hashing throws, it
     * returns whatever was built so far.
     */
    private String hashFile(String epub){
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(epub.getBytes());
            for (byte b: bytes
                 ) {
                // Masking with 0xFF keeps negative bytes positive, e.g. byte 0x0A gives "a", which
                // is padded to "0a".
                String temp = Integer.toHexString(b & 0xFF);
                if (temp.length() == 1) {
                    //1得到一位的进行补0操作
                    temp = "0" + temp;
                }
                result += temp;
            }
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Extracts every entry of the archive below destinationDirectory, creating parent folders as
     * needed and copying file entries in 2048-byte chunks.
     */
    public void unzip(String inputZip,String destinationDirectory) throws IOException {
        int BUFFER = 2048;
        List<String> zipFiles = new ArrayList<String>();
        File sourceZipFile = new File(inputZip);
        File unzipDestinationDirectory = new File(destinationDirectory);

        // Open Zip file for reading
        unzipDestinationDirectory.mkdir();
        ZipFile zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);

        // Create an enumeration of the entries in the zip file
        Enumeration<?> zipFileEntries = zipFile.entries();

        // Process each entry
        while (zipFileEntries.hasMoreElements()) {
            // grab a zip file entry
            ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
            String currentEntry = entry.getName();

            File destFile = new File(unzipDestinationDirectory, currentEntry);
            // Entries whose canonical path falls outside the destination stop the whole
            // extraction. The appended separator makes a sibling folder that shares the prefix
            // fail the check too.
            if (!destFile.getCanonicalPath().startsWith(unzipDestinationDirectory.getCanonicalPath() + File.separator)) {
                zipFile.close();
                throw new IOException("Entry is outside of the target dir: " + currentEntry);
            }
            File destinationParent = destFile.getParentFile();

            // create the parent directory structure if needed
            destinationParent.mkdirs();

            if (!entry.isDirectory()) {
                BufferedInputStream is = new BufferedInputStream(
                        zipFile.getInputStream(entry));
                int currentByte;
                // establish buffer for writing file
                byte data[] = new byte[BUFFER];

                // write the current file to disk
                FileOutputStream fos = new FileOutputStream(destFile);
                BufferedOutputStream dest = new BufferedOutputStream(fos,
                        BUFFER);

                // read and write until last byte is encountered
                while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, currentByte);
                }
                dest.flush();
                dest.close();
                is.close();
            }
        }
        zipFile.close();

    }

    /**
     * Turns the downloaded archive into spine URLs and shows the current document; runs on the
     * caller's thread or on the main-looper handler.
     */
    public void parse() {
        Log.i("firefly parse", epubFileName);

        try {
            EpubReader reader = new EpubReader();
            InputStream is =  new FileInputStream(epubFileName);
            mBook = reader.readEpub(is);
            is.close();

            File unzipDestinationDirectory = new File(cacheDir + hash);
            // An existing folder is reused as it is, so the archive is unzipped only on the first
            // open of a given source.
            if (!unzipDestinationDirectory.isDirectory()){
                unzip(epubFileName, cacheDir + hash);
            }

            Log.i("firefly unzip", epubFileName);

            // container.xml is scanned line by line for the first full-path attribute.
            BufferedReader br = new BufferedReader(new FileReader(cacheDir + hash + "/META-INF/container.xml"));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.indexOf("full-path") > -1){
                    int start = line.indexOf("full-path");
                    // The value is taken between the first quote after the attribute name and the
                    // next quote; e.g. full-path="OEBPS/content.opf" gives "OEBPS/content.opf".
                    int starttxt = line.indexOf("\"", start);
                    int endtxt = line.indexOf("\"", starttxt + 1);
                    if (starttxt > -1 && endtxt > starttxt) {
                        pathOPF = line.substring(starttxt+1, endtxt).trim();
                        break;
                    }
                }
            }
            br.close();
            // An OPF at the archive root has no slash, so the folder becomes empty and URLs are
            // built from the root.
            if (!pathOPF.contains("/")) {
                pathOPF = "";
            }

            // Cuts off the file name to leave the folder, e.g. "OEBPS/content.opf" becomes
            // "OEBPS".
            int p = pathOPF.lastIndexOf('/');
            if (p > -1) {
                pathOPF = pathOPF.substring(0, p);
            }
            Log.i("firefly epub html dir", pathOPF);

            Spine spine = mBook.getSpine();
            final List<SpineReference> spineList = spine.getSpineReferences();

            Log.i("firefly spine", String.format("size - %d", spineList.size()));

            maxCatalog = spineList.size();

            spineElementPaths = new String[spineList.size()];
            for(int index = 0;  index<  spineList.size(); index ++) {
                String actualPage = "file://" + cacheDir + hash + "/" + pathOPF + "/"+ spineList.get(index).getResource().getHref();
                Log.i("firefly page", actualPage);
                spineElementPaths[index] = actualPage;
            }

            Log.i("firefly pages", String.format("%d", spineElementPaths.length));

            // Loaded is reported before the first document is shown.
            mEventEmitter.receiveEvent(getId(), Events.LOADED.toString(), Arguments.createMap());

            show();
        } catch (Exception e){
            Log.e("firefly parse", Log.getStackTraceString(e));
            error();
        }
    }

    /**
     * Loads the spine document at mCatalog. A 0 flag in mCanread still loads the page, but a buy
     * event is emitted first.
     */
    public void show(){

        if (mCanread.getInt(mCatalog) == 0) {
            mEventEmitter.receiveEvent(getId(), Events.BUY.toString(), Arguments.createMap());
        }

        webView.loadUrl(spineElementPaths[mCatalog]);
        Log.i("firefly", String.format("page %d - %d - %d", mCatalog, mPage, mTotalpage));

        onRead();
    }

    /**
     * Reports the current position as a read event with catalog and page numbers.
     */
    public void onRead(){

        WritableMap event = Arguments.createMap();
        event.putInt("catalog", mCatalog);
        event.putInt("page", mPage);
        mEventEmitter.receiveEvent(getId(), Events.READ.toString(), event);

    }

    /**
     * Set on ACTION_DOWN and compared against on ACTION_UP to measure the gesture.
     */
    protected float swipeOriginX;
    protected float swipeOriginY;
    /**
     * Classifies a finished gesture as next, previous or tap. It pages inside a document when the
     * page count is known and otherwise moves to another spine document.
     */
    public void swipePage(View v, MotionEvent event, int catalog){

        int action = MotionEventCompat.getActionMasked(event);

        switch (action) {
            case (MotionEvent.ACTION_DOWN) :
                swipeOriginX = event.getX();
                swipeOriginY = event.getY();
                break;

            case (MotionEvent.ACTION_UP) :
                // A swipe must cover a quarter of the screen width, e.g. 270 px on a 1080 px
                // screen.
                int gap = (int)(screenWidth*0.25);

                float lastX = event.getX();
                float lastY = event.getY();
                float diffX = swipeOriginX - lastX;
                float diffY = swipeOriginY - lastY;
                float diffXABS = Math.abs(diffX);
                float diffYABS = Math.abs(diffY);
                // A finger moving left (origin right of release) far enough, and more sideways
                // than vertically, means next.
                if (diffX>gap && diffXABS > diffYABS) {

                    try{
                        // Stays in the document while a later page exists. With the count still 0,
                        // or on the last page, it moves to the next spine document, if any.
                        if (mTotalpage != 0 && mPage < mTotalpage - 1) {
                            mPage ++;
                            // Example: page 2 at width 1080 scrolls to x = 2170, including the 10
                            // px offset.
                            webView.scrollTo((mPage * webView.getMeasuredWidth()) + 10, 0);
                            onRead();
                        } else if (mCatalog < maxCatalog - 1) {
                            mCatalog++;
                            mPage = 0;
                            // Clearing the count makes the page-load callback measure the new
                            // document.
                            mTotalpage = 0;
                            show();
                        }
                    } catch (Exception ei) {
                        Log.e("firefly", Log.getStackTraceString(ei));
                    }

                } else if (diffX<-gap && diffXABS>diffYABS) {

                    try{
                        // Moving back at page 0, or before the count is known, opens the previous
                        // spine document at its page 0, not at its end.
                        if (mTotalpage != 0 && mPage > 0) {
                            mPage --;
                            webView.scrollTo((mPage * webView.getMeasuredWidth()) + 10, 0);
                            onRead();
                        }else if(mCatalog > 0){

                            mCatalog--;
                            mPage = 0;
                            mTotalpage = 0;
                            show();
                        }
                    } catch (Exception ei) {
                        Log.e("firefly", Log.getStackTraceString(ei));
                    }
                } else if (diffX == 0 && diffY == 0) {
                    mEventEmitter.receiveEvent(getId(), Events.MENU.toString(), Arguments.createMap());
                }
                break;
        }
    }

    /**
     * Downloads the book with a GET that has a 5-second connect timeout. The whole body is
     * buffered in memory, written to epubPath, and then reported to the handler.
     */
    public class downloadRunnable implements Runnable {

        public String fileUrl;
        public String epubPath;

        public downloadRunnable(String epub, String epubfile) {
            fileUrl = epub;
            epubPath = epubfile;
        }

        @Override
        public void run() {
            File epubFile = new File(epubPath);
            HttpURLConnection conn = null;
            try {
                //获取到连接通道的输入流
                URL url= new URL(fileUrl);
                conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(5*1000);
                conn.setRequestMethod("GET");
                InputStream inStream = conn.getInputStream();
                //如果连接响应了
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){//读得到就写，写不到就不写。
                    //则new出一个缓冲区byte数组
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len=-1;
                    //循环从连接通道的输入流中读取数据
                    while ((len = inStream.read(buffer)) != -1) {
                        //将读取到的数据写到缓冲区中
                        outStream.write(buffer, 0, len);
                    }
                    //关闭输出流，提交资源
                    outStream.close();
                    inStream.close();
                    // The file is written only after the full body has been read, so a failed read
                    // never leaves a file here.
                    try (FileOutputStream os = new FileOutputStream(epubFile)) {
                        os.write(outStream.toByteArray());
                    }

                    // Posting to the handler makes parse run on the main thread.
                    handler.sendEmptyMessage(DOWNLOAD_OK);

                    Log.i("firefly", "save ok");
                } else {
                    handler.sendEmptyMessage(DOWNLOAD_ERROR);
                }
            } catch (Exception e) {
                // no partial book stays in the cache, so the next open downloads it again
                epubFile.delete();
                handler.sendEmptyMessage (DOWNLOAD_ERROR);
                Log.e("firefly", Log.getStackTraceString(e));

            } finally {
                // Runs on success, error status and exception alike.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Called with a source URL and per-spine flags. A cached file for the same source string skips
     * the download, and parse then runs at once on the calling thread.
     */
    public void setSource (final String epub, final ReadableArray canread){
        Log.i("firefly", epub);

        mCanread = canread;

        hash = hashFile(epub);

        String fileName = hash + ".epub";
        String epubPath = cacheDir + fileName;
        epubFileName = epubPath;
        Log.i("firefly", epubPath);

        File epubFile = new File(epubPath);
        boolean epubIsExist = epubFile.exists();

        if (epubIsExist) {
            parse();
        }
        else {
            new Thread(new downloadRunnable(epub, epubPath)).start();
        }
    }

    /**
     * Jumps to a spine document and page. Resetting the count makes the page-load callback measure
     * again and scroll to the requested page.
     */
    public void setCatalog (int catalog, int page){

        mCatalog = catalog;
        mTotalpage = 0;
        mPage  = page;

        show();

    }

    /**
     * Maps light from 0 to 255 onto window brightness from 0 to 1, e.g. 128 gives about 0.502.
     * Nothing happens when no activity is attached.
     */
    public void setLight(float light) {
        Activity activity = mThemedReactContext.getCurrentActivity();
        if (activity != null) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness = light / 255.0f;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * The colour is set on the loaded document's body through JavaScript, so it only affects the
     * current page; onPageFinished applies it again for each new one.
     */
    public void setTemplate(int template) {
        mThemeIndex = template;
        Map<String, String> theme = arrTheme.get(mThemeIndex);
        this.setBackgroundColor(Color.parseColor(theme.get("bgcolor")));
        webView.setBackgroundColor(Color.parseColor(theme.get("bgcolor")));

        webView.loadUrl(String.format("javascript:document.body.style.setProperty(\"color\", \"%s\");", theme.get("fontcolor")));
    }

    /**
     * Sets the WebView default font size, which applies to text without its own size.
     */
    public void setFontsize(int fontsize) {
        mFontsize = fontsize;
        webView.getSettings().setDefaultFontSize(mFontsize);
    }

    public void setFontname(int fontname) {
        mFontname = fontname;

        if (mFontname > 0) {
            Map<String, String> font = arrFont.get(mFontname);

            Log.i("firefly font", String.format("%d --- %d", arrFont.size(), mFontname));

            String jsurl = "javascript:!function(){" +
                    "s=document.createElement('style');" +
                    "s.innerHTML=\"@font-face{font-family:" +
                    font.get("fontname") + ";src:url('file:///android_asset/fonts/" +
                    font.get("fontfile") + "');}*{font-family:" + font.get("fontname") +  " !important;}\";document.getElementsByTagName('head')[0].appendChild(s);document.getElementsByTagName('body')[0].style.fontFamily = \"" +
                    font.get("fontname") + "\";" +
                    "}()";

            Log.i("firefly", jsurl);

            webView.loadUrl(jsurl);
        }
    }

    /**
     * Reports failures from parsing and downloading to JavaScript.
     */
    public void error(){
        mEventEmitter.receiveEvent(getId(), Events.ERROR.toString(), Arguments.createMap());
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }
}
