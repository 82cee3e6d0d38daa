package com.jalrorel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnlockTest extends HostTest {

   @Test
   public void unlockedGameStopsAndFinishRunsALastSession() throws Exception {
      launch(null);
      started();

      // While slot 0 is set, the exit command stops the game at once.
      host.command(CommandsTest.STATE + "true");
      host.onBackPressed();
      waitFor(() -> host.isFinishing());
      assertEquals(1, GameLauncher.phase);

      // The finish command unlocks and wakes the waiting thread: a last session, then stopGame.
      GameLauncher.stopped = false;
      host.command(GameLauncher.localizedString("k5nthOmM07bYvNm9"));
      assertTrue(GameLauncher.unlocked && GameLauncher.finished);
      waitFor(() -> host.screen().endsWith("[" + GameLauncher.getTitle(0) + "] [" + GameLauncher.getTitle(1) + "]")
            && !host.screen().contains("(loading)"));
      press(-2);
      waitFor(() -> GameLauncher.stopped && host.screen().equals("(the game) |"));
   }
}
