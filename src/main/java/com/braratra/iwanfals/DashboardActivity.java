/*
 * Base screen for dashboard activities, where subclasses decide through shouldHideActionBar and
 * shouldShowAds whether the action bar is hidden and a banner ad loaded. When the bar stays
 * visible, onCreate finds the activity's position in the section list by class name. The options
 * menu gets a share item, and the header image is cleared on destroy.
 */
package com.braratra.iwanfals;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
  /**
   * Position of this activity in getSectionActivityNames, or -1 when not yet found or not listed.
   */
  int sectionIndex = -1 ;
  private ImageView headerImage ;

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }//onBackPressed

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState ) ;

    headerImage = findViewById( R.id.headerImage ) ;

    if ( shouldHideActionBar() )
    {
      ActionBar actionBar = getSupportActionBar() ;

      if ( actionBar != null )
      {
        actionBar.hide() ;
      }
    }
    else
    {
      // Only computed when the action bar is shown; with the bar hidden the index stays -1.
      if ( sectionIndex == -1 )
      {
        //The sectionIndex hasn't yet been determined

        Class       activityClass    = this.getClass() ;
        String[]    sectionActivites = this.getSectionActivityNames() ;
        int         numSections      = sectionActivites.length ;
        String      sectionClass     = "" ;
        int         i                = 0 ;
        String packageName = getPackageName() + '.' ;

        for( i=0; i<numSections; i++ )
        {
          sectionClass = sectionActivites[i] ;

          // Entries are class names relative to the package, so in package com.braratra.iwanfals
          // the entry MainActivity matches the class com.braratra.iwanfals.MainActivity.
          if ( activityClass.getName().equals( packageName + sectionClass ) )
          {
            //We've examined the section list and found an Activity which equals the current activity's class name

            break ;
          }
        }

        // With no match the loop ends with i equal to numSections, which is not a valid index.
        if ( i >= numSections )
        {
          //We couldn't find a section that matches the current activity's class
          i = -1;
        }

        sectionIndex = i ;
      }
    }

    if ( shouldShowAds() )
    {
      AdLoader.loadBannerAd( this, findViewById( R.id.contentAdLayout ) ) ;
    }

    AdLoader.onActivityCreated() ;
  }//onCreate

  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    MenuItem shareItem ;

    MenuInflater menuInflater = getMenuInflater() ;

    if ( menuInflater != null )
    {
      menuInflater.inflate( R.menu.dashboard_options_menu, menu );
    }

    // Share
    shareItem = menu.add( Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share ) ;

    // Added after inflating the menu resource and always shown in the action bar with the share
    // icon.
    if ( shareItem != null )
    {
      shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS ) ;

      if ( shareItem != null )
      {
        shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS ) ;

        shareItem.setIcon( R.drawable.ic_share_black_24dp );
      }
    }

    return super.onCreateOptionsMenu( menu ) ;
  }//onCreateOptionsMenu

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    if ( headerImage != null )
    {
      // Clears both drawables so the view no longer refers to the header images once the activity
      // is destroyed.
      headerImage.setImageDrawable( null ) ;
      headerImage.setBackgroundDrawable( null ) ;

      headerImage = null ;
    }
  }//onDestroy

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    // Share is handled here first; other items go to MenuActionHandler, then to super.
    if ( item.getItemId() == R.id.share )
    {
      startActivity( ShareIntents.createShareIntent( this )) ;

      return true ;
    }

    return MenuActionHandler.onOptionsItemSelected( this, item ) || super.onOptionsItemSelected( item );
  }//onOptionsItemSelected

  @Override
  public void onPause()
  {
    super.onPause();
  }//onPause

  @Override
  public void onResume()
  {
    super.onResume();
  }//onResume

  @Override
  public void onStart()
  {
    super.onStart();
  }//onStart

  @Override
  public void onStop()
  {
    super.onStop();
  }//onStop

  protected abstract boolean shouldHideActionBar() ;
  protected abstract boolean shouldShowAds() ;
}
