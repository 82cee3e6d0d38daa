package com.jalrorel.demo;

class ThreadUtil {
   /**
    * Interruption is ignored, like pause().
    */
   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      }
      catch (InterruptedException e) {
      }
   }
}
