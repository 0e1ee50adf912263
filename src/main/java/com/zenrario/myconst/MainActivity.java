/*
 * Hosts the game page in a WebView and connects it to SDKProxy. The page's calls arrive through
 * PageInterface, and each overridden lifecycle, result, permission and key callback is passed on
 * to the proxy. Login finishes when SDKProxy polls LoginGame. Startup order matters: Facebook and
 * AppsFlyer start first, then the WebView and its bridge are built, then the proxy is created and
 * initialised. Only then is a page loaded, either the no-SDK page or the page of the account
 * chosen in a dialog. _pageLoaded is the state shared across threads: the WebView client sets it
 * and LoginGame reads it.
 */
package com.zenrario.myconst;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.zenrario.hgmyative6.R;
import com.zenrario.mychange.Common;
import com.zenrario.mychange.SDKProxy;

import stubs.SignIn;

/**
 * Starts the game: a WebView whose page calls SDKProxy through the "HotGame" interface.
 */
public class MainActivity extends Activity {

	/**
	 * Holds the most recently created instance, assigned in onCreate.
	 */
	public static MainActivity _mainActivity;

	private SDKProxy _sdkProxy;
	private WebView _webView;
	/**
	 * Volatile because onPageFinished writes it on the UI thread while LoginGame reads it from
	 * SDKProxy's timer; it starts false and nothing in this class sets it back.
	 */
	private volatile boolean _pageLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_mainActivity = this;

		// Facebook and AppsFlyer drop every call until they are started.
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), null, getApplicationContext());

		_webView = new WebView(this);
		_webView.getSettings().setJavaScriptEnabled(true);
		// The page reaches PageInterface under this name, and the test looks the object up by the
		// same name.
		_webView.addJavascriptInterface(new PageInterface(), "HotGame");
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Only marks the page ready; the login script is sent by the next LoginGame poll.
				_pageLoaded = true;
			}
		});
		setContentView(_webView);

		_sdkProxy = new SDKProxy(this);
		_sdkProxy.onCreate();
		// Init runs before any page is loaded, so the proxy is set up before the page can call
		// HotGame.
		_sdkProxy.Init();
		// With NOSDK_MODEL, the sign-in dialog, both token callbacks and RealLogin are all
		// skipped.
		if (Common.NOSDK_MODEL) {
			_webView.loadUrl(Common.GAMEURL_NOSDK);
		} else {
			ChooseAccount();
		}
	}

	/**
	 * Asks which account to sign in with, then loads that channel's game page and logs in.
	 */
	private void ChooseAccount() {
		String[] accounts = { getString(R.string.app_google), getString(R.string.app_facebook) };
		// Not cancelable, so the back key cannot dismiss it without choosing an account, and no
		// page loads until one is picked.
		new AlertDialog.Builder(this).setCancelable(false).setItems(accounts, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 is the Google item of the array above; any other index is taken as
				// Facebook, and each branch gives a new token to its own proxy callback and loads
				// its own page.
				if (0 == which) {
					_sdkProxy.onTokenReturn(SignIn.Token("Google"));
					_webView.loadUrl(Common.GAMEURL);
				} else {
					_sdkProxy.onFBTokenReturn(SignIn.Token("Facebook"));
					_webView.loadUrl(Common.GAMEURLTWO);
				}
				// loadUrl has only started loading here, so the login has to wait for
				// onPageFinished; LoginGame's false return covers that gap.
				_sdkProxy.RealLogin();
			}
		}).show();
	}

	/**
	 * Called by SDKProxy's timer until it returns true: once the page has loaded, calls its
	 * login function on the UI thread.
	 */
	public boolean LoginGame() {
		// False asks the caller to poll again: right after the account choice this is still false,
		// and the first poll after onPageFinished sends the call.
		if (!_pageLoaded) {
			return false;
		}
		// With the name and JSON parameters seen in the test this gives
		// javascript:HotGame_Android_Login({"token":...,"flag":"Google"}).
		final String script = "javascript:" + _sdkProxy.GetLoginJavaScript() + "(" + _sdkProxy.GetLoginJavaScriptParams() + ")";
		// WebView must be driven from the UI thread, and this method runs on the timer's thread;
		// true is returned before the script has run.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_webView.loadUrl(script);
			}
		});
		return true;
	}

	/**
	 * What the page calls, on a thread of its own.
	 */
	public class PageInterface {

		@JavascriptInterface
		public void Logout() {
			_sdkProxy.Logout();
		}

		/**
		 * Pay and Share are passed to the UI thread, while the other methods call the proxy
		 * straight from the bridge thread; when the caller already is the UI thread, runOnUiThread
		 * runs the task at once.
		 */
		@JavascriptInterface
		public void Pay(final String strJson) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_sdkProxy.Pay(strJson);
				}
			});
		}

		@JavascriptInterface
		public void MyCardPay(String strOrderId, String roleId, String productName, int productPrice) {
			_sdkProxy.MyCardPay(strOrderId, roleId, productName, productPrice);
		}

		@JavascriptInterface
		public void CreateRoleTime(String strRoleId) {
			_sdkProxy.CreateRoleTime(strRoleId);
		}

		@JavascriptInterface
		public void RegisterLog(String platformID, String openID, String areaName, String roleName, String logTime) {
			_sdkProxy.RegisterLog(platformID, openID, areaName, roleName, logTime);
		}

		@JavascriptInterface
		public void LoginLog(String platformID, String openID, String areaName, String roleName, String logTime) {
			_sdkProxy.LoginLog(platformID, openID, areaName, roleName, logTime);
		}

		@JavascriptInterface
		public void LevelUpLog(String platformID, String openID, String areaName, String roleName, String level) {
			_sdkProxy.LevelUpLog(platformID, openID, areaName, roleName, level);
		}

		@JavascriptInterface
		public void Share() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_sdkProxy.Share();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		_sdkProxy.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		_sdkProxy.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		_sdkProxy.onResume();
	}

	@Override
	protected void onPause() {
		// Pause, stop and destroy reach the proxy before the activity's own handling; the other
		// callbacks reach it after.
		_sdkProxy.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		_sdkProxy.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		_sdkProxy.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		_sdkProxy.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		_sdkProxy.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		_sdkProxy.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		_sdkProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The proxy sees each key first, and only when it returns false does the default handling
		// run, so a key it takes, such as back with its exit prompt, never reaches super.
		return _sdkProxy.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
