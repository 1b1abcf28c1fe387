/*
 * Adds a grey TextView reading "Ad", 50 dp high, across the layout's width; onActivityCreated does
 * nothing.
 */
package com.braratra.iwanfals;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network, which is not rebuilt here: the banner is a plain placeholder.
 */
public class AdLoader
{
  /**
   * Puts a placeholder banner into the layout.
   */
  public static void loadBannerAd( Activity activity, LinearLayout layout )
  {
    TextView banner = new TextView( activity ) ;

    int height = (int) ( 50 * activity.getResources().getDisplayMetrics().density ) ;

    banner.setText( "Ad" ) ;
    banner.setGravity( Gravity.CENTER ) ;
    banner.setBackgroundColor( 0xFFDDDDDD ) ;
    banner.setTextColor( 0xFF333333 ) ;

    layout.addView( banner, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, height ) ) ;
  }//loadBannerAd

  /**
   * The network's hook for each created activity; the stand-in has nothing to do.
   */
  public static void onActivityCreated()
  {
  }//onActivityCreated
}
