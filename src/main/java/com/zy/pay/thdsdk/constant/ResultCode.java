/*
 * Integer status codes, as int constants, for outcomes such as success, pending, failure and no
 * response.
 */
package com.zy.pay.thdsdk.constant;

public final class ResultCode {
    
    public static final int CODE_EXCEPTION	= 400;
    public static final int CODE_ORDER_FAILED	= 500;
    public static final int CODE_NO_RESPONSE	= 600;
    public static final int CODE_INVALID_RESULT	= 202;
    public static final int CODE_PENDING	= 201;
    public static final int CODE_SUCCESS	= 200;
}
