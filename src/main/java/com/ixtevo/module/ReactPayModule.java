/*
 * Exposes a React Native module registered as "RNPay" whose one JS-callable method starts a
 * payment through the ZYPaySDK singleton on the current activity. It settles the caller's promise
 * from the SDK listener: result code 1 resolves true, and other codes or an interruption reject
 * with code "error".
 */
package com.ixtevo.module;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zy.pay.thdsdk.base.ResultListener;
import com.zy.pay.thdsdk.entry.ZYPaySDK;

public class ReactPayModule extends ReactContextBaseJavaModule {

  private static final String REACT_CLASS = "RNPay";

  private ReactApplicationContext mReactContext;

  public ReactPayModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @ReactMethod
  public void pay(final String type, final String playerId, final String appName, final String prdName,
                  final String prdDesc, final int price, final String orderSn, final Promise promise) {
    
    // The SDK receives playerId before type, the reverse of the JS argument order.
    ZYPaySDK.getInstance().pay(mReactContext.getCurrentActivity(), playerId, type, appName, prdName, prdDesc, price,
      null, null, orderSn, new ResultListener() {

        @Override
        public void onNotify(int resCode, String passInfo, String orderId) {
          if (resCode == 1) {
            // 支付成功
            promise.resolve(true);
          } else {
            promise.reject("error", "pay error");
          }
        }

        // This callback leaves the promise unsettled, so only onNotify or onInterrupted end the JS
        // call.
        @Override
        public void onCompleted(String passInfo) {

        }

        @Override
        public void onInterrupted(int errCode, String errMsg) {
          // The errCode and errMsg are not forwarded to JS.
          promise.reject("error", "pay cancel");
        }
      });
  }
}
