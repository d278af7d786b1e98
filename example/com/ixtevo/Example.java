/*
 * Drives the app's React package from the native side under Robolectric. It collects the package's
 * native modules and view managers by name and points the pay SDK's static task URLs at a local
 * PayServer. It then starts a payment through RNPay and follows it to the pay page and the first
 * order check. Next it serves an epub zipped from example/book over a local HttpServer to the
 * RCTReader view and sets its props. Each asynchronous step is observed through waitFor, so the
 * steps must run in this order: each one waits on state the previous one produced, such as a
 * started activity, a check count or an onRead event.
 */
package com.ixtevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.ixtevo.module.ReactPayModule;
import com.sun.net.httpserver.HttpServer;
import com.zy.pay.stub.PayServer;
import com.zy.pay.thdsdk.entry.ZYPaySDK;
import com.zy.pay.thdsdk.pay.activity.PayCounterActivity;
import com.zy.pay.thdsdk.task.CheckOrderTask;
import com.zy.pay.thdsdk.task.OrderTask;
import com.zy.pay.thdsdk.task.RegisterAppTask;
import com.zy.pay.thdsdk.util.RequestCodes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import cn.jiguang.g.b.e;

/**
 * Plays React Native's part for the app's native side, under Robolectric (which hosts Android here):
 * takes RNPay and RCTReader from the app's ReactPackage, pays against the pay server stand-in,
 * reads a small book served from 127.0.0.1, and calls the SDK's other entry points and the settings store.
 * Not a test: run it with  mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static void print(String line) {
        System.out.println("example: " + line);
    }

    /** Runs the main looper until the value is there. */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep each, so roughly ten seconds of sleeping plus
        // looper work before giving up; a null from the supplier means "not yet".
        for (int i = 0; i < 500; i++) {
            // Runs the tasks posted to the main looper so callbacks posted there have been
            // delivered before the value is read.
            shadowOf(Looper.getMainLooper()).idle();
            T got = value.get();
            if (got != null) {
                return got;
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("timed out");
    }

    static byte[] zip(Path dir) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            // Sorting gives the archive a fixed entry order, and the method reference turns the
            // filtered stream into an Iterable so a for-each loop can walk it.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                // Entry names are relative to dir, so example/book/META-INF/container.xml becomes
                // META-INF/container.xml.
                zip.putNextEntry(new ZipEntry(dir.relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
            }
        }
        // Read only after the try block has closed the ZipOutputStream, which writes the archive's
        // central directory; bytes taken inside the block would be an incomplete zip.
        return bytes.toByteArray();
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it has a window whose
        // brightness is read later and can record the activities it starts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext app = new ReactApplicationContext(activity);
        // Modules that ask the context for getCurrentActivity get this activity.
        app.setCurrentActivity(activity);
        // A copy-on-write list, so waitFor can read it while the emitter lambda adds to it without
        // any locking.
        List<String> events = new CopyOnWriteArrayList<>();
        // Every event a view sends through RCTEventEmitter is recorded by name here; waitFor later
        // polls that list for onRead.
        app.setJSModule(RCTEventEmitter.class, (tag, name, map) -> {
            events.add(name);
            print("RCTReader view " + tag + " emits " + name + " " + map);
        });
        ReactPackage appPackage = new AppReactPackage();
        // Modules and view managers share one map keyed by getName, so with equal names the view
        // manager added later replaces the module.
        Map<String, Object> byName = new HashMap<>();
        for (NativeModule module : appPackage.createNativeModules(app)) {
            byName.put(module.getName(), module);
        }
        for (ViewManager manager : appPackage.createViewManagers(app)) {
            byName.put(manager.getName(), manager);
        }
        print("native modules and view managers: " + byName.keySet());

        // RNPay.pay against the pay server stand-in
        PayServer server = new PayServer(RequestCodes.getSignKey(activity));
        // These static URLs must be set before pay is called, so the order, check and register
        // tasks reach the local server.
        OrderTask.PAY_COUNTER_URL = server.url("PayCounter");
        OrderTask.SUBMIT_PAYMENT_URL = server.url("SubmitPayment");
        CheckOrderTask.CHECK_ORDER_URL = server.url("CheckOrderStatus");
        RegisterAppTask.REGISTER_APP_URL = server.url("RegisterApp");
        ((ReactPayModule) byName.get("RNPay")).pay("WCH5", "player-1", "书城", "VIP", "一个月会员", 1250, "sn-1",
                new Promise() {
                    public void resolve(Object value) {
                        print("RNPay.pay resolves " + value);
                    }

                    public void reject(String code, String message) {
                        print("RNPay.pay rejects " + code + ": " + message);
                    }
                });
        // The payment surfaces as an activity started for result; waitFor polls until Robolectric
        // has recorded one.
        IntentForResult payPage = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult());
        String orderId = payPage.intent.getStringExtra("orderId");
        String payUrl = payPage.intent.getStringExtra("payUrl");
        print("order " + orderId + " created: " + server.orders.get(orderId));
        print(payPage.intent.getComponent().getShortClassName() + " started (request " + payPage.requestCode + ") on " + payUrl);
        // Fetches payUrl over HTTP just to print the page body.
        try (InputStream page = new URL(payUrl).openStream()) {
            print("the pay page reads: " + new String(page.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Returns the counter object itself as the non-null value once the server has seen at
        // least one status check.
        waitFor(() -> server.checks.get() > 0 ? server.checks : null);
        print("order " + orderId + " checked " + server.checks + " time(s): unpaid, the promise waits");
        ZYPaySDK.getInstance().initCheckTask();
        print("check cancelled: " + ZYPaySDK.getCheckTask().isCancelled());

        // the RCTReader view on a book served from 127.0.0.1
        byte[] book = zip(Paths.get("example/book"));
        // Port 0 lets the system pick a free port, which is read back when building the book URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/book.epub", ex -> {
            // The content length is exactly the zip's size, so the response is sent with a fixed
            // length.
            ex.sendResponseHeaders(200, book.length);
            ex.getResponseBody().write(book);
            ex.close();
        });
        http.start();
        ViewManager reader = (ViewManager) byName.get("RCTReader");
        View view = reader.createView(1, new ThemedReactContext(app, activity));
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/book.epub";
        reader.updateProperties(view, "source", JavaOnlyMap.of("epub", url, "canread", JavaOnlyArray.of(1, 1, 0)));
        // The props below are set only after the reader has emitted onRead.
        waitFor(() -> events.contains("onRead") ? events : null);
        reader.updateProperties(view, "catalog", JavaOnlyMap.of("catalog", 2, "page", 0));
        reader.updateProperties(view, "template", 4);
        reader.updateProperties(view, "fontsize", 20);
        reader.updateProperties(view, "fontname", 1);
        reader.updateProperties(view, "light", 200f);
        print("after template 4, fontsize 20, fontname 1, light 200: window brightness "
                + activity.getWindow().getAttributes().screenBrightness);
        http.stop(0);

        // the SDK's other entry points, and the settings store
        ZYPaySDK.getInstance().register(activity, "书城", "2.1.0", "secret");
        print("registered: " + waitFor(() -> server.registrations.isEmpty() ? null : server.registrations.get(0)));
        ZYPaySDK.getInstance().payCounter(activity, "player-1", "书城", "金币", "100金币", 600, null, null, "sn-2",
                R.layout.pay_counter, R.id.pay_back, R.id.pay_price, R.id.pay_wx, R.id.pay_ali, R.id.pay_qq,
                R.id.pay_up, R.id.pay_confirm);
        IntentForResult counter = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric records started activities instead of launching them, so the pay counter is
        // built here from the recorded intent.
        PayCounterActivity screen = Robolectric.buildActivity(PayCounterActivity.class, counter.intent).setup().get();
        print("pay counter (request " + counter.requestCode + ") shows "
                + ((TextView) screen.findViewById(R.id.pay_price)).getText());
        e settings = e.a(activity, "reader_settings");
        settings.b("fontsize", Integer.valueOf(20));
        settings.b("night", Boolean.TRUE);
        // The second arguments are defaults: 18 and FALSE come back only if the keys are absent.
        print("settings store: fontsize " + settings.a("fontsize", Integer.valueOf(18))
                + ", night " + settings.a("night", Boolean.FALSE) + ", through the DataProvider: " + e.a_3);
        server.stop();
    }
}
