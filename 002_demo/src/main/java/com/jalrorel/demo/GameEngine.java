package com.jalrorel.demo;

/**
 * The demo's engine: each session opens with the popup message, and ends with a press of either
 * button. -1 opens the link of label 0.
 */
class GameEngine extends GameLauncher {

   private volatile boolean done;

   @Override
   void onStartHook() {
      done = false;
      showPopup(false, getTitle(0));
   }

   @Override
   void keyPressed(int key) {
      if (key == -1) {
         try {
            openLinkAndWait(checkState(0));
         } catch (Exception e) {
            showPopup(true, getTitle(0));
         }
         done = true;
      } else if (key == -2) {
         done = true;
      }
   }

   @Override
   boolean isDone() {
      return done;
   }
}
