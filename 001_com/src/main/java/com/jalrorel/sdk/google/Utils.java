/*
 * Helpers for hashing and HTTP: MD5 returns the hex digest of a string, and httpRequest reads a
 * GET body into memory. Both print the exception and return null on any failure.
 */
package com.jalrorel.sdk.google;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class Utils {
  /** Lower-case hex of the MD5 of the text's UTF-8 bytes. */
  public static String MD5(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        // Masking turns the signed byte into 0..255, so byte -1 prints as ff.
        sb.append(String.format("%02x", b & 0xFF));
      }
      return sb.toString();
    } catch (Exception exc_) {
      exc_.printStackTrace();
      return null;
    }
  }

  /** The body of a GET, or null when the request fails or the answer is not 200. */
  public static byte[] httpRequest(String url) {
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(url).openConnection();
      // A non-200 answer returns null before the body is read; the finally block still
      // disconnects.
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      InputStream in = con.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      // Copies the body in 1 KB chunks until read returns -1 at the end of the stream.
      for (int n; (n = in.read(buf)) != -1; ) {
        out.write(buf, 0, n);
      }
      in.close();
      return out.toByteArray();
    } catch (Exception exc_) {
      exc_.printStackTrace();
      return null;
    } finally {
      if (con != null) {
        con.disconnect();
      }
    }
  }
}
