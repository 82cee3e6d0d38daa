/*
 * Builds the launcher's overlay on GameLauncher's Activity: a black vertical layout with title,
 * progress bar, image, text and a row of two buttons, laid on top of the Activity's content. Each
 * method wraps its view work in a Runnable for runOnUiThread, and posted runnables run in order.
 * So the constructor's views exist before any later update touches them. The buttons pass -1 or -2
 * to GameLauncher.handleKey, and command("start") hides the overlay to uncover the game.
 */
package com.jalrorel.demo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher's screen over the host Activity. Every call may come from a background thread, so
 * the view work is posted to the UI thread.
 */
class GameView {

   /**
    * Read from GameLauncher's static field when the view is created; alert() and getUserAgent()
    * read that field again at call time.
    */
   private final Activity activity = (Activity) GameLauncher.activity;
   private LinearLayout root;
   private TextView title, text;
   private ProgressBar loading;
   private ImageView image;
   private Button ok, cancel;

   /**
    * The view fields stay null until this runnable has run on the UI thread.
    */
   GameView(final String titleText) {
      activity.runOnUiThread(new Runnable() {
         public void run() {
            root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.BLACK);
            title = new TextView(activity);
            title.setText(titleText);
            loading = new ProgressBar(activity);
            image = new ImageView(activity);
            text = new TextView(activity);
            ok = button(-1);
            cancel = button(-2);
            LinearLayout buttons = new LinearLayout(activity);
            buttons.addView(ok);
            buttons.addView(cancel);
            // Only title and text are TextViews in this list; the buttons sit in their own row and
            // keep their default text color.
            for (View v : new View[]{title, loading, image, text, buttons}) {
               if (v instanceof TextView) ((TextView) v).setTextColor(Color.WHITE);
               root.addView(v);
            }
            // Laid over the content the Activity already shows, filling the screen.
            activity.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         }
      });
   }

   /**
    * Buttons start hidden until setButtonText; a click passes the id to GameLauncher.handleKey, so
    * the first button sends -1.
    */
   private Button button(final int id) {
      Button b = new Button(activity);
      b.setVisibility(View.GONE);
      b.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            GameLauncher.handleKey(id);
         }
      });
      return b;
   }

   private void ui(Runnable r) {
      activity.runOnUiThread(r);
   }

   void setTitle(final String s) {
      ui(new Runnable() {
         public void run() {
            title.setText(s);
            // Also brings the overlay back after hide() or command("start").
            root.setVisibility(View.VISIBLE);
         }
      });
   }

   void dismiss() {
      ui(new Runnable() {
         public void run() {
            // Hides only the progress bar; the rest of the overlay stays.
            loading.setVisibility(View.GONE);
         }
      });
   }

   void hide() {
      ui(new Runnable() {
         public void run() {
            root.setVisibility(View.GONE);
         }
      });
   }

   void tick() {
      ui(new Runnable() {
         public void run() {
            root.invalidate();
         }
      });
   }

   void setText(final String s) {
      // Passing null as the image clears any image shown before.
      showImage(null, s);
   }

   /**
    * Shows a BitmapDrawable, an AnimationDrawable (started) or a loaded GifPlayer with the text. A
    * string in place of the image is shown as the text when there is none.
    */
   void showImage(final Object drawable, final String s) {
      ui(new Runnable() {
         public void run() {
            // A GifPlayer supplies its animation; any other non-Drawable, such as a String, shows
            // no image.
            Drawable d = drawable instanceof GifPlayer ? ((GifPlayer) drawable).getAnimation()
                  : drawable instanceof Drawable ? (Drawable) drawable : null;
            image.setImageDrawable(d);
            if (d instanceof AnimationDrawable) ((AnimationDrawable) d).start();
            // For example, showImage("Loading", null) shows no image and the text Loading, while a
            // drawable with a null text shows an empty text.
            text.setText(s != null ? s : drawable instanceof String ? (String) drawable : "");
         }
      });
   }

   /**
    * A null text shows the title of the button: getTitle(0) for -1, getTitle(1) for -2. A button
    * stays hidden until its text is first set.
    */
   void setButtonText(final int id, final String s) {
      ui(new Runnable() {
         public void run() {
            Button b = id == -1 ? ok : cancel;
            // For example, setButtonText(-2, null) shows GameLauncher.getTitle(1) on the second
            // button.
            b.setText(s != null ? s : GameLauncher.getTitle(id == -1 ? 0 : 1));
            b.setVisibility(View.VISIBLE);
         }
      });
   }

   /**
    * Any id other than -1 changes the second button.
    */
   void setButtonEnabled(final int id, final boolean enabled) {
      ui(new Runnable() {
         public void run() {
            (id == -1 ? ok : cancel).setEnabled(enabled);
         }
      });
   }

   /**
    * "start" gives the Activity's own content (the game) the screen; "stop" finishes the Activity.
    */
   void command(final String cmd) {
      ui(new Runnable() {
         public void run() {
            // Any other command is ignored.
            if ("start".equals(cmd)) {
               root.setVisibility(View.GONE);
            } else if ("stop".equals(cmd)) {
               activity.finish();
            }
         }
      });
   }

   static String getUserAgent() {
      try {
         // Returns null when reading the default user agent throws.
         return WebSettings.getDefaultUserAgent((Context) GameLauncher.activity);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Shows a short toast on GameLauncher's current Activity and needs no GameView instance.
    */
   static void alert(final String s) {
      final Activity a = (Activity) GameLauncher.activity;
      a.runOnUiThread(new Runnable() {
         public void run() {
            Toast.makeText(a, s, Toast.LENGTH_SHORT).show();
         }
      });
   }
}
