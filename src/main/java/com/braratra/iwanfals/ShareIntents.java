/*
 * Static factory for the share action, usable from any activity.
 */
package com.braratra.iwanfals;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the intent that shares the app.
 */
public class ShareIntents
{
  /**
   * A chooser around a plain-text ACTION_SEND naming the app and its store page.
   */
  public static Intent createShareIntent( Activity activity )
  {
    Intent send = new Intent( Intent.ACTION_SEND ) ;

    send.setType( "text/plain" ) ;

    // share_text takes the app name as its first format argument and the package name as its
    // second.
    send.putExtra( Intent.EXTRA_TEXT, activity.getString( R.string.share_text, activity.getString( R.string.app_name ), activity.getPackageName() ) ) ;

    // Wrapping in a chooser lets the user pick the target app each time.
    return Intent.createChooser( send, activity.getString( R.string.options_menu_share ) ) ;
  }//createShareIntent
}
