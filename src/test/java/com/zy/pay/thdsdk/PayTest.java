/*
 * Exercises the payment SDK, its pay activities and the React pay module against a local PayServer
 * stub signed with KEY. start points the static endpoint fields of the order, check-order and
 * register tasks at the stub. Restarting the stub with a different key makes signatures fail,
 * which tests the refusal paths. Calls records listener and promise callbacks as strings, and
 * await idles the main looper until a condition holds. The tests set an order status on the stub,
 * wait for the client side to report it, and then check the recorded callbacks, activity result
 * codes and the fields the stub received.
 */
package com.zy.pay.thdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ixtevo.AppReactPackage;
import com.ixtevo.R;
import com.ixtevo.module.ReactPayModule;
import com.sun.net.httpserver.HttpServer;
import com.zy.pay.stub.PayServer;
import com.zy.pay.thdsdk.base.ResultListener;
import com.zy.pay.thdsdk.entry.ZYPaySDK;
import com.zy.pay.thdsdk.pay.activity.AndroidJavaScript;
import com.zy.pay.thdsdk.pay.activity.PayCounterActivity;
import com.zy.pay.thdsdk.pay.activity.ZYPayActivity;
import com.zy.pay.thdsdk.pay.main.ZYPayTask;
import com.zy.pay.thdsdk.task.CheckOrderTask;
import com.zy.pay.thdsdk.task.OrderTask;
import com.zy.pay.thdsdk.task.RegisterAppTask;
import com.zy.pay.thdsdk.util.RequestCodes;
import com.zy.pay.thdsdk.util.SignUtil;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    // the app manifest's signKey meta-data
    static final String KEY = "ZY-SIGN-KEY";

    /**
     * May be replaced during a test; tearDown stops whichever instance is current.
     */
    PayServer server;
    Activity activity;

    /** Each callback of a listener or a promise as one line. */
    static class Calls extends CopyOnWriteArrayList<String> implements ResultListener, Promise {
        /**
         * One recorder serves both as an SDK ResultListener and as a React Promise, so expected
         * lists read alike; reject keeps only the message.
         */
        public void onCompleted(String message) { add("completed " + message); }
        public void onInterrupted(int code, String message) { add("interrupted " + code + " " + message); }
        public void onNotify(int code, String passInfo, String orderId) { add("notify " + code + " " + passInfo + " " + orderId); }
        public void resolve(Object value) { add("resolve " + value); }
        public void reject(String code, String message) { add("reject " + message); }
    }

    @Before
    public void setUp() throws Exception {
        server = start(KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The check task is static SDK state; initCheckTask cancels the running one, as the
        // check-order test shows, so polling does not run into the next test.
        ZYPaySDK.getInstance().initCheckTask();
        server.stop();
    }

    /**
     * The endpoint fields are static and shared by all tests, so every new stub must re-point them
     * before anything is paid or registered.
     */
    static PayServer start(String key) throws Exception {
        PayServer server = new PayServer(key);
        OrderTask.PAY_COUNTER_URL = server.url("PayCounter");
        OrderTask.SUBMIT_PAYMENT_URL = server.url("SubmitPayment");
        CheckOrderTask.CHECK_ORDER_URL = server.url("CheckOrderStatus");
        RegisterAppTask.REGISTER_APP_URL = server.url("RegisterApp");
        return server;
    }

    /** Runs the main looper until done, for a few polls at the most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Fails after 9 seconds rather than hanging when a callback never arrives.
        long end = System.currentTimeMillis() + 9000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static IntentForResult awaitStarted(Activity from) throws InterruptedException {
        IntentForResult[] started = new IntentForResult[1];
        // getNextStartedActivityForResult takes the intent off the queue, so the one-element array
        // keeps what the successful poll found.
        await(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    @Test
    public void rnPayResolvesAPaidOrderAndRejectsFailedAndRefusedOnes() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.setCurrentActivity(activity);
        // Takes the first native module of the package; the cast depends on that order.
        ReactPayModule rnPay = (ReactPayModule) new AppReactPackage().createNativeModules(context).get(0);

        // Each row holds the pay type, the price, the status the stub will report, and the
        // expected promise line: status "1" resolves true and "2" rejects with "pay error".
        String[][] orders = {{"WCH5", "1250", "1", "resolve true"}, {"ALH5", "600", "2", "reject pay error"}};
        for (String[] order : orders) {
            Calls promise = new Calls();
            rnPay.pay(order[0], "player-7", "书城", "VIP", "一个月", Integer.parseInt(order[1]), "sn-" + order[0], promise);
            IntentForResult payPage = awaitStarted(activity);
            assertEquals(ZYPayActivity.class.getName(), payPage.intent.getComponent().getClassName());
            assertEquals(RequestCodes.PAY_REQUEST, payPage.requestCode);
            String orderId = payPage.intent.getStringExtra("orderId");
            assertTrue(payPage.intent.getStringExtra("payUrl").startsWith(server.url("SubmitPayment?orderId=" + orderId)));
            // The pay URL carries the order id but not the signing key.
            assertFalse(payPage.intent.getStringExtra("payUrl").contains(KEY));
            // The stub records each order's posted fields under its id, so the type, price and
            // passInfo sent can be checked.
            Map<String, String> placed = server.orders.get(orderId);
            assertEquals(order[0], placed.get("payType"));
            assertEquals(order[1], placed.get("price"));
            assertEquals("sn-" + order[0], placed.get("passInfo"));

            // Nothing resolves until the status changes; the SDK's check picks up the new status.
            server.setStatus(orderId, order[2]);
            await(() -> !promise.isEmpty());
            assertEquals(List.of(order[3]), promise);
        }

        server.stop();
        // With a different key on the stub the order request is refused: the promise rejects with
        // "pay cancel" and no order is stored.
        server = start("another merchant's key");
        Calls refused = new Calls();
        rnPay.pay("WCH5", "player-7", "书城", "VIP", "一个月", 1250, "sn-3", refused);
        await(() -> !refused.isEmpty());
        assertEquals(List.of("reject pay cancel"), refused);
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void payCounterShowsThePriceKeepsOneTypeAndFinishesWithTheResult() throws Exception {
        // The ids passed tell the counter which views hold the price, the four type boxes, back
        // and confirm.
        ZYPaySDK.getInstance().payCounter(activity, "player-7", "书城", "金币", "100金币", 1250, null, null, "pass-c",
                R.layout.pay_counter, R.id.pay_back, R.id.pay_price, R.id.pay_wx, R.id.pay_ali, R.id.pay_qq,
                R.id.pay_up, R.id.pay_confirm);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RequestCodes.PAY_REQUEST_CODE, started.requestCode);

        PayCounterActivity counter = Robolectric.buildActivity(PayCounterActivity.class, started.intent).setup().get();
        // 1250 is shown divided by 100: ￥12.5.
        assertEquals("￥12.5", ((TextView) counter.findViewById(R.id.pay_price)).getText().toString());
        CheckBox[] types = {counter.findViewById(R.id.pay_wx), counter.findViewById(R.id.pay_ali),
                counter.findViewById(R.id.pay_qq), counter.findViewById(R.id.pay_up)};
        // -1 means no click, which leaves the first box checked. Clicking box 1 twice leaves it
        // checked, and clicking another box unchecks the rest. The final index 2 decides the
        // payType sent on confirm.
        for (int clicked : new int[] {-1, 1, 1, 3, 2}) {
            if (clicked >= 0) {
                types[clicked].performClick();
            }
            for (int i = 0; i < types.length; i++) {
                assertEquals(i == Math.max(clicked, 0), types[i].isChecked());
            }
        }

        counter.findViewById(R.id.pay_confirm).performClick();
        IntentForResult payPage = awaitStarted(counter);
        String orderId = payPage.intent.getStringExtra("orderId");
        assertEquals("QQQB", server.orders.get(orderId).get("payType"));
        server.setStatus(orderId, "1");
        await(counter::isFinishing);
        // A paid order finishes the counter with 2001 and the order id; a failed one finishes with
        // 2002, and back finishes with 8000.
        assertEquals(2001, shadowOf(counter).getResultCode());
        assertEquals(orderId, shadowOf(counter).getResultIntent().getStringExtra("orderId"));

        // A fresh counter starts on the first box, so it orders with WCH5.
        PayCounterActivity failing = Robolectric.buildActivity(PayCounterActivity.class, started.intent).setup().get();
        failing.findViewById(R.id.pay_confirm).performClick();
        String failedId = awaitStarted(failing).intent.getStringExtra("orderId");
        assertEquals("WCH5", server.orders.get(failedId).get("payType"));
        server.setStatus(failedId, "2");
        await(failing::isFinishing);
        assertEquals(2002, shadowOf(failing).getResultCode());

        PayCounterActivity leaving = Robolectric.buildActivity(PayCounterActivity.class, started.intent).setup().get();
        leaving.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(8000, shadowOf(leaving).getResultCode());

        server.stop();
        server = start("another merchant's key");
        PayCounterActivity refused = Robolectric.buildActivity(PayCounterActivity.class, started.intent).setup().get();
        refused.findViewById(R.id.pay_confirm).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A refused order shows an alert with the stub's 403 message and keeps the counter open,
        // so another type can be chosen.
        assertEquals("支付失败(403: sign error)，请选择其他支付方式",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(refused.isFinishing());
    }

    @Test
    public void payPageLoadsTheUrlAndHandsAppLinksToTheSystem() throws Exception {
        String payUrl = server.url("SubmitPayment?orderId=ZY1&sign=s");
        ZYPayTask.startPay(activity, "pass-p", "ZY1", payUrl);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RequestCodes.PAY_REQUEST, started.requestCode);

        ZYPayActivity page = Robolectric.buildActivity(ZYPayActivity.class, started.intent).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        // The WebView is the first child of the first child of the content view.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(payUrl, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidFunction") instanceof AndroidJavaScript);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // App-scheme and tel: links are answered true and handed on as ACTION_VIEW intents with
        // the same URI; the page stays open.
        for (String link : new String[] {"weixin://wap/pay?prepayid=1", "mqqapi://forward/url?v=1", "tel:95588"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            Intent view = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(link), view.getData());
        }
        assertFalse(page.isFinishing());
        // another site loads in the page without the bridge; the pay page's host gets it back
        assertFalse(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/pay"));
        assertEquals(null, shadowOf(web).getJavascriptInterface("AndroidFunction"));
        // Navigating back to the stub's host restores the AndroidFunction bridge.
        assertFalse(client.shouldOverrideUrlLoading(web, server.url("SubmitPayment?orderId=ZY2&sign=s")));
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidFunction") instanceof AndroidJavaScript);
        client.shouldOverrideUrlLoading(web, "protocol://gotoapp");
        assertEquals(4000, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());

        ZYPayActivity viaBridge = Robolectric.buildActivity(ZYPayActivity.class, started.intent).setup().get();
        ((AndroidJavaScript) shadowOf((WebView) ((ViewGroup) ((ViewGroup) viaBridge.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0)).getJavascriptInterface("AndroidFunction")).gotoapp();
        assertTrue(viaBridge.isFinishing());

        ZYPayActivity back = Robolectric.buildActivity(ZYPayActivity.class, started.intent).setup().get();
        back.onBackPressed();
        assertEquals(8000, shadowOf(back).getResultCode());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the page shows an alert and adds no views at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        ZYPayActivity offline = Robolectric.buildActivity(ZYPayActivity.class, started.intent).setup().get();
        assertEquals(" 请先打开网络。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, ((ViewGroup) offline.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void registerPostsTheAppsFields() throws Exception {
        ZYPaySDK.getInstance().register(activity, "书城", "2.1.0", "secret");
        ZYPaySDK.getInstance().register(activity, "Reader", "2.2.0", "secret");
        // The two registrations run asynchronously, so the test waits until the stub has both.
        await(() -> server.registrations.size() == 2);
        for (Map<String, String> app : server.registrations) {
            // clientNo comes from configuration and pkgName from the app's package; playerId, imei
            // and imsi are always posted, even if empty.
            assertEquals("ZY-CLIENT-NO", app.get("clientNo"));
            assertEquals("com.ixtevo", app.get("pkgName"));
            assertTrue(app.keySet().containsAll(List.of("playerId", "imei", "imsi")));
        }
        Map<String, String> second = server.registrations.get(1);
        // The stub keeps registrations in arrival order, so the first call's name and version come
        // first.
        assertEquals("书城", server.registrations.get(0).get("appName"));
        assertEquals("2.1.0", server.registrations.get(0).get("appVersion"));
        assertEquals("Reader", second.get("appName"));
        assertEquals("2.2.0", second.get("appVersion"));
    }

    @Test
    public void checkOrderPollsUntilPaidAndANewCheckCancelsTheRunningOne() throws Exception {
        Calls placing = new Calls();
        ZYPaySDK.getInstance().pay(activity, "player-7", "UPH5", "书城", "金币", "100金币", 100, null, null, "pass-5", placing);
        String orderId = awaitStarted(activity).intent.getStringExtra("orderId");
        // The listener reports completed with the passInfo once the pay page starts, before any
        // payment status.
        assertEquals(List.of("completed pass-5"), placing);
        CheckOrderTask payCheck = ZYPaySDK.getCheckTask();
        // The check task that pay started is cancelled here, so only the checkOrder below can
        // report the status.
        ZYPaySDK.getInstance().initCheckTask();
        assertTrue(payCheck.isCancelled());

        Calls checking = new Calls();
        ZYPaySDK.getInstance().checkOrder(activity, "pass-5", orderId, checking);
        int before = server.checks.get();
        // At least two polls with no callback show that the check repeats while the order is
        // unpaid.
        await(() -> server.checks.get() >= before + 2);
        assertTrue(checking.isEmpty());
        server.setStatus(orderId, "1");
        await(() -> !checking.isEmpty());
        assertEquals(List.of("notify 1 pass-5 " + orderId), checking);
        // The placing listener is unchanged, so the cancelled check never reported the paid
        // status.
        assertEquals(List.of("completed pass-5"), placing);
    }

    @Test
    public void orderTaskReportsEachBadReply() throws Exception {
        // Holds the status code and body for the current case; the handler reads it on each
        // request.
        String[] reply = new String[2];
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", ex -> {
            byte[] body = reply[1].getBytes("UTF-8");
            // An empty body is sent with length -1, meaning no body.
            ex.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bad.start();
        OrderTask.PAY_COUNTER_URL = "http://127.0.0.1:" + bad.getAddress().getPort() + "/ZYCounter/PayCounter";
        // An empty body gives 600, a non-200 result passes its code and message through, a 200
        // result without an orderId gives 202, and a non-200 HTTP status gives 500 with that
        // status in the message.
        String[][] cases = {
            {"200", "", "interrupted 600 No Response Returned"},
            {"200", "{\"result\":\"500\",\"message\":\"busy\"}", "interrupted 500 busy"},
            {"200", "{\"result\":\"200\",\"message\":\"\"}", "interrupted 202 Order Result is Invalid : orderId"},
            {"503", "down", "interrupted 500 Order Failed 503"},
        };
        for (String[] c : cases) {
            reply[0] = c[0];
            reply[1] = c[1];
            Calls calls = new Calls();
            ZYPaySDK.getInstance().pay(activity, "p", "WCH5", "a", "b", "c", 100, null, null, "pass", calls);
            await(() -> !calls.isEmpty());
            // told once, on the main thread: nothing more comes when the task is done
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(c[2]), calls);
        }
        bad.stop(0);
        // No bad reply starts a pay page.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void signsHashTheExactStringsUpperCasedAndUrlEncoded() throws Exception {
        // The expected hash upper-cases the input, URL-encodes it as UTF-8, then takes the md5 as
        // 32 lowercase hex digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(URLEncoder.encode("A B&C=书", "utf-8").getBytes("utf-8"))));
        assertEquals(md5, SignUtil.md5("a b&c=书"));

        HashMap<String, String> order = new HashMap<>();
        // Key and value pairs read two at a time; appName is stored URL-encoded.
        String[] fields = {"clientNo", "C1", "payType", "WCH5", "passInfo", "p", "price", "100",
            "appName", URLEncoder.encode("书 城"), "prdName", "VIP", "prdDesc", "d", "playerId", "u",
            "imei", "86", "backUrl", "protocol://gotoapp", "syncUrl", "", "reqType", "3", "sign", "x"};
        for (int i = 0; i < fields.length; i += 2) {
            order.put(fields[i], fields[i + 1]);
        }
        // The order sign joins fields in a fixed order, with ip, imsi and mac empty when absent,
        // the appName decoded and sign left out, then appends key=k.
        assertEquals(SignUtil.md5("clientNo=C1&payType=WCH5&passInfo=p&price=100&appName=书 城&prdName=VIP&prdDesc=d"
                + "&playerId=u&ip=&imei=86&imsi=&mac=&backUrl=protocol://gotoapp&syncUrl=&reqType=3&key=k"),
                SignUtil.orderRequestSign(order, "k"));
        order.put("orderId", "ZY9");
        order.put("checkSrc", "1");
        // The check sign uses only clientNo, orderId and checkSrc, then the key.
        assertEquals(SignUtil.md5("clientNo=C1&orderId=ZY9&checkSrc=1&key=k"), SignUtil.checkOrderStatusSign(order, "k"));
    }
}
