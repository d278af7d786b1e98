/*
 * Static helpers for the pay SDK's tasks. They build form-style request bodies, parse JSON replies
 * into string maps and forward results to a ResultListener. They also read app metadata and device
 * identifiers. The lookups catch their exceptions and return an empty string, so callers get a
 * non-null string even without permissions or metadata.
 */
package com.zy.pay.thdsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zy.pay.thdsdk.base.ResultListener;
import com.zy.pay.thdsdk.constant.ParamKey;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class RequestCodes {

    /** request code of the pay counter screen (PayCounterActivity) */
    public static final int PAY_REQUEST_CODE = 1001;
    /** request code of the pay page (ZYPayActivity) */
    public static final int PAY_REQUEST = 1002;

    /**
     * Builds the POST body, key=value&key=value; the tasks URL-encode the free-text values before.
     */
    public static String buildRequestBody(HashMap params) {
        StringBuilder body = new StringBuilder();
        // HashMap order is unspecified, so the order of parameters in the body is not fixed; keys
        // are not encoded here.
        for (Object key : params.keySet()) {
            Object value = params.get(key);
            if (body.length() > 0) {
                body.append('&');
            }
            // A null value becomes empty: {a=1, b=null} gives a=1&b= in some order.
            body.append(key).append('=').append(value == null ? "" : value);
        }
        return body.toString();
    }

    /**
     * Reads the server's reply, a JSON object, as a map of string values.
     */
    public static Map<String, String> parseResponse(String response) throws JSONException {
        // Throws JSONException if the reply is not a JSON object.
        JSONObject json = new JSONObject(response);
        Map<String, String> data = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            data.put(key, json.getString(key));
        }
        return data;
    }

    public static void notifyFailure(ResultListener listener, int code, String message) {
        listener.onInterrupted(code, message);
    }

    public static void notifyOrderCreated(ResultListener listener, String passInfo) {
        listener.onCompleted(passInfo);
    }

    public static void notifyPayResult(ResultListener listener, String appId, int result, String orderId) {
        // Note the argument order: the listener receives the result first, then appId and orderId.
        listener.onNotify(result, appId, orderId);
    }

    public static String getClientNo(Activity activity) {
        return getMetaData(activity, ParamKey.KEY_CLIENT_NO);
    }

    public static String getSignKey(Activity activity) {
        return getMetaData(activity, ParamKey.KEY_SIGN_KEY);
    }

    private static String getMetaData(Activity activity, String name) {
        try {
            // metaData is null when the app declares none; the resulting NullPointerException,
            // like NameNotFoundException, is caught and gives an empty string.
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // A missing key also yields the empty default.
            return metaData.getString(name, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImei(Activity activity) {
        try {
            // Without the phone-state permission getDeviceId throws SecurityException, which is
            // caught.
            return emptyIfNull(((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImsi(Activity activity) {
        try {
            return emptyIfNull(((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device's first non-loopback IPv4 address.
     */
    public static String getIp(Activity activity) {
        try {
            // Returns the first match in enumeration order. If getNetworkInterfaces returns null,
            // Collections.list throws, which is caught, printed and turned into an empty string.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
