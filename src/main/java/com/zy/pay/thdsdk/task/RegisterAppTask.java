/*
 * Registers the host app with the server in the background by posting the client number, app name,
 * version, package name, player id, IMEI and IMSI to REGISTER_APP_URL. doInBackground builds that
 * map without a sign and hands it to postRequest. postRequest reduces the outcome to "success" or
 * "fail" by HTTP status, or to null after an exception. The class keeps no listener and does not
 * override onPostExecute, so that string is not passed on by this class.
 */
package com.zy.pay.thdsdk.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.zy.pay.thdsdk.constant.ParamKey;
import com.zy.pay.thdsdk.constant.ResultCode;
import com.zy.pay.thdsdk.util.RequestCodes;
import com.zy.pay.thdsdk.util.StringUtil;

import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public final class RegisterAppTask extends AsyncTask<Object, Void, String>
{
    
    private static final String TAG = "RegisterTask";
    
    /**
     * Public and not final, so it can be reassigned before a task runs.
     */
    public static String REGISTER_APP_URL = "https://pay.example:8086/ZYCounter/RegisterApp";
    
    /**
     * Supplies the package name and, through RequestCodes, the client number, IMSI and IMEI.
     */
    private Activity activity;
    private String appName;
    private String appVersion;
    private String playerId;
    
    public RegisterAppTask(Activity activity, String playerId, String appName, String appVersion)
    {   
        this.activity = activity;
        this.playerId = playerId;
        this.appName = appName;
        this.appVersion = appVersion;
    }
    
    /**
     * Static, so it works only from its arguments and TAG. The response body is never read; only
     * whether the status equals ResultCode.CODE_SUCCESS matters.
     */
    private static String postRequest(String url, HashMap params)
    {
        String entry = RequestCodes.buildRequestBody(params);
        
        Log.d(TAG, entry);
        
        // Stays null when execute or anything before it throws, giving a third outcome beside
        // "success" and "fail".
        String result = null;
        HttpClient httpclient = new DefaultHttpClient();
        try
        {
            // 15 * 1000 ms gives a 15 s limit for connecting and another for socket reads.
            int connectionTimeout = 15 * 1000;
            int socketTimeout = 15 * 1000;
    
            httpclient.getParams().setParameter("http.connection.timeout", connectionTimeout);
            httpclient.getParams().setParameter("http.socket.timeout", socketTimeout);
    
            HttpPost post = new HttpPost(url);
    
            StringEntity input = new StringEntity(entry, "UTF-8");
    
            post.setEntity(input);
            
            HttpResponse response = httpclient.execute(post);
            
            int statusCode = response.getStatusLine().getStatusCode();
    
            if (statusCode == ResultCode.CODE_SUCCESS)
            {
                result = "success";
            }
            else
            {
                result = "fail";
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Exception", e);
        }
        finally
        {
            // Runs on every path, releasing the one-off client's connections.
            httpclient.getConnectionManager().shutdown();
        }
        
        return result;
    }
    
    /**
     * Builds the same map that doInBackground posts.
     */
    private HashMap buildParams()
    {
        HashMap paramMap = new HashMap();
        
        String pkgName = activity.getPackageName();
        String clientNo = RequestCodes.getClientNo(activity);

        paramMap.put(ParamKey.KEY_CLIENT_NO, clientNo);
        // An empty app name falls back to the package name, sent unencoded. A given name is
        // URL-encoded with the platform default charset.
        paramMap.put(ParamKey.KEY_APP_NAME, (StringUtil.isEmpty(this.appName)) ? pkgName : URLEncoder.encode(this.appName));
        // A missing version and a missing package name are both sent as "none".
        paramMap.put(ParamKey.KEY_APP_VERSION, (StringUtil.isEmpty(this.appVersion)) ? "none" : this.appVersion);
        paramMap.put(ParamKey.KEY_PKG_NAME, (StringUtil.isEmpty(pkgName)) ? "none" : pkgName);
        
        String imsi = RequestCodes.getImsi(activity);
        // An empty player id falls back to the IMSI, which is also sent under KEY_IMSI.
        paramMap.put(ParamKey.KEY_PLAYER_ID, (StringUtil.isEmpty(this.playerId)) ? imsi : this.playerId);
        paramMap.put(ParamKey.KEY_IMEI, RequestCodes.getImei(activity));
        paramMap.put(ParamKey.KEY_IMSI, imsi);
        
        return paramMap;
    }
    
    /**
     * Only forwards to the base onPostExecute.
     */
    private void handleResult(String result)
    {
        super.onPostExecute(result);
    }
    
    /**
     * Posts the same map as doInBackground and returns its outcome string.
     */
    private String registerApp()
    {
        HashMap paramMap = new HashMap();
        
        String pkgName = activity.getPackageName();
        String clientNo = RequestCodes.getClientNo(activity);

        paramMap.put(ParamKey.KEY_CLIENT_NO, clientNo);
        paramMap.put(ParamKey.KEY_APP_NAME, (StringUtil.isEmpty(this.appName)) ? pkgName : URLEncoder.encode(this.appName));
        paramMap.put(ParamKey.KEY_APP_VERSION, (StringUtil.isEmpty(this.appVersion)) ? "none" : this.appVersion);
        paramMap.put(ParamKey.KEY_PKG_NAME, (StringUtil.isEmpty(pkgName)) ? "none" : pkgName);
        
        String imsi = RequestCodes.getImsi(activity);
        paramMap.put(ParamKey.KEY_PLAYER_ID, (StringUtil.isEmpty(this.playerId)) ? imsi : this.playerId);
        paramMap.put(ParamKey.KEY_IMEI, RequestCodes.getImei(activity));
        paramMap.put(ParamKey.KEY_IMSI, imsi);
        
        return postRequest(REGISTER_APP_URL, paramMap);
    }
    
    /**
     * Unlike the order requests, this map gets no KEY_SIGN entry.
     */
    @Override
    protected final String doInBackground(Object[] params)
    {
        HashMap paramMap = new HashMap();
        
        String pkgName = activity.getPackageName();
        String clientNo = RequestCodes.getClientNo(activity);

        paramMap.put(ParamKey.KEY_CLIENT_NO, clientNo);
        paramMap.put(ParamKey.KEY_APP_NAME, (StringUtil.isEmpty(this.appName)) ? pkgName : URLEncoder.encode(this.appName));
        paramMap.put(ParamKey.KEY_APP_VERSION, (StringUtil.isEmpty(this.appVersion)) ? "none" : this.appVersion);
        paramMap.put(ParamKey.KEY_PKG_NAME, (StringUtil.isEmpty(pkgName)) ? "none" : pkgName);
        
        String imsi = RequestCodes.getImsi(activity);
        paramMap.put(ParamKey.KEY_PLAYER_ID, (StringUtil.isEmpty(this.playerId)) ? imsi : this.playerId);
        paramMap.put(ParamKey.KEY_IMEI, RequestCodes.getImei(activity));
        paramMap.put(ParamKey.KEY_IMSI, imsi);
        
        return postRequest(REGISTER_APP_URL, paramMap);
    }
    
    @Override
    protected final void onPreExecute()
    {   
        super.onPreExecute();
    }
}
