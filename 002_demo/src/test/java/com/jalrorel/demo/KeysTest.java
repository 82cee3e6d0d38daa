/*
 * Tests GameLauncher.handleKey and popup text handling on a running launcher. The first test sets
 * private static fields by reflection to put the launcher in each state a key can meet, then
 * checks whether the game stopped, which link opened and what Reporter logged. The second calls
 * the private applyReplacements, checks label placeholders and error flags, and then shows popups
 * from a worker thread to see which image, if any, each one gets.
 */
package com.jalrorel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class KeysTest extends HostTest {

   /**
    * An exception thrown by applyReplacements comes out wrapped in InvocationTargetException.
    */
   static String replace(String text) throws Exception {
      Method m = GameLauncher.class.getDeclaredMethod("applyReplacements", String.class);
      m.setAccessible(true);
      return (String) m.invoke(null, text);
   }

   /** The popup runs on a worker, as the engine's session does. */
   void popup(boolean ackMode, String part) throws Exception {
      Thread t = new Thread(() -> GameLauncher.showPopup(ackMode, "Fine"));
      t.start();
      waitFor(() -> !t.isAlive() && host.screen().contains(part));
   }

   @Test
   public void keysInOrderWithTheirReport() throws Exception {
      launch(null);
      started();
      set("engine", new GameEngine());
      set("linkUrl", "http://offer.example/");

      set("pendingStop", true);
      set("exitRequested", true);
      // With a stop pending and exit requested, -1 stops the game, clears pendingStop and opens no
      // link.
      GameLauncher.handleKey(-1);
      assertTrue(GameLauncher.stopped);
      assertFalse((Boolean) get("pendingStop"));
      assertNull(shadowOf(host).getNextStartedActivity());

      GameLauncher.stopped = false;
      // With stopped cleared and exit still requested, -1 opens linkUrl without stopping, and -2
      // then stops.
      GameLauncher.handleKey(-1);
      assertEquals("http://offer.example/", shadowOf(host).getNextStartedActivity().getDataString());
      assertFalse(GameLauncher.stopped);
      GameLauncher.handleKey(-2);
      assertTrue(GameLauncher.stopped);

      set("exitRequested", false);
      // Without an exit request, -1 opens label 0 and marks the engine done.
      GameLauncher.labels[0] = "http://label.zero/";
      GameLauncher.handleKey(-1);
      assertEquals("http://label.zero/", shadowOf(host).getNextStartedActivity().getDataString());
      assertTrue(((GameLauncher) get("engine")).isDone());

      Reporter.flush();
      List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Reporter");
      // The key presses above logged four events; the first and third are checked by their
      // endings.
      assertEquals(4, logs.size());
      assertTrue(logs.get(0).msg, logs.get(0).msg.endsWith(": game, ok_buy"));
      assertTrue(logs.get(2).msg, logs.get(2).msg.endsWith(": game, cancel_exit"));

      // Label 0 fails: the engine shows the acknowledgement popup instead of a link.
      GameLauncher.errorFlags[0] = true;
      // The key runs on a worker, as popups do in this test, and the check only needs the thread
      // to end.
      Thread t = new Thread(() -> GameLauncher.handleKey(-1));
      t.start();
      waitFor(() -> !t.isAlive());
      // No link is opened on this path.
      assertNull(shadowOf(host).getNextStartedActivity());
      GameLauncher.errorFlags[0] = false;
   }

   @Test
   public void popupAndReplacements() throws Exception {
      launch(null);
      started();
      String[] keys = (String[]) get("labelKeys");
      GameLauncher.labels[0] = "L0";
      GameLauncher.labels[1] = "L1";
      GameLauncher.labels[2] = null;
      GameLauncher.regionSuffix = " RU";
      // Label 1 gets regionSuffix appended, label 0 does not, and the null label 2 leaves its key
      // in place.
      assertEquals("<L0|L1 RU|" + keys[2] + ">", replace("<" + keys[0] + "|" + keys[1] + "|" + keys[2] + ">"));
      GameLauncher.labels[1] = "null";
      // The text "null" counts as no label, so only the suffix comes back.
      assertEquals(" RU", GameLauncher.checkState(1));
      // An extra error flag on label 0 leaves its key unreplaced.
      GameLauncher.errorFlagsExtra[0] = true;
      assertEquals(keys[0], replace(keys[0]));
      GameLauncher.errorFlagsExtra[0] = false;

      // Text alone, then with the fallback image, then with the banner once it is decoded.
      ((GameView) GameLauncher.view).setTitle("Popup");
      set("gifBanner", null);
      // With no banner and no fallback image, only the text and buttons show.
      popup(false, "[Fine] [" + GameLauncher.getTitle(1) + "]");
      set("fallbackImage", new BitmapDrawable(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
      popup(true, "<BitmapDrawable>");
      set("gifBanner", GifPlayer.load(getClass().getResourceAsStream("/two.gif"), "two"));
      popup(false, "<AnimationDrawable>");

      // A banner still loading after the wait is dropped for the text.
      set("gifBanner", GifPlayer.load(new PipedInputStream(new PipedOutputStream()), "never"));
      // A pipe that never gets data keeps the banner loading; the popup stops waiting, clears
      // gifBanner and shows text only.
      popup(false, "[Fine]");
      assertNull(get("gifBanner"));
      assertFalse(host.screen().contains("<"));
   }
}
