/*
 * Callbacks from a purchase manager: product details as one delimited string, and purchase state
 * changes.
 */
package com.jalrorel.abilling;

public interface IPurchaseEventListener {
  void handleSkuDetails(int storeId, String details);

  void handlePurchaseEvent(int storeId, String sku, int quantity, int state, Object extra, Object extra2);
}
