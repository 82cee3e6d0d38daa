package com.jalrorel.demo;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import java.io.InputStream;

/**
 * Decodes a GIF in the background; once done, GameView shows it as a looping animation.
 */
class GifPlayer implements Runnable {

   private final InputStream in;
   private final String name;
   private volatile boolean running = true;
   private volatile AnimationDrawable animation;

   private GifPlayer(InputStream in, String name) {
      this.in = in;
      this.name = name;
   }

   /**
    * Returns at once, while the decoding goes on.
    */
   static GifPlayer load(InputStream in, String name) {
      GifPlayer player = new GifPlayer(in, name);
      new Thread(player, name).start();
      return player;
   }

   boolean isRunning() {
      return running;
   }

   /**
    * The decoded animation, or null when the stream was not a readable GIF.
    */
   AnimationDrawable getAnimation() {
      return animation;
   }

   @Override
   public void run() {
      try {
         GifDecoder gifd = new GifDecoder();
         if (gifd.read(in, name) == 0) {
            AnimationDrawable anim = new AnimationDrawable();
            for (int i = 0; i < gifd.getFrameCount(); ++i) {
               GifFrame gf = gifd.getFrame(i);
               gf.prepare();
               Bitmap bitmap = (Bitmap) gf.getBitmap();
               gf.release();
               bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
               anim.addFrame(new BitmapDrawable(bitmap), gifd.getDelay(i));
            }
            anim.setOneShot(false);
            animation = anim;
         }
      } finally {
         running = false;
      }
   }
}
