/*
 * Builds fixed-order "name=value&...&key=..." strings from order fields and hashes them with md5
 * to make request and response signatures. Each builder writes a missing field as an empty value,
 * appends the key last, logs the string with the key cut off, then passes it to md5. md5
 * upper-cases and URL-encodes the text before hashing. Only md5, orderRequestSign and
 * checkOrderStatusSign are public; the class keeps no state beyond its log tag.
 */
package com.zy.pay.thdsdk.util;

import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

public final class SignUtil {

    private static final String TAG = "SignUtil";

    /**
     * Upper-cases and URL-encodes the data, then returns its MD5 as lower-case hex.
     *
     * @param data the data
     * @return the hex digest, or null on failure
     */
    public static final String md5(String data) {
        // Maps a nibble value 0–15 to its lower-case hex digit.
        char[] charMap = {'0', '1', '2', '3', '4', '5', '6',
                '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            // Hashing the upper-cased text means inputs that differ only in letter case, such as
            // "abc" and "ABC", give the same digest.
            data = data.toUpperCase();
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Encoding comes after upper-casing, so a space becomes '+': "a b" is hashed as the
            // bytes of "A+B".
            md.update(URLEncoder.encode(data, "utf-8").getBytes("utf-8"));
            byte[] bytes = md.digest();
            int n = bytes.length;
            // An MD5 digest is 16 bytes, so the result is always 32 hex characters.
            char[] charArray = new char[n * 2];
            int index = 0;
            for (byte md5 : bytes) {
                // The byte is sign-extended to an int before the shift, so the mask is needed: for
                // 0xAB (-85), the high nibble is 0xA ('a') and the low nibble is 0xB ('b').
                charArray[index++] = charMap[(md5 >>> 4) & 0xf];
                charArray[index++] = charMap[md5 & 0xf];
            }
            return new String(charArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the field builders, this logs the whole input before hashing it.
     */
    private static String sign(String mapStr) {
        Log.d(TAG, "getSign before sign: " + mapStr);
        return md5(mapStr);
    }

    /**
     * Order request sign.
     *
     * @param map the request map
     * @param key the key
     * @return 下单签名串 string
     */
    public static String orderRequestSign(Map<String, String> map, String key) {
        StringBuilder signBuff = new StringBuilder();
        // Fields go in this fixed order, and a null field still writes its name with an empty
        // value, such as "clientNo=&payType=...".
        signBuff.append("clientNo=").append(map.get("clientNo") == null ? "" : map.get("clientNo"));
        signBuff.append("&payType=").append(map.get("payType") == null ? "" : map.get("payType"));
        signBuff.append("&passInfo=").append(map.get("passInfo") == null ? "" : map.get("passInfo"));
        signBuff.append("&price=").append(map.get("price") == null ? "" : map.get("price"));
        // Only appName, prdName and prdDesc are URL-decoded here, using the platform default
        // charset. The signature therefore covers their decoded text, which md5 then encodes
        // again.
        signBuff.append("&appName=").append(map.get("appName") == null ? "" : URLDecoder.decode(map.get("appName")));
        signBuff.append("&prdName=").append(map.get("prdName") == null ? "" : URLDecoder.decode(map.get("prdName")));
        signBuff.append("&prdDesc=").append(map.get("prdDesc") == null ? "" : URLDecoder.decode(map.get("prdDesc")));
        signBuff.append("&playerId=").append(map.get("playerId") == null ? "" : map.get("playerId"));
        signBuff.append("&ip=").append(map.get("ip") == null ? "" : map.get("ip"));
        signBuff.append("&imei=").append(map.get("imei") == null ? "" : map.get("imei"));
        signBuff.append("&imsi=").append(map.get("imsi") == null ? "" : map.get("imsi"));
        signBuff.append("&mac=").append(map.get("mac") == null ? "" : map.get("mac"));
        signBuff.append("&backUrl=").append(map.get("backUrl") == null ? "" : map.get("backUrl"));
        signBuff.append("&syncUrl=").append(map.get("syncUrl") == null ? "" : map.get("syncUrl"));
        signBuff.append("&reqType=").append(map.get("reqType") == null ? "" : map.get("reqType"));
        // StringBuilder appends a null key as the text "null".
        signBuff.append("&key=").append(key);

        // Cutting String.valueOf(key).length() characters removes exactly the key, even when the
        // key is null and was written as "null". For example, key "k9" leaves the log ending in
        // "&key=".
        Log.d(TAG, "getOrderRequestSign before sign: " + signBuff.substring(0, signBuff.length() - String.valueOf(key).length()));
        return md5(signBuff.toString());
    }

    /**
     * Signs the result, message and orderId fields of a response map, in that order.
     */
    private static String orderResponseSign(Map<String, String> result, String key) {
        StringBuilder signBuff = new StringBuilder();
        signBuff.append("result=").append(result.get("result") == null ? "" : result.get("result"));
        signBuff.append("&message=").append(result.get("message") == null ? "" : result.get("message"));
        signBuff.append("&orderId=").append(result.get("orderId") == null ? "" : result.get("orderId"));
        signBuff.append("&key=").append(key);

        Log.d(TAG, "getOrderResponseSign before sign: " + signBuff.substring(0, signBuff.length() - String.valueOf(key).length()));
        return md5(signBuff.toString());
    }

    /**
     * Builds the same string as the map overload from separate values, so both give the same
     * digest for equal inputs.
     */
    private static String orderResponseSign(String result, String message, String orderId,
                                            String key) {
        StringBuilder signBuff = new StringBuilder();
        signBuff.append("result=").append(result == null ? "" : result);
        signBuff.append("&message=").append(message == null ? "" : message);
        signBuff.append("&orderId=").append(orderId == null ? "" : orderId);
        signBuff.append("&key=").append(key);

        Log.d(TAG, "getOrderResponseSign before sign: " + signBuff.substring(0, signBuff.length() - String.valueOf(key).length()));
        return md5(signBuff.toString());
    }

    /**
     * Covers clientNo, orderId and checkSrc, in that order; a missing entry is written as an empty
     * value.
     */
    public static String checkOrderStatusSign(Map<String, String> result, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append("clientNo=").append(result.get("clientNo") == null ? "" : result.get("clientNo"));
        sb.append("&orderId=").append(result.get("orderId") == null ? "" : result.get("orderId"));
        sb.append("&checkSrc=").append(result.get("checkSrc") == null ? "" : result.get("checkSrc"));
        sb.append("&key=").append(key);
        Log.d(TAG, "getCheckOrderStatusSign before sign: " + sb.substring(0, sb.length() - String.valueOf(key).length()));
        return md5(sb.toString());
    }

    /**
     * The signed string covers only orderId and the key.
     */
    private static String submitOrderRequestSign(Map<String, String> request, String key) {

        StringBuilder signBuff = new StringBuilder();
        signBuff.append("orderId=").append(request.get("orderId") == null ? "" : request.get("orderId"));
        signBuff.append("&key=").append(key);

        Log.d(TAG, "getSubmitOrderRequestSign before sign: " + signBuff.substring(0, signBuff.length() - String.valueOf(key).length()));
        return md5(signBuff.toString());
    }

    /**
     * Same as checkOrderStatusSign but without clientNo, so the two signatures differ for the same
     * map.
     */
    private static String checkOrderSign(Map<String, String> result, String key) {
        StringBuilder signBuff = new StringBuilder();
        signBuff.append("orderId=").append(result.get("orderId") == null ? "" : result.get("orderId"));
        signBuff.append("&checkSrc=").append(result.get("checkSrc") == null ? "" : result.get("checkSrc"));
        signBuff.append("&key=").append(key);

        Log.d(TAG, "getCheckOrderSign before sign: " + signBuff.substring(0, signBuff.length() - String.valueOf(key).length()));
        return md5(signBuff.toString());
    }

    /**
     * Signs the result, passInfo, realPrice and reachTime values, in that order, with null written
     * as empty.
     */
    private static String syncDataRequestSign(String result, String passInfo, String realPrice,
                                              String reachTime, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append("result=").append(result == null ? "" : result);
        sb.append("&passInfo=").append(passInfo == null ? "" : passInfo);
        sb.append("&realPrice=").append(realPrice == null ? "" : realPrice);
        sb.append("&reachTime=").append(reachTime == null ? "" : reachTime);
        sb.append("&key=").append(key);

        Log.d(TAG, "getSyncDataRequestSign before sign: " + sb.substring(0, sb.length() - String.valueOf(key).length()));
        return md5(sb.toString());
    }

}
