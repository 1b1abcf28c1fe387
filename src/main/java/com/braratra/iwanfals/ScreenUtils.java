/*
 * Reads the resources' current configuration and display metrics. smallestScreenWidthDp stays the
 * same on rotation; widthPixels does not.
 */
package com.braratra.iwanfals;

import android.content.Context;

/**
 * Facts about the device's screen.
 */
public class ScreenUtils
{
  /**
   * A tablet's smallest screen width is 600 dp or more.
   */
  public static boolean isTablet( Context context )
  {
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ;
  }//isTablet

  /**
   * The display's width in pixels.
   */
  public static int getScreenWidth( Context context )
  {
    return context.getResources().getDisplayMetrics().widthPixels ;
  }//getScreenWidth
}
