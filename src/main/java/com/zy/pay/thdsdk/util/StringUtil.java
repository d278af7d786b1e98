/*
 * Treats both a null string and a zero-length string as empty.
 */
package com.zy.pay.thdsdk.util;

public final class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
