package com.braratra.iwanfals;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On tablets, raises the span count so that tiles in the recycler stay close to the width they
 * would have across the whole screen at the initial span.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
  protected       int                  spanCount ;
  /**
   * A weak reference, so the manager does not keep a detached recycler alive. It is cleared in
   * onDetachedFromWindow.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>( null ) ;

  public ColumnGridLayoutManager( Context context, int spanCount )
  {
    super( context, spanCount ) ;
  }//Constructor

  /**
   * Tries spans from initialSpan to initialSpan+8 and stops at the first one whose tile width
   * moves further from the target. For example, with a 1200 px screen and span 3 the target is
   * 400. A 1600 px recycler gives 533, 400 and then 320, so it returns 4.
   */
  protected final int computeSpanCount( int initialSpan )
  {
    int span                 = initialSpan ;
    int bestSpan             = initialSpan ;
    int lastDifference       = Integer.MAX_VALUE ;

    final int AJUSTABLE_RANGE = 9 ;

    RecyclerView recycler    = recyclerRef.get() ;

    if ( recycler != null )
    {
      // A width of 0 means layout has not happened yet. initialSpan is returned for now and the
      // listener recomputes later.
      if ( recycler.getWidth() == 0 )
      {
        //Not laid out yet, so recompute once the layout is known
        recycler.getViewTreeObserver().addOnGlobalLayoutListener( new SpanCountUpdater( recycler ) ) ;
      }
      else
      {
        Context context          = recycler.getContext() ;

        if ( ScreenUtils.isTablet( context ) )
        {
          int recyclerWidth        = recycler.getWidth() ;
          int targetTileSize       = ScreenUtils.getScreenWidth( context ) / initialSpan ;
          int difference           = Integer.MAX_VALUE ;

          for( int s=0; s<AJUSTABLE_RANGE; s++ )
          {
            span       = initialSpan + s ;

            difference = recyclerWidth / span ;

            //Calculate the size of the tile in this layout

            difference = Math.abs( difference - targetTileSize ) ;

            // An equal difference keeps the smaller span and goes on searching.
            if ( difference < lastDifference )
            {
              //We've found a layout in which the tiles are closer to the target size than any of the ones we've considered so far

              bestSpan = span ;

              lastDifference = difference ;
            }
            else if ( difference > lastDifference )
            {
              //We've calculated (tileSize-targetTileSize) for the next span, but that figure is larger than for the previous span
              //This means that we've found the layout that uses tiles which are closest to the target tile size

              return bestSpan ;
            }
          }

          return bestSpan ;
        }
        else
        {
          recycler.getWidth() ;
        }
      }
    }

    return initialSpan ;
  }//computeSpanCount

  @Override
  public void onAttachedToWindow( RecyclerView view )
  {
    super.onAttachedToWindow( view ) ;

    recyclerRef = new WeakReference<>( view ) ;

    setSpanCount( computeSpanCount( spanCount ) ) ;
  }//onAttachedToWindow

  @Override
  public void onDetachedFromWindow( RecyclerView view, RecyclerView.Recycler recycler )
  {
    super.onDetachedFromWindow( view, recycler) ;

    recyclerRef = new WeakReference<>( null );
  }//onDetachedFromWindow

  /**
   * Keeps a copy so that later recomputation starts from the last span applied.
   */
  @Override
  public void setSpanCount( int count )
  {
    super.setSpanCount( count ) ;

    this.spanCount = count ;
  }//setSpanCount

  /**
   * One-shot listener that removes itself before changing the span, so the relayout that follows
   * does not trigger it again.
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView attachedView ;

    public SpanCountUpdater( RecyclerView recycler )
    {
      attachedView = recycler ;
    }//Constructor

    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout()
    {
      // removeOnGlobalLayoutListener exists only from API 16; earlier versions need the deprecated
      // name.
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
      {
        attachedView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
      }
      else
      {
        attachedView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
      }

      ((GridLayoutManager) attachedView.getLayoutManager() ).setSpanCount( computeSpanCount( spanCount ) ) ;
    }
  }//SpanCountUpdater
}
