package com.zy.pay.thdsdk.pay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

public class ZYPayActivity extends Activity implements View.OnClickListener{

  private WebView webView;
	private String payUrl;
	private String orderId;
  /**
   * Builds the layout in code: a vertical LinearLayout holding one full-size WebView with
   * JavaScript on and the AndroidFunction bridge. It is placed with addContentView, which adds it
   * on top of any existing content.
   */
  private void attachAnotherLayout(String payUrl){
	    LinearLayout mWebLayout = new LinearLayout(this);
	    mWebLayout.setOrientation(LinearLayout.VERTICAL);
	    
	    webView = new WebView(this);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.addJavascriptInterface(new AndroidJavaScript(this,webView), "AndroidFunction");
	    // setMixedContentMode exists only from API 21, hence the version check.
	    if(Build.VERSION.SDK_INT >= 21){
			WebSettings webSettings = webView.getSettings();
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
	    webView.loadUrl(payUrl);
	    webView.setWebViewClient(new Callback(this));
	    RadioGroup.LayoutParams pageParam =
	      new RadioGroup.LayoutParams(
	        RadioGroup.LayoutParams.FILL_PARENT,
	        RadioGroup.LayoutParams.FILL_PARENT);
	    
	    webView.setLayoutParams(pageParam);
	    mWebLayout.addView(webView);
	    addContentView(mWebLayout, pageParam); 
	  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Returns before reading the extras or creating the WebView, so the activity stays open behind
    // the dialog until its button finishes it.
    if(!goodNet())return;
    orderId = getIntent().getStringExtra("orderId");
    payUrl = getIntent().getStringExtra("payUrl");
    attachAnotherLayout(payUrl);
  }

  @Override
  public void onBackPressed() {
    finish_activity(8000);
  }
  
  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
	    // Back is consumed here and returns true; every other key goes to the default handling,
	    // and its return value is passed on.
	    boolean result = true;   
	    switch (keyCode) {   
	      case KeyEvent.KEYCODE_BACK:   
	      finish_activity(8000);   
	      break;   
	      default:   
	      result = super.onKeyDown(keyCode, event);   
	      break;
	    } 
	    return result;   
	  }

@Override
public void onClick(View v) {
}

/**
 * Sets the given code as the result with an empty Intent, so the caller gets only the code and no
 * extras.
 */
public void finish_activity(int result){
	Intent intent = new Intent();
	setResult(result, intent);
	finish();
}

public boolean goodNet(){
	boolean isNet;
	ConnectivityManager mManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
	NetworkInfo info = mManager.getActiveNetworkInfo();
	// A null NetworkInfo means there is no active network.
	if(info == null||!info.isAvailable()){
		new AlertDialog.Builder(this).setMessage(" 请先打开网络。")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish_activity(8000);
			}
		}).show();
		isNet = false;
	}else{
		isNet = true;
	}
	return isNet;
}

// Hands payment app and phone links over to the system instead of the WebView.
static class Callback extends WebViewClient {
		final ZYPayActivity activity;
		Callback(ZYPayActivity activity){
			super();
			this.activity = activity;
		}
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        Log.d("ZYPayActivity",errorCode+" - "+description);
	    }
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean flag;
			if (url.startsWith("weixin://wap/pay?")) { //微信客户端处理
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					activity.startActivity(intent);
					flag = true;
				} catch (Exception e) {
					// Reached when startActivity throws, for example when no installed app handles
					// the weixin scheme. The activity finishes with 8000 and the URL still goes to
					// the default handling.
					Toast.makeText(activity, "微信支付仅支持6.0.2 及以上版本，请将微信更新至最新版本", Toast.LENGTH_LONG).show();
					activity.finish_activity(8000);
					flag = super.shouldOverrideUrlLoading(view, url);
				}
			} else if (url.startsWith("mqqapi://forward/url?")) { //QQ钱包支付
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					activity.startActivity(intent);
					flag = true;
				} catch (Exception e) {
					Toast.makeText(activity, "QQ钱包打开错误，请尝试其他支付方式", Toast.LENGTH_LONG).show();
					activity.finish_activity(8000);
					flag = super.shouldOverrideUrlLoading(view, url);
				}
			}else if(url.startsWith("tel:")){//电话功能
				Intent intent= new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				activity.startActivity(intent);
				flag = true;
			}else {
				// No return follows, so after finishing with 4000 this URL still goes through the
				// host check and the default loading.
				if(url.startsWith("protocol://gotoapp")){
					activity.finish_activity(4000);
				}
				// only pages of the pay page's own host get the AndroidFunction bridge
				if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(activity.payUrl).getHost())) {
					view.addJavascriptInterface(new AndroidJavaScript(activity, view), "AndroidFunction");
				} else {
					// Any other host loses the bridge, for example url host b.example against
					// payUrl host a.example. TextUtils.equals treats two null hosts as equal.
					view.removeJavascriptInterface("AndroidFunction");
				}
				// The default implementation returns false, which lets the WebView load the URL
				// itself.
				flag = super.shouldOverrideUrlLoading(view, url);
			}
			return flag;
		}
	}
}
