/*
 * Drives Google Play in-app billing v3 through a bound IInAppBillingService. startSetup binds the
 * service, and once it connects the helper counts as set up only if v3 is supported; before that,
 * the purchase, query and consume calls throw IllegalStateException. A purchase happens in two
 * steps: launchPurchaseFlow stores a request code and listener and opens the store's screen, and
 * the activity's result must then be passed to handleActivityResult, which checks the signature
 * and calls the stored listener. dispose unbinds the service and stops the worker thread.
 */
package com.welrorel.blitz.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

// In-app billing v3; the async calls reach the billing service off the UI thread and answer on it.
public class IabHelper
{
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	// Billing response codes, and the helper's own
	static final int OK = 0, USER_CANCELED = 1, ERROR = 6, LAUNCH_FAILED = -1001, VERIFICATION_FAILED = -1003;

	Context mContext;
	String mPublicKey;
	boolean mDebugLog, mSetupDone;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Started in the constructor and quit in dispose; every async task is queued on its looper, so
	 * queries and consumes run one at a time in call order.
	 */
	HandlerThread mWorker = new HandlerThread("IabHelper");
	Handler mUiHandler = new Handler(Looper.getMainLooper());
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mPublicKey = base64PublicKey;
		mWorker.start();
	}

	public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

	public void startSetup(OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) { mService = null; }

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// isBillingSupported answers with a response code; only 0 makes this a success and
				// sets mSetupDone, so on any other code later calls keep throwing.
				IabResult result = new IabResult(mService.isBillingSupported(3, mContext.getPackageName(), "inapp"), "Billing v3 support");
				mSetupDone = result.isSuccess();
				listener.onIabSetupFinished(result);
			}
		};
		// setPackage makes the intent explicit, which newer Android requires for bindService; the
		// listener is called only once the connection arrives.
		mContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		// quitSafely runs tasks already due and drops later posts, so an async call made after
		// dispose never answers.
		mWorker.quitSafely();
	}

	void checkSetupDone(String operation) {
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up: " + operation);
	}

	// The purchase, if signed with the app's key; else null.
	Purchase verifiedPurchase(String purchaseData, String signature) {
		// Any failure here, such as a bad key or signature string, or purchase JSON that Purchase
		// cannot parse, is caught below and gives null.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is the Base64 form of an X.509 SubjectPublicKeyInfo, and the signature is
			// checked over the UTF-8 bytes of the purchase JSON exactly as received.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return new Purchase("inapp", purchaseData, signature);
		}
		catch (Exception e) { }
		if (mDebugLog) Log.d("IabHelper", "Signature verification failed: " + purchaseData);
		return null;
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			// A nonzero code, such as 4 (item unavailable), fails at once and leaves mRequestCode
			// and mPurchaseListener untouched.
			if (buyIntentBundle.getInt("RESPONSE_CODE") != OK) {
				listener.onIabPurchaseFinished(new IabResult(buyIntentBundle.getInt("RESPONSE_CODE"), "Unable to buy " + sku), null);
				return;
			}
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The result comes back to the activity's onActivityResult, which has to forward it to
			// handleActivityResult before the listener is called.
			act.startIntentSenderForResult(((PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (Exception e) { listener.onIabPurchaseFinished(new IabResult(LAUNCH_FAILED, "Unable to buy " + sku + ": " + e), null); }
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		// For example, a cancelled screen gives 1, RESULT_OK with no data gives 6, and RESULT_OK
		// whose data lacks RESPONSE_CODE counts as 0.
		int response = resultCode != Activity.RESULT_OK ? USER_CANCELED : data == null ? ERROR : data.getIntExtra("RESPONSE_CODE", OK);
		Purchase purchase = response != OK ? null
			: verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		// A successful response with a bad signature reports VERIFICATION_FAILED (-1003) and a
		// null purchase; any other failure keeps its own response code.
		mPurchaseListener.onIabPurchaseFinished(purchase != null ? new IabResult(OK, "Purchased")
			: new IabResult(response != OK ? response : VERIFICATION_FAILED, "Purchase failed"), purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		new Handler(mWorker.getLooper()).post(() -> {
			Inventory inv = new Inventory();
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
			var purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			var signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			IabResult result = new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory refresh");
			// The loop stops at the first failure. If the second of three purchases fails
			// verification, the first stays in the inventory, the third is never checked and the
			// result is -1003. A nonzero RESPONSE_CODE skips the lists entirely.
			for (int i = 0; result.isSuccess() && i < purchaseDataList.size(); ++i) {
				Purchase purchase = verifiedPurchase(purchaseDataList.get(i), signatureList.get(i));
				if (purchase != null) inv.addPurchase(purchase);
				else result = new IabResult(VERIFICATION_FAILED, "Unsigned purchase");
			}
			IabResult queried = result;
			mUiHandler.post(() -> listener.onQueryInventoryFinished(queried, inv));
		});
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		new Handler(mWorker.getLooper()).post(() -> {
			IabResult consumed = new IabResult(mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken()), "Consuming " + purchase.getSku());
			mUiHandler.post(() -> listener.onConsumeFinished(purchase, consumed));
		});
	}
}
