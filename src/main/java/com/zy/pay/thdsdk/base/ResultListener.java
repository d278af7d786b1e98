package com.zy.pay.thdsdk.base;

import java.io.Serializable;

public interface ResultListener extends Serializable {

    void onCompleted(String message);

    void onInterrupted(int code, String message);

    /**
     * Reports a payment result.
     *
     * @param code     the result code
     * @param passInfo the pass-through info
     * @param message  the order id
     */
    void onNotify(int code, String passInfo, String message);

}
