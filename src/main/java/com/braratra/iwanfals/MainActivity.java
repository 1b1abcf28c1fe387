/*
 * Launcher screen that keeps DashboardActivity as it is, choosing only to keep the action bar and
 * to show ads.
 */
package com.braratra.iwanfals;

/**
 * The launcher: the dashboard, with its action bar and a banner.
 */
public class MainActivity extends DashboardActivity
{
  @Override
  protected boolean shouldHideActionBar()
  {
    return false ;
  }//shouldHideActionBar

  @Override
  protected boolean shouldShowAds()
  {
    return true ;
  }//shouldShowAds
}
