/*
 * Opens ZYPayActivity, passing the pass info, order id and pay URL as intent extras, and starts it
 * for a result.
 */
package com.zy.pay.thdsdk.pay.main;

import android.app.Activity;
import android.content.Intent;

import com.zy.pay.thdsdk.util.RequestCodes;
import com.zy.pay.thdsdk.pay.activity.ZYPayActivity;

public class ZYPayTask {
public static void  startPay(Activity activity,String passInfo,String orderId,String payUrl){
	Intent intent = new Intent(activity, ZYPayActivity.class);
	intent.putExtra("passInfo", passInfo);
	intent.putExtra("orderId", orderId);
	intent.putExtra("payUrl", payUrl);
	// The caller's onActivityResult gets this payment's outcome under RequestCodes.PAY_REQUEST.
	activity.startActivityForResult(intent, RequestCodes.PAY_REQUEST);
}
}
