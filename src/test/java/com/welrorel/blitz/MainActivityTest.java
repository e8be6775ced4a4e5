/*
 * Robolectric tests of MainActivity's methods that Unity calls. Each test gets a new activity and
 * a new billing store from UnityHost.start(). Messages to Unity are read from the "Unity" log tag.
 * settle() drains every looper so that posted billing and UI work has finished before the asserts
 * run.
 */
package com.welrorel.blitz;

import static com.welrorel.blitz.UnityHost.settle;
import static com.welrorel.blitz.UnityHost.store;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;

import com.welrorel.blitz.util.IabResult;
import com.welrorel.blitz.util.Inventory;
import com.welrorel.blitz.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * The signature on every test purchase; the tests expect it to fail verification, e.g. the
	 * cube100 purchase must send Unity nothing.
	 */
	static final String FORGED = "Zm9yZ2Vk";

	/**
	 * A field initializer, so it runs for each test instance and each test starts from a fresh
	 * store and activity.
	 */
	MainActivity activity = UnityHost.start();

	static String unitySent() { return ShadowLog.getLogsForTag("Unity").get(0).msg; }

	static String purchase(String sku, String token) {
		return "{\"orderId\":\"o1\",\"productId\":\"com.welrorel.blitz." + sku + "\",\"purchaseToken\":\"" + token + "\"}";
	}

	@Test
	public void sendUUIDGivesUnityTheDeviceUUID() {
		activity.SendUUID();
		// "AndroidManager.SetUUID(" is 23 characters and a UUID is 36, so 23..59 cuts out the
		// UUID. Parsing it and printing it back must reproduce the message exactly.
		assertEquals(unitySent(), "AndroidManager.SetUUID(" + java.util.UUID.fromString(unitySent().substring(23, 59)) + ")");
	}

	@Test
	public void inviteStartsKakaoTalkWithTheMessage() {
		activity.InviteKaKaoFriend();
		settle();
		var link = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals(true, link.getQueryParameter("text").endsWith("으아아악!!"));
		assertEquals(true, link.getQueryParameter("image").endsWith("/rnr_kakao.jpg"));
		assertEquals("market://details?id=com.welrorel.blitz", link.getQueryParameter("marketparam"));
	}

	@Test
	public void showToastShowsIt() {
		activity.ShowToast();
		settle();
		assertEquals("zzzzzzzz", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void test001AnswersUnity() {
		activity.Test001();
		assertEquals("AndroidManager.Test02()", unitySent());
	}

	@Test
	public void clipBoardCopiesTheSerial() {
		activity.ClipBoard("AB12-CD34");
		settle();
		assertEquals("AB12-CD34", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void startConsumesAnOwnedCubeAndLeavesAForgedPurchase() throws Exception {
		store.own(purchase("cube30", "t30"), FORGED);
		Inventory inventory = new Inventory();
		inventory.addPurchase(new Purchase("inapp", purchase("cube30", "t30"), FORGED));
		// The inventory listener is called directly with cube30, so verification is skipped. Then
		// a forged cube10 is owned, and a second activity is set up to run the real inventory
		// query.
		activity.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "OK"), inventory);
		store.own(purchase("cube10", "t10"), FORGED);
		Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		// Consuming on the store is a probe: 8 means the token was already consumed, and 0 means
		// it was still owned, so the forged t10 was left alone.
		assertEquals(8, store.consumePurchase(3, "", "t30"));
		assertEquals(0, store.consumePurchase(3, "", "t10"));
	}

	@Test
	public void unpaidForgedOrUnsoldPurchasesToastAndSendUnityNothing() {
		activity.RequestCashItem("com.welrorel.blitz.cube10");
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// Three failed attempts, cancelled, forged and unsold (the store does not sell cube20),
		// are expected to give three toasts, the latest being the checked text, and no Unity
		// message.
		activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		activity.RequestCashItem("com.welrorel.blitz.cube100");
		activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase("cube100", "t")).putExtra("INAPP_DATA_SIGNATURE", FORGED));
		activity.RequestCashItem("com.welrorel.blitz.cube20");
		settle();
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("결제가 취소 되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ShadowLog.getLogsForTag("Unity").size());
	}

	@Test
	public void aPurchaseIsProvidedToUnityAndConsumed() throws Exception {
		store.own(purchase("cube50", "t50"), FORGED);
		// The listener is called directly, so no signature check applies here; the later 8 shows
		// the activity consumed t50.
		activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase("inapp", purchase("cube50", "t50"), FORGED));
		settle();
		assertEquals("AndroidManager.CallbackProvideContent(com.welrorel.blitz.cube50,o1,t50)", unitySent());
		assertEquals(8, store.consumePurchase(3, "", "t50"));
	}

	@Test
	public void onDestroyUnbindsTheBillingService() {
		// A second activity is built and destroyed; only its connection is expected to be unbound,
		// while the one from start() stays bound.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}
}
