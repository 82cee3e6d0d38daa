/*
 * Operations of a store purchase manager: start with a listener and parameter string, query
 * products, buy, finish a transaction and stop.
 */
package com.jalrorel.abilling;

import java.util.Hashtable;

public interface IPurchaseManager {
  boolean start(IPurchaseEventListener listener, String urls, String params);

  void stop();

  boolean isStarted();

  void requestProductsInfo();

  boolean addPurchase(String skuId, int quantity, Hashtable<String, String> extra);

  void finishTransaction(Object obj);
}
