/*
 * The example game's Activity creates an AdLoader for ad type 1 and starts GooglePlayBilling with
 * a marker-delimited parameter string, then prints every ad and billing callback. ExampleRun
 * drives it through showAd and buy. Results come back later through the listener methods, after
 * those calls have returned.
 */
package com.example.game;

import android.os.Bundle;
import com.aldero.InfoListener;
import com.aldero.loader.AdLoader;
import com.jalrorel.abilling.GooglePlayBilling;
import com.jalrorel.abilling.IPurchaseEventListener;
import com.jalrorel.sdk.android.HCApplication;
import java.util.Hashtable;

/** The README's example: a game's Activity that loads ads and sells products with the library. */
public class GameActivity extends HCApplication implements AdLoader.LoaderListener, InfoListener, IPurchaseEventListener {
  private AdLoader loader;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Runs first so that HCApplication.getInstance() already returns this Activity when billing
    // starts below.
    super.onCreate(savedInstanceState);
    // The loader sends "player-1" as the userId query parameter of each ad request.
    loader = new AdLoader(this, "player-1", 1);
    loader.setLoaderListener(this);
    loader.setInfoListener(this);

    // The game's billing settings: its id, the verification server and its products by type.
    GooglePlayBilling.getInstance().start(this, "", "GID--BEGIN77GID--END VRFYURL--BEGIN" + getIntent().getStringExtra("verifyUrl")
        + "VRFYURL--END PRDCTS--BEGINcoins=1;noads=0;vip=2PRDCTS--END");
    // Product details arrive later through handleSkuDetails, once the billing setup finishes.
    GooglePlayBilling.getInstance().requestProductsInfo();
  }

  public void showAd(String unitKey) {
    loader.loadUnit(unitKey, 1);
  }

  public void buy(String sku) {
    // Prints only whether addPurchase accepted the request, which is false before setup finishes;
    // the outcome comes through handlePurchaseEvent.
    System.out.println("buy " + sku + ": " + GooglePlayBilling.getInstance().addPurchase(sku, 1, new Hashtable<String, String>()));
  }

  @Override
  public void onAdLoaded() {
    System.out.println("ad loaded: " + loader.getAdTitle());
  }

  @Override
  public void onAdFailedToLoad(String errorDescription) {
    System.out.println("ad failed: " + errorDescription);
  }

  @Override
  public void onInfoLoaded(String name, String description, String category, String trackingUrl, float rating,
                           int width, int height, String adTitle, String adHtml) {
    System.out.println("ad info: " + name + ", " + description + ", " + width + "x" + height + ", rating " + rating);
  }

  @Override
  public void handleSkuDetails(int storeId, String details) {
    System.out.println("billing started: " + GooglePlayBilling.getInstance().isStarted());
    // The details string ends with a record separator, and split drops the trailing empty string,
    // so no empty product line is printed.
    for (String record : details.split("__RECDLM2014__")) {
      System.out.println("product: " + record.replace("__FDLM2014__", " | "));
    }
  }

  @Override
  public void handlePurchaseEvent(int storeId, String sku, int quantity, int state, Object extra, Object extra2) {
    System.out.println("purchase " + sku + ": state " + state);
  }
}
