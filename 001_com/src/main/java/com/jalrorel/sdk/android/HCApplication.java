package com.jalrorel.sdk.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * The Activity that the game's own Activity extends; getInstance() returns the running one.
 */
public class HCApplication extends Activity {
  private static HCApplication sInstance = null;

  public static HCApplication getInstance() {
    return sInstance;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sInstance = this;
  }

  @Override
  protected void onDestroy() {
    if (sInstance == this) {
      sInstance = null;
    }
    super.onDestroy();
  }
}
