/*
 * Holds purchases keyed by SKU; adding a second purchase of the same SKU replaces the first.
 */
package com.welrorel.blitz.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
