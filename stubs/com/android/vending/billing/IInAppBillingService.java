// Stand-in for Google Play's billing service (v3): IabHelper's calls, and a Stub that answers unpaid; only tests own() purchases.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService
{
	int isBillingSupported(int apiVersion, String packageName, String type);
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
	int consumePurchase(int apiVersion, String packageName, String purchaseToken);

	class Stub extends Binder implements IInAppBillingService
	{
		private final Context context;
		private final Map<String, String> purchases = new LinkedHashMap<>(), signatures = new LinkedHashMap<>(); // by token

		public Stub(Context context) { this.context = context; }

		/**
		 * A plain cast in this stub; the AIDL-generated asInterface wraps a remote binder in a
		 * proxy.
		 */
		public static IInAppBillingService asInterface(IBinder binder) { return (IInAppBillingService) binder; }

		public void own(String purchaseData, String signature) throws JSONException {
			String token = new JSONObject(purchaseData).getString("purchaseToken");
			purchases.put(token, purchaseData);
			signatures.put(token, signature);
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) { return apiVersion == 3 && type.equals("inapp") ? 0 : 3; }

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle answer = new Bundle();
			boolean sold = sku.matches("com\\.welrorel\\.blitz\\.cube(10|30|50|100)");
			answer.putInt("RESPONSE_CODE", sold ? 0 : 4);
			if (sold) answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
				new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = new Bundle();
			// This stub puts no RESPONSE_CODE in the bundle, unlike Play's getPurchases, so
			// IabHelper's getInt reads 0 (OK).
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases.values()));
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures.values()));
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			signatures.remove(purchaseToken);
			return purchases.remove(purchaseToken) != null ? 0 : 8;
		}
	}
}
