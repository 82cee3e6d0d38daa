package com.jalrorel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import org.junit.Test;

/** Also the README's run: the first and the second launch, printing what the screen shows. */
public class LaunchTest extends HostTest {

   @Test
   public void firstAndSecondLaunch() throws Exception {
      System.out.println("== first launch");
      launch(null);
      waitForScreen(TITLE + " | (loading)");
      started();
      assertEquals(1, GameLauncher.getSavedValue(6));
      assertNull(RemoteDataServer.lastCid);

      // The game starts again: the launcher reads its saved values anew and runs a session first.
      System.out.println("== second launch");
      set("savedValues", null);
      launch(null);
      waitFor(() -> host.screen().endsWith("[" + GameLauncher.getTitle(0) + "] [" + GameLauncher.getTitle(1) + "]")
            && !host.screen().contains("(loading)"));
      press(-2);
      waitForScreen("<AnimationDrawable>");
      String cid = "" + GameLauncher.getSavedValue(9);
      System.out.println("press -1");
      press(-1);
      String link = shadowOf(host).getNextStartedActivity().getDataString();
      assertTrue(link, link.endsWith("/offer?cid=" + cid));
      System.out.println("press -2");
      press(-2);
      started();

      // Saved values survive a new launch; the file is written only on change.
      set("savedValues", null);
      assertEquals(2, GameLauncher.getSavedValue(6));
      assertEquals(Long.parseLong(cid), GameLauncher.getSavedValue(9));
      File file = new File(host.getFilesDir(), "gJrCJ.dat");
      assertTrue(file.delete());
      GameLauncher.saveValue(6, 2);
      assertFalse(file.exists());
      GameLauncher.saveValue(6, 3);
      set("savedValues", null);
      assertEquals(3, GameLauncher.getSavedValue(6));
      assertEquals(Long.parseLong(cid), GameLauncher.getSavedValue(9));
   }
}
