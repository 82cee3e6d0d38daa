// Stand-in for the game that hosts the demo launcher, which is not part of this project: a plain
// Activity that starts the launcher and passes the game's commands on. It never sends the command
// that sets slot 0 by itself.
package com.jalrorel.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class GameHost extends Activity {

   @Override
   protected void onCreate(Bundle state) {
      super.onCreate(state);
      TextView game = new TextView(this);
      game.setText("(the game)");
      setContentView(game);
      GameLauncher.start2(this);
   }

   /** A back press sends the command that stops the game or asks to exit. */
   @Override
   public void onBackPressed() {
      GameLauncher.handleCommand(GameLauncher.localizedString("k5fyiuOX"));
   }

   /** Passes any other command of the game on. */
   public void command(String command) {
      GameLauncher.handleCommand(command);
   }

   /** What the screen shows, top to bottom: texts, [buttons], <images> and the loading indicator. */
   public String screen() {
      StringBuilder sb = new StringBuilder();
      describe(findViewById(android.R.id.content), sb);
      return sb.toString().trim();
   }

   private static void describe(View v, StringBuilder sb) {
      if (v.getVisibility() != View.VISIBLE) return;
      if (v instanceof Button) {
         sb.append('[').append(((Button) v).getText()).append(v.isEnabled() ? "] " : " (off)] ");
      } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
         sb.append(((TextView) v).getText()).append(" | ");
      } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
         sb.append('<').append(((ImageView) v).getDrawable().getClass().getSimpleName()).append("> ");
      } else if (v instanceof ProgressBar) {
         sb.append("(loading) ");
      }
      if (v instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), sb);
      }
   }
}
