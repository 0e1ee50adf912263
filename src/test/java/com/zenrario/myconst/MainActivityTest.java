/*
 * Runs MainActivity under Robolectric against a local HTTPS game server and the billing and
 * sign-in classes in stubs. The tests check the page bridge, sign-in, the back key, and the Google
 * Play and MyCard payment flows from end to end. Before each test the server runs with its record
 * cleared, billing is unpaid, the test's own billing handle is connected, and a new activity is
 * created whose WebView and HotGame object are fetched. The test thread is Robolectric's main
 * thread, so runOnUiThread work posted from it runs at once. Work from other threads waits until
 * Until or an explicit idle runs the main looper.
 */
package com.zenrario.myconst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerProperties;
import com.facebook.FacebookActivity;
import com.zenrario.hgmyative6.PayNoActivity;
import com.zenrario.hgmyative6.R;
import com.zenrario.mychange.Common;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.GameServer;
import stubs.PlayBilling;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final String ORDER = "{\"productId\":\"p30\",\"productPrice\":30,\"order_id\":\"o-1\",\"roleId\":\"r1\",\"productName\":\"60 gold\"}";

	MainActivity activity;
	WebView webView;
	MainActivity.PageInterface page;
	PlayBilling billing = new PlayBilling();

	@Before
	public void Start() throws Exception {
		// Start returns at once when the server already runs, so it binds the port again only
		// after a Stop; Received is static and so must be cleared for each test.
		GameServer.Start();
		GameServer.Received.clear();
		// _paid and the owned list are static and shared with PayNoActivity's handle, so each test
		// sets unpaid again.
		PlayBilling.SetPaid(false);
		// Owned returns an empty list on an unconnected handle, so this handle is connected in
		// order to see purchases made by other handles in the shared list.
		billing.StartConnection();
		activity = Robolectric.setupActivity(MainActivity.class);
		// setContentView put the WebView directly under the content frame, so it is child 0.
		webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		page = (MainActivity.PageInterface) shadowOf(webView).getJavascriptInterface("HotGame");
	}

	/** Polls, running the main looper, until the condition holds or ten seconds pass. */
	static void Until(Callable<Boolean> condition) throws Exception {
		// Checks first, then fails if ten seconds have passed, runs pending main-looper work and
		// sleeps 20 ms; a condition already true on entry returns without idling.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Picks the account whose item reads so in the sign-in dialog. */
	void ChooseAccount(int account) {
		// Clicks each item whose text matches, which runs the dialog's listener on this thread.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (activity.getString(account).equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
	}

	String LastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void startShowsThePageWithItsInterface() {
		assertSame(activity, MainActivity._mainActivity);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertNotNull(page);
		// SDKProxy.onCreate made the callback manager that results go to
		activity.onActivityResult(1, Activity.RESULT_OK, null);
	}

	@Test
	public void levelUpAndLoginReachAppsFlyer() throws Exception {
		// The user id is set at once from the openID, but the level event reaches AppsFlyer's
		// preferences later, so the test waits for prev_event_name.
		page.LoginLog("410", "open-1", "s1", "role", "1");
		assertEquals("open-1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
		page.LevelUpLog("410", "open-1", "s1", "role", "7");
		final SharedPreferences data = activity.getSharedPreferences("appsflyer-data", 0);
		Until(() -> "af_level_achieved".equals(data.getString("prev_event_name", null)));
		String value = data.getString("prev_event_value", "");
		// The level string "7" arrives as the number 7, with af_score 100 alongside it.
		assertTrue(value, value.contains("\"af_level\":7") && value.contains("\"af_score\":100"));
	}

	@Test
	public void shareStartsFacebookShareDialog() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// runOnUiThread runs Share at once here, so the started activity can be read without
		// idling.
		page.Share();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FacebookActivity.class.getName(), intent.getComponent().getClassName());
		// The arguments arrive inside the Facebook platform bundle, and link and quote are the
		// values SDKProxy fills in.
		Bundle params = intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
		assertEquals("https://play.google.com/store/apps/details?id=com.zenrario.hgmyative6", params.getString("link"));
		assertEquals("谋定天下，策略三国", params.getString("quote"));
	}

	@Test
	public void backKeyAsksBeforeExit() {
		// Back goes first to SDKProxy.onKeyDown, which shows the exit prompt; its negative button
		// leaves the activity running.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// The positive button both finishes the activity and kills the process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void googleSignInCallsThePageLoginOnce() throws Exception {
		// Choosing Google loads GAMEURL, but nothing is sent to the page until onPageFinished is
		// simulated below.
		ChooseAccount(R.string.app_google);
		assertEquals(Common.GAMEURL, LastUrl());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, Common.GAMEURL);
		// LoginGame's loadUrl is posted from the timer's thread, so it only runs when Until idles
		// the looper.
		Until(() -> LastUrl().startsWith("javascript:"));
		Matcher call = Pattern.compile("javascript:HotGame_Android_Login\\(\\{\"token\":\"(.+)\",\"access_token\":\"(.+)\",\"flag\":\"Google\"}\\)").matcher(LastUrl());
		assertTrue(LastUrl(), call.matches());
		// The same sign-in token must fill both token and access_token.
		assertEquals(call.group(1), call.group(2));
		// A second login call would replace about:blank, so seeing it still there after 300 ms and
		// an idle shows that polling stopped once LoginGame returned true.
		webView.loadUrl("about:blank");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("about:blank", LastUrl());
	}

	@Test
	public void facebookSignInWaitsUntilThePageHasLoaded() throws Exception {
		ChooseAccount(R.string.app_facebook);
		// Before onPageFinished each poll gets false, so after 300 ms the last URL is still the
		// page itself.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Common.GAMEURLTWO, LastUrl());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, Common.GAMEURLTWO);
		Until(() -> LastUrl().endsWith("\"flag\":\"Facebook\"})"));
	}

	@Test
	public void payBuysTheSkuOnlyWhenPaidAndReportsIt() throws Exception {
		// ORDER carries order_id o-1, which Pay stores in PayNoActivity's static fields as the
		// payload before starting it.
		page.Pay(ORDER);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PayNoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("product_ssssmhqq_gp_30", PayNoActivity.SKU);
		assertEquals("o-1", PayNoActivity.mDeveloperPayload);

		// Unpaid, Buy returns null, so PayNoActivity only finishes, and after 300 ms nothing is
		// owned or reported.
		assertTrue(Robolectric.buildActivity(PayNoActivity.class, intent).setup().get().isFinishing());
		Thread.sleep(300);
		assertTrue(billing.Owned().isEmpty() && GameServer.Received.isEmpty());

		PlayBilling.SetPaid(true);
		// Paid, Buy returns a purchase; Report's thread posts it, the server answers 200, and
		// Consume empties Owned.
		assertTrue(Robolectric.buildActivity(PayNoActivity.class, intent).setup().get().isFinishing());
		Until(() -> billing.Owned().isEmpty() && 1 == GameServer.Received.size());
		Map<String, String> form = GameServer.Received.get(0);
		assertEquals("o-1", form.get("order_id"));
		assertEquals("product_ssssmhqq_gp_30", form.get("productId"));
		assertTrue(form.get("purchaseToken").length() > 0);
	}

	@Test
	public void payWithAFieldMissingOpensNothing() {
		page.Pay("{\"productId\":\"p30\",\"productPrice\":30,\"roleId\":\"r1\",\"productName\":\"60 gold\"}");
		// Without order_id, Pay starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void checkUnconsumeReportsWhatIsOwnedAndKeepsWhatTheServerRefuses() throws Exception {
		PlayBilling.SetPaid(true);
		// A null payload is sent as the text "null" in order_id, which the server refuses with
		// 400, so Report leaves this purchase owned; the o-3 purchase is accepted and consumed.
		PlayBilling.Purchase refused = billing.Buy("product_ssssmhqq_gp_60", null);
		billing.Buy("product_ssssmhqq_gp_60", "o-3");
		// Pay leads to checkUnconsume, which reports both owned purchases; the started
		// PayNoActivity is never created here, so o-1 never reaches the server.
		page.Pay(ORDER);
		Until(() -> billing.Owned().size() == 1);
		Thread.sleep(300);
		assertEquals(Arrays.asList(refused), billing.Owned());
		assertEquals("o-3", GameServer.Received.get(0).get("order_id"));
		// The owned list is static, so the refused purchase is consumed to keep it out of later
		// tests.
		billing.Consume(refused);
	}

	@Test
	public void myCardPayOpensTheBrowserWithTheServersCode() throws Exception {
		page.MyCardPay("o-2", "r1", "60 gold", 30);
		// The browser intent appears only after the server's answer, so the test waits for it.
		Until(() -> null != shadowOf(activity).peekNextStartedActivity());
		Map<String, String> form = GameServer.Received.get(0);
		assertEquals("o-2", form.get("FacTradeSeq"));
		// For productPrice 30 the form carries Amount 150.
		assertEquals("150", form.get("Amount"));
		assertEquals("TWD", form.get("Currency"));
		// AuthCode is a name-based UUID of order and amount, so the test can compute the server's
		// answer itself.
		assertEquals("https://www.mycard520.com.tw/MyCardPay/?AuthCode=" + GameServer.AuthCode("o-2", "150"), shadowOf(activity).getNextStartedActivity().getDataString());
	}

	String DialogMessage() throws Exception {
		// Waits for any dialog, so callers reset ShadowDialog first to drop the sign-in dialog
		// shown at startup.
		Until(() -> null != ShadowDialog.getLatestDialog());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void myCardPayWithoutAnOrderShowsTheServersRefusal() throws Exception {
		ShadowDialog.reset();
		// A null order id fails the server's order check, and the dialog shows the 400 status.
		page.MyCardPay(null, "r1", "60 gold", 30);
		assertEquals("http required failed: 400", DialogMessage());
	}

	@Test
	public void myCardPayWithTheServerDownShowsTheErrorDialog() throws Exception {
		// Stop clears the server, and the next test's Start binds it again.
		GameServer.Stop();
		ShadowDialog.reset();
		page.MyCardPay("o-2", "r1", "60 gold", 30);
		// A failed connection shows this fixed error text rather than a status.
		assertEquals("facebook login failed, please reopen again", DialogMessage());
	}
}
