/*
 * Bridges the game's MainActivity to login, payment, analytics and sharing services. The token
 * callbacks add name and value pairs to one shared SDKParams, which GetLoginJavaScript and
 * GetLoginJavaScriptParams later read. RealLogin then polls MainActivity.LoginGame every 100 ms on
 * a static Timer until it returns true. Pay parses an order JSON, sets static fields on
 * PayNoActivity and starts it, while MyCardPay posts the order on a background thread and opens
 * the returned authorization page. onCreate creates the share dialog and callback manager, and
 * onCreate, onDestroy and onActivityResult forward to one PayNoActivity instance.
 */
package com.zenrario.mychange;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.zenrario.hgmyative6.PayNoActivity;
import com.zenrario.hgmyative6.R;
import com.zenrario.myconst.MainActivity;
import com.zenrario.myconst.SDKParams;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK interface class, which will be called by the MainActivity. MUST implement
 * all necessary method and do the right job.
 * 
 * 各渠道需要实现的SDK接口类，SDK接口将由MainActivity回调到此类中各接口函数。
 * 需要各渠道自行覆盖实现。
 * 
 */
@SuppressWarnings("unused")
public class SDKProxy {

	private MainActivity _mainActivity;

	/**
	 * Every token callback adds to this one instance, and nothing in this class clears or replaces
	 * it.
	 */
	private SDKParams _sdkLoginParams = new SDKParams(Common.LOGIN_JAVASCRIPT);

	private String _createRoleTime;
	private boolean _loginFlag = false;
	
	/**
	 * Static, so one poll timer is shared by all SDKProxy instances; both fields are changed under
	 * the SDKProxy class lock.
	 */
	private static Timer _timer;
	private static TimerTask _timerTask;

	/**
	 * Created directly rather than by the system; it gets the activity in the constructor and the
	 * lifecycle calls forwarded below.
	 */
	private PayNoActivity mPayAct = new PayNoActivity();

	public SDKProxy(MainActivity mainActivity) {
		_mainActivity = mainActivity;

		mPayAct.SetMainActivity(_mainActivity);
	}

	/**
	 * Initialization method of SDK.
	 * 
	 * 初始化sdk，所有sdk初始化代码应当放在此处。
	 */
	public void Init() {
		// on initialization
		_loginFlag = true;
		// _loginFlag was just set, so Login logs the in-progress message as well.
		Login();
	}

	/**
	 * Login into SDK.
	 * 
	 * 登录接口。
	 */
	public void Login() {
		// Please finish the real login process
		Log.i(Common.TAG, "Login");
		
		if (_loginFlag) {
			Log.i(Common.TAG, "Logining...");
		}
	}
	
	/**
	 * 回调Google的登录状态	用Token来校验	
	 */
	public void onTokenReturn(String token) {
		// Pairs are added in name, value order: the token goes under both token and access_token,
		// and flag takes the provider name from a string resource.
		_sdkLoginParams.AddParams("token");
		_sdkLoginParams.AddParams(token);
		_sdkLoginParams.AddParams("access_token");
		_sdkLoginParams.AddParams(token);
		_sdkLoginParams.AddParams("flag");
		_sdkLoginParams.AddParams(_mainActivity.getString(R.string.app_google));
	}
	
	/**
	 * Same pairs as onTokenReturn, with the Facebook string resource as the flag value.
	 */
	public void onFBTokenReturn(String token) {
		_sdkLoginParams.AddParams("token");
		_sdkLoginParams.AddParams(token);
		_sdkLoginParams.AddParams("access_token");
		_sdkLoginParams.AddParams(token);
		_sdkLoginParams.AddParams("flag");
		_sdkLoginParams.AddParams(_mainActivity.getString(R.string.app_facebook));
	}

	/**
	 * 
	 * This method implies the successful login. It keeps asking the
	 * MainActivity to log into the game until that succeeds.
	 * 
	 * 真正登录接口。定时调用MainActivity的LoginGame，直到登录游戏成功。
	 * 
	 */
	public void RealLogin() {
		Log.i(Common.TAG, "RealLogin");
		_loginFlag = true;
		// Holding the class lock means a poll tick cannot clear the timer fields while LoginGame
		// is replacing them.
		synchronized (SDKProxy.class) {
			LoginGame();
		}
		Log.i(Common.TAG, "RealLoginEnd");
	}
	
	private void LoginGame() {
		// Any earlier timer and task are cancelled first, so repeated RealLogin calls still leave
		// only one poll loop running.
		if (null != _timer) {
			_timer.cancel();
			_timer = null;
		}
		
		_timer = new Timer();
		
		if (null != _timerTask) {
			_timerTask.cancel();
			_timerTask = null;
		}
		
		_timerTask = new TimerTask() {
			
			@Override
			public void run() {		
				// Runs on the timer thread; a false result leaves the task scheduled for the next
				// tick.
				if (_mainActivity.LoginGame()) {
					synchronized (SDKProxy.class) {
						// A later RealLogin has already cancelled this task and set a new timer.
						if (this != _timerTask) {
							return;
						}
						// Cancelling from inside the task stops further ticks, and nulling both
						// fields lets the next RealLogin start afresh.
						if (null != _timerTask) {
							_timerTask.cancel();
							_timerTask = null;
						}
						
						if (null != _timer) {
							_timer.cancel();
							_timer = null;
						}
					}
				}
			}
		};
		
		// First attempt after 1 ms, then fixed-delay repeats every 100 ms, so about ten LoginGame
		// attempts per second until one succeeds.
		_timer.schedule(_timerTask, 1, 100);
	}

	/**
	 * This method implies that the user is logout successfully.
	 * 
	 * 登出游戏。
	 * 
	 */
	public void Logout() {
		// Please finish the real logout process
		Log.i(Common.TAG, "Logout");

		// Only the flag changes; a login poll timer that is still running is not cancelled here.
		_loginFlag = false;

		Log.i(Common.TAG, "LogoutEnd");
	}

	/**
	 * 成功生成订单后掉起支付函数
	 */
	public void Pay(String strJson) 
	{
		
		try 
		{
			JSONObject object = new JSONObject(strJson);
			String productIdStr = object.getString("productId");
			// getString and getInt throw if a key is missing or has the wrong type. The catch
			// below then shows the error instead of opening the purchase screen.
			int productPrice = object.getInt("productPrice");
			
			String strOrderId = object.getString("order_id");
			
			String roleId = object.getString("roleId");
			
			String productName = object.getString("productName");
			
			// The SKU comes from the price alone, e.g. productPrice 30 gives
			// product_ssssmhqq_gp_30, and the order id becomes the developer payload.
			PayNoActivity.SKU = "product_ssssmhqq_gp_" + productPrice;
			PayNoActivity.mDeveloperPayload = strOrderId;
			
			
			// The static SKU, payload and visibility flag are set before checkUnconsume runs and
			// before the activity starts, so both see this order.
			PayNoActivity.isVisible = true;
			mPayAct.checkUnconsume();
			
			Intent intent = new Intent(this._mainActivity,PayNoActivity.class);
			_mainActivity.startActivity(intent);
		} 
		catch (JSONException e) 
		{
			// Shown on the caller's thread, with the JSON parse message as its text.
			new AlertDialog.Builder(_mainActivity).setTitle("errorMsg").setMessage(e.getMessage()).show();
		}
		
	}
	
	/**
	 * The request runs on a new thread because Android forbids network I/O on the main thread;
	 * dialogs go back through runOnUiThread.
	 */
	public void MyCardPay(final String strOrderId, final String roleId, final String productName, final int productPrice){
		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpsURLConnection conn = null;
				try {
					URL url = new URL(Common.MyCard_URL);  
		            conn = (HttpsURLConnection) url.openConnection();
		            conn.setDoOutput(true);  
		            conn.setDoInput(true);  
		            conn.setUseCaches(false);
		            conn.setRequestMethod("POST");  
		            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
		            conn.setRequestProperty("Charset", "UTF-8");
		            OutputStream outputStream = conn.getOutputStream();
		            // Values are URL-encoded as UTF-8, and Amount is five times productPrice, e.g.
		            // productPrice 30 posts Amount=150 with Currency=TWD; String.valueOf turns a
		            // null argument into the text null.
		            String str = "FacTradeSeq=" + URLEncoder.encode(String.valueOf(strOrderId), "UTF-8") + "&TradeType=2&CustomerId=" + URLEncoder.encode(String.valueOf(roleId), "UTF-8") + "&ProductName=" + URLEncoder.encode(String.valueOf(productName), "UTF-8") + "&Amount=" + productPrice*5 + "&Currency=TWD&SandBoxMode=false";
		            DataOutputStream dos = new DataOutputStream(outputStream);
		            // After encoding the body is plain ASCII, so the default charset used by
		            // getBytes does not change it.
		            dos.write(str.getBytes());  
		            dos.flush();  
		            dos.close(); 
		            
		            final int retCode = conn.getResponseCode();
		            if (HttpURLConnection.HTTP_OK == retCode) {
		            	//服务器响应信息
		                String msg = conn.getResponseMessage();
		                
		                InputStream inStr = conn.getInputStream();
		                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inStr));
		                StringBuffer stringBuffer = new StringBuffer();
		                String strPer;
		                // Lines are joined without separators, so the reply must parse as JSON
		                // with its newlines removed.
		                while((strPer = bufferedReader.readLine()) != null)
		                {
		                	stringBuffer.append(strPer);
		                }
		                
		                bufferedReader.close();
		                inStr.close();
		                conn.disconnect();
		                
		                String json = stringBuffer.toString().trim();
		                // A missing leading brace is added, e.g. a body starting
		                // "msg":{"AuthCode":"x"}} becomes a full object; an empty body makes
		                // charAt throw and lands in the catch below.
		                if (json.charAt(0) != '{') {
		                	json = "{" + json;
		                }
		                JSONObject jsonObject = new JSONObject(json); 
		                // getString throws when msg or AuthCode is absent, which also ends in the
		                // error dialog from the catch.
		                String authCode = jsonObject.getJSONObject("msg").getString("AuthCode");
		                if (null != authCode) {
		                	// Opened with ACTION_VIEW, so whichever app handles https links shows
		                	// the payment page.
		                	Uri uri = Uri.parse("https://www.mycard520.com.tw/MyCardPay/?AuthCode="+authCode);
		                	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		                	_mainActivity.startActivity(intent);
		                }
		            } else {
		            	// dialogs must be shown on the UI thread
		            	_mainActivity.runOnUiThread(new Runnable() {
		            		@Override
		            		public void run() {
		            			new AlertDialog.Builder(MainActivity._mainActivity).setTitle(
		            					"errorMsg").setMessage("http required failed: " + retCode).show();
		            		}
		            	});
		    		}
				}catch (Exception e) {
					_mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(MainActivity._mainActivity).setTitle(
									"errorMsg").setMessage("facebook login failed, please reopen again").show();
						}
					});
	    		} finally {
					// Releases the connection on the error and exception paths as well as after
					// success.
					if (null != conn) {
						conn.disconnect();
					}
				}
			}
		};

		thread.start();
		
		
	}

	/**
	 * 创建角色日志触发函数
	 * @param strRoleId
	 */
	public void CreateRoleTime(String strRoleId) {
		Log.i(Common.TAG, "CreateRoleTime");	

		_createRoleTime = strRoleId;
	}
	public void RegisterLog(String platformID,String openID,String areaName,String roleName,String logTime){
		Log.i(Common.TAG, "RegisterLog");
		// Later AppsFlyer events are tied to openID.
		AppsFlyerLib.getInstance().setCustomerUserId(openID);
	}
	public void LoginLog(String platformID,String openID,String areaName,String roleName,String logTime){
		Log.i(Common.TAG, "LoginLog");
		AppsFlyerLib.getInstance().setCustomerUserId(openID);
	}
	/**
	 * 等级提升日志触发函数
	 * @param level
	 */
	public void LevelUpLog(String platformID,String openID,String areaName,String roleName,String level) {
		Log.i(Common.TAG, "LevelUpLog");
		Map<String, Object> eventValue = new HashMap<String, Object>();
		// Integer.parseInt throws NumberFormatException for a non-numeric level, and this method
		// does not catch it; the score is always sent as 100.
		eventValue.put(AFInAppEventParameterName.LEVEL, Integer.parseInt(level)); 
		eventValue.put(AFInAppEventParameterName.SCORE, 100); 
		AppsFlyerLib.getInstance().trackEvent(_mainActivity, AFInAppEventType.LEVEL_ACHIEVED, eventValue);
	}

	/**
	 * Matches this process's pid against the running processes and returns its name, or an empty
	 * string when none matches; Share uses it as the package id, which holds in the main process,
	 * whose name is the package name.
	 */
	public static String getAppProcessName(Context context) {
		int pid = android.os.Process.myPid();   
		ActivityManager mActivityManager = (ActivityManager) context
			.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
			.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return "";
	}

	/**
	 * Both are created in onCreate and stay null until then.
	 */
	CallbackManager callbackManager;
	ShareDialog shareDialog;

	public void Share(){
		// When the share dialog cannot show link content, Share does nothing.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			String appId = getAppProcessName(_mainActivity);
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setQuote("谋定天下，策略三国")
				.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + appId))
				.build();

			shareDialog.show(linkContent);  // Show facebook ShareDialog
		}
	}

	/**
	 * MainActivity's Other callbacks implementation
	 */
	
	
	public void onDestroy(){
		mPayAct.onDestroy();
	}

	public void onCreate(){
		mPayAct.onCreate();

		AppsFlyerLib.getInstance().sendDeepLinkData(_mainActivity);

		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(_mainActivity);

		// Results arrive through callbackManager, which onActivityResult feeds; success and cancel
		// are ignored and errors are only logged.
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {

			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onError(FacebookException error) {
				Log.e(Common.TAG, "onError: " + error.getMessage());
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		mPayAct.onActivityResult(requestCode, resultCode, data);

		// Each result reaches the pay activity first, then the share callbacks.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void onStart(){
		
	}

	public void onRestart() {
		
	}

	public void onResume() {
		
	}

	public void onPause() {
		
	}

	public void onStop() {
		
	}

	public void onSaveInstanceState(Bundle outState) {
		
	}

	public void onNewIntent(Intent intent) {
		
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		
	}

	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back is consumed by returning true and replaced by a confirm dialog; any other key
		// returns false so the caller handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(_mainActivity).setTitle("确认退出游戏吗？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							_mainActivity.finish();
							// Killing the process after finish ends every thread in it, including
							// a login poll timer that is still running.
							android.os.Process.killProcess(android.os.Process.myPid()); 
						}
					}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {
				
					}
				}).show();
			return true;
		}
		return false;
	}

	public String GetLoginJavaScript() {
		// The params object is created at construction, so the empty-string fallback applies only
		// if it were null.
		if (null != _sdkLoginParams)
			return _sdkLoginParams.GetJavaScript();
		return "";
	}

	public String GetLoginJavaScriptParams() {
		if (null != _sdkLoginParams)
			return _sdkLoginParams.GetJavaScriptParams();
		return "";
	}

}
