/*
 * Checks GifDecoder on the two.gif resource: frame count, delays, interlaced row order,
 * transparency and compositing of the second frame over the first, then that a wrong signature, a
 * cut-off stream and a null stream each give a status other than 0.
 */
package com.jalrorel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

   /**
    * prepare builds the bitmap, which getBitmap returns as null until then.
    */
   static Bitmap frame(GifDecoder gifd, int i) {
      gifd.getFrame(i).prepare();
      return (Bitmap) gifd.getFrame(i).getBitmap();
   }

   @Test
   public void decodesInterlacedFramesWithTransparencyAndDelays() throws IOException {
      // two.gif, 16x16: an interlaced frame with every third row red (70 ms), then a 4x4 green
      // patch at (4,4) whose first pixel is transparent (250 ms).
      GifDecoder gifd = new GifDecoder();
      assertEquals(0, gifd.read(getClass().getResourceAsStream("/two.gif"), "two"));
      assertEquals(2, gifd.getFrameCount());
      assertEquals(70, gifd.getDelay(0));
      assertEquals(250, gifd.getDelay(1));
      Bitmap first = frame(gifd, 0);
      for (int y = 0; y < 16; y++) {
         assertEquals("row " + y, y % 3 == 0 ? Color.RED : Color.WHITE, first.getPixel(7, y));
      }
      Bitmap second = frame(gifd, 1);
      // (4,4) is the transparent pixel and keeps the first frame's white; (4,3) and (8,9) lie
      // outside the 4x4 patch and keep the first frame's colours.
      assertEquals(Color.WHITE, second.getPixel(4, 4));
      assertEquals(Color.GREEN, second.getPixel(5, 4));
      assertEquals(Color.RED, second.getPixel(4, 3));
      assertEquals(Color.GREEN, second.getPixel(7, 7));
      assertEquals(Color.RED, second.getPixel(8, 9));

      // Not a GIF, cut short, or unreadable: another status.
      byte[] gif;
      try (InputStream in = getClass().getResourceAsStream("/two.gif")) {
         gif = in.readAllBytes();
      }
      assertNotEquals(0, gifd.read(new ByteArrayInputStream("GIF00a".getBytes()), "bad"));
      // The stream stops after 40 bytes, inside the file.
      assertNotEquals(0, gifd.read(new ByteArrayInputStream(Arrays.copyOf(gif, 40)), "short"));
      assertNotEquals(0, gifd.read(null, "none"));
   }
}
