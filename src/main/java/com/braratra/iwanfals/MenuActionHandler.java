/*
 * Static helper that an activity's onOptionsItemSelected can call for items it left unhandled;
 * true means the item was consumed.
 */
package com.braratra.iwanfals;

import android.app.Activity;
import android.view.MenuItem;

/**
 * The app-wide handler for options items that a screen does not handle itself.
 */
public class MenuActionHandler
{
  /**
   * The action bar's Up finishes the activity; anything else is left to the caller.
   */
  public static boolean onOptionsItemSelected( Activity activity, MenuItem item )
  {
    if ( item.getItemId() == android.R.id.home )
    {
      activity.finish() ;

      return true ;
    }

    return false ;
  }//onOptionsItemSelected
}
