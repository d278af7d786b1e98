// Stand-in for the ZY pay service (a billing server that cannot be had here), on the JDK's
// HTTP server at 127.0.0.1. It checks the SDK's signs with the merchant key it is given,
// records registrations and orders, and answers every order unpaid: only a test's own
// call to setStatus marks one paid ("1") or failed ("2").
package com.zy.pay.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zy.pay.thdsdk.util.SignUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class PayServer {

    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    public final AtomicInteger checks = new AtomicInteger();
    private final Map<String, String> statuses = new ConcurrentHashMap<>();

    private final String key;
    private final HttpServer server;
    private final AtomicInteger nextOrder = new AtomicInteger(1000);

    public PayServer(String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ZYCounter/RegisterApp", ex -> {
            registrations.add(form(ex));
            reply(ex, "");
        });
        server.createContext("/ZYCounter/PayCounter", this::payCounter);
        server.createContext("/ZYCounter/SubmitPayment", this::submitPayment);
        server.createContext("/ZYCounter/CheckOrderStatus", this::checkOrderStatus);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ZYCounter/" + path;
    }

    public void setStatus(String orderId, String status) {
        statuses.put(orderId, status);
    }

    public void stop() {
        server.stop(0);
    }

    private void payCounter(HttpExchange ex) throws IOException {
        Map<String, String> order = form(ex);
        if (!SignUtil.orderRequestSign(order, key).equals(order.get("sign"))) {
            reply(ex, "{\"result\":\"403\",\"message\":\"sign error\"}");
            return;
        }
        String orderId = "ZY" + nextOrder.incrementAndGet();
        orders.put(orderId, order);
        statuses.put(orderId, "0");
        reply(ex, "{\"result\":\"200\",\"orderId\":\"" + orderId + "\",\"message\":\"\"}");
    }

    private void submitPayment(HttpExchange ex) throws IOException {
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        String orderId = query.get("orderId");
        Map<String, String> order = orders.get(orderId);
        if (order == null || !SignUtil.md5("orderId=" + orderId + "&key=" + key).equals(query.get("sign"))) {
            reply(ex, "<html><body>sign error</body></html>");
            return;
        }
        reply(ex, "<html><body>Order " + orderId + ": ￥" + Integer.parseInt(order.get("price")) / 100.0
                + "</body></html>");
    }

    private void checkOrderStatus(HttpExchange ex) throws IOException {
        checks.incrementAndGet();
        Map<String, String> check = form(ex);
        String status = statuses.get(check.get("orderId"));
        if (status == null || !SignUtil.checkOrderStatusSign(check, key).equals(check.get("sign"))) {
            reply(ex, "{\"result\":\"403\",\"message\":\"sign error or no such order\"}");
            return;
        }
        reply(ex, "{\"result\":\"" + status + "\"}");
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
