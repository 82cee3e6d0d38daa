/*
 * Keeps events as text lines in one static list; report formats them, and flush writes each at
 * info level under the tag Reporter, then empties the list. Every method locks the class.
 */
package com.jalrorel.demo;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the launcher's events, and hands them to the Android log on flush.
 */
class Reporter {

   private static final List<String> events = new ArrayList<String>();

   static synchronized void init() {
      events.clear();
   }

   static synchronized void report(String name, String[] values) {
      StringBuilder sb = new StringBuilder(name);
      for (int i = 0; i < values.length; i++) {
         // Name "game" with values {"ok", "x"} gives "game: ok, x".
         sb.append(i == 0 ? ": " : ", ").append(values[i]);
      }
      events.add(sb.toString());
   }

   static synchronized void flush() {
      for (String event : events) {
         Log.i("Reporter", event);
      }
      events.clear();
   }
}
