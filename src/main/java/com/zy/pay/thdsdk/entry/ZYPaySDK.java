package com.zy.pay.thdsdk.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.zy.pay.thdsdk.base.ResultListener;
import com.zy.pay.thdsdk.pay.activity.PayCounterActivity;
import com.zy.pay.thdsdk.task.CheckOrderTask;
import com.zy.pay.thdsdk.task.OrderTask;
import com.zy.pay.thdsdk.task.RegisterAppTask;
import com.zy.pay.thdsdk.util.RequestCodes;

public class ZYPaySDK {
    private static final String TAG = "ZYPaySDK";
    private static CheckOrderTask checkTask;

    public static CheckOrderTask getCheckTask() {
        return checkTask;
    }

    /**
     * Gets the single instance of ZYPaySDK.
     *
     * @return single instance of ZYPaySDK
     */
    public static ZYPaySDK getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 注册APP信息
     *
     * @param activity  the activity
     * @param appName   the app name
     * @param appVerion the app version
     * @param secretKey 秘钥
     */
    public void register(Activity activity, String appName, String appVerion, String secretKey) {
        RegisterAppTask ra = new RegisterAppTask(activity, null, appName, appVerion);
        ra.execute("");
    }

    /**
     * 直接下单支付接口。
     *
     * @param activity   支付发起者
     * @param playerId   玩家id
     * @param payType    支付方式
     * @param appName    游戏名称
     * @param prdName    商品名称
     * @param prdDesc    商品描述
     * @param price      商品价格，单位：分
     * @param backUrl    后端通知地址
     * @param syncUrl    接卸响应地址
     * @param passInfo   透传信息
     * @param myListener 客户端结果回调接口
     */
    public void pay(Activity activity, String playerId, String payType,

                    String appName, String prdName, String prdDesc, int price,
                    String backUrl, String syncUrl, String passInfo, ResultListener myListener) {
        initCheckTask();
        OrderTask ot = new OrderTask(activity, playerId, payType, appName, prdName,
                prdDesc, price, backUrl, syncUrl, passInfo, myListener);
        ot.execute("");
    }

    /**
     * 支付中心。
     *
     * @param activity the activity
     * @param playerId the player id
     * @param appName  the app name
     * @param prdName  the product name
     * @param prdDesc  the product description
     * @param price    the price
     * @param backUrl  the back url
     * @param syncUrl  the sync url
     * @param passInfo the pass info
     * @param r_view   layout id of the counter screen
     * @param r_back   view id of the back button
     * @param r_price  view id of the price text
     * @param r_wx     view id of the WeChat check box
     * @param r_ali    view id of the Alipay check box
     * @param r_qq     view id of the QQ check box
     * @param r_up     view id of the UnionPay check box
     * @param r_btn    view id of the confirm button
     */
    public void payCounter(Activity activity, String playerId, String appName,
                           String prdName, String prdDesc, int price, String backUrl,
                           String syncUrl, String passInfo,
                           int r_view, int r_back, int r_price, int r_wx, int r_ali,
                           int r_qq, int r_up, int r_btn) {
        Intent i = new Intent(activity, PayCounterActivity.class);
        i.putExtra("playerId", playerId);
        i.putExtra("appName", appName);
        i.putExtra("prdName", prdName);
        i.putExtra("prdDesc", prdDesc);
        i.putExtra("price", String.valueOf(price));
        i.putExtra("backUrl", backUrl);
        i.putExtra("syncUrl", syncUrl);
        i.putExtra("passInfo", passInfo);

        i.putExtra("r_view", r_view);
        i.putExtra("r_back", r_back);
        i.putExtra("r_price", r_price);
        i.putExtra("r_sel_wx", r_wx);
        i.putExtra("r_sel_ali", r_ali);
        i.putExtra("r_sel_qq", r_qq);
        i.putExtra("r_sel_up", r_up);
        i.putExtra("r_confirm", r_btn);

        activity.startActivityForResult(i, RequestCodes.PAY_REQUEST_CODE);
    }

    /**
     * 查单接口。
     *
     * @param activity   the activity
     * @param orderId    the orderId
     * @param clientId   the clientId
     * @param myListener the my listener
     */
    public void checkOrder(Activity activity, String orderId, String clientId,
                           ResultListener myListener) {
        checkTask = new CheckOrderTask(activity, orderId, clientId, myListener);
        checkTask.execute("");

    }

    /**
     * 如果后台在进行查询订单请求，则停止查询请求.
     */
    public void initCheckTask() {
        if (checkTask != null) {
            if (checkTask.getStatus() == AsyncTask.Status.RUNNING) {
                checkTask.cancel(true);
            }
        }
    }

    static class SingletonHolder {

        static final ZYPaySDK instance = new ZYPaySDK();

        private SingletonHolder() {
        }
    }
}
