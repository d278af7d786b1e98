/*
 * Collects the parameter names used as string keys, so every caller spells each key through one
 * shared constant rather than a literal.
 */
package com.zy.pay.thdsdk.constant;

/**
 * Being final, the class cannot be extended; its fields are compile-time constants, so javac
 * copies their values into calling classes, which must be recompiled if a value changes.
 */
public final class ParamKey {
    
    /**
     * Values are case-sensitive and differ from the constant names, so renaming a constant leaves
     * the key text unchanged, while editing a string changes it.
     */
    public static final String	KEY_CLIENT_NO	    = "clientNo";
    public static final String	KEY_APP_ID          = "appId";
    public static final String	KEY_APP_NAME        = "appName";
    public static final String	KEY_APP_VERSION	    = "appVersion";
    public static final String	KEY_PKG_NAME	    = "pkgName";
    public static final String	KEY_REQ_TYPE	    = "reqType";
    public static final String	KEY_SYNC_URL        = "syncUrl";
    public static final String	KEY_PAY_TYPE        = "payType";
    public static final String	KEY_ORDER_ID	    = "orderId";
    public static final String	KEY_PRICE	        = "price";
    public static final String	KEY_PRD_NAME	    = "prdName";
    public static final String	KEY_PASS_INFO	    = "passInfo";
    public static final String	KEY_PLAYER_ID	    = "playerId";
    public static final String	KEY_PRD_DESC	    = "prdDesc";
    public static final String	KEY_BACK_URL	    = "backUrl";
    public static final String	KEY_IMEI	        = "imei";
    public static final String	KEY_MAC	            = "mac";
    public static final String	KEY_IMSI	        = "imsi";
    public static final String	KEY_IP	            = "ip";
    public static final String	KEY_BACK_TYPE	    = "backType";
    public static final String	KEY_SIGN	        = "sign";
    public static final String	KEY_CHECK_SRC	    = "checkSrc";
    public static final String	KEY_SIGN_KEY	    = "signKey";
}
