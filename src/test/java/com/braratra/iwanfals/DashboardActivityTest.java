package com.braratra.iwanfals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Robolectric tests of DashboardActivity, run through MainActivity and through HiddenBarActivity,
 * which overrides the action-bar and ads hooks. They cover the launched screen: a showing bar, one
 * banner in contentAdLayout, and a RecyclerView with ColumnGridLayoutManager holding one tile at
 * section 0. They also cover the Share and Up menu actions, what detach and destroy clear, and how
 * ColumnGridLayoutManager widens its span on a wide screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest
{
  /**
   * Returns fixed answers from both hooks so the launch test can check that the dashboard honours
   * them.
   */
  public static class HiddenBarActivity extends DashboardActivity
  {
    @Override protected boolean shouldHideActionBar() { return true ; }
    @Override protected boolean shouldShowAds() { return false ; }
  }

  @Test
  public void launchShowsBarBannerTileAndFindsItsSection()
  {
    MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get() ;
    // Idling runs work posted during setup, so the views counted below are already laid out.
    shadowOf( Looper.getMainLooper() ).idle() ;

    assertTrue( activity.getSupportActionBar().isShowing() ) ;
    // The one child is the banner that AdLoader.loadBannerAd adds.
    assertEquals( 1, ((LinearLayout) activity.findViewById( R.id.contentAdLayout )).getChildCount() ) ;
    RecyclerView recycler = (RecyclerView) activity.findViewById( R.id.recyclerView ) ;
    assertTrue( recycler.getLayoutManager() instanceof ColumnGridLayoutManager ) ;
    assertEquals( 1, recycler.getChildCount() ) ;
    assertEquals( 0, activity.sectionIndex ) ;

    HiddenBarActivity hidden = Robolectric.buildActivity( HiddenBarActivity.class ).setup().get() ;
    assertFalse( hidden.getSupportActionBar().isShowing() ) ;
    // With shouldShowAds false, no banner is added.
    assertEquals( 0, ((LinearLayout) hidden.findViewById( R.id.contentAdLayout )).getChildCount() ) ;
  }

  @Test
  public void shareItemStartsChooserAndUpFinishes()
  {
    MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get() ;
    shadowOf( Looper.getMainLooper() ).idle() ;

    // The Share item sits in the action bar: click its view there.
    assertTrue( activity.getWindow().getDecorView().findViewById( R.id.share ).performClick() ) ;
    Intent chooser = shadowOf( activity ).getNextStartedActivity() ;
    assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() ) ;
    Intent send = chooser.getParcelableExtra( Intent.EXTRA_INTENT ) ;
    assertEquals( Intent.ACTION_SEND, send.getAction() ) ;
    // The shared text is expected to contain the app's package name.
    assertTrue( send.getStringExtra( Intent.EXTRA_TEXT ).contains( "com.braratra.iwanfals" ) ) ;

    // An id the menu does not handle is passed on and gives false.
    assertFalse( activity.onOptionsItemSelected( new RoboMenuItem( R.id.recyclerView ) ) ) ;
    assertTrue( activity.onOptionsItemSelected( new RoboMenuItem( android.R.id.home ) ) ) ;
    assertTrue( activity.isFinishing() ) ;
  }

  @Test
  public void destroyClearsHeaderAndDetachDropsAdapter()
  {
    ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup() ;
    MainActivity activity = controller.get() ;
    ImageView header = (ImageView) activity.findViewById( R.id.headerImage ) ;
    RecyclerView recycler = (RecyclerView) activity.findViewById( R.id.recyclerView ) ;
    assertNotNull( header.getDrawable() ) ;

    ((ViewGroup) recycler.getParent()).removeView( recycler ) ;
    assertNull( recycler.getAdapter() ) ;

    controller.pause().stop().destroy() ;
    // Destroying the activity is expected to clear the header image's drawable.
    assertNull( header.getDrawable() ) ;
  }

  @Test
  @Config(qualifiers = "w1200dp-h800dp-mdpi")
  public void tabletSpanKeepsTileWidthOfScreen()
  {
    MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get() ;
    // A separate DetachingRecyclerView is added 1600 px wide, so the span is computed from that
    // width rather than from the layout's own list.
    RecyclerView recycler = new DetachingRecyclerView( activity ) ;
    recycler.setLayoutManager( new ColumnGridLayoutManager( activity, 3 ) ) ;
    ((ViewGroup) activity.findViewById( android.R.id.content )).addView( recycler, new FrameLayout.LayoutParams( 1600, 400 ) ) ;
    shadowOf( Looper.getMainLooper() ).idle() ;

    // 1200 px screen at span 3: tiles of 400 px; across 1600 px that is span 4.
    assertEquals( 4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount() ) ;
  }
}
