package com.jalrorel.demo;

import android.graphics.Bitmap;

/**
 * One frame of a GIF, the whole canvas as it shows once the frame is drawn.
 */
class GifFrame {

   private int[] pixels;
   private final int width, height;
   private Bitmap bitmap;

   GifFrame(int[] pixels, int width, int height) {
      this.pixels = pixels;
      this.width = width;
      this.height = height;
   }

   void prepare() {
      if (bitmap == null && pixels != null) {
         bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
      }
   }

   Object getBitmap() {
      return bitmap;
   }

   void release() {
      pixels = null;
   }
}
