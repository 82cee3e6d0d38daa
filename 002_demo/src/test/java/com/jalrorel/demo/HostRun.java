package com.jalrorel.demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's run: the host game under Robolectric, with the remote data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
   static String shown = "";

   static void watch(GameHost host, long ms) throws InterruptedException {
      for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
         if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20); else shadowOf(Looper.getMainLooper()).runOneTask();
         if (!host.screen().equals(shown)) System.out.println("screen: " + (shown = host.screen()));
      }
   }

   static Button button(GameHost host, int index) {
      ViewGroup content = host.findViewById(android.R.id.content);
      ViewGroup buttons = (ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(4);
      return (Button) buttons.getChildAt(index);
   }

   @Test
   public void run() throws Exception {
      HttpServer server = RemoteDataServer.start(Integer.getInteger("http.proxyPort", 0), null);
      // The launcher posts its screen work to the UI thread: run it one task at a time, printing
      // each new screen.
      System.out.println("== first launch");
      GameHost host = Robolectric.buildActivity(GameHost.class).create().start().get();
      watch(host, 2000);

      // The game starts again: the launcher reads its saved values anew.
      System.out.println("== second launch");
      GameLauncher.activity = null;
      Field saved = GameLauncher.class.getDeclaredField("savedValues");
      saved.setAccessible(true);
      saved.set(null, null);
      host = Robolectric.buildActivity(GameHost.class).create().start().get();
      watch(host, 3000);
      System.out.println("press -2");
      button(host, 1).performClick();
      watch(host, 6000);
      System.out.println("press -1");
      button(host, 0).performClick();
      System.out.println("opened: " + shadowOf(host).getNextStartedActivity().getData());
      System.out.println("press -2");
      button(host, 1).performClick();
      watch(host, 2000);
      server.stop(0);
   }
}
