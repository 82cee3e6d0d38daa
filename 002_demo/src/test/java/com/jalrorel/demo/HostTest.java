package com.jalrorel.demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the host game stand-in with the remote data server stand-in behind the proxy setting.
 * GameLauncher keeps static state: each test class runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
   /** The title that the launcher gives its screen. */
   static final String TITLE = GameLauncher.localizedString("k9i90+mtyKXK55H0hvWc853hh/XPmfyO/ZT7lfDQtNG806/KuYPVsMKx2BuoxuaC54rlmeuepHTgMIVV6TmHqnrIGK18/C2sfMQVmuY");
   HttpServer server;
   GameHost host;
   private String shown = "";

   GameHost launch(byte[] image) throws Exception {
      if (server == null) {
         server = RemoteDataServer.start(Integer.getInteger("http.proxyPort", 0), image);
         System.setProperty("http.proxyHost", "127.0.0.1");
         System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
      }
      GameLauncher.activity = null;
      return host = Robolectric.buildActivity(GameHost.class).create().start().get();
   }

   @After
   public void stopServer() {
      server.stop(0);
   }

   /**
    * Runs the UI thread's work one task at a time until the check holds, printing each new screen.
    * No screen may show a button without its text.
    */
   void waitFor(BooleanSupplier check) throws InterruptedException {
      for (long end = System.currentTimeMillis() + 15000; !check.getAsBoolean() && System.currentTimeMillis() < end; ) {
         if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
         else shadowOf(Looper.getMainLooper()).runOneTask();
         if (!host.screen().equals(shown)) {
            System.out.println("screen: " + (shown = host.screen()));
            assertFalse(shown, shown.contains("[]") || shown.contains("[ (off)]"));
         }
      }
      assertTrue(shown, check.getAsBoolean());
   }

   /** Waits until the launcher gave the screen to the game. */
   void started() throws InterruptedException {
      waitFor(() -> GameLauncher.phase == 1 && host.screen().equals("(the game) |"));
   }

   void waitForScreen(String part) throws InterruptedException {
      waitFor(() -> host.screen().contains(part));
   }

   /** Presses button -1 (index 0) or -2 (index 1) of the launcher's screen. */
   void press(int key) {
      ViewGroup content = host.findViewById(android.R.id.content);
      ViewGroup buttons = (ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(4);
      ((Button) buttons.getChildAt(-1 - key)).performClick();
   }

   static Object get(String name) throws Exception {
      Field f = GameLauncher.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   static void set(String name, Object value) throws Exception {
      Field f = GameLauncher.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
   }
}
