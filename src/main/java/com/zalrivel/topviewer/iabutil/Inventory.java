package com.zalrivel.topviewer.iabutil;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app items the user owns, by SKU.
 */
public class Inventory {
	private Map<String, Purchase> _purchase_map = new HashMap<String, Purchase>();

	/**
	 * Package-private: only IabHelper fills an inventory.
	 */
	Inventory() {
	}

	/** Returns the purchase of the SKU, or null when the SKU is not owned. */
	public Purchase getPurchase(String sku) {
		return _purchase_map.get(sku);
	}

	void addPurchase(Purchase purchase) {
		// A later purchase of the same SKU replaces the earlier one.
		_purchase_map.put(purchase.getSku(), purchase);
	}
}
