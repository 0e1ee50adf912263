package com.zenrario.hgmyative6;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenrario.mychange.Common;
import com.zenrario.myconst.MainActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import stubs.PlayBilling;

/**
 * Google Play purchase screen: buys SKU with mDeveloperPayload, reports the purchase to the game
 * server and closes. SDKProxy also keeps an instance of its own that Android never attaches,
 * which starts and ends the billing connection and reports what is left unconsumed.
 */
public class PayNoActivity extends Activity {

	public static String SKU;
	public static String mDeveloperPayload;
	public static boolean isVisible = false;

	private static PlayBilling _billing = new PlayBilling();

	/**
	 * Nothing here needs a context, so the activity is not kept.
	 */
	public void SetMainActivity(MainActivity mainActivity) {
	}

	/**
	 * Starts the billing connection.
	 */
	public void onCreate() {
		_billing.StartConnection();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlayBilling.Purchase purchase = _billing.Buy(SKU, mDeveloperPayload);
		if (null != purchase) {
			Report(purchase);
		}
		finish();
	}

	/**
	 * Reports and consumes each purchase that is owned and not consumed.
	 */
	public void checkUnconsume() {
		for (PlayBilling.Purchase purchase : _billing.Owned()) {
			Report(purchase);
		}
	}

	/**
	 * Public for SDKProxy; hands on to the activity's own.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ends the billing connection on SDKProxy's instance; closes the screen on Android's.
	 */
	@Override
	public void onDestroy() {
		if (null == getApplication()) {
			_billing.EndConnection();
			return;
		}
		isVisible = false;
		super.onDestroy();
	}

	/**
	 * Posts the purchase to the game's pay endpoint off the main thread, and consumes it only
	 * when the server accepts it.
	 */
	private static void Report(final PlayBilling.Purchase purchase) {
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(Common.GooglePay_URL).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					String str = "order_id=" + URLEncoder.encode(String.valueOf(purchase.OrderId), "UTF-8") + "&productId=" + URLEncoder.encode(purchase.Sku, "UTF-8") + "&purchaseToken=" + URLEncoder.encode(purchase.Token, "UTF-8");
					OutputStream outputStream = conn.getOutputStream();
					outputStream.write(str.getBytes("UTF-8"));
					outputStream.close();
					if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
						_billing.Consume(purchase);
					}
				} catch (Exception e) {
					Log.e(Common.TAG, "pay report failed", e);
				} finally {
					if (null != conn) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}
}
