/*
 * Runs a game behind an unlock flag on Android, using a chain of worker threads. start2 starts a
 * thread that builds the GameView and labels, then parks a waiter thread on a shared lock that
 * handleCommand and requestExit notify. Each game run goes through startWorker: it starts a thread
 * that fetches a remote banner, runs the engine loop on the calling thread until stopped or done,
 * and then shows an end screen while the game is still locked. Keys and commands from the view
 * arrive through handleKey and handleCommand. Persistent values sit in ten numbered long slots in
 * a private file, and each encoded string is decoded by localizedString, which also picks a
 * language variant.
 */
package com.jalrorel.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Serves as the Runnable for every worker thread and, through subclass overrides of the hooks at
 * the end, as the engine; nearly all state is static and shared across these threads, with only
 * stopped marked volatile.
 */
public class GameLauncher implements Runnable {

   /**
    * Held as Object and cast to GameView at each use; set once in initialize.
    */
   static Object view;
   /**
    * The Activity passed to start2; file storage, intents and runOnUiThread all go through it.
    */
   static Object activity;
   /**
    * Ends every tick loop; it is written and read from several threads, hence volatile.
    */
   static volatile boolean stopped;

   /**
    * Monitor for waitForSignal; handleCommand and requestExit notify it.
    */
   private static Object lock = new Object();
   private static boolean flagSeen;

   /**
    * Splits on every occurrence of c and keeps empty pieces, so k separators give k+1 entries:
    * "en:A|ru:B" gives ["en:A","ru:B"] and "a||" gives ["a","",""]; null or empty input gives an
    * empty array.
    */
   static String[] split(String s, char c) {
        if (s == null || s.length() == 0)
         return new String[0];
      // First pass counts pieces: j goes up once per indexOf call, including the final call that
      // returns -1.
      int i = -1, j = 0, m;
      do {
         i++;
         i = s.indexOf(c, i);
         j++;
      } while (i != -1);

      String[] res = new String[j];
      i = 0;
      // Second pass: i marks the start of the current piece and j the next separator, or -1 for
      // the last piece, which runs to the end.
      j = s.indexOf(c, 0);
      for (m = 0; m < res.length; m++) {
         if (j == -1) {
            res[m] = s.substring(i);
         } else {
            res[m] = s.substring(i, j);
         }
         i = j + 1;
         j = s.indexOf(c, i);
      }
      return res;
   }

   /**
    * Per-index label values, parallel to labelKeys, errorFlags and errorFlagsExtra;
    * applyReplacements substitutes index i through checkState(i).
    */
   static String[] labels = new String[3];
   private static char[] base64Chars;
   private static byte[] base64Index;

   private static String referer;

   /**
    * Builds the popup text, substitutes the labels and shows it with whichever visual is loaded:
    * the GIF banner, the JPEG fallback, or text alone. ok becomes the label of button -1, and
    * button -2 gets null text.
    */
   static void showPopup(boolean ackMode, String ok) {
      String text;
      if (ackMode) {
         // localize is given null as its first argument, so it returns the decoding of the second.
         text = localize(null,
               "k/CV+8GR/Zj5iu/PudCjyr6e6Yj41r7bqcal17bQpIrphuvLv9DwgPWH5Iztnvvbr8eiguSR/ZGxx6LQo8qly+uE4sK23rfE5IXrj6/Co820lPuP54Lw0LfFoMG1lfKT/pvoybU",
               false);
      } else {
         text = localizedString("mj9aNA5aMld3EX4SfhFmD2EGJkUqRDBVO09vBnVVNEIjSiZHJUksDGULK004VDgYbgt5CmMMYlhVX3JSEX4TYw9qHntbDl0OXHw/XjNDIkssQmJPb0gfcAJuCip9HG5OB04HIBsWHDERUj1QIEwpXTgYTR5ffzxdMEAhSC9BYUxsSwlsGGwJe1sfeht/XytDIkxsPls/GCMuJAkpeh9pDH4fc1MAawJwHXQHb08iTSlMbAFgEGNYVV9yUmFBIEw4XS9BIFQ9Sy4OZg98CGcVbEw/XDlXNkQtQjEKBw0gAFUlSSZHI0okQ2MMakorTytCNl8wXj9TcxR1GH1dLk0oRidVPFMgAGEXdh9zEnAceVkwXn4YbRlsHntbLl46Wy9KcXx2W3soTTteLE0hAUkmUiFEJVFxHGkFcRhoBGUceQsrRilNKAhlBHQHPDE7FjZlAHYTYQBsTC9dMkEyH28DYhZwH20AIEcrRCZHKwtmE38LYhJ+H2YDcVE8UzdSch9+Dn1TL0k7AUInB2QLZRF0Gm9PKlktDWkAcwNsAmsJZQAgRCVLOBh0FTVDJlQnTiFPbwxjDn4S0XkNaFJfVXhYG3oXZwZhD2pKH00eTW0OYQx8ENN7D2pKZ0dgN1gqRiICVTRGZi9mLwgFDyICQSBNPVw7VTAQRRZXdxR7FmYKyWEVcFB9XXo3XjtONhZ7FGYSMkM2U3MBbht8GTsADQcqClo2QzBZPEk7SGgLahhsCXpaN1g8WXkcbwxtH3IdaAtjBj0wOhc3BCRXNPdeMFEjSiVWdhI1XTRHM1w1RyICYw97HmwCYxd+CG1WW1F8XB13GG0ZOV04GGsIbQNiEHkWZUUhRGQOax5mRjVAMEAs70YrTiBUNVwuSzgYfBVmFnkXfhxwFWZGIkMtXn4LZQAgVjNBMls0WnocaR1oGn9ESUNuTh5yB3QdeA1/DCxPLlwoTT4eexU1WDdTNhZ7DmIWfxV6D2ofbU09XC5aO1yfNg0ACicHVztOPVQxRDZFZQZnFWEEd1cyXHwRfhp/XzJHK182XDNGI1YkBGkccARtQDBcPUksSiVXOl8sAn4af0UDbABnAmwIbR4+VyRQcBl3VzNWJARSPVE9Sy5cL0YpR2cRdAZgox94GnsJMz40GTlyHXAAbAl9CWxMGX0ufS8CSShFNVQzXTgYNRUydhNhQQV3Hmoee1sMaQVxGmgBZAMkHxIYNRVeMVwsQCVRJUBgNWYnCkEgTT1cO1UwED0dOnYfehh9Dy9bNEBgAW0ePkwjV3BLRkxhQRdyAHMQeBF0EHUbfl4VdAZyF3lZP/xAMhJ2E31dGn8ZfB93A3AdchZjECsmLAEhEjJTP0suXDJTJ044XX0VfA97FGYPfB93EjJhG34QcQNqD2FaV11wUBh3FHwQcRVwHj5EMUKBJVErRy5NJUAyEkExWD1RIlg9UzJAKUwiAmsFJVYm5UE1UCJHKQlcLEgpXThLawbFcxR4EXIaISwmCyt9GGoZehJ7HnofcRQ0fx5sGH0TM1WWKlh4HHkXN38QZBdyE2dKB2IKeAt7EncbfgxhDmofbFdaUH1dC24cbwxkDWgMaQdiQgloGm4LZUUj4FwuDmoPYUEmSiVHJkovQWEiUD9MPxJCLk87TylGNFl0OVw0RjVFLEklQDJfMFQhUmkVcAM5fBAwQypNOFE0Wi5LawhnCX0Ydh97FDRRIlaVNBRwGWoadRtyEHwZOVwyEn4fP0ksXi1EhzRaehl2G2sHYhZ3TUBKZ0cEZQh4GdprCipOKwtnBiZzIXIhAWINYBB8GW0MLAEhBk8GT28oXThKOFl5NEEvSyJDLwgzPjQZOXobdgZnpBV0VDBVdTB1IHVVNlk0RChNOVh4VXVSH9x9Di5YOVUwEF0oTT9LJFd3BnMWNmQLYQ59WmFsZktrPVwuRyhbexZ3B2YVNVE0WHgVeh5xURRnBGUXdhtuFHVOQ0lkRHdXMkEiRylIOlM8T28Lbk4mTzxIJ1U8XX0ccARhE30caAF3Fi0gKgcndAFjCm4PL0suDmsYex5wEWMKZRY2UjcXfQhtCmVFJEApSiNMIkMvSjkZfRRnF3gWfx1xFDRRPx9qBGVFI1YiVyVEZAVmEmcGagN5GHsS0WIMNzowHT1rCngRfg0tQCFRMENjB2JCKF04XzAQfQhkEHkTZgFgBGsZOXEeahl8HWlSX1V4WA5vHXQbaEglRDRVJgZiB2tLJkktQmIPehZiC2EUcxJ2GWtLLEAvTSxAYA14FGAJeRV0AGEHaBp3FjhENkN5qT3tU4ID0lCBAtJtvQDQbk6eLAzcY7MN3Wa2C9tltQws/E6eK/p6qyr6QpIqEB0XOhrKeKko+E1tvQHRabg56Gm5AdFpSZkj80OTL/9AkCDwTZ0l9U1tvQraakqaO+tKmjvrS2tMnD7vb78K21mIBNVaeqoWxn6vL/9BkSPzQ5IdOgEMBisL22m4OelcfKwQwHipKPl4qBDAeFiIMuJSgj7uUYEx4VyMNORcfKwby3tbiyr6UoISMhXFZLU351eGBNVZeakayn+uLv5AkCX1SW5VWFJ/X48y4leGB9dtvQPTaLk15V+PMRHBe6sbykqbGTnpW3uqKvpPnyn5QZEt/UhoT58+72q6CNhouTvrUYExFi0gKgcnFDTkVIQ/7mKzMeFUhQXVaLgI2VuLM+NRgTzsUn+vF8ZHlhTEeqsr+0OSFcVwoSDwSpoi83ZWhwbXUYE05FmJOehouAXUX44LK/tBkSHwcKEj8nlCT0VoSJgq+kSUI/NPnyHxR5cq+kSVFMVHlho66l2NPe1ejw/eXY066lCAOBjIdaUby3moI/J3V4YH1lCANeVYiDjpabkE1V6PCir6QJAg8XGgIgLSYECQIPBPnyv7Tp4n9nSkFMVAe3Z8UXGhHc1woB7OeKgdzE2cHs58rBIy4liIOOlpuDoayn6uFcRLa7sH12q6BNRntwnZZrYI2GOyPu5ZiTfnVYU15Ga2A9NouTXkZbUP32GxAtJsTJ0dzXioHs52phrKeloSfQl6H34KMTw2GzvrV4c66lSEMuJXhgfWVIQ25lh4qBLCcqMj8nBQgDTkX44BIfFLmhrKdKUk9XSkG8twoBDBQ5IWxnipKflFlSDwTZ0g8E6eLf1DY7MP32KyDNxvvwHRbr4A0Gu6NuZRgT/vXY097G6+C9tgsT3sbb0H12m5CtpkRJUVxXCgFsZ+rhLCclKCOupZiAjZUnKiHc1zUwRtQAZvT54ZyXytLf1ImC8P3l+POutruwnZbL09E28");
         String prefix = localizedString("k6LHqZPdspL/kOKHp8uu2L3RooLjlfSd8ZDynvvbstz8iOCFpcmg1LGR54Lwg+qF68W5");
         // The extra prefix is added only in this branch and only once unlocked is set.
         if (prefix.length() != 0 && unlocked) {
            text = prefix + text;
         }
      }

      // A placeholder whose checkState fails stays in the text as it is.
      String message = applyReplacements(text);
      ((GameView) view).showImage(localizedString("k7rfsYvGqdu+nveZ/5By8lQoWi8VxVqKNORQgQHRb78O3mOzBtZjgQGn2w"), null);

      // While the banner is running, both buttons are disabled and a waiting text is shown; the
      // loop gives it at most 13 pauses (q = 6117, 5617, ..., 117), about 6.5 seconds.
      if (gifBanner != null) {
         if (gifBanner.isRunning()) {
            setButtonEnabled(-2, false);
            setButtonEnabled(-1, false);
            showText(localizedString("k+SB79WF6YztnvvbrM2k0P7QrMq4gsO3w6bIrMm73v6O/Jn+kb+Rv8Onwvi606fTtpbhgPKG442tg62D/5rp05bllfCC4wGBJ1spXGa2KflHlyHxQZEq+3ioEcBBkBLCcl5+rhHBf68by3WlE8N3px/OTJwpy0vtkQ"));
            for (int q = 6117; q > 0 && gifBanner.isRunning(); q -= 500) {
               pause();
            }
         }
   
         // A banner still running after the wait is dropped and the plain message is shown;
         // otherwise the banner is shown with the message.
         if (gifBanner.isRunning()) {
            gifBanner = null;
         
            setButtonEnabled(-2, true);
            setButtonEnabled(-1, true);
            setButtonText(-1, ok);
            setButtonText(-2, null);
   
            showMessage(message, null, ok);
         }
         else {
            setButtonEnabled(-2, true);
            setButtonEnabled(-1, true);
            setButtonText(-1, ok);
            setButtonText(-2, null);
            showImage(gifBanner, message);
         }
      }
      else if (fallbackImage != null) {
         setButtonEnabled(-2, true);
         setButtonEnabled(-1, true);
         setButtonText(-1, ok);
         setButtonText(-2, null);
         showImage(fallbackImage, message);
      }
      else {
         showMessage(message, null, ok);
      }
   }

   /**
    * Lazily filled cache of the ten persistent slots: index 0 holds the unlock value, 6 the launch
    * count, 8 the packed language code and 9 the remote cid.
    */
   private static long[] savedValues;

   private static GifPlayer gifBanner = null;

   static boolean unlocked;

   static boolean finished;
   /**
    * Set when the engine reports done or fails; it switches handleKey to the end-screen meaning of
    * the keys.
    */
   private static boolean exitRequested;

   static int counter = 0;

   static String language;

   /**
    * image holds the remote banner from fetchRemoteData, and fallbackImage holds the bundled JPEG
    * from loadSplash.
    */
   private static Object image, fallbackImage = null;
   /**
    * Link and caption parsed from the remote response; linkUrl opens when key -1 is pressed on the
    * end screen.
    */
   private static String linkUrl, linkLabel;
   private static String[] buttonTexts;

   private static String[] labelKeys = new String[3];
   /**
    * When non-null, getTitle(1) returns it instead of titles[1].
    */
   private static String overrideTitle;
   /**
    * Appended to label 1 in checkState; initialize makes it start with a space, or with "_ " when
    * the raw value begins with a digit.
    */
   static String regionSuffix;
   private static String[] titles = new String[2];

   public static boolean debugOn = false;
   /**
    * 0 before start, 1 once the view is started, 2 after requestExit; reportButton sends it as the
    * state.
    */
   public static int phase = 0;

   static void hideView() {
      ((GameView) view).hide();
   }
   
   /**
    * Unlocked means slot 0 holds exactly 1; any other value, including the 0 left by a missing
    * file, counts as locked.
    */
   protected static boolean isUnlocked() {
      return getSavedValue(0) == 1;
   }

   /**
    * Runs on the mode-3 worker thread. Requests a text response and stores a returned cid the
    * first time. Only when the response's status field reads OK does it download the banner into
    * image and parse linkUrl and linkLabel. Failures are swallowed, and runStartupChecks treats a
    * null image as no banner.
    */
   private static void fetchRemoteData() {
      long cid = getSavedValue(9);
      try {
         // openConnection adds the user agent as a request header only while referer is non-null;
         // the finally block clears it so later connections leave it out.
         referer = userAgent;
         String url = localizedString("k86m0qbW7MPsgbPe78GoxqjNv5LzkOSN+56w07zR/o3kifmV8L2Pwu2O4ovugPSmw7LHotGl5IC/3rfT7qbDsd6d747onMOH4o/gxrCN3rOB7MHw3uvF9NKizfDF8Mk");

         // Once a cid is stored, it is sent with every later request.
         if (cid != 0) url += "&cid=" + cid;

         String resp = fetchText(url);
         if (resp == null || resp.length() == 0) return;

         if (cid == 0) {
            // A missing field or a non-numeric value throws here and aborts the whole fetch
            // through the outer catch.
            cid = Long.parseLong(extractBetween(resp, localizedString("k5jbt9671aGByKyRsw"), "\""));

            saveValue(9, cid);
         }

         String res = extractBetween(resp, localizedString("k5TRo9G+zPHT"), "\"");

         if (!"OK".equals(res)) return;

         Object con = openConnection(extractBetween(resp, localizedString("k5ik0L7N977TstWwjg"), "<"));
         InputStream in = openStream(con);

         if (in != null) {
            try {
               // The whole download is buffered so the bytes can be read twice: first as a GIF,
               // then as a plain image.
               byte[] buf = new byte[512];
               ByteArrayOutputStream bos = new ByteArrayOutputStream();
               while (true) {
                  int n = in.read(buf);
                  if (n == -1) break;
                  bos.write(buf, 0, n);
               }
               in.close();

               ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

               image = loadAnimation(bis);

               if (image == null) {
                  // ByteArrayInputStream.reset goes back to position 0 because no mark was set, so
                  // the second decode starts from the first byte.
                  bis.reset();
                  image = Drawable.createFromStream(bis, null);
                  Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
                  // Low density makes Android scale the bitmap up on higher-density screens.
                  bitmap.setDensity(DisplayMetrics.DENSITY_LOW);
                  image = new BitmapDrawable(bitmap);
               }

               in.close();
   
               linkUrl = extractBetween(resp, localizedString("k5qm0rzP9aDyvoA"), "<");
               linkLabel = extractBetween(resp, localizedString("k5ml0b/M9qLHv8v1"), "<");
            }
            catch (Exception e1) {}
         }

         // disconnect runs only when nothing threw before it.
         disconnect(con);
      } catch (Exception e) {

      } finally {
         referer = null;
      }
   }

   /**
    * Picks the bundled splash resource by its extension: a .jpg becomes fallbackImage, a .gif
    * becomes gifBanner, and any other name loads nothing. The 500 ms sleep follows loading and is
    * skipped if loading throws.
    */
   private static void loadSplash() {
      try {
         String cn = splashName();
         if (cn != null) {
            if (cn.endsWith("jpg")) {
               InputStream is = new BufferedInputStream(GameLauncher.class.getResourceAsStream(cn));
               fallbackImage = decodeBitmap(is);
               is.close();
            }
            else if (cn.endsWith("gif"))
            {
               gifBanner = GifPlayer.load(new BufferedInputStream(GameLauncher.class.getResourceAsStream(cn)), "GifBan");
            }
         }
         ThreadUtil.sleep(500L);
      }
      catch(Exception e) {
         e.printStackTrace();
      }
   }

   private static final String splashName() {
      return localizedString("k4Cvzr3Oq9+sg+eC74Dfvtr0k/qc");
   }

   // Decodes base64 text and undoes the chained XOR that starts with the given key.
   private static DataInputStream decodeBase64Xor(String base64, byte key) {
      // The lookup tables are built once and shared; characters outside the alphabet map to 0, and
      // codes of 128 or more throw, which localizedString catches.
      int i;

      if (base64Index == null) {
         base64Chars = new char[64];
         base64Index = new byte[128];

         int index = 0;
         for (char c = 'A'; c <= 'Z'; c++) base64Chars[index++] = c;
         for (char c = 'a'; c <= 'z'; c++) base64Chars[index++] = c;
         for (char c = '0'; c <= '9'; c++) base64Chars[index++] = c;
         base64Chars[index++] = '+';
         base64Chars[index++] = '/';

         for (i = 0; i < 64; i++) {
            base64Index[base64Chars[i]] = (byte) i;
         }
      }

      char[] in = base64.toCharArray();
      int iLen = in.length;

      // Trailing '=' padding is dropped before sizing, so "QUI=" has 3 symbols and decodes into
      // 3*3/4 = 2 bytes.
      while (iLen > 0 && in[iLen - 1] == '=') {
         iLen--;
      }

      byte[] out = new byte[iLen * 3 / 4];
      int oIndex = 0;

      for (i = 0; i < iLen; ) {
         byte i0 = base64Index[in[i++]];
         byte i1 = base64Index[in[i++]];
         // A short final group is filled with 'A' (value 0); the length checks below keep the
         // extra bytes out of the array.
         byte i2 = base64Index[i < iLen ? in[i++] : 'A'];
         byte i3 = base64Index[i < iLen ? in[i++] : 'A'];

         int b0 = ((i1 & 0x0F) << 4) | (i2 >>> 2);
         int b1 = ((i2 & 0x03) << 6) | i3;

         out[oIndex++] = (byte) ((i0 << 2) | (i1 >>> 4));
         if (oIndex < out.length) out[oIndex++] = (byte) b0;
         if (oIndex < out.length) out[oIndex++] = (byte) b1;
      }

      // The first byte is XORed with key and each later byte with the previous encoded byte; key
      // 0x93 with input 0x93 0x10 gives 0x00 0x83.
      for (int x = 0; x < out.length; x++) {
         byte t = out[x];
         out[x] = (byte) (t ^ key);
         key = t;
      }
      return new DataInputStream(new ByteArrayInputStream(out));
   }

    /**
     * Decodes a GIF into a looping AnimationDrawable that shows its first frame and keeps each
     * frame's delay; returns null when the decoder's read does not return 0.
     */
    static Object loadAnimation(InputStream is) {
        AnimationDrawable anim = null;
        GifDecoder gifd = new GifDecoder();
        if (gifd.read(is, null) == 0) {
            anim = new AnimationDrawable();
            for (int i = 0; i < gifd.getFrameCount(); ++i) {
                GifFrame gf = gifd.getFrame(i);
                // Each frame's bitmap is taken between prepare and release and added at default
                // density.
                gf.prepare();
                Bitmap bitmap = (Bitmap)gf.getBitmap();
                gf.release();
                bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                anim.addFrame(new BitmapDrawable(bitmap), gifd.getDelay(i));
            }
            anim.setOneShot(false);
            anim.selectDrawable(0);
        }
        return anim;
    }

    /**
     * fallback returns its second argument, null here, so str stays null and the result is always
     * the decoded wap; sms is decoded but its result is not used.
     */
    static String localize(String sms, String wap, boolean xmlff) {
      String str = null;
      if (sms != null) {
         sms = localizedString(sms);
         if (xmlff) {
            str = fallback(sms, null);
         }
      }
      if (str == null) {
         str = localizedString(wap);
      }
      return str;
   }

   /**
    * Returns null when the stream holds no decodable bitmap or decoding throws anything,
    * out-of-memory errors included, since Throwable is caught.
    */
   private static Object decodeBitmap(InputStream is) {
      try {
         Bitmap bitmap = BitmapFactory.decodeStream(is);
         if(bitmap != null)
            return new BitmapDrawable(bitmap);
      }
      catch(Throwable e) {
         e.printStackTrace();
      }
      return null;
   }

   private static GameLauncher engine;

   /**
    * Routes a key in priority order: a pending stop after an engine error, the menu, the end
    * screen, then the engine. The codes match getButtonName: -1 ok, -2 cancel, -3 info.
    */
   static void handleKey(int key) {
      if (!debugOn) reportButton(phase, key);

      // pendingStop is set by runEngine's error path, so any key then ends the error loop.
      if (pendingStop) {
         pendingStop = false;
         stopped = true;
      } else if (menuActive) {
         if (key == -2) {
            exitRequested = true;
            menuActive = false;
         } else if (key == 0) {
            menuActive = false;
         } else {
            // Positive keys index buttonTexts from 1, so key 1 opens buttonTexts[0].
            openLinkAndWait(buttonTexts[key - 1]);
         }
      } else if (exitRequested) {
         // On the end screen, -1 opens the parsed link and any other key stops.
         if (key == -1) {
            openLinkAndWait(linkUrl);
         } else {
            stopped = true;
         }
      } else engine.keyPressed(key);
   }

   /**
    * While the fetch worker is alive, shows a waiting text and gives it up to 9 pauses (q = 4117
    * down to 117), about 4.5 seconds, to produce image. With a banner, it shows it with an ok
    * button and ticks the view until stopped. If a wait ended without one, the view is hidden;
    * with no wait and no image, nothing is shown.
    */
   private static void runStartupChecks() {
      boolean fetching = false;

      if (worker != null && worker.isAlive()) {
         setButtonEnabled(-2, false);
         setButtonEnabled(-1, false);
         showText(localizedString("k+SB79WF6YztnvvbrM2k0P7QrMq4gsO3w6bIrMm73v6O/Jn+kb+Rv8Onwvi606fTtpbhgPKG442tg62D/5rp05bllfCC4wGBJ1spXGa2KflHlyHxQZEq+3ioEcBBkBLCcl5+rhHBf68by3WlE8N3px/OTJwpy0vtkQ"));

         for (int q = 4117; q > 0 && image == null; q -= 500) {
            pause();
         }
         fetching = true;
      }

      if (image != null) {
         setButtonEnabled(-2, true);
         setButtonEnabled(-1, true);
         setButtonText(-1, localizedString("k4vugLr9ku6c6dMDnEz5KKh4zR2kdfcnn+M"));
         showImage(image, "");

         while (!stopped) {
            tickView();
            pause();
         }
      } else if (fetching) {
         hideView();
      }
   }

   /**
    * Replaces every occurrence, restarting the search at the start of the new string after each
    * change.
    */
   static String replaceAll(String str, String from, String to) {
      while (true) {
         int i = str.indexOf(from);
         if (i == -1) break;
         str = str.substring(0, i) + to + str.substring(i + from.length());
      }
      return str;
   }

   // Values live in a private file, chained-XOR encoded.
   static synchronized long getSavedValue(int i) {
      // The file is read only on the first call; later calls, and saveValue, work on the cached
      // array.
      if (savedValues == null) {
         savedValues = new long[10];
         byte[] bytes = null;

         try {
            FileInputStream in = ((Activity) activity).openFileInput("gJrCJ.dat");
            DataInputStream din = new DataInputStream(in);
            // available() is taken as the whole file size; an empty or missing file leaves bytes
            // null and every slot 0.
            if (din.available() > 0) {
               bytes = new byte[din.available()];
               din.readFully(bytes);
            } else {
               bytes = null;
            }
            din.close();
         }
         catch (Exception e) {
         }
         try {
            if (bytes != null) {
               // Reverses saveValue's encoding: each byte is XORed with the previous decoded byte,
               // starting with 0x93.
               byte key = (byte) 0x93;
               for (int x = 0; x < bytes.length; x++) {
                  bytes[x] = (byte) (key ^ bytes[x]);
                  key = bytes[x];
               }

               DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes));
               // -109 is the signed form of 0x93 and marks a valid file; records follow as a slot
               // byte and a long. A slot number of 10 or more throws, keeping the slots read
               // before it.
               if (din.readByte() == -109) {
                  while (true) {
                     int r = din.read();

                     if (r == -1) break;
   
                     savedValues[r] = din.readLong();
                  }
               }
            }
         }
         catch (Exception e) {
         }
      }
      return savedValues[i];
   }

   /**
    * Rewrites the whole file only when the value changes: the marker byte, then every nonzero slot
    * in slot order. When all slots are zero, nothing is written.
    */
   static synchronized void saveValue(int i, long k) {
      if (k != getSavedValue(i)) {
         try {
            savedValues[i] = k;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(b);

            boolean nodata = true;
            dos.writeByte(-109);

            for (i = 0; i < 10; ++i) {
               if (savedValues[i] != 0) {
                  dos.writeByte(i);
                  dos.writeLong(savedValues[i]);
                  nodata = false;
               }
            }
            dos.close();

            if (!nodata) {
               byte[] data = b.toByteArray();
               // Each byte is XORed with the previous plain byte, starting with 0x93; since the
               // marker is 0x93, the first stored byte is always 0.
               byte key = (byte) 0x93;
               for (int x = 0; x < data.length; x++) {
                  byte t = data[x];
                  data[x] = (byte) (t ^ key);
                  key = t;
               }
               FileOutputStream fout = ((Activity) activity).openFileOutput("gJrCJ.dat", Context.MODE_PRIVATE);
               fout.write(data);
               fout.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   static void setButtonText(int id, String txt) {
      ((GameView) view).setButtonText(id, txt);
   }

   static void setButtonEnabled(int id, boolean b) {
      ((GameView) view).setButtonEnabled(id, b);
   }

   private static void showImage(Object drm, String txt) {
      ((GameView) view).showImage(drm, txt);
   }

   static String getTitle(int i) {
      // Only title 1 can be overridden; index 0 always reads titles[0].
      return i == 1 && overrideTitle != null ? overrideTitle : titles[i];
   }

   private static String fallback(String url, String url2) {
      if (false) {
         return null;
      } else {
         return url2;
      }
   }

   /**
    * Decodes base64, undoes the chained XOR from 0x93, reads a readUTF string and strips carriage
    * returns. A string that fails to decode is returned unchanged. A result containing '|' is read
    * as language variants "xx:text" and narrowed to one.
    */
   static String localizedString(String str) {

      if (str == null || str.length() == 0) return str;

      String res = null;
      try {
         DataInputStream din = decodeBase64Xor(str, (byte) 0x93);
         res = replaceAll(din.readUTF(), "\r", "");
         try {
            din.close();
         }
         catch (Exception e) {
         }
      } catch (Exception e) {
         if (res == null) {
            res = str;
         }
      }

      // The language comes from slot 8 on first use and defaults to "en". The entry starting with
      // that code and a colon wins, then "en:", then the whole string; substring(3) assumes a
      // two-letter code.
      if (res.indexOf('|') != -1) {
         if (language == null) {
            long l = getSavedValue(8);
            if (l != 0) {
               // Slot 8 packs the first letter in the low byte and the second above it, the same
               // layout storeLanguage writes.
               language = "" + (char) (l & 0xFF) + (char) ((l >> 8) & 0xFF);
            } else {
               language = "en";
            }
         }

         String[] ss = split(res, '|');

         for (int x = 0; x < ss.length; x++) {
            if (ss[x].indexOf(language + ":") == 0) {
               return ss[x].substring(3);
            }
         }

         for (int x = 0; x < ss.length; x++) {
            if (ss[x].indexOf("en:") == 0) {
               return ss[x].substring(3);
            }
         }
         return res;
      }

      return res;
   }

   /**
    * Maps phase to the state name sent by reportButton.
    */
   private static final String stateName(int i) {
      String name = "unknown";
      switch (i) {
         case 0:
            name = "start";
            break;
         case 1:
            name = "game";
            break;
         case 2:
            name = "end";
            break;
         default:
            break;
      }
      return name;
   }

   private static final String getButtonName(int i) {
      String name = "unknown";
      switch (i) {
         case -3:
            name = "info";
            break;
         case -2:
            name = "cancel_exit";
            break;
         case -1:
            name = "ok_buy";
            break;
         default:
            break;
      }
      return name;
   }

   /**
    * Reports the current phase and the pressed key as names under a fixed event name.
    */
   public static final void reportButton(int i, int k) {
      Reporter.report(reportName, new String[]{stateName(i), getButtonName(k)});
   }

   /**
    * While true, handleKey treats keys as menu choices.
    */
   private static boolean menuActive;

   /**
    * Dispatches string commands by comparing them against decoded constants; non-strings are
    * ignored. Two commands notify lock: one first sets unlocked and finished, so the waiting
    * thread returns; the other leaves finished as it is, so while finished is false the waiter
    * runs another restart. One command throws SecurityException while locked.
    */
   public static void handleCommand(Object command) {

      if (command instanceof String) {
         if (localizedString("k5f+kPmN").equals(command)) {
            flagSeen = true;
         } else if (localizedString("k5T9jtG10L3S").equals(command)) {
            if (!isUnlocked()) {
               throw new SecurityException();
            }
         } else if (localizedString("k5nthOmM07bYvNm9").equals(command)) {
            unlocked = true;

            finished = true;

            synchronized (lock) {
               lock.notify();
            }
         } else if (localizedString("k5vrnuyP54b1kA").equals(command)) {
            synchronized (lock) {
               lock.notify();
            }
         } else if (((String) command).indexOf(localizedString("k5b6m/WSqA")) == 0) {
            storeLanguage(((String) command).substring(localizedString("k5b6m/WSqA").length()));
         } else if (((String) command).indexOf(localizedString("k5Thj+OM74S+")) == 0) {
            String s = ((String) command).substring(localizedString("k5Thj+OM74S+").length());

            if ("true".equals(s)) {
               saveValue(0, 1);
               // The alert shows only on the true path and only when trialFlag is false.
               if (!trialFlag) {
                  GameView.alert(localizedString("kwtuADpuBmcJYhEwEFU7UT5HZxN7Hj5YLUEtDXsebB92GXdWKkw+BFcaSWkAbhhxEGQLJVk9WGIxfC8PaA1+G3URdAB8GWpQHXgWZQRuCytOIFY/XjpVewd1ADrqS5sk9ESVFMR8rB3Nc1ODNORUdKQby3WlH85NnSLySJkaOupVhTvrUIA97VODOhrKeKgdzEydHMx0pBw9QQ"));
               }
            } else if ("false".equals(s)) {
               saveValue(0, 0);
            }

            // Records any value after the prefix, including values other than true or false.
            lastState = s;
         } else if (localizedString("k5fyiuOX").equals(command)) {
            // Unlocked sessions stop; locked ones go through requestExit.
            if (isUnlocked()) {
               stopGame();
            } else {
               requestExit();
            }
         }
      }
   }

   /**
    * Flushes the reporter, then sets stopped, which ends every tick loop, and tells the view to
    * stop.
    */
   static void stopGame() {
      Reporter.flush();
      stopped = true;

      ((GameView) view).command("stop");
   }

   static void showMessage(String str, String str2, String str3) {
      // Both button labels are set before the text; null labels are passed on to the view as they
      // are.
      setButtonText(-2, str2);
      setButtonText(-1, str3);
      ((GameView) view).setText(str);
   }

   private static boolean pendingStop;

   static void showText(String str) {
      showMessage(str, null, null);
   }

   static void openLinkAndWait(String url) {
      openUrl(url, true);
   }

   /**
    * Opens url with an ACTION_VIEW intent; failures such as a bad URL or no matching app are
    * printed and ignored. With flag set, the loading view is dismissed even when the launch fails.
    */
   static void openUrl(String url, boolean flag) {
      try {
         Intent intent = new Intent();
         intent.setAction("android.intent.action.VIEW");
         intent.setData(Uri.parse(url));

         ((Activity) activity).startActivity(intent);

         Thread.yield();
      } 
      catch (Exception e) {
         e.printStackTrace();
      }

      if (flag) {
         dismissLoading();
      }
   }
   static void dismissLoading() {
      ((GameView) view).dismiss();
   }

   /**
    * Replaces each labelKeys[i] with checkState(i); a check that throws, or a null key, leaves
    * that placeholder untouched.
    */
   private static String applyReplacements(String str) {
      String res = str;
      for (int i = 0; i < 3; i++) {
         try {
            res = replaceAll(res, labelKeys[i], checkState(i));
         } catch (Exception e) {
         }
      }
      return res;
   }

   /**
    * Resolves label i: throws a decoded message if either error flag is set, adds regionSuffix for
    * label 1, and throws if the result is empty, blank or the text "null".
    */
   static String checkState(int i) throws Exception {
      if (errorFlags[i]) {
         throw new Exception(localizedString("k1E0WmAzfi0NfQh6GXEQYwYmTzwcch1pSSheP1Y6WzlVMBB5FzdOIVQmBmUKfxFlF25AYDZfLEUxEWYHd1kxVCZJKlg5XysFZglkGGofJfVnR5cl9UWUHMx5qRAw4WCxM+JisgLSb78KKvpFlSv7QZATw3ysFsZ2VocA0GW0NORRgTYWx0aWKvt6Woo351KCMOBejjnpVYU7612NMOBQfl6OEcF/ri//SpsZyXGgIvJHZxBxAS9HIlA/XC5PKV1zEH8Sbg"));
      }
      if (errorFlagsExtra[i]) {
         throw new Exception(localizedString("kzFUOgBGJ04iRyMDdxg4UTVQPkojRTwcZQp/DS1OIVQ6TjxFa0sddAduGjpNLFxyGn8NYgFzEnQALk0iTzNBNA7eQ5MmBtdUhDDgUIA761WEBdRYeKgWxnmoKPhNnSn5TJwn90+eHM1BYbED02OyOutoSJkYyUuaGsp6qhfGRWtLmwTUars66l+ODNxktTfnUnIFZBQ6UjdFKkk7WjxIZgVqB3s"));
      }

      String appendix = labels[i];

      // For label 1 with an empty value, only the suffix remains, so the final check also fails
      // when the suffix is empty.
      if (i == 1) {
         if (propertyExists(appendix)) {
            appendix += regionSuffix;
         } else {
            appendix = regionSuffix;
         }
      }

      if (!propertyExists(appendix)) {
         throw new Exception(localizedString("kzteMApZNls+Hm4baQpiA3AVNUUkVjdaP0suXC8Pbhx5WTRdLl00Wj0TM2UMfxZiQjVUJApiB3UaeQtqDHhWNVo3SzlMdqY46Wu6O+ppuDrrars56VuKCdhWhwUl9UqaKvt7qxvLd6cSw0GQEMFKaroO3mW0OxvLdKQaynChIvJNnSf3T2FBkQ7eYLEw4FWEBtZuvz3tWHgPbh4wWD1PIEMxUDZCbA9gDXE"));
      } 

      return appendix;
   }

   private static boolean propertyExists(String str) {
      // Trimming comes first, so "  null " also counts as absent.
      return !(str == null || "".equals(str.trim()) || "null".equals(str.trim()));
   }

   // Returns the text between start and end, with numeric character references and &amp; decoded.
   private static String extractBetween(String str, String start, String end) throws Exception {
      // Only the first occurrence of start is used.
      int from = str.indexOf(start);
      if (from == -1) {
         throw new Exception();
      }
      from += start.length();
      String res = str.substring(from, str.indexOf(end, from));
      // Decodes decimal references only: "&#65;" becomes "A". &amp; is decoded after them, so
      // "&amp;#65;" ends as the literal "&#65;" rather than "A". A missing end marker makes
      // substring throw.
      while (true) {
         int amp = res.indexOf("&#");
         if (amp == -1) {
            return replaceAll(res, "&amp;", "&");
         }
         // A reference with no following ';' or with a non-digit body throws here, and the
         // exception reaches the caller.
         int semi = res.indexOf(';', amp);
         char c = (char) Integer.parseInt(res.substring(amp + 2, semi));
         res = res.substring(0, amp) + c + res.substring(semi + 1);
      }
   }

   /**
    * The mode-3 fetch thread from the latest startWorker call; runStartupChecks polls it.
    */
   private static Thread worker;

   /**
    * Fixed 500 ms step used by every wait loop; an interrupt only cuts that step short.
    */
   static void pause() {
      try {
         Thread.sleep(500);
      }
      catch(InterruptedException e) {
      }
   }

   /**
    * Reads the response one byte at a time, mapping each byte to the char with the same value and
    * no charset decoding, and returns it trimmed. Returns null when the connection or stream
    * cannot be opened; a read error ends the body as if at end of stream.
    */
   static String fetchText(String url) {
      StringBuffer sb;
      try {
         int c;
         sb = new StringBuffer();
         Object con = openConnection(url);
         InputStream in = openStream(con);
         if (in == null) {
            disconnect(con);
            return null;
         }
         loop: while (true) {
            c = -1;
            try {
               c = in.read();
            }
            catch (Exception e) {
            }
            switch (c) {
               case -1:
                  break loop;
               default:
                  sb.append((char) c);
            }
         }
         try {
            in.close();
         }
         catch (Exception e) {
         }
         disconnect(con);
      }
      catch (Exception e) {
         return null;
      }
      return sb.toString().trim();
   }

   /**
    * Returns null for a bad URL or a failed open; openStream then gets that null and returns null
    * too.
    */
   static Object openConnection(String url) {
      try {
         Object con = new URL(url).openConnection();
         if (referer != null) {
            ((java.net.URLConnection) con).setRequestProperty(localizedString("k5nMv9qohcSjxqjc"), referer);
         }
         return con;
      } 
      catch (Exception e) {
         return null;
      }
   }

   static InputStream openStream(Object con) {
      try {
         return ((java.net.URLConnection) con).getInputStream();
      } 
      catch (Exception e) {
         return null;
      }
   }

   /**
    * Does nothing for connections that are not HttpURLConnection, null included.
    */
   static void disconnect(Object con) {
      try {
         ((java.net.HttpURLConnection) con).disconnect();
      } 
      catch (Exception e) {
      }
   }

   /**
    * Per-label switches; checkState(i) throws when either one is set at index i.
    */
   static boolean[] errorFlags = new boolean[3];
   static boolean[] errorFlagsExtra = new boolean[3];

   /**
    * Event name under which reportButton files every press, built from a byte array.
    */
   private static final String reportName = new String(new byte[]{100, 101, 109, 111, 95, 98, 117, 116, 116, 111, 110});

   /**
    * The engine subclass whose hooks runEngine and handleKey call.
    */
   private static GameLauncher createEngine() {
      return new GameEngine();
   }

   /**
    * Runs on the mode-2 thread. Blocks on lock until notified: if finished is set it returns,
    * otherwise it runs a full restart and waits again. The check before waiting covers a finish
    * that happened before the wait. An exception such as an interrupt ends the wait silently.
    */
   private static void waitForSignal() {
      try {
         while (true) {
            synchronized (lock) {
               if (finished) {
                  return;
               }
               lock.wait();

               if (finished) {
                  return;
               }
            }
            restart();
         }
      } catch (Exception e) { }
   }

   private static boolean alwaysTrue() {
      return true;
   }

   /**
    * Runs on the mode-1 thread. Reads the user agent, bumps the launch count in slot 6, builds the
    * view, and stops at once if already unlocked. Otherwise it decodes the labels and keys, sets
    * up regionSuffix, runs a restart on every launch after the first, and starts a mode-2 waiter
    * thread.
    */
   private static void initialize() {
      userAgent = GameView.getUserAgent();
      if (userAgent == null) {
         // Falls back to a system property when the view supplies no user agent.
         userAgent = System.getProperty(localizedString("k4brguGT/Jn9lOCJ5oim1rrbr8mm1Lk"));
      }

      long cnt = getSavedValue(6);
      // cnt is the count before this launch, so the first launch sees 0 and skips the restart
      // below.
      saveValue(6, 1 + cnt);

      view = new GameView(localizedString("k9i90+mtyKXK55H0hvWc853hh/XPmfyO/ZT7lfDQtNG806/KuYPVsMKx2BuoxuaC54rlmeuepHTgMIVV6TmHqnrIGK18/C2sfMQVmuY"));

      if (isUnlocked()) {
         stopped = true;
         return;
      }

      labels[1] = localize("k5vohfap3bjAtA", "k5M", true);
      labelKeys[1] = localizedString("k5m86K31of6t4LOW");
      labels[2] = localize("k5bmlP2e+w", "k5M", true);
      labelKeys[2] = localizedString("k5i97b/2tfCv/LHixw");
      labels[0] = localize("k5bmjuGP6g", 
         "kzBYLFgoW2FOYRF9HGVLLEMsSydCbA9gDSJRJUo4XXITYxNgTytOOlsyXi0Sex8iQS5DbQVgEn0ebA1rHzFWN1o/EXcCbgIsXyt0AXIBcyxZKkttH3oceQt5HG5TJlI/YBN8CXsYfVhrL3woGk8cXQhbCFp/TXsOehdIJUAkTThVcEMHbgBnBmsOKxkvWi5DHH8ecwNiC2wCJxRQPFUhRHYQZQll", true);
      labelKeys[0] = localizedString("k5246KDvoeS79aDtr+q4nQ");

      regionSuffix = localize("k5Xmk/WT+oI", "k5bJvNKh1Q", false).trim();
      if ("WAP".equals("SMS_FULL_SVYAZNOY")) regionSuffix = "";
      if (regionSuffix.length() > 0) {
         if (regionSuffix.charAt(0) >= '0' && regionSuffix.charAt(0) <= '9') {
            // A raw suffix "5" becomes "_ 5", and "abc" becomes " abc".
            regionSuffix = "_ " + regionSuffix;
         } else {
            regionSuffix = " " + regionSuffix;
         }
      }

      if (alwaysTrue()) {
         if (cnt > 0) restart();
      }

      // The restart above may have unlocked the game, so the check is repeated before the waiter
      // starts.
      if (isUnlocked()) {
         stopped = true;
         return;
      }

      GameLauncher task = new GameLauncher();
      task.mode = 2;
      if (alwaysTrue()) {
         new Thread(task).start();
         return;
      }

      task.run();
   }

   /**
    * overrideTitle stays set for the whole engine run, because startWorker runs the engine on this
    * thread, and is cleared once it returns; the exit and stop flags are then reset for the next
    * run.
    */
   private static void restart() {      
      overrideTitle = localizedString("k7PWuILSvt+m2r7b4a/Ko82xw7aMXMQUp3b2JpZHxRSY5A");
      startWorker();

      exitRequested = false;
      stopped = false;

      overrideTitle = null;

      hideView();
   }

   /**
    * Sets the titles, starts the mode-3 fetch thread so the banner downloads while the game runs,
    * then runs the engine on the current thread.
    */
   protected static void startWorker() {
      titles[0] = localizedString("k4rvgbv0v8Om1e+uzajYrM2/w7HE/i6wYPqG");
      titles[1] = localizedString("k7TRv4XAuNGl2b/N97LBosu30qGbyKnFrN6i0KWfT90Mh1bTA71t2aU");

      ((GameView) view).setTitle(localizedString("k9i90+mtyKXK55H0hvWc853hh/XPmfyO/ZT7lfDQtNG806/KuYPVsMKx2BuoxuaC54rlmeuepHTgMIVV6TmHqnrIGK18/C2sfMQVmuY"));

      GameLauncher task = new GameLauncher();
      task.mode = 3;
      worker = new Thread(task);
      worker.start();

      runEngine();
   }

   /**
    * Creates the engine once and reuses it across restarts, ticking the view every 500 ms until
    * stopped or the engine reports done. An exception instead shows its message, enables only the
    * cancel button, sets pendingStop so the next key stops, and ticks until stopped.
    * completeStartup follows in both cases.
    */
   private static void runEngine() {
      if (engine == null) engine = createEngine();

      try {
         engine.onStartHook();
         engine.onResumeHook();

         dismissLoading();

         while (!stopped) {
            tickView();

            if (!exitRequested) {
               // The base isDone returns true, so without an override the loop ends after the
               // first tick.
               exitRequested = engine.isDone();

               if (exitRequested) break;
            }
            pause();
         }
      } catch (Exception e) {
         e.printStackTrace();

         exitRequested = true;
         pendingStop = true;
         setButtonEnabled(-1, false);
         setButtonEnabled(-2, true);

         if (e.getMessage() != null) {
            showText(e.getMessage());
         } else {
            showText(e.toString());
         }

         dismissLoading();

         while (!stopped) {
            tickView();
            pause();
         }
      }

      completeStartup();
   }

   protected static boolean trialFlag = false;

   /**
    * Unlocked: stop and hide. Locked: show the end screen through runStartupChecks, then set
    * stopped, so both paths end stopped.
    */
   private static void completeStartup() {
      if (isUnlocked()) {
         stopped = true;

         hideView();

         return;
      } 

      runStartupChecks();

      stopped = true;
   }

   private static void tickView() {
      ((GameView) view).tick();
   }
   
   /**
    * Moves to phase 2. If finished is still false, sets it under the lock and wakes the waiter,
    * which returns and stops the game. Otherwise it stops directly.
    */
   private static void requestExit() {
      phase = 2;
      if (!finished) {
         synchronized (lock) {
            finished = true;
            lock.notify();
         }
      }
      else {
         stopGame();
      }
   }

   /**
    * Stores a two-letter code in slot 8 as (second << 8) + first; "ru" gives 117 * 256 + 114 =
    * 30066. A shorter code throws after language is already set, so only the save is skipped.
    */
   private static void storeLanguage(String lang) {
      try {
         language = lang;
         saveValue(8, ((lang.charAt(1) << 8) + lang.charAt(0)));
      }
      catch(Throwable e) {
         e.printStackTrace();
      }
   }

   private static String userAgent;

   /**
    * Selects what run does: 1 initialize, 2 wait on the lock and then run once more, 3 fetch the
    * banner, 4 start the view.
    */
   protected int mode;

   /**
    * Only the first call, while activity is still null, does anything, so repeated calls do not
    * start more threads. It restores the language from slot 8, resets phase, starts reporting,
    * loads the splash and starts the mode-1 thread.
    */
   public static void start2(Object activity2) {
      if (activity == null) {
         activity = activity2;

         if (language == null) {
            long l = getSavedValue(8);
            if (l != 0) {
               try {
                  language = "" + (char) (l & 0xFF) + (char) ((l >> 8) & 0xFF);
                  System.out.println("DCall Lang read: " + language);
               } catch (Throwable e) {
               }
            }
         }

         phase = 0;
         Reporter.init();

         if (!isUnlocked()) clearState();

         loadSplash();

         GameLauncher task = new GameLauncher();
         task.mode = 1;
         new Thread(task).start();
      }
   }

   @Override
   public void run() {
      // Mode 1 sets mode to 4 and posts this same object to the UI thread, so
      // view.command("start") runs there after initialize returns.
      if (mode == 3) {
         fetchRemoteData();
      } else if (mode == 1) {
         initialize();

         mode = 4;
         ((Activity) activity).runOnUiThread(this);
      } else {
         if (mode == 2) {
            waitForSignal();

            startWorker();

            // waitForSignal returns normally only once finished is set, so stopping is the usual
            // path; the hide branch runs only when an exception ended the wait while unlocked.
            if (finished || !isUnlocked()) {
               stopGame();
            } else if (view != null) {
               hideView();
            }  
         }

         if (mode == 4) {
            phase = 1;
            ((GameView) view).command("start");
         }
      }
   }

   // Engine hooks, overridden by the engine subclass.
   void keyPressed(int key) {
   }

   /**
    * Base engine reports done at once.
    */
   boolean isDone() {
      return true;
   }

   void onStartHook() {
   }

   void onResumeHook() {
   }

   private static void clearState() {
   }

   protected static String lastState = null;
}
