// Stand-in for Google Play's in-app billing service on the device, which can't be had here. Under
// Robolectric it is what the real BillingClient finds and binds as the Play Store's service, and
// it plays the Play Store's purchase screen too. That screen answers unpaid (the user cancelled)
// unless a test's own call to payNextPurchase marks the next purchase paid.
package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import com.google.android.gms.internal.play_billing.zzd;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public class PlayBillingService extends Binder implements zzd {
  private static final String VENDING = "com.android.vending";
  private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
  private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

  /** One product of the catalogue: type is "inapp" or "subs". */
  public static class Product {
    final String sku, type, title, description, currency;
    final long priceMicros;

    public Product(String sku, String type, String title, String description, long priceMicros, String currency) {
      this.sku = sku;
      this.type = type;
      this.title = title;
      this.description = description;
      this.priceMicros = priceMicros;
      this.currency = currency;
    }
  }

  private final Application app;
  private final Map<String, Product> catalogue = new LinkedHashMap<>();
  /** Owned purchases by token, until consumed. */
  private final Map<String, JSONObject> owned = new LinkedHashMap<>();
  private boolean payNext;
  private int orders;

  private PlayBillingService(Application app, Product... products) {
    this.app = app;
    for (Product p : products) {
      catalogue.put(p.sku, p);
    }
    attachInterface(this, "com.android.vending.billing.IInAppBillingService");
  }

  /** Registers the service with Robolectric's package manager for the intent the library binds. */
  public static PlayBillingService install(Application app, Product... products) {
    PlayBillingService service = new PlayBillingService(app, products);
    ComponentName name = new ComponentName(VENDING, PlayBillingService.class.getName());
    ResolveInfo info = new ResolveInfo();
    info.serviceInfo = new ServiceInfo();
    info.serviceInfo.packageName = VENDING;
    info.serviceInfo.name = name.getClassName();
    Intent bind = new Intent(BIND).setPackage(VENDING);
    Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
    Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(name), name, service);
    return service;
  }

  /** Marks the next purchase paid: only a test calls this. */
  public synchronized void payNextPurchase() {
    payNext = true;
  }

  /** The owned purchase of the product, or null when it is not owned or was consumed. */
  public synchronized JSONObject owned(String sku) {
    for (JSONObject p : owned.values()) {
      if (sku.equals(p.optString("productId"))) {
        return p;
      }
    }
    return null;
  }

  /**
   * The Play Store's purchase screen: takes the billing flow that the host started, and answers
   * it through the library's own ProxyBillingActivity. Returns false when no flow was started.
   */
  public boolean answerPurchaseScreen(Activity host) throws JSONException {
    Intent proxy = Shadows.shadowOf(host).getNextStartedActivity();
    if (proxy == null || proxy.getComponent() == null) {
      return false;
    }
    Activity proxyActivity;
    try {
      proxyActivity = Robolectric.buildActivity(Class.forName(proxy.getComponent().getClassName()).asSubclass(Activity.class), proxy).create().get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    ShadowActivity.IntentForResult screen = Shadows.shadowOf(proxyActivity).getNextStartedActivityForResult();
    Intent result = new Intent();
    int resultCode = Activity.RESULT_CANCELED;
    synchronized (this) {
      Product product = catalogue.get(screen.intent.getStringExtra("sku"));
      if (payNext && product != null) {
        payNext = false;
        JSONObject purchase = new JSONObject()
            .put("orderId", "GPA.0000-" + ++orders)
            .put("packageName", app.getPackageName())
            .put("productId", product.sku)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", 0)
            .put("purchaseToken", "token-" + product.sku + "-" + orders)
            .put("acknowledged", false)
            .put("quantity", 1);
        owned.put(purchase.getString("purchaseToken"), purchase);
        result.putExtra("RESPONSE_CODE", OK);
        result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        // The purchase data goes out with an empty signature, unlike the Play Store, which signs
        // it with the key behind the app's public licence key.
        result.putExtra("INAPP_DATA_SIGNATURE", "");
        resultCode = Activity.RESULT_OK;
      } else {
        result.putExtra("RESPONSE_CODE", USER_CANCELED);
      }
    }
    Shadows.shadowOf(proxyActivity).receiveResult(screen.intent, resultCode, result);
    return true;
  }

  private static Bundle response(int code) {
    Bundle b = new Bundle();
    b.putInt("RESPONSE_CODE", code);
    return b;
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  /** isBillingSupported */
  @Override
  public int zzb(int apiVersion, String packageName, String type) {
    // The API version, package and type are all ignored and OK always comes back, whereas the Play
    // Store can report billing as unsupported for a version or type it does not handle.
    return OK;
  }

  /** isBillingSupportedExtraParams */
  @Override
  public int zzc(int apiVersion, String packageName, String type, Bundle extras) {
    return OK;
  }

  /** getSkuDetails */
  @Override
  public synchronized Bundle zzk(int apiVersion, String packageName, String type, Bundle skus) {
    ArrayList<String> details = new ArrayList<>();
    ArrayList<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
    for (String sku : ids == null ? new ArrayList<String>() : ids) {
      Product p = catalogue.get(sku);
      if (p != null && p.type.equals(type)) {
        try {
          details.add(new JSONObject()
              .put("productId", p.sku)
              .put("type", p.type)
              .put("title", p.title)
              .put("description", p.description)
              .put("price", String.format(Locale.US, "%s %.2f", p.currency, p.priceMicros / 1e6))
              .put("price_amount_micros", p.priceMicros)
              .put("price_currency_code", p.currency)
              .put("skuDetailsToken", "details-" + p.sku)
              .toString());
        } catch (JSONException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    Bundle b = response(OK);
    b.putStringArrayList("DETAILS_LIST", details);
    return b;
  }

  /** getSkuDetailsExtraParams */
  @Override
  public Bundle zzl(int apiVersion, String packageName, String type, Bundle skus, Bundle extras) {
    return zzk(apiVersion, packageName, type, skus);
  }

  /** getBuyIntent */
  @Override
  public synchronized Bundle zzf(int apiVersion, String packageName, String sku, String type, String payload) {
    Product p = catalogue.get(sku);
    if (p == null || !p.type.equals(type)) {
      return response(ITEM_UNAVAILABLE);
    }
    // Owned purchases are not checked here, so a product still owned and not consumed gets a fresh
    // buy intent, where the Play Store answers ITEM_ALREADY_OWNED.
    Intent screen = new Intent("stubs.PLAY_PURCHASE_SCREEN").putExtra("sku", sku);
    Bundle b = response(OK);
    b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    return b;
  }

  /** getBuyIntentExtraParams */
  @Override
  public Bundle zzg(int apiVersion, String packageName, String sku, String type, String payload, Bundle extras) {
    return zzf(apiVersion, packageName, sku, type, payload);
  }

  /** getPurchases */
  @Override
  public synchronized Bundle zzi(int apiVersion, String packageName, String type, String continuationToken) {
    // The continuation token is ignored and every owned purchase of the type comes back in one
    // answer with no INAPP_CONTINUATION_TOKEN, where the Play Store can split a long list over
    // several calls.
    ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
    for (JSONObject purchase : owned.values()) {
      Product p = catalogue.get(purchase.optString("productId"));
      if (p != null && p.type.equals(type)) {
        skus.add(p.sku);
        data.add(purchase.toString());
        signatures.add("");
      }
    }
    Bundle b = response(OK);
    b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
    b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    return b;
  }

  /** getPurchasesExtraParams */
  @Override
  public Bundle zzj(int apiVersion, String packageName, String type, String continuationToken, Bundle extras) {
    return zzi(apiVersion, packageName, type, continuationToken);
  }

  /** consumePurchase */
  @Override
  public synchronized int zza(int apiVersion, String packageName, String purchaseToken) {
    return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
  }

  /** consumePurchaseExtraParams */
  @Override
  public Bundle zze(int apiVersion, String packageName, String purchaseToken, Bundle extras) {
    return response(zza(apiVersion, packageName, purchaseToken));
  }

  /** acknowledgePurchase */
  @Override
  public synchronized Bundle zzd(int apiVersion, String packageName, String purchaseToken, Bundle extras) {
    JSONObject purchase = owned.get(purchaseToken);
    if (purchase == null) {
      return response(ITEM_NOT_OWNED);
    }
    try {
      purchase.put("acknowledged", true);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return response(OK);
  }

  /** getPurchaseHistory: not used by the project, so none is kept. */
  @Override
  public Bundle zzh(int apiVersion, String packageName, String type, String continuationToken, Bundle extras) {
    // Only OK comes back, with none of the purchase lists, where the Play Store returns the user's
    // past purchases of the type.
    return response(OK);
  }

  /** Price change confirmation: not used by the project. */
  @Override
  public Bundle zzm(int apiVersion, String packageName, String sku, String type, Bundle extras) {
    return response(ITEM_UNAVAILABLE);
  }
}
