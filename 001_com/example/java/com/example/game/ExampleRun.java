/*
 * Runs the example game end to end under Robolectric: it starts the local ad and verification
 * servers, installs two products into PlayBillingService, launches GameActivity with the
 * verification URL, shows three ads and buys one product. Between steps, settle() pumps the main
 * looper, because the ad and billing callbacks are posted there and only run while it idles.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.AdServer;
import stubs.PlayBillingService;
import stubs.PlayBillingService.Product;
import stubs.VerifyServer;

/**
 * The README's run of the example under Robolectric: the ad server stand-in on http.proxyPort,
 * the Play billing service and verification server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
  /**
   * Idles the main looper every 20 ms until ms milliseconds pass, so callbacks posted from network
   * threads get to run; 1500 gives at most about 75 rounds.
   */
  static void settle(long ms) throws InterruptedException {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void run() throws Exception {
    // The port comes from the http.proxyPort system property, so ad requests reach this server
    // only when the run sets that property.
    HttpServer ads = AdServer.start(Integer.getInteger("http.proxyPort"));
    HttpServer verifier = VerifyServer.start(0, true);
    PlayBillingService play = PlayBillingService.install(RuntimeEnvironment.getApplication(),
        new Product("coins", "inapp", "Coins", "A bag of coins", 990000, "USD"),
        new Product("vip", "subs", "VIP", "Monthly club", 4990000, "USD"));
    Intent start = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
        .putExtra("verifyUrl", "http://127.0.0.1:" + verifier.getAddress().getPort() + "/verify");
    GameActivity game = Robolectric.buildActivity(GameActivity.class, start).setup().get();
    // The ad server refuses the empty unit key with a 400, so the last round shows the failure
    // path.
    for (String unit : new String[] {"unit-a", "unit-b", ""}) {
      System.out.println("show ad '" + unit + "'");
      game.showAd(unit);
      settle(1500);
    }
    game.buy("coins");
    play.answerPurchaseScreen(game);
    settle(1000);
    ads.stop(0);
    verifier.stop(0);
  }
}
