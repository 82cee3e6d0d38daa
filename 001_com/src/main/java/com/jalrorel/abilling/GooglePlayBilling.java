package com.jalrorel.abilling;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.google.Base64;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One shared instance comes from getInstance. start hands sInstance, not this, to the billing
 * client, so start must run after getInstance has created the singleton.
 */
public class GooglePlayBilling implements IPurchaseManager, PurchasesUpdatedListener, BillingClientStateListener {
  private static final String TAG = GooglePlayBilling.class.getSimpleName();
  /**
   * Set once by getInstance and read by the billing client setup and by the reconnect task.
   */
  private static volatile GooglePlayBilling sInstance = null;
  /**
   * Created in start on the UI thread and set to null by stop; queries, purchases,
   * acknowledgements, consumes and reconnects all go through it, so each of those calls needs
   * start to have run first.
   */
  private BillingClient mBillingClient;
  /**
   * Set in start; receives every handlePurchaseEvent and handleSkuDetails call made by this class
   * and its callbacks.
   */
  private IPurchaseEventListener purchaseEventListener = null;

  /**
   * True only from a successful setup until a disconnect; while false, addPurchase fails at once
   * and requestProductsInfo defers its work.
   */
  private boolean enabled = false;
  private boolean wasRequestedInfo = false;       // requestProductsInfo was called before billing setup finished
  /**
   * Product id of the most recent addPurchase call, used as the reported product when the billing
   * library hands back no purchase list.
   */
  public String lastProductSKU = "";

  /**
   * Maps product id to its details. Both details callbacks fill it, a repeated id replaces the
   * earlier entry, and addPurchase reads it to build the purchase flow.
   */
  public static Map<String, SkuDetails> mDetails = new HashMap<>();
  /**
   * Packed results of the latest in-app and subscription detail queries; each requestProductsInfo
   * resets both to null.
   */
  private String skuDetailsString = null;
  private String subsDetailsString = null;
  /**
   * Which detail queries the current request started: 1 for in-app only, 2 for subscriptions only,
   * 3 for both, 0 for none. The callbacks compare it with the two flags below so that only the
   * last query to answer makes the report.
   */
  private int productsTypes = 0;
  /**
   * Set to true when the in-app details callback has run; the subscription callback checks it when
   * productsTypes is 3.
   */
  private boolean skuDetEnable = false;
  private boolean subsDetEnable = false;

  /**
   * Delay before the next reconnect; doubled after each retry is posted and reset to one second on
   * a successful setup.
   */
  private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
  private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
  /**
   * Cap on the reconnect delay: 15 × 60 × 1000 = 900000 ms.
   */
  private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
  /**
   * Bound to the main looper, so reconnect attempts run on the main thread.
   */
  private static final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Purchases whose consume call has not yet answered, used by consumePurchase to skip a second
   * consume of the same purchase.
   */
  private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();

  private String gameId = null;
  private String vrfyUrl = null;
  private Hashtable<String, Integer> purchaseResultQueue;
  /**
   * Product id to type code, parsed from the PRDCTS section. Type 2 marks a subscription, type 1
   * products are consumed after verification, and other listed types are acknowledged.
   */
  private Hashtable<String, Integer> htProductType;

  private static final boolean VERIFY_PURCHASE_ONLINE = true;
  /**
   * Goes into the signature, into the expected reply and into the sid query value of the
   * verification request.
   */
  private static final int VERIFY_PURCHASE_ONLINE_STORE_ID = 2;

  /**
   * Synchronized lazy creation, so concurrent first calls still share one instance.
   */
  public static synchronized GooglePlayBilling getInstance() {
    if (sInstance == null) {
      sInstance = new GooglePlayBilling();
    }

    return sInstance;
  }

  @Override
  public boolean start(IPurchaseEventListener listener, String urls, String params) {
    // All three values come from marker-delimited sections of params; a missing section leaves
    // gameId or vrfyUrl null and the product-type table empty.
    this.purchaseEventListener = listener;
    this.gameId = parseGameId(params);
    this.vrfyUrl = parseVerifyUrl(params);
    this.htProductType = parseProductType(params);
    // setup billing client async
    HCApplication.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Pending purchases are allowed; processPurchaseList acts only on the PURCHASED state, so
        // a pending purchase produces no report until it completes.
        mBillingClient = BillingClient.newBuilder(HCApplication.getInstance())
                .setListener(sInstance)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(sInstance);
      }
    });

    return true;
  }

  /**
   * A non-OK setup code keeps billing disabled and schedules another connection attempt.
   */
  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {
    final int responseCode = billingResult.getResponseCode();
    String debug = billingResult.getDebugMessage();
    debug_print("onBillingSetupFinished: " + responseCode + " " + debug);
    switch (responseCode) {
      case BillingClient.BillingResponseCode.OK: {
        // reset reconnect backoff
        reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        // received success
        enabled = true;

        // Replays a requestProductsInfo call that came in while billing was disabled, so callers
        // may ask for product info straight after start.
        if (wasRequestedInfo) {
          wasRequestedInfo = false;
          requestProductsInfo();
        }

        if (DEBUG) {
          debug_print("GooglePlayBilling.onBillingSetupFinished()");
        }

        break;
      }
      default: {
        if (DEBUG) {
          debug_print("GooglePlayBilling.onBillingSetupFinished() error: " + responseCode);
        }

        retryBillingServiceConnectionWithExponentialBackoff();
        break;
      }
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    // Cleared before reconnecting so that addPurchase fails at once instead of using a client that
    // has no connection.
    enabled = false;
    if (DEBUG) {
      debug_print("GooglePlayBilling.onBillingServiceDisconnected()");
    }

    retryBillingServiceConnectionWithExponentialBackoff();
  }

  /**
   * Posts one startConnection to the main thread after the current delay, then doubles the delay
   * for next time. Traced from a fresh start, the retries wait 1 s, 2 s, 4 s and so on up to 512
   * s; the next doubling gives 1024000 ms, which is cut to 900000 ms, so every later retry waits
   * 15 minutes until a successful setup resets the delay.
   */
  private void retryBillingServiceConnectionWithExponentialBackoff() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        mBillingClient.startConnection(sInstance);
      }
    }, reconnectMilliseconds);

    // The task above already captured the delay from before the doubling, so this change affects
    // only the next retry.
    reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
  }

  @Override
  public void stop() {
    // finalize billing service
    if (mBillingClient != null && mBillingClient.isReady()) {
      // Ends the connection only when the client reports ready; a client that is not ready is kept
      // and the field is left as it is.
      mBillingClient.endConnection();
      mBillingClient = null;
    }
  }

  @Override
  public boolean isStarted() {
    return enabled;
  }

  @Override
  public void requestProductsInfo() {
    if (DEBUG) {
      debug_print("GooglePlayBilling.requestProductsInfo()");
    }

    // Records the request instead of querying; onBillingSetupFinished runs it once setup succeeds.
    if (!enabled) {
      wasRequestedInfo = true;
      return;
    }

    List<String> skuList = new ArrayList<>();
    List<String> skuSubsList = new ArrayList<>();

    // Splits the configured ids: type 2 goes to the subscription query, and every other type,
    // including a value that failed to parse and became 0, goes to the in-app query.
    Enumeration<String> keys = htProductType.keys();
    while (keys.hasMoreElements()) {
      String sid = keys.nextElement();
      int type = htProductType.get(sid).intValue();
      if (type != 2) {
        skuList.add(sid);
      } else {
        skuSubsList.add(sid);
      }
    }

    // Clears the results of any earlier request so the callbacks build a fresh report and the
    // readiness flags start false.
    skuDetailsString = null;
    subsDetailsString = null;
    productsTypes = 0;
    skuDetEnable = false;
    subsDetEnable = false;
    // productsTypes becomes 1 here and becomes 3 below when both lists are non-empty; with an
    // empty table neither query runs and no details are reported.
    if (skuList != null && !skuList.isEmpty()) {
      productsTypes = 1;
      SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
      params.setType(BillingClient.SkuType.INAPP).setSkusList(skuList);
      mBillingClient.querySkuDetailsAsync(params.build(),
              new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(
                        @NonNull BillingResult billingResult,
                        List<SkuDetails> skuDetailsList) {
                  // Process the result.
                  final int responseCode = billingResult.getResponseCode();
                  // A non-OK code never calls onGotSkuDetails, so the in-app flag stays false;
                  // when both queries were started, the combined report and the purchase refresh
                  // then wait for a later request.
                  if (responseCode == BillingClient.BillingResponseCode.OK) {
                    onGotSkuDetails(skuDetailsList);
                  } else {
                    if (DEBUG) {
                      debug_print("GooglePlayBilling.requestProductsInfo() error when try to request inapps info: " + responseCode);
                    }
                  }
                }
              });
    }

    if (skuSubsList != null && !skuSubsList.isEmpty()) {
      // Example: in-app ids and subscription ids both present gives 1, then 3; subscription ids
      // alone give 2.
      productsTypes = (productsTypes == 1) ? 3 : 2;
      SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
      params.setType(BillingClient.SkuType.SUBS).setSkusList(skuSubsList);
      mBillingClient.querySkuDetailsAsync(params.build(),
              new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(
                        @NonNull BillingResult billingResult,
                        List<SkuDetails> skuDetailsList) {
                  // Process the result.
                  final int responseCode = billingResult.getResponseCode();
                  if (responseCode == BillingClient.BillingResponseCode.OK) {
                    onGotSubscriptionDetails(skuDetailsList);
                  } else {
                    if (DEBUG) {
                      debug_print("GooglePlayBilling.requestProductsInfo() error when try to request inapps info: " + responseCode);
                    }
                  }
                }
              });
    }

    if (DEBUG) {
      debug_print("GooglePlayBilling.requestProductsInfo() ------------->");
    }
  }

  /**
   * Packs each returned product as six fields, each followed by __FDLM2014__ except the last: id,
   * price text, title, description, price converted from micros, and currency code, with
   * __RECDLM2014__ ending the record. Each product is also cached in mDetails. A null or empty
   * list leaves an empty string and still marks the in-app half done.
   */
  public void onGotSkuDetails(List<SkuDetails> details) {
    skuDetailsString = "";
    if (details != null && !details.isEmpty()) {
      for (SkuDetails skuDetails : details) {
        if (skuDetails != null) {
          String sid = skuDetails.getSku();
          skuDetailsString = skuDetailsString + (sid == null ? "" : skuDetails.getSku()) + "__FDLM2014__";
          String price = skuDetails.getPrice();
          skuDetailsString = skuDetailsString + (price == null ? "" : price) + "__FDLM2014__";
          String name = skuDetails.getTitle();
          skuDetailsString = skuDetailsString + (name == null ? "" : name) + "__FDLM2014__";
          String descr = skuDetails.getDescription();
          skuDetailsString = skuDetailsString + (descr == null ? "" : descr) + "__FDLM2014__";
          // getPriceAmountMicros returns a long, so it is turned into text and then scaled; for
          // example 1990000 becomes "1.99".
          String priceAmountMicros_ = "" + skuDetails.getPriceAmountMicros();
          String priceAmountMicros__ = priceAmountMicrosToFloatingPointString(priceAmountMicros_);
          skuDetailsString = skuDetailsString + priceAmountMicros__ + "__FDLM2014__";
          String priceCurrencyCode = skuDetails.getPriceCurrencyCode();
          skuDetailsString = skuDetailsString + (priceCurrencyCode == null ? "" : priceCurrencyCode) + "__RECDLM2014__";

          // Removing before put gives the same result as put alone: the newest details for an id
          // replace the older ones.
          if (skuDetails != null && sid != null) {
            if (mDetails.containsKey(sid)) {
              mDetails.remove(sid);
            }
            mDetails.put(sid, skuDetails);
          }
        }
      }

      if (DEBUG) {
        Log.v("GooglePlayBilling", "GooglePlayBilling.onGotSkuDetails() skuDetailsString='" + skuDetailsString + "'");
      }
    }

    // Reports only when the whole request is done: straight away when only in-app ids were
    // queried, otherwise only if the subscription half has already finished, with in-app records
    // placed before subscription records. Owned purchases are then queried again, so restored
    // items reach the listener only after their details are known.
    skuDetEnable = true;
    if (productsTypes == 1 || (productsTypes == 3 && subsDetEnable)) {
      if (productsTypes == 1) {
        this.purchaseEventListener.handleSkuDetails(4, skuDetailsString);
      } else {
        this.purchaseEventListener.handleSkuDetails(4, skuDetailsString + subsDetailsString);
      }


      refreshPurchasesAsync();
    }
  }

  /**
   * Same packing and caching as onGotSkuDetails, applied to the subscription query; it fills
   * subsDetailsString and marks the subscription half done.
   */
  public void onGotSubscriptionDetails(List<SkuDetails> details) {
    subsDetailsString = "";
    if (details != null && !details.isEmpty()) {
      for (SkuDetails skuDetails : details) {
        if (skuDetails != null) {
          String sid = skuDetails.getSku();
          subsDetailsString = subsDetailsString + (sid == null ? "" : skuDetails.getSku()) + "__FDLM2014__";
          String price = skuDetails.getPrice();
          subsDetailsString = subsDetailsString + (price == null ? "" : price) + "__FDLM2014__";
          String name = skuDetails.getTitle();
          subsDetailsString = subsDetailsString + (name == null ? "" : name) + "__FDLM2014__";
          String descr = skuDetails.getDescription();
          subsDetailsString = subsDetailsString + (descr == null ? "" : descr) + "__FDLM2014__";
          String priceAmountMicros_ = "" + skuDetails.getPriceAmountMicros();
          String priceAmountMicros__ = priceAmountMicrosToFloatingPointString(priceAmountMicros_);
          subsDetailsString = subsDetailsString + priceAmountMicros__ + "__FDLM2014__";
          String priceCurrencyCode = skuDetails.getPriceCurrencyCode();
          subsDetailsString = subsDetailsString + (priceCurrencyCode == null ? "" : priceCurrencyCode) + "__RECDLM2014__";

          if (skuDetails != null && sid != null) {
            if (mDetails.containsKey(sid)) {
              mDetails.remove(sid);
            }
            mDetails.put(sid, skuDetails);
          }
        }
      }

      if (DEBUG) {
        Log.v("GooglePlayBilling", "GooglePlayBilling.onGotSubscriptionDetails() subsDetailsString='" + subsDetailsString + "'");
      }
    }

    subsDetEnable = true;
    // Mirrors the in-app check: whichever half finishes last sends the combined string, and that
    // string always starts with the in-app records.
    if (productsTypes == 2 || (productsTypes == 3 && skuDetEnable)) {
      if (productsTypes == 2) {
        this.purchaseEventListener.handleSkuDetails(4, subsDetailsString);
      } else {
        this.purchaseEventListener.handleSkuDetails(4, skuDetailsString + subsDetailsString);
      }
      refreshPurchasesAsync();
    }
  }

  /**
   * Launches the purchase screen for a product with cached details. It returns true when the flow
   * started, with the result arriving later in onPurchasesUpdated, or when the launch answered
   * ITEM_ALREADY_OWNED. It returns false when billing is disabled, the id has no cached details,
   * or the launch failed with any other code; only the disabled case also sends an event, code 2,
   * to the listener.
   */
  @Override
  public boolean addPurchase(String skuId, int quantity, Hashtable<String, String> extra) {
    boolean action_running = false;
    if (DEBUG) {
      debug_print("GooglePlayBilling.addPurchase('" + skuId + "', '" + quantity + "', '" + extra + "')");
    }
    if (!enabled) {
      if (DEBUG) {
        debug_print("GooglePlayBilling.addPurchase() failed. not enabled!");
      }
      this.purchaseEventListener.handlePurchaseEvent(
              4,
              skuId,
              1,
              2,
              null,
              null
      );
      return false;
    }

    // save product ID
    this.lastProductSKU = skuId;
    // Details exist only after requestProductsInfo got this id back, so an id missing from the
    // PRDCTS table or unknown to the store cannot launch.
    SkuDetails skuDetails = mDetails.get(skuId);
    if (skuDetails != null) {
      BillingFlowParams.Builder billingParams = BillingFlowParams.newBuilder();
      billingParams.setSkuDetails(skuDetails);
      BillingResult resultBilling = this.mBillingClient.launchBillingFlow(HCApplication.getInstance(), billingParams.build());
      // The launch result only says whether the screen opened; the purchase itself is reported
      // later through onPurchasesUpdated.
      if (resultBilling.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        // result arrives in onPurchasesUpdated
        if (DEBUG) {
          debug_print("GooglePlayBilling.addPurchase('" + skuId + "', waiting for google resonse!)");
        }
        action_running = true;
      } else if (resultBilling.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
        if (DEBUG) {
          debug_print("GooglePlayBilling.addPurchase('" + skuId + "', ABILLING_PURCHASE_STATE_RESTORED)");
        }
        action_running = true;
      } else {
        action_running = false;
        if (DEBUG) {
          debug_print("Billing failed: + " + resultBilling.getDebugMessage());
        }
      }
    } else {
      action_running = false;
      if (DEBUG) {
        debug_print("SkuDetails not found for: " + skuId);
      }
    }

    return action_running;
  }

  /**
   * Handles each purchase by its first non-null product id. input_state is 1 for a new purchase
   * from an OK onPurchasesUpdated and 3 for ITEM_ALREADY_OWNED or a re-query, and it is forwarded
   * as the reported state. Only the PURCHASED state is acted on.
   */
  private void processPurchaseList(List<Purchase> purchases, int input_state) {
    if (DEBUG) {
      debug_print("GooglePlayBilling.processPurchaseList()");
    }
    if (purchases != null) {
      for (Purchase purchase : purchases) {
        ArrayList<String> skus = purchase.getSkus();
        Iterator<String> it = skus.iterator();
        String firstSku = null;
        // Stops at the first non-null id; the unknown-id message is only logged and does not stop
        // the purchase from being handled.
        while (it.hasNext() && firstSku == null) {
          String curSku = it.next();
          if (firstSku == null && curSku != null) {
            firstSku = curSku;
            if (!mDetails.containsKey(firstSku)) {
              if (DEBUG) {
                debug_print("Unknown SKU <" + firstSku +
                        ">. Check to make sure SKU matches SKUS in the Play developer console.");
              }
            }
            break;
          }
        }

        switch (purchase.getPurchaseState()) {
          case Purchase.PurchaseState.PURCHASED:
            if (DEBUG) {
              debug_print("priletelo Purchase.PurchaseState.PURCHASED <" + firstSku + ">");
            }
            // subscriptions are reported directly, other products are verified online first
            if (htProductType.containsKey(firstSku) && htProductType.get(firstSku).intValue() == 2) {
              if (input_state == 1) {
                this.purchaseEventListener.handlePurchaseEvent(
                        4,
                        firstSku,
                        1,
                        1,
                        null,
                        null
                );
              } else {
                if (input_state == 3) {
                  this.purchaseEventListener.handlePurchaseEvent(
                          4,
                          firstSku,
                          1,
                          3,
                          null,
                          null
                  );
                }
              }
            } else {
              // Other product types run the HTTP verification off the main thread; the report,
              // acknowledgement or consume follows in VerifyPurchase.onPostExecute.
              VerifyPurchase verifyPurchase = new VerifyPurchase();
              verifyPurchase.state = input_state;
              verifyPurchase.execute(purchase);
            }
            break;
        }
      }
    } else {
      // Only a null list reports failure, code 2, for lastProductSKU; an empty non-null list
      // reports nothing.
      this.purchaseEventListener.handlePurchaseEvent(
              4,
              lastProductSKU,
              1,
              2,
              null,
              null
      );
      if (DEBUG) {
        debug_print("Empty purchase list.");
      }
    }
    if (DEBUG) {
      debug_print("GooglePlayBilling.processPurchaseList()--------------------->");
    }
  }

  /**
   * Receives the outcome of a flow started by addPurchase. A null list is reported against
   * lastProductSKU: code 3 for ITEM_ALREADY_OWNED, code 2 for any other code.
   */
  @Override
  public void onPurchasesUpdated(
          @NonNull BillingResult billingResult,
          @Nullable List<Purchase> purchases) {

    if (DEBUG) {
      debug_print("GooglePlayBilling.onPurchasesUpdated()");
    }
    final int responseCode = billingResult.getResponseCode();
    if (purchases == null) {
      if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
        this.purchaseEventListener.handlePurchaseEvent(
                4,
                lastProductSKU,
                1,
                3,
                null,
                null
        );
      } else {
        // else sending fail message!
        this.purchaseEventListener.handlePurchaseEvent(
                4,
                lastProductSKU,
                1,
                2,
                null,
                null
        );
      }
    } else {
      // our purchase was successful
      if (responseCode == BillingClient.BillingResponseCode.OK) {
        // A successful flow enters processPurchaseList with state 1, the new-purchase path.
        processPurchaseList(purchases, 1);
      } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
        // Already-owned purchases take the same state-3 path as purchases returned by
        // refreshPurchasesAsync.
        processPurchaseList(purchases, 3);
      } else {
        // handle rest of error cases
        for (Purchase purchase : purchases) {
          // For any other response code, failure code 2 is reported for every product id of every
          // purchase, not only the first id.
          ArrayList<String> skus = purchase.getSkus();
          for (String sku : skus) {
            this.purchaseEventListener.handlePurchaseEvent(
                    4,
                    sku,
                    1,
                    2,
                    null,
                    null
            );

            if (DEBUG) {
              debug_print("GooglePlayBilling.onPurchasesUpdated('" + sku + "', ABILLING_PURCHASE_STATE_FAILED)");
            }
          }
        }
      }
    }
  }

  @Override
  public void finishTransaction(Object obj) {
  }

  /**
   * Runs verifyPurchaseOnline for one purchase on a background thread, then on the main thread
   * reports, acknowledges or consumes it. An AsyncTask instance can run only once, so each retry
   * builds a new instance that carries state and the remaining attempt count.
   */
  private class VerifyPurchase extends AsyncTask<Purchase, Void, Boolean> {
    private Purchase savedPurchase;

    public Integer state = 1;
    /**
     * Attempts left, decremented at the start of each run. Traced: the first run leaves 2 and
     * fails, a retry leaves 1 and fails, a third run leaves 0 and fails, and that failure reports
     * code 5, so a purchase gets three attempts in all.
     */
    public Integer request_count = 3;
    private Exception exception;

    protected Boolean doInBackground(Purchase... p) {
      try {
        request_count = request_count - 1;
        if (0 < p.length) {
          savedPurchase = p[0];
          return verifyPurchaseOnline(savedPurchase);
        }
      } catch (Exception exc_) {
        // The exception is kept for logging in onPostExecute and counts as a failed attempt.
        exception = exc_;
        return false;
      }
      return false;
    }

    protected void onPostExecute(Boolean result) {
      if (exception != null) {
        debug_print("G_P vPO exc=" + exception);
        exception.printStackTrace();
      }

      // Picks the first non-null product id, the same way processPurchaseList does.
      ArrayList<String> skus = savedPurchase.getSkus();
      Iterator<String> it = skus.iterator();
      String firstSku = null;
      while (it.hasNext() && firstSku == null) {
        String curSku = it.next();
        if (firstSku == null && curSku != null) {
          firstSku = curSku;
          if (DEBUG) {
            debug_print("onPostExecute firstSku = <" + firstSku + ">");
          }
          break;
        }
      }
      if (result) {
        if (DEBUG) {
          debug_print("onPostExecute ok state = " + this.state);
        }

        // State 1 is always reported on success. State 3 is reported here only for type 0, because
        // type 1 restorations are reported after consumption in consumePurchase; an id missing
        // from the table with state 3 is not reported here.
        if (this.state == 1) {
          purchaseEventListener.handlePurchaseEvent(
                  4,
                  firstSku,
                  1,
                  this.state,
                  null,
                  null);
        } else if (this.state == 3 &&
                htProductType.containsKey(firstSku) &&
                htProductType.get(firstSku).intValue() == 0) {
          purchaseEventListener.handlePurchaseEvent(
                  4,
                  firstSku,
                  1,
                  this.state,
                  null,
                  null);
        }

        // Types other than 1 are acknowledged, and skipped if already acknowledged; type 1 and ids
        // missing from the table go to consumePurchase instead.
        if (htProductType.containsKey(firstSku) && htProductType.get(firstSku).intValue() != 1) {
          if (!savedPurchase.isAcknowledged()) {
            if (DEBUG) {
              debug_print("onPostExecute ----> Acknowledge");
            }
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
              @Override
              public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                // The acknowledgement result is only logged; a failed acknowledgement sends
                // nothing to the listener.
                final int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                  if (DEBUG) {
                    ArrayList<String> skus = savedPurchase.getSkus();
                    Iterator<String> it = skus.iterator();
                    while (it.hasNext()) {
                      String curSku = it.next();

                      debug_print("Acknowledge <" + curSku + ">");
                    }
                  }
                }
              }
            };

            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(savedPurchase.getPurchaseToken())
                            .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
          }
        } else {
          if (DEBUG) {
            debug_print("onPostExecute ----> consumePurchase");
          }
          consumePurchase(savedPurchase, this.state, firstSku);
        }

        if (DEBUG) {
          debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute('" + firstSku + "', ABILLING_PURCHASE_STATE_SUCCESSFULL_VERIFY)");
        }
      } else {
        if (DEBUG) {
          debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute('" + firstSku + "', ABILLING_PURCHASE_STATE_FAILED_VERIFY)");
        }
        // Retries after 2000 ms on a Timer thread with the same purchase, state and remaining
        // count.
        if (request_count > 0) {
          if (DEBUG) {
            debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute try to run another time " + request_count);
          }
          Timer timer = new Timer();
          // Captured so the timer task can copy this attempt's state, count and purchase into the
          // new instance.
          final GooglePlayBilling.VerifyPurchase previous = this;
          class VerifyTimerTask extends TimerTask {
            @Override
            public void run() {
              GooglePlayBilling.VerifyPurchase retry = new GooglePlayBilling.VerifyPurchase();
              retry.state = previous.state;
              retry.request_count = previous.request_count;
              retry.execute(previous.savedPurchase);
            }
          }
          timer.schedule(new VerifyTimerTask(), 2000);
        } else {
          // No attempts are left, so code 5 is reported and the purchase is neither acknowledged
          // nor consumed.
          purchaseEventListener.handlePurchaseEvent(
                  4,
                  firstSku,
                  1,
                  5,
                  null,
                  null);
        }
      }
    }
  }

  /**
   * Sends two independent queries, one for owned in-app purchases and one for subscriptions. Each
   * OK answer goes through processPurchaseList with state 3, the same handling as
   * ITEM_ALREADY_OWNED; any other code is only logged. It runs after every complete details
   * report.
   */
  public void refreshPurchasesAsync() {
    if (DEBUG) {
      debug_print("GooglePlayBilling.refreshPurchasesAsync() ");
    }
    PurchasesResponseListener purchaseResultListener = new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                           @NonNull List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          processPurchaseList(purchases, 3);
        } else {
          // Handle any other error codes.
          Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
        }
      }
    };
    PurchasesResponseListener subsResultListener = new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                           @NonNull List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          processPurchaseList(purchases, 3);
        } else {
          // Handle any other error codes.
          Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
        }
      }
    };

    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchaseResultListener);
    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, subsResultListener);
    if (DEBUG) {
      debug_print("GooglePlayBilling.refreshPurchasesAsync() --->");
    }
  }

  /**
   * False turns off debug_print and every DEBUG-guarded log; the Log.e and Log.d calls elsewhere
   * still print.
   */
  private static final boolean DEBUG = false;
  private static final String RMS_NAME = new String(new byte[]{48, 71, 80, 80, 95, 55, 52, 121, 55, 82, 115, 56, 48, 48, 49, 48});
  /**
   * Turned into text and used as the verification base address when VRFYURL is missing or empty.
   */
  private static final byte[] VERIFY_PURCHASE_ONLINE_URL_DEFAULT = new byte[]{
          104, 116, 116, 112, 58, 47, 47, 121, 99, 46, 104, 101, 114, 111, 99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 117, 115, 101, 114, 115, 47, 97, 112, 105
  };
  /**
   * Appended to the base address; verifyPurchaseOnline then replaces the [d], [s], [t], [gid],
   * [sid] and [tag] tokens in the joined text.
   */
  private static final byte[] VERIFY_PURCHASE_ONLINE_URL_PARAMS = new byte[]{
          118, 61, 50, 38, 97, 99, 116, 105, 111, 110, 61, 115, 116, 111, 114, 101, 95, 118, 101, 114, 105, 102, 121, 38, 100, 97, 116, 97, 61, 91, 100, 93, 38, 115, 105, 103, 110, 61, 91, 115, 93, 38, 116, 105, 109, 101, 61, 91, 116, 93, 38, 103, 97, 109, 101, 95, 105, 100, 61, 91, 103, 105, 100, 93, 38, 115, 116, 111, 114, 101, 95, 105, 100, 61, 91, 115, 105, 100, 93, 38, 116, 97, 103, 61, 91, 116, 97, 103, 93
  };
  /**
   * Turned into text and appended to the input of the expected-reply hash.
   */
  private static final byte[] TRUE = new byte[]{
          116, 114, 117, 101
  };

  /**
   * Prints only while DEBUG is true, so calls left in release paths cost only the string building.
   */
  public static final void debug_print(String text) {
    if (DEBUG) {
      Log.d(TAG, "!!! " + text);
    }
  }

  /**
   * Percent-encodes as UTF-8, then turns the encoder's plus sign for a space into %20; for example
   * "a b+c" becomes "a%20b%2Bc", since a literal plus was already encoded as %2B. Null is returned
   * unchanged, and an encoding exception leaves the input unchanged.
   */
  private static final String urlEncode(String src) {
    String dst = src;
    if (src != null) {
      try {
        dst = URLEncoder.encode(src, "UTF-8");
        if (dst != null) {
          dst = dst.replace("+", "%20");
        }
      } catch (Exception exc_) {
        exc_.printStackTrace();
      }
    }
    return dst;
  }

  /**
   * Sends one blocking HTTP request and returns true only when the reply body equals an MD5 value
   * computed here, so it must run off the main thread, as VerifyPurchase does. A null purchase, a
   * null or empty reply, or any exception gives false.
   */
  private final boolean verifyPurchaseOnline(Purchase purchase) {
    if (DEBUG) {
      debug_print("G_P vPO: " + purchase);
    }
    boolean ret_val = false;
    try {
      if (purchase != null) {
        ArrayList<String> skus = purchase.getSkus();
        Iterator<String> it = skus.iterator();
        String firstSku = null;
        while (it.hasNext() && firstSku == null) {
          String curSku = it.next();
          if (firstSku == null && curSku != null) {
            firstSku = curSku;
            debug_print("verifyPurchaseOnline firstSku = <" + firstSku + ">");
            break;
          }
        }

        String pToken = purchase.getPurchaseToken();
        String pTime = "" + purchase.getPurchaseTime();
        String pPkgName = purchase.getPackageName();

        // The data parameter is Base64 of package name, product id and purchase token joined by
        // commas.
        String dParamSrc = pPkgName + "," + firstSku + "," + pToken;
        if (DEBUG) {
          debug_print("G_P vPO dParamSrc='" + dParamSrc + "'");
        }
        String dParam = Base64.encode(dParamSrc.getBytes());
        // Signature input is the MD5 of the data parameter followed by purchase time, game id and
        // store id, in that order; the server must join them in the same order.
        String sParamSrc = com.jalrorel.sdk.google.Utils.MD5(dParam) + pTime + gameId + VERIFY_PURCHASE_ONLINE_STORE_ID;
        if (DEBUG) {
          debug_print("G_P vPO sParamSrc='" + sParamSrc + "'");
        }
        String sParam = com.jalrorel.sdk.google.Utils.MD5(sParamSrc);

        // expected server response
        String pRespSrc = dParam + pTime + gameId + VERIFY_PURCHASE_ONLINE_STORE_ID + (new String(TRUE));
        if (DEBUG) {
          debug_print("G_P vPO pRespSrc='" + pRespSrc + "'");
        }
        // The expected reply hashes the data parameter rather than its MD5, followed by time, game
        // id, store id and the TRUE bytes; the later String.equals is exact, so a trailing newline
        // or a different letter case in the reply fails.
        String pResp = com.jalrorel.sdk.google.Utils.MD5(pRespSrc);

        // A null or empty VRFYURL falls back to the built-in base address.
        String vrfyUrl_ = vrfyUrl;
        if (vrfyUrl_ == null || vrfyUrl_.length() < 1) {
          vrfyUrl_ = new String(VERIFY_PURCHASE_ONLINE_URL_DEFAULT);
        }
        // Adds a query separator: a base without "?" gets "?", a base that already has a query
        // gets "&", and one ending in either is left as it is.
        if (!vrfyUrl_.endsWith("?") && !vrfyUrl_.endsWith("&")) {
          if (vrfyUrl_.contains("?")) {
            vrfyUrl_ += "&";
          } else {
            vrfyUrl_ += "?";
          }
        }
        // Each token is replaced with its URL-encoded value; the store id is a plain number, and
        // the tag becomes empty.
        String url = vrfyUrl_ + (new String(VERIFY_PURCHASE_ONLINE_URL_PARAMS));
        url = url.replace("[d]", urlEncode(dParam));
        url = url.replace("[s]", urlEncode(sParam));
        url = url.replace("[t]", urlEncode(pTime));
        url = url.replace("[gid]", urlEncode(gameId));
        url = url.replace("[sid]", "" + VERIFY_PURCHASE_ONLINE_STORE_ID);
        url = url.replace("[tag]", urlEncode(""));

        if (DEBUG) {
          debug_print("G_P vPO URL='" + url + "'");
        }
        // The request goes through Utils.httpRequest; a null or empty result leaves the
        // verification false.
        byte[] respData = com.jalrorel.sdk.google.Utils.httpRequest(url);
        if (DEBUG) {
          int len_ = (respData == null) ? -1 : respData.length;
          debug_print("G_P vPO respData='" + respData + "' length=" + len_);
        }
        if (respData != null && respData.length > 0) {
          String resp = new String(respData);
          if (DEBUG) {
            debug_print("G_P vPO resp='" + pResp + " <|> " + resp + "'");
          }
          ret_val = pResp.equals(resp);
          if (DEBUG) {
            debug_print("G_P vPO r-" + (ret_val ? 1 : 0));
          }
        }
      }
    } catch (Exception exc_) {
      if (DEBUG) {
        debug_print("G_P vPO exc=" + exc_);
      }
      exc_.printStackTrace();
    }
    return ret_val;
  }

  /**
   * Returns the text between NAME--BEGIN and NAME--END; for example, GID in
   * "xGID--BEGIN42GID--ENDy" gives "42". The group is greedy and "." skips line breaks, so two
   * sections with one name on one line give everything from the first BEGIN to the last END. Null
   * or empty input, no match, or a regex error gives null.
   */
  private final String getParamValue(String dataSource, String paramName) {
    String ret_val = null;
    if (dataSource != null && dataSource.length() > 0 && paramName != null && paramName.length() > 0) {
      try {
        Pattern p = Pattern.compile(paramName + "--BEGIN(.*)" + paramName + "--END");
        Matcher m = p.matcher(dataSource);
        if (m.find()) {
          ret_val = m.group(1);
        }
      } catch (Exception exc_) {
        exc_.printStackTrace();
      }
    }
    return ret_val;
  }

  private final String parseGameId(String dataSource) {
    if (DEBUG) {
      Log.v("GooglePlayBilling", "GooglePlayBilling.parseGameId(" + dataSource + ")");
    }
    String ret_val = getParamValue(dataSource, "GID");

    if (DEBUG) {
      Log.v("GooglePlayBilling", "GooglePlayBilling.parseGameId() ret_val=" + ret_val);
    }
    return ret_val;
  }

  private final String parseVerifyUrl(String dataSource) {
    if (DEBUG) {
      Log.v("GooglePlayBilling", "GooglePlayBilling.parseVerifyUrl(" + dataSource + ")");
    }
    String ret_val = getParamValue(dataSource, "VRFYURL");

    if (DEBUG) {
      Log.v("GooglePlayBilling", "GooglePlayBilling.parseVerifyUrl() ret_val=" + ret_val);
    }
    return ret_val;
  }

  private final String parseOVErrorText(String dataSource) {
    if (DEBUG) {
      Log.v("GooglePlayBilling", "GooglePlayBilling.parseOVErrorText(" + dataSource + ")");
    }
    String ret_val = getParamValue(dataSource, "ONLN_VRF_ER");

    if (DEBUG) {
      Log.v("GooglePlayBilling", "GooglePlayBilling.parseOVErrorText() ret_val=" + ret_val);
    }
    return ret_val;
  }

  /**
   * Reads the PRDCTS section as id=type pairs separated by ";". For "a=0;b=2;c;d=x" it gives a→0
   * and b→2, skips c for lacking "=", and gives d→0 because the failed parse keeps the default. A
   * repeated id keeps its last value, and a missing section gives an empty table.
   */
  private final Hashtable<String, Integer> parseProductType(String packed_string) {
    if (DEBUG) {
      Log.v("GooglePlayBilling", "GooglePlayBilling.parseConsumables(" + packed_string + ")");
    }
    Hashtable<String, Integer> products = new Hashtable<>();
    String params = getParamValue(packed_string, "PRDCTS");

    if (DEBUG) {
      Log.v("GooglePlayBilling", "GooglePlayBilling.parseConsumables() params=" + params);
    }
    if (params != null && params.length() > 0) {
      try {
        // Entries with more than one "=" split into more than two parts and are skipped.
        String[] arr1 = params.split(";");
        if (arr1 != null && arr1.length > 0) {
          for (int c1 = 0; c1 < arr1.length; c1++) {
            if (arr1[c1] != null && arr1[c1].length() > 0) {
              String[] arr2 = arr1[c1].split("=");
              if (arr2 != null && arr2.length == 2 && arr2[0] != null && arr2[0].length() > 0) {
                String key = arr2[0];
                Integer val = 0;
                try {
                  val = Integer.parseInt(arr2[1]);
                } catch (Exception e_) {
                }
                products.put(key, val);
              }
            }
          }
        }
      } catch (Exception exc_) {
        exc_.printStackTrace();
      }
    }

    return products;
  }

  /**
   * Divides micros by one million and uses Double's text form, so "990000" gives "0.99" and
   * "5000000" gives "5.0"; text that does not parse gives null.
   */
  private static final String priceAmountMicrosToFloatingPointString(String priceAmountMicros) {
    String price = null;
    try {
      double p = Double.parseDouble(priceAmountMicros) / 1000000.0d;
      price = p + "";
    } catch (Exception exc_) {
      System.out.println("G_P priceAMTFPS exc!");
      exc_.printStackTrace();
    }
    return price;
  }

  /**
   * Consumes a verified purchase so the product can be bought again. Only state 3 is reported on
   * success, because onPostExecute has already reported state 1 before calling here; a consume
   * error is logged and nothing is sent to the listener.
   */
  private void consumePurchase(@NonNull Purchase purchase, Integer state, String firstSku) {
    // If we've already scheduled to consume this purchase, ignore the request.
    if (purchaseConsumptionInProcess.contains(purchase)) {
      return;
    }

    // If it hasn't been consumed such as the case after a successful purchase or a
    // restoration of items available for consumption, then the app initiates a consumption call
    // and handles any errors. The response code is available in billingResult.responseCode.
    purchaseConsumptionInProcess.add(purchase);
    ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
    consumeParams.setPurchaseToken(purchase.getPurchaseToken());

    mBillingClient.consumeAsync(consumeParams.build(), new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
        // Mark this purchase as not being consumed. Either the consumption operation has succeeded
        // or Google Play will attempt to redeliver the purchase later.
        purchaseConsumptionInProcess.remove(purchase);

        // Consume returns succeed when a consumption is successful or when Google Play decides that a
        // consumption has already taken place. Only after one of these responses should app deliver
        // its entitlements.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          // The consume call succeeded. Update the app's entitlement state to grant the
          // user the items that they own.
          debug_print("Consumption successful. Delivering entitlement.");

          // For type 1 products with state 3, this is the only place the restoration is reported,
          // and only after the consume succeeds.
          if (state == 3) {
            purchaseEventListener.handlePurchaseEvent(
                    4,
                    firstSku,
                    1,
                    state,
                    null,
                    null);
          }
        } else {
          // Handle error responses from Google Play. Visit
          // https://developer.android.com/google/play/billing/billing_library_overview#response-codes
          // for a list of common response codes.
          Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
        }

        Log.d(TAG, "End consumption flow.");
      }
    });
  }
}
