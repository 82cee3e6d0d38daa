/*
 * Robolectric tests of GooglePlayBilling against PlayBillingService, which plays the device's
 * billing service, and VerifyServer, which answers purchase verification requests. Each test
 * resets the GooglePlayBilling singleton and starts it with a marker-delimited parameter string
 * that lists product types. It then drives purchases with buy() and waits for the listener's
 * events. Events read "<storeId> details <text>" or "<sku> <state>". waitFor pumps the main looper
 * until a condition holds or 15 s pass.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.jalrorel.sdk.android.HCApplication;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.PlayBillingService;
import stubs.PlayBillingService.Product;
import stubs.VerifyServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
  /**
   * A copy-on-write list, because billing callbacks append to it while the test thread polls it.
   */
  private final List<String> events = new CopyOnWriteArrayList<>();
  private final IPurchaseEventListener listener = new IPurchaseEventListener() {
    @Override
    public void handleSkuDetails(int storeId, String details) {
      events.add(storeId + " details " + details);
    }

    @Override
    public void handlePurchaseEvent(int storeId, String sku, int quantity, int state, Object extra, Object extra2) {
      events.add(sku + " " + state);
    }
  };
  private HCApplication game;
  private PlayBillingService play;
  private HttpServer verifier;
  private GooglePlayBilling billing;

  @Before
  public void setUp() throws Exception {
    // GooglePlayBilling keeps its instance in a static field; clearing it and the static mDetails
    // gives each test a fresh instance.
    Field instance = GooglePlayBilling.class.getDeclaredField("sInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    GooglePlayBilling.mDetails.clear();
    // Creating the Activity makes HCApplication.getInstance() return it; buy() also hands it to
    // answerPurchaseScreen.
    game = Robolectric.buildActivity(HCApplication.class).setup().get();
    billing = GooglePlayBilling.getInstance();
  }

  @After
  public void tearDown() {
    if (verifier != null) verifier.stop(0);
  }

  private void waitFor(BooleanSupplier check) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!check.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(events.toString(), check.getAsBoolean());
  }

  private void start(boolean verifies) throws Exception {
    play = PlayBillingService.install(RuntimeEnvironment.getApplication(),
        new Product("coins", "inapp", "Coins", "A bag of coins", 990000, "USD"),
        new Product("noads", "inapp", "No ads", "Removes the ads", 2500000, "EUR"),
        new Product("vip", "subs", "VIP", "Monthly club", 4990000, "USD"));
    verifier = VerifyServer.start(0, verifies);
    // In the types list, coins=1 is consumed after verification, noads=0 is acknowledged and kept,
    // and vip=2 is a subscription reported without verification, as the tests below show; the
    // verify URL already carries a query.
    billing.start(listener, "", "GID--BEGIN77GID--END VRFYURL--BEGINhttp://127.0.0.1:" + verifier.getAddress().getPort()
        + "/api?x=1VRFYURL--END PRDCTS--BEGINcoins=1;noads=0;vip=2PRDCTS--END");
    billing.requestProductsInfo();
  }

  /** The products' record, once the in-app and subscription details are both in. */
  private String details() throws InterruptedException {
    // Keys on the vip record because it closes the details string, as the endsWith check below
    // shows.
    waitFor(() -> events.stream().anyMatch(e -> e.contains("vip__")));
    return events.stream().filter(e -> e.contains("vip__")).findFirst().get();
  }

  private void buy(String sku, boolean paid) throws Exception {
    // Without payNextPurchase, the purchase screen answers unpaid, which the listener sees as
    // state 2.
    if (paid) play.payNextPurchase();
    assertTrue(billing.addPurchase(sku, 1, new Hashtable<>()));
    assertTrue(play.answerPurchaseScreen(game));
  }

  @Test
  public void paidConsumableIsVerifiedReportedAndConsumed() throws Exception {
    start(true);
    String details = details();
    assertTrue(billing.isStarted());
    assertTrue(details, details.startsWith("4 details "));
    // Each record holds sku, formatted price, title, description, plain price and currency, split
    // by __FDLM2014__ and closed by __RECDLM2014__; 990000 becomes 0.99 and 2500000 becomes 2.50
    // and 2.5, so prices are in millionths.
    assertTrue(details, details.contains("coins__FDLM2014__USD 0.99__FDLM2014__Coins__FDLM2014__A bag of coins__FDLM2014__0.99__FDLM2014__USD__RECDLM2014__"));
    assertTrue(details, details.contains("noads__FDLM2014__EUR 2.50__FDLM2014__No ads__FDLM2014__Removes the ads__FDLM2014__2.5__FDLM2014__EUR__RECDLM2014__"));
    assertTrue(details, details.endsWith("vip__FDLM2014__USD 4.99__FDLM2014__VIP__FDLM2014__Monthly club__FDLM2014__4.99__FDLM2014__USD__RECDLM2014__"));

    buy("coins", true);
    // State 1 together with the purchase no longer being owned shows that it was verified once and
    // consumed.
    waitFor(() -> events.contains("coins 1") && play.owned("coins") == null);
    assertEquals(1, VerifyServer.requests);
    billing.stop();
  }

  @Test
  public void purchaseRules() throws Exception {
    start(true);
    // Setup has not finished yet, so the purchase is refused and also reported as state 2, which
    // becomes the first event.
    assertFalse(billing.addPurchase("coins", 1, null)); // before setup finished
    details();
    assertEquals("coins 2", events.get(0));

    // Unpaid: state 2. A paid non-consumable is acknowledged and kept; a subscription is reported
    // without verification.
    buy("noads", false);
    waitFor(() -> events.contains("noads 2"));
    buy("vip", true);
    waitFor(() -> events.contains("vip 1"));
    // The subscription reached state 1 without any verification request.
    assertEquals(0, VerifyServer.requests);
    buy("noads", true);
    waitFor(() -> events.contains("noads 1") && play.owned("noads").optBoolean("acknowledged"));

    // Restore reports each owned purchase with state 3.
    events.clear();
    // Coins was never bought in this test, so only noads and vip come back with state 3.
    billing.refreshPurchasesAsync();
    waitFor(() -> events.contains("noads 3") && events.contains("vip 3"));
  }

  @Test
  public void verificationThatKeepsFailingEndsInState5() throws Exception {
    start(false);
    details();
    buy("coins", true);
    waitFor(() -> events.contains("coins 5"));
    // The failing verification is tried three times before state 5, and the purchase is left
    // unconsumed.
    assertEquals(3, VerifyServer.requests);
    assertTrue(play.owned("coins") != null);
  }

  private Object field(String name) throws Exception {
    Field f = GooglePlayBilling.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(billing);
  }

  @Test
  public void paramsAndReconnection() throws Exception {
    // No billing service on the device: setup fails and reconnects with a doubling delay.
    billing.start(listener, "", "PRDCTS--BEGINa=1;b;=2;c=x;d=2;e=1=2PRDCTS--END GID--BEGINg1GID--END");
    shadowOf(Looper.getMainLooper()).idle();
    // The types list "a=1;b;=2;c=x;d=2;e=1=2" keeps a=1 and d=2 and gives c=x type 0. It drops b,
    // =2 and e=1=2. The markers may come in any order.
    assertEquals(Map.of("a", 1, "c", 0, "d", 2), field("htProductType"));
    assertEquals("g1", field("gameId"));
    assertNull(field("vrfyUrl"));
    billing.requestProductsInfo();
    assertFalse(billing.isStarted());
    // After the failed setup the delay is 2000 ms; after 1000 ms more of looper time it has
    // doubled to 4000 ms.
    assertEquals(2000L, field("reconnectMilliseconds"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(4000L, field("reconnectMilliseconds"));
    // With setup unfinished, requestProductsInfo reports nothing to the listener.
    assertTrue(events.isEmpty());
  }
}
