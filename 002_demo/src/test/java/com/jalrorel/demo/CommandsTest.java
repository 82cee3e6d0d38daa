/*
 * Drives one launcher run through its commands, checking saved values, static fields and the
 * screen after each step. The served image is a small blue PNG, so a still image rather than a GIF
 * reaches the launcher. Steps depend on static state left by the ones before, so their order
 * matters.
 */
package com.jalrorel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Each command that handleCommand compares, in the order a game could send them. */
public class CommandsTest extends HostTest {
   static final String SEEN = GameLauncher.localizedString("k5f+kPmN");
   static final String CHECK = GameLauncher.localizedString("k5T9jtG10L3S");
   static final String WAKE = GameLauncher.localizedString("k5vrnuyP54b1kA");
   static final String LANGUAGE = GameLauncher.localizedString("k5b6m/WSqA");
   static final String STATE = GameLauncher.localizedString("k5Thj+OM74S+");
   static final String EXIT = GameLauncher.localizedString("k5fyiuOX");

   /**
    * Waits for the session screen ending in both titled buttons with loading done, presses -2,
    * waits for an image marker "<" and presses -2 again.
    */
   void endSession() throws InterruptedException {
      waitFor(() -> host.screen().endsWith("[" + GameLauncher.getTitle(0) + "] [" + GameLauncher.getTitle(1) + "]")
            && !host.screen().contains("(loading)"));
      press(-2);
      waitForScreen("<");
      press(-2);
   }

   @Test
   public void commands() throws Exception {
      // An 8x8 blue PNG served as the session image.
      Bitmap still = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
      still.eraseColor(Color.BLUE);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      still.compress(Bitmap.CompressFormat.PNG, 100, png);
      launch(png.toByteArray());
      started();

      host.command(SEEN);
      assertTrue((Boolean) get("flagSeen"));
      // Right after SEEN this command throws SecurityException; once STATE has set slot 0, it runs
      // without one.
      try {
         host.command(CHECK);
         fail();
      } catch (SecurityException expected) {
      }

      // The language is kept in slot 8 and picks the text's segment, then en, then the whole text.
      host.command(LANGUAGE + "de");
      // Two letters packed low byte first: 'd' is 100 and 'e' is 101, so 100 + 101 * 256 = 25956.
      assertEquals('d' + ('e' << 8), GameLauncher.getSavedValue(8));
      assertEquals("Hallo", GameLauncher.localizedString("en:Hello|de:Hallo"));
      assertEquals("Hello", GameLauncher.localizedString("fr:Salut|en:Hello"));
      assertEquals("fr:Salut|it:Ciao", GameLauncher.localizedString("fr:Salut|it:Ciao"));

      // Waking the waiting thread runs a session; a still image is shown as one.
      host.command(WAKE);
      waitForScreen(TITLE);
      endSession();
      started();
      assertTrue(String.valueOf(get("image")), get("image").getClass().getSimpleName().equals("BitmapDrawable"));
      // The first fetch sent no client id; the id the server handed out is then kept in slot 9.
      assertEquals(null, RemoteDataServer.lastCid);
      long cid = GameLauncher.getSavedValue(9);
      assertTrue(cid > 0);

      // A status other than OK stops the fetch before the image.
      RemoteDataServer.status = "BUSY";
      set("image", null);
      host.command(WAKE);
      // The image stays null, and the second request carries the saved id.
      endSessionWithoutImage();
      assertEquals(null, get("image"));
      assertEquals(cid + "", RemoteDataServer.lastCid);

      // "true" sets slot 0 to 1 and shows a toast; "maybe" leaves the slot but is kept in
      // lastState.
      host.command(STATE + "true");
      assertEquals(1, GameLauncher.getSavedValue(0));
      assertNotNull(ShadowToast.getLatestToast());
      host.command(CHECK);
      host.command(STATE + "maybe");
      assertEquals(1, GameLauncher.getSavedValue(0));
      assertEquals("maybe", GameLauncher.lastState);
      host.command(STATE + "false");
      assertEquals(0, GameLauncher.getSavedValue(0));

      // Exit while locked: the waiting thread runs a last session, then the game stops.
      assertFalse(host.isFinishing());
      host.onBackPressed();
      // The exit command leaves the launcher in phase 2 instead of finishing; status goes back to
      // OK so the last session gets its image.
      assertEquals(2, GameLauncher.phase);
      RemoteDataServer.status = "OK";
      endSession();
      waitFor(() -> host.isFinishing());
   }

   /**
    * Unlike endSession, one press returns to the game, since no image screen follows.
    */
   void endSessionWithoutImage() throws InterruptedException {
      waitFor(() -> host.screen().endsWith("[" + GameLauncher.getTitle(0) + "] [" + GameLauncher.getTitle(1) + "]")
            && !host.screen().contains("(loading)"));
      press(-2);
      started();
   }
}
