package com.zalrivel.topviewer.iabutil;

/** The inventory IabHelper's query hands over once an owned purchase has passed its signature check. */
public final class VerifiedInventory {
    public static Inventory holding(Purchase purchase) {
        Inventory inventory = new Inventory();
        // Only this purchase is added; nothing checks its signature here.
        inventory.addPurchase(purchase);
        return inventory;
    }
}
