/*
 * Polls the server for an order's payment state on a background thread and reports one final
 * numeric code to the listener on the UI thread. doInBackground builds and signs a parameter map
 * once. Each round it then sleeps two seconds and posts that map through postRequest to
 * CHECK_ORDER_URL. Polling stops at a server result of 1 or 2, on cancel, on an interrupted sleep
 * or after the last round. onPostExecute parses the returned code and hands it, with appId and
 * orderId, to RequestCodes.notifyPayResult.
 */
package com.zy.pay.thdsdk.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.zy.pay.thdsdk.base.ResultListener;
import com.zy.pay.thdsdk.constant.ParamKey;
import com.zy.pay.thdsdk.constant.ResultCode;
import com.zy.pay.thdsdk.util.RequestCodes;
import com.zy.pay.thdsdk.util.SignUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class CheckOrderTask extends AsyncTask<Object, Void, String>
{
    private static final String TAG = "CheckTask";
    
    /**
     * Public and not final, so other code can reassign it; doInBackground reads it anew on every
     * round.
     */
    public static String CHECK_ORDER_URL = "https://pay.example:8086/ZYCounter/CheckOrderStatus";
    
    /**
     * Used only to look up the client number and sign key through RequestCodes.
     */
    private Activity activity;
    private String appId;
    private String orderId;

    private ResultListener listener;
    
    public CheckOrderTask(Activity activity, String appId, String orderId, ResultListener listener)
    {
        this.activity = activity;
        this.appId = appId;
        this.orderId = orderId;
        
        this.listener = listener;
    }
    
    /**
     * Returns the response body only when the HTTP status equals ResultCode.CODE_SUCCESS; any
     * other status or any exception is logged and yields null.
     */
    private String postRequest(String url, HashMap params)
    {
        String entry = RequestCodes.buildRequestBody(params);
        
        Log.d(TAG, entry);
        
        HttpClient httpclient = new DefaultHttpClient();
        try
        {
            // Both values are milliseconds: 15 * 1000 is a 15 s limit for connecting and another
            // for waiting on socket data.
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
                // The body is read inside the return expression, before the finally block shuts
                // the connection manager down.
                return EntityUtils.toString(response.getEntity());
            }
            else
            {
                // the poll goes on; the listener hears only the final result
                Log.w(TAG, "Order Failed " + String.valueOf(statuscode));
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Exception", e);
        }
        finally
        {
            // A new client is made per call, so its connections are released here on every path.
            httpclient.getConnectionManager().shutdown();
        }
        
        return null;
    }
    
    /**
     * Builds the same three unsigned entries that doInBackground puts in before it adds the sign.
     */
    private HashMap buildParams()
    {
        HashMap paramMap = new HashMap();
        
        paramMap.put(ParamKey.KEY_CLIENT_NO, RequestCodes.getClientNo(activity));
        paramMap.put(ParamKey.KEY_ORDER_ID, this.orderId);
        paramMap.put(ParamKey.KEY_CHECK_SRC, "1");
        
        return paramMap;
    }
    
    private void handleResult(String result)
    {
        Log.d(TAG, "result: " + result);
        // Integer.parseInt throws NumberFormatException if result is not a decimal integer.
        RequestCodes.notifyPayResult(this.listener, this.appId, Integer.parseInt(result), this.orderId);
        
        super.onPostExecute(result);
    }

    @Override
    protected final String doInBackground(Object[] params)
    {
        // 900 rounds with a 2 s sleep each give at least 1800 s, that is 30 minutes, of polling
        // before a timeout.
        int waitCount = 15 * 60;
        // Starting value, returned only if no round sets another.
        String result = "5";
        
        HashMap paramMap = new HashMap();

        paramMap.put(ParamKey.KEY_CLIENT_NO, RequestCodes.getClientNo(activity));
        paramMap.put(ParamKey.KEY_ORDER_ID, this.orderId);
        paramMap.put(ParamKey.KEY_CHECK_SRC, "1");
        // The sign is computed over the three entries above before KEY_SIGN itself is added, and
        // the same signed map is posted on every round.
        paramMap.put(ParamKey.KEY_SIGN, SignUtil.checkOrderStatusSign(paramMap, RequestCodes.getSignKey(activity)));

        // poll the order status every 2 seconds until it is paid (1) or failed (2)
        for (int i=1; i<= waitCount; i++)
        {
            // Checked once per round, before sleeping; a cancel that interrupts the thread during
            // the sleep lands in the catch below instead.
            if (isCancelled())
            {
                Log.d(TAG, "Previous checker was cancelled");
                
                result = "4";
                
                break;
            }
            
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                Log.w(TAG, "Exception", e);
                
                // An interrupted sleep ends polling: 3 if it came on the last round, otherwise 5.
                if (i == waitCount)
                {
                    result = "3"; // order timed out
                }
                else
                {
                    result = "5";
                }
                
                break;
            }
            
            try
            {
                String output = postRequest(CHECK_ORDER_URL, paramMap);
                
                Log.d(TAG, "Get i " + i + " result: " + output);
                
                Map<String, String> receivedData = RequestCodes.parseResponse(output);
                
                Log.d(TAG, (receivedData.containsKey("result") ? "result: " + receivedData.get("result") : ""));
                
                if (receivedData.containsKey("result") && receivedData.get("result") != null)
                {
                    // A non-numeric value throws NumberFormatException, which the catch below logs
                    // before the next round.
                    int payResult = Integer.parseInt(receivedData.get("result"));
                    
                    // Any other number, say 0, leaves result as it was and the loop polls again.
                    if ((payResult == 1) || (payResult == 2))
                    {
                        result = String.valueOf(payResult);
                        
                        break;
                    }
                }

                // Reaching the last round without a 1 or 2 ends as a timeout.
                if (i == waitCount)
                {
                    result = "3"; // order timed out
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "Exception", e);
                
                // Before the last round an exception is only logged and the next round runs.
                if (i == waitCount)
                {
                    result = "5"; // exception while checking the order
                }
            }
        }
        
        return result;
    }
    
    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();
    }
    
    @Override
    protected final void onPostExecute(String result)
    {
        Log.d(TAG, "result: " + result);
        // Every value doInBackground returns is a numeric string from 1 to 5, so parseInt here
        // does not throw.
        RequestCodes.notifyPayResult(this.listener, this.appId, Integer.parseInt(result), this.orderId);
        
        super.onPostExecute(result);
    }
}
