/*
 * Reads the order id, SKU and token from Google Play's purchase JSON and keeps the raw text, which
 * IabHelper verifies and toString prints; optString makes any missing field an empty string.
 */
package com.zalrivel.topviewer.iabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase data JSON Google Play returns.
 */
public class Purchase {
	private String _order_id;
	private String _sku;
	private String _token;
	private String _original_json;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		_original_json = jsonPurchaseInfo;
		JSONObject json = new JSONObject(_original_json);
		_order_id = json.optString("orderId");
		_sku = json.optString("productId");
		// The token comes from "token" when present, and otherwise from "purchaseToken".
		_token = json.optString("token", json.optString("purchaseToken"));
	}

	public String getOrderId() { return _order_id; }
	public String getSku() { return _sku; }
	public String getToken() { return _token; }
	public String getOriginalJson() { return _original_json; }

	@Override
	public String toString() { return "PurchaseInfo(type:inapp):" + _original_json; }
}
