/*
 * Creates a payment order and then starts its payment. doInBackground posts a signed map of
 * product, device and callback fields to PAY_COUNTER_URL through postRequest. That call returns
 * the body on a CODE_SUCCESS status, or null after recording failCode and failMessage.
 * onPostExecute then runs on the UI thread: an empty reply reports those fail fields, a reply
 * whose result is CODE_SUCCESS and carries an order id notifies order creation and calls
 * startPayment, and any other reply reports a failure code to the listener. startPayment opens the
 * pay URL through ZYPayTask.startPay and hands the same listener to ZYPaySDK.checkOrder.
 */
package com.zy.pay.thdsdk.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.zy.pay.thdsdk.base.ResultListener;
import com.zy.pay.thdsdk.constant.ParamKey;
import com.zy.pay.thdsdk.constant.ResultCode;
import com.zy.pay.thdsdk.entry.ZYPaySDK;
import com.zy.pay.thdsdk.pay.main.ZYPayTask;
import com.zy.pay.thdsdk.util.RequestCodes;
import com.zy.pay.thdsdk.util.SignUtil;
import com.zy.pay.thdsdk.util.StringUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class OrderTask extends AsyncTask<Object, Void, String>
{
    
    private static final String TAG = "OrderTask";
    
    /**
     * Both URLs are public and not final, so other code can reassign them before a task runs.
     */
    public static String PAY_COUNTER_URL = "https://pay.example:8086/ZYCounter/PayCounter";
    public static String SUBMIT_PAYMENT_URL = "https://pay.example:8086/ZYCounter/SubmitPayment";
    
    
    /**
     * Source of the client number, IMSI, IMEI, IP and sign key, and the context passed to
     * ZYPayTask.startPay and checkOrder.
     */
    private Activity activity;
    private String playerId;
    private String payType;
    /**
     * Sent as a decimal string; zero and negative prices are sent as "0".
     */
    private int price;
    private String appName;
    private String prdName;
    private String prdDesc;
    private String backUrl;
    private String syncUrl;
    /**
     * Sent as KEY_PASS_INFO, reported through notifyOrderCreated, and passed as the appId argument
     * of startPayment.
     */
    private String passInfo;
    
    private ResultListener listener;
    // why the order request got no reply, told once in onPostExecute
    private int failCode = ResultCode.CODE_NO_RESPONSE;
    /**
     * This default pair is what gets reported when the server answers with CODE_SUCCESS but an
     * empty body, since postRequest then changes neither field.
     */
    private String failMessage = "No Response Returned";
    
    public OrderTask(Activity activity, String playerId, String payType, String appName, String prdName, String prdDesc, int price, String backUrl, String syncUrl, String passInfo, ResultListener listener)
    {
        this.activity = activity;
        this.playerId = playerId;
        this.payType = payType;
        this.appName = appName;
        this.prdName = prdName;
        this.prdDesc = prdDesc;
        this.price = price;
        this.backUrl = backUrl;
        this.syncUrl = syncUrl;
        this.passInfo = passInfo;
        
        this.listener = listener;
    }
    
    /**
     * Returns the body for a CODE_SUCCESS status; otherwise returns null and leaves the reason in
     * failCode and failMessage. Those fields are written on the background thread and read in
     * onPostExecute, which AsyncTask runs after doInBackground has returned.
     */
    private String postRequest(String url, HashMap params)
    {
        String entry = RequestCodes.buildRequestBody(params);
        
        Log.d(TAG, entry);
        
        HttpClient httpclient = new DefaultHttpClient();
        try
        {
            // 15 * 1000 ms is a 15 s limit for connecting and another for waiting on socket data.
            int connectionTimeout = 15 * 1000;
            int socketTimeout = 15 * 1000;
    
            // 设置连接超时和 Socket 超时
            httpclient.getParams().setParameter("http.connection.timeout", connectionTimeout);
            httpclient.getParams().setParameter("http.socket.timeout", socketTimeout);
    
            HttpPost post = new HttpPost(url);
    
            StringEntity input = new StringEntity(entry, "UTF-8");
    
            post.setEntity(input);
            
            HttpResponse response = httpclient.execute(post);
            
            int statuscode = response.getStatusLine().getStatusCode();
    
            if (statuscode == ResultCode.CODE_SUCCESS)
            {
                // The body is read in the return expression, before finally shuts the connection
                // manager down.
                return EntityUtils.toString(response.getEntity());
            }
            else
            {
                // For example, status 500 is reported as CODE_ORDER_FAILED with "Order Failed
                // 500".
                failCode = ResultCode.CODE_ORDER_FAILED;
                failMessage = "Order Failed " + String.valueOf(statuscode);
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Exception", e);
            // Timeouts and I/O errors thrown by execute land here as well.
            failCode = ResultCode.CODE_EXCEPTION;
            failMessage = "Exception Occurred while Ordering";
        }
        finally
        {
            // Each call makes its own client, so its connections are released on every path.
            httpclient.getConnectionManager().shutdown();
        }
        
        return null;
    }
    
    /**
     * Builds the same map that doInBackground posts, minus the KEY_SIGN entry.
     */
    private HashMap buildParams()
    {
        HashMap paramMap = new HashMap();

        paramMap.put(ParamKey.KEY_CLIENT_NO, RequestCodes.getClientNo(activity));
        paramMap.put(ParamKey.KEY_PAY_TYPE, this.payType);
        paramMap.put(ParamKey.KEY_PASS_INFO, this.passInfo);
        paramMap.put(ParamKey.KEY_PRICE, (this.price > 0) ? String.valueOf(this.price) : "0");
        // Empty names become "DEFAULT"; others are encoded with the one-argument
        // URLEncoder.encode, which uses the platform default charset and turns spaces into "+".
        paramMap.put(ParamKey.KEY_APP_NAME, (StringUtil.isEmpty(this.appName)) ? "DEFAULT" : URLEncoder.encode(this.appName));
        paramMap.put(ParamKey.KEY_PRD_NAME, (StringUtil.isEmpty(this.prdName)) ? "DEFAULT" : URLEncoder.encode(this.prdName));
        paramMap.put(ParamKey.KEY_PRD_DESC, (StringUtil.isEmpty(this.prdDesc)) ? "DEFAULT" : URLEncoder.encode(this.prdDesc));
        
        String imsi = RequestCodes.getImsi(activity);
        // An empty player id falls back to the IMSI, so the same value can go out under both
        // KEY_PLAYER_ID and KEY_IMSI.
        paramMap.put(ParamKey.KEY_PLAYER_ID, (StringUtil.isEmpty(this.playerId)) ? imsi : this.playerId);
        
        if (!StringUtil.isEmpty(this.backUrl))
        {
            paramMap.put(ParamKey.KEY_BACK_URL, this.backUrl);
        }
        else
        {
            paramMap.put(ParamKey.KEY_BACK_URL, "protocol://gotoapp");
        }
        
        if (!StringUtil.isEmpty(this.syncUrl))
        {
            paramMap.put(ParamKey.KEY_SYNC_URL, this.syncUrl);
        }
        else
        {
            // An empty sync URL is still sent, as "", so the key is always present in the map.
            paramMap.put(ParamKey.KEY_SYNC_URL, "");
        }
        
        paramMap.put(ParamKey.KEY_BACK_TYPE, "1");

        // "WCSC" selects request type 2; any other pay type, null included, gives 3.
        if ("WCSC".equals(this.payType))
        {
            paramMap.put(ParamKey.KEY_REQ_TYPE, "2");
        }
        else
        {
            paramMap.put(ParamKey.KEY_REQ_TYPE, "3");
        }
        paramMap.put(ParamKey.KEY_IP, RequestCodes.getIp(activity));
        paramMap.put(ParamKey.KEY_IMEI, RequestCodes.getImei(activity));
        paramMap.put(ParamKey.KEY_IMSI, imsi);
        
        return paramMap;
    }
    
    /**
     * Handles a reply the way onPostExecute does, except that an empty reply always reports
     * CODE_NO_RESPONSE instead of the recorded failCode and failMessage.
     */
    private void handleOrderResponse(String result)
    {
        if ((result == null) || (result.length() <= 0))
        {
            RequestCodes.notifyFailure(listener, ResultCode.CODE_NO_RESPONSE, "No Response Returned");
        }
        else
        {
            try
            {
                Log.d(TAG, result);
                
                Map<String, String> data = RequestCodes.parseResponse(result);
                Log.d(TAG, (data.containsKey("result") ? "result: " + data.get("result") : ""));
                Log.d(TAG, (data.containsKey(ParamKey.KEY_ORDER_ID) ? "orderId: " + data.get(ParamKey.KEY_ORDER_ID) : ""));
                Log.d(TAG, (data.containsKey("message") ? "message: " + data.get("message") : ""));
                
                if (data.containsKey("result"))
                {
                    // A non-numeric or null value throws NumberFormatException, and the catch
                    // reports it as CODE_EXCEPTION.
                    int payResult = Integer.parseInt(data.get("result"));
                    
                    if (payResult == ResultCode.CODE_SUCCESS)
                    {
                        if (data.containsKey(ParamKey.KEY_ORDER_ID))
                        {
                            RequestCodes.notifyOrderCreated(this.listener, this.passInfo);
                            Log.d(TAG, "==Order Completed Going to Payment");
                            
                            String orderId = data.get(ParamKey.KEY_ORDER_ID);
                            String message = data.get("message");
                            
                            // The reply's message is used as the pay URL.
                            startPayment(orderId, message, this.passInfo, this.listener);
                        }
                        else
                        {
                            RequestCodes.notifyFailure(this.listener, ResultCode.CODE_INVALID_RESULT, "Order Result is Invalid : orderId");
                        }
                    }
                    else
                    {
                        // The server's own result code becomes the failure code, with its message,
                        // or "" when none is sent.
                        RequestCodes.notifyFailure(this.listener, payResult, (data.containsKey("message") ? data.get("message") : ""));
                    }
                }
                else
                {
                    RequestCodes.notifyFailure(this.listener, ResultCode.CODE_INVALID_RESULT, "Order Result is Invalid : result");
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "Exception", e);
                RequestCodes.notifyFailure(this.listener, ResultCode.CODE_EXCEPTION, "Exception Occurred while Processing Order");
            }
        }
        
        super.onPostExecute(result);
    }
    
    /**
     * Uses payurl as given when it is not empty; otherwise it appends "?orderId=" and "&sign=" to
     * SUBMIT_PAYMENT_URL. The sign is SignUtil.md5 of "orderId=" plus the id plus "&key=" plus the
     * sign key. For order id A1 that gives SUBMIT_PAYMENT_URL?orderId=A1&sign= followed by the
     * hash of "orderId=A1&key=" with the key appended.
     */
    private void startPayment(String orderId, String payurl, String appId, ResultListener callback)
    {
        Log.d(TAG, "back action: " + activity.getClass().getName());
        
        String url = payurl;
        
        // without a pay url from the server, build the signed submit url locally; the key is only signed, never sent
        if (StringUtil.isEmpty(url))
        {
            String entry = "orderId=" + orderId
                    + "&key=" + RequestCodes.getSignKey(activity);
            
            Log.d("SignUtil", "getSign before sign: orderId=" + orderId);
            
            url = SUBMIT_PAYMENT_URL + "?"
                    + "orderId=" + orderId
                    + "&sign=" + SignUtil.md5(entry);
        }
        
        Log.d(TAG, "back action: " + activity.getClass().getName() + " payUrl: " + url);
        
        // Payment is started before polling begins. Both calls get the same activity, appId and
        // orderId, and checkOrder gets the listener that has already heard notifyOrderCreated.
        ZYPayTask.startPay(activity, appId, orderId, url);
        ZYPaySDK.getInstance().checkOrder(activity, appId, orderId, callback);
    }
    
    /**
     * Builds the same signed map as doInBackground and posts it to PAY_COUNTER_URL, returning the
     * body or null.
     */
    private String submitOrder()
    {
        HashMap paramMap = new HashMap();

        paramMap.put(ParamKey.KEY_CLIENT_NO, RequestCodes.getClientNo(activity));
        paramMap.put(ParamKey.KEY_PAY_TYPE, this.payType);
        paramMap.put(ParamKey.KEY_PASS_INFO, this.passInfo);
        paramMap.put(ParamKey.KEY_PRICE, (this.price > 0) ? String.valueOf(this.price) : "0");
        paramMap.put(ParamKey.KEY_APP_NAME, (StringUtil.isEmpty(this.appName)) ? "DEFAULT" : URLEncoder.encode(this.appName));
        paramMap.put(ParamKey.KEY_PRD_NAME, (StringUtil.isEmpty(this.prdName)) ? "DEFAULT" : URLEncoder.encode(this.prdName));
        paramMap.put(ParamKey.KEY_PRD_DESC, (StringUtil.isEmpty(this.prdDesc)) ? "DEFAULT" : URLEncoder.encode(this.prdDesc));
        
        String imsi = RequestCodes.getImsi(activity);
        paramMap.put(ParamKey.KEY_PLAYER_ID, (StringUtil.isEmpty(this.playerId)) ? imsi : this.playerId);
        
        if (!StringUtil.isEmpty(this.backUrl))
        {
            paramMap.put(ParamKey.KEY_BACK_URL, this.backUrl);
        }
        else
        {
            paramMap.put(ParamKey.KEY_BACK_URL, "protocol://gotoapp");
        }
        
        if (!StringUtil.isEmpty(this.syncUrl))
        {
            paramMap.put(ParamKey.KEY_SYNC_URL, this.syncUrl);
        }
        else
        {
            paramMap.put(ParamKey.KEY_SYNC_URL, "");
        }
        
        paramMap.put(ParamKey.KEY_BACK_TYPE, "1");

        if ("WCSC".equals(this.payType))
        {
            paramMap.put(ParamKey.KEY_REQ_TYPE, "2");
        }
        else
        {
            paramMap.put(ParamKey.KEY_REQ_TYPE, "3");
        }
        paramMap.put(ParamKey.KEY_IP, RequestCodes.getIp(activity));
        paramMap.put(ParamKey.KEY_IMEI, RequestCodes.getImei(activity));
        paramMap.put(ParamKey.KEY_IMSI, imsi);
        // The sign is computed over every entry put above and added last, so it does not cover
        // itself.
        paramMap.put(ParamKey.KEY_SIGN, SignUtil.orderRequestSign(paramMap, RequestCodes.getSignKey(activity)));
        
        return postRequest(PAY_COUNTER_URL, paramMap);
    }
    
    /**
     * Runs on the background thread; any postRequest failure is left in failCode and failMessage
     * for onPostExecute.
     */
    @Override
    protected final String doInBackground(Object[] params)
    {
        HashMap paramMap = new HashMap();

        paramMap.put(ParamKey.KEY_CLIENT_NO, RequestCodes.getClientNo(activity));
        paramMap.put(ParamKey.KEY_PAY_TYPE, this.payType);
        paramMap.put(ParamKey.KEY_PASS_INFO, this.passInfo);
        paramMap.put(ParamKey.KEY_PRICE, (this.price > 0) ? String.valueOf(this.price) : "0");
        paramMap.put(ParamKey.KEY_APP_NAME, (StringUtil.isEmpty(this.appName)) ? "DEFAULT" : URLEncoder.encode(this.appName));
        paramMap.put(ParamKey.KEY_PRD_NAME, (StringUtil.isEmpty(this.prdName)) ? "DEFAULT" : URLEncoder.encode(this.prdName));
        paramMap.put(ParamKey.KEY_PRD_DESC, (StringUtil.isEmpty(this.prdDesc)) ? "DEFAULT" : URLEncoder.encode(this.prdDesc));
        
        String imsi = RequestCodes.getImsi(activity);
        paramMap.put(ParamKey.KEY_PLAYER_ID, (StringUtil.isEmpty(this.playerId)) ? imsi : this.playerId);
        
        if (!StringUtil.isEmpty(this.backUrl))
        {
            paramMap.put(ParamKey.KEY_BACK_URL, this.backUrl);
        }
        else
        {
            paramMap.put(ParamKey.KEY_BACK_URL, "protocol://gotoapp");
        }
        
        if (!StringUtil.isEmpty(this.syncUrl))
        {
            paramMap.put(ParamKey.KEY_SYNC_URL, this.syncUrl);
        }
        else
        {
            paramMap.put(ParamKey.KEY_SYNC_URL, "");
        }
        
        paramMap.put(ParamKey.KEY_BACK_TYPE, "1");

        if ("WCSC".equals(this.payType))
        {
            paramMap.put(ParamKey.KEY_REQ_TYPE, "2");
        }
        else
        {
            paramMap.put(ParamKey.KEY_REQ_TYPE, "3");
        }
        paramMap.put(ParamKey.KEY_IP, RequestCodes.getIp(activity));
        paramMap.put(ParamKey.KEY_IMEI, RequestCodes.getImei(activity));
        paramMap.put(ParamKey.KEY_IMSI, imsi);
        // Added after all other entries, so the sign covers the full request but not its own key.
        paramMap.put(ParamKey.KEY_SIGN, SignUtil.orderRequestSign(paramMap, RequestCodes.getSignKey(activity)));
        
        return postRequest(PAY_COUNTER_URL, paramMap);
    }
    
    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();
    }
    
    @Override
    protected final void onPostExecute(String result)
    {
        // Null or empty replies are reported with the reason postRequest recorded: a non-success
        // status gives CODE_ORDER_FAILED and an exception gives CODE_EXCEPTION.
        if ((result == null) || (result.length() <= 0))
        {
            RequestCodes.notifyFailure(listener, failCode, failMessage);
        }
        else
        {
            try
            {
                Log.d(TAG, result);
                
                Map<String, String> data = RequestCodes.parseResponse(result);
                Log.d(TAG, (data.containsKey("result") ? "result: " + data.get("result") : ""));
                Log.d(TAG, (data.containsKey(ParamKey.KEY_ORDER_ID) ? "orderId: " + data.get(ParamKey.KEY_ORDER_ID) : ""));
                Log.d(TAG, (data.containsKey("message") ? "message: " + data.get("message") : ""));
                
                if (data.containsKey("result"))
                {
                    int payResult = Integer.parseInt(data.get("result"));
                    
                    // Success needs both a result equal to CODE_SUCCESS and an order id key; a
                    // success without the key is reported as CODE_INVALID_RESULT.
                    if (payResult == ResultCode.CODE_SUCCESS)
                    {
                        if (data.containsKey(ParamKey.KEY_ORDER_ID))
                        {
                            RequestCodes.notifyOrderCreated(this.listener, this.passInfo);
                            Log.d(TAG, "==Order Completed Going to Payment");
                            
                            String orderId = data.get(ParamKey.KEY_ORDER_ID);
                            String message = data.get("message");
                            
                            // If startPayment throws, the catch below reports CODE_EXCEPTION after
                            // the listener has already been told the order was created.
                            startPayment(orderId, message, this.passInfo, this.listener);
                        }
                        else
                        {
                            RequestCodes.notifyFailure(this.listener, ResultCode.CODE_INVALID_RESULT, "Order Result is Invalid : orderId");
                        }
                    }
                    else
                    {
                        RequestCodes.notifyFailure(this.listener, payResult, (data.containsKey("message") ? data.get("message") : ""));
                    }
                }
                else
                {
                    RequestCodes.notifyFailure(this.listener, ResultCode.CODE_INVALID_RESULT, "Order Result is Invalid : result");
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "Exception", e);
                RequestCodes.notifyFailure(this.listener, ResultCode.CODE_EXCEPTION, "Exception Occurred while Processing Order");
            }
        }
        
        super.onPostExecute(result);
    }
}
