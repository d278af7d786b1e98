/*
 * Shows a payment counter screen. onCreate reads the order fields and the layout and view resource
 * ids from the launching Intent, then keeps one pay type selected across four checkboxes. The
 * confirm button passes the order to ZYPaySDK, with a ResultListener for the outcome. Results go
 * back to the caller through finish_activity: 2001 on success, 2002 on failure and 8000 when the
 * user leaves. Each result carries passInfo and an orderId extra. An interrupted order shows a
 * notice and leaves the screen open so the user can pick another type.
 */
package com.zy.pay.thdsdk.pay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zy.pay.thdsdk.base.ResultListener;
import com.zy.pay.thdsdk.entry.ZYPaySDK;

public class PayCounterActivity extends Activity {

    CheckBox check_wx;
    CheckBox check_ali;
    CheckBox check_qq;
    CheckBox check_up;
    /**
     * Only codes 1 and 2 close the screen. Codes 3, 4 and 5, and any code not listed, just print
     * and leave the counter open.
     */
    ResultListener listener = new ResultListener() {

        @Override
        public void onNotify(int code, String passInfo, String message) {
            switch (code) {
                case 1:
                    System.out.print("===========================Pay Success: " + code + " - " + passInfo + " - " + message + "===========================");
                    // The listener's message argument is passed on as the orderId extra of the
                    // result.
                    finish_activity(2001, passInfo, message);
                    break;
                case 2:
                    System.out.print("===========================Pay Fail: " + code + " - " + passInfo + " - " + message + "===========================");
                    finish_activity(2002, passInfo, message);
                    break;
                case 3:
                    System.out.print("===========================Listener Timeout: " + code + " - " + passInfo + " - " + message + "===========================");
                    break;
                case 4:
                    System.out.print("===========================Listener Timeout: " + code + " - " + passInfo + " - " + message + "===========================");
                    break;
                case 5:
                    System.out.print("===========================Exception: " + code + " - " + passInfo + " - " + message + "===========================");
                    break;
            }

        }

        @Override
        public void onInterrupted(int code, String message) {
            // The notice uses cancel false, so it shows a plain OK dialog, and the activity stays
            // open for another attempt.
            showAlertDialog("支付失败(" + code + ": " + message + ")，请选择其他支付方式", false);
            System.out.print("===========================Order Fail===========================" + String.valueOf(code) + ": " + message);
        }

        @Override
        public void onCompleted(String message) {
            System.out.print("===========================Order Success " + message + "===========================");

        }
    };
    /**
     * These fields are filled from Intent extras in onCreate. payType changes on each checkbox
     * click and is read when confirm is pressed.
     */
    String playerId;
    String appName;
    String prdName;
    String prdDesc;
    String price;
    String backUrl;
    String syncUrl;
    String passInfo;
    String payType;

    /**
     * Sets the result with the pass info and order id, then closes the activity.
     */
    public void finish_activity(int result, String passInfo, String orderId) {
        // result becomes the activity result code the caller receives. orderId is null on every
        // exit path that the user starts.
        Intent i = new Intent();
        i.putExtra("passInfo", passInfo);
        i.putExtra("orderId", orderId);
        setResult(result, i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A back press reports 8000 at once, without the confirm dialog that the back image shows.
        finish_activity(8000, passInfo, null);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout id and every view id used below come from int extras that default to 0, so
        // the launching Intent must carry each of them for the views to be found.
        setContentView(getIntent().getIntExtra("r_view", 0));

        playerId = getIntent().getStringExtra("playerId");
        appName = getIntent().getStringExtra("appName");
        prdName = getIntent().getStringExtra("prdName");
        prdDesc = getIntent().getStringExtra("prdDesc");
        price = getIntent().getStringExtra("price");
        backUrl = getIntent().getStringExtra("backUrl");
        syncUrl = getIntent().getStringExtra("syncUrl");
        passInfo = getIntent().getStringExtra("passInfo");

        ImageView back = (ImageView) findViewById(getIntent().getIntExtra("r_back", 0));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showAlertDialog("确定要退出当前支付？", true);
            }
        });

        TextView txt_price = (TextView) findViewById(getIntent().getIntExtra("r_price", 0));
        // price holds a whole number of hundredths. For example, "1999" is parsed to 1999, divided
        // by 100.0 and shown as ￥19.99. A null or non-numeric extra makes parseInt throw
        // NumberFormatException.
        txt_price.setText("￥" + (Integer.parseInt(price)) / 100.0);


        check_wx = (CheckBox) findViewById(getIntent().getIntExtra("r_sel_wx", 0));
        check_ali = (CheckBox) findViewById(getIntent().getIntExtra("r_sel_ali", 0));
        check_qq = (CheckBox) findViewById(getIntent().getIntExtra("r_sel_qq", 0));
        check_up = (CheckBox) findViewById(getIntent().getIntExtra("r_sel_up", 0));

        // check_wx starts checked and payType starts as WCH5, so confirm always has a type even if
        // the user clicks no checkbox.
        check_wx.setChecked(true);
        payType = "WCH5";
        check_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clicking a checked CheckBox toggles it off first, so it is checked again here.
                // Each of the four listeners sets its own code and clears the other three, which
                // makes the group act like radio buttons.
                if (!check_wx.isChecked()) {
                    check_wx.setChecked(true);
                }
                payType = "WCH5";
                check_ali.setChecked(false);
                check_qq.setChecked(false);
                check_up.setChecked(false);
            }
        });

        check_ali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!check_ali.isChecked()) {
                    check_ali.setChecked(true);
                }
                payType = "ALH5";
                check_wx.setChecked(false);
                check_qq.setChecked(false);
                check_up.setChecked(false);
            }
        });

        check_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!check_qq.isChecked()) {
                    check_qq.setChecked(true);
                }
                payType = "QQQB";
                check_wx.setChecked(false);
                check_ali.setChecked(false);
                check_up.setChecked(false);
            }
        });

        check_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (!check_up.isChecked()) {
                    check_up.setChecked(true);
                }
                payType = "UPH5";
                check_wx.setChecked(false);
                check_ali.setChecked(false);
                check_qq.setChecked(false);
            }
        });


        Button btnConfirm = (Button) findViewById(getIntent().getIntExtra("r_confirm", 0));
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // price is parsed again to an int for the SDK. The same listener instance receives
                // the result of every confirm click.
                ZYPaySDK.getInstance().pay(PayCounterActivity.this, playerId, payType, appName, prdName, prdDesc,
                        Integer.parseInt(price), backUrl, syncUrl, passInfo, listener);
            }
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so it ends with 8000 in the same way as
        // onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish_activity(8000, passInfo, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Show alert dialog.
     *
     * @param content the message
     * @param cancel  true for a confirm-to-exit dialog, false for a plain notice
     */
    public void showAlertDialog(String content, boolean cancel) {
        // When cancel is true, the dialog asks for confirmation: the positive button finishes with
        // 8000 and the negative button only dismisses it. When cancel is false, it is a single OK
        // notice.
        if (cancel) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PayCounterActivity.this);
            builder.setMessage(content);

            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish_activity(8000, passInfo, null);
                }
            });

            builder.setNegativeButton("取消",
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = builder.show();
            // This is set after show() and stops touches outside the dialog from closing it. The
            // back key can still cancel it, because setCancelable is left at its default.
            dialog.setCanceledOnTouchOutside(false);

        } else {
            // Dismissing this notice only closes the dialog, and the counter stays open with its
            // current selection.
            new AlertDialog.Builder(PayCounterActivity.this)
                    .setMessage(content)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

    }


}
