package com.jalrorel.demo;

import android.graphics.drawable.AnimationDrawable;

import java.io.InputStream;

/**
 * Decodes a GIF in the background; once done, GameView shows it as a looping animation.
 */
class GifPlayer implements Runnable {

   private final InputStream in;
   private volatile boolean running = true;
   private volatile AnimationDrawable animation;

   private GifPlayer(InputStream in) {
      this.in = in;
   }

   /**
    * Returns at once, while the decoding goes on.
    */
   static GifPlayer load(InputStream in, String name) {
      GifPlayer player = new GifPlayer(in);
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
         animation = (AnimationDrawable) GameLauncher.loadAnimation(in);
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }
         running = false;
      }
   }
}
