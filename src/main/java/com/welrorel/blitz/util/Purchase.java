/*
 * Wraps one purchase's JSON, which the constructor parses once and which throws JSONException if
 * malformed. The getters use optString, so a missing field gives an empty string; the signature
 * argument is not kept.
 */
package com.welrorel.blitz.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String mItemType, mOriginalJson;
	JSONObject mJson;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getSku() { return mJson.optString("productId"); }
	public String getOrderId() { return mJson.optString("orderId"); }
	public String getToken() { return mJson.optString("purchaseToken"); }
	public String getDeveloperPayload() { return mJson.optString("developerPayload"); }
	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
