/*
 * RecyclerView that drops its adapter whenever it is removed from the window.
 */
package com.braratra.iwanfals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{

  public DetachingRecyclerView( Context context )
  {
    super( context );
  }//Constructor

  public DetachingRecyclerView( Context context, AttributeSet attrs )
  {
    super( context, attrs );
  }//Constructor

  public DetachingRecyclerView( Context context, AttributeSet attrs, int defStyle )
  {
    super( context, attrs, defStyle );
  }//Constructor

  @Override
  public void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();

    final boolean REMOVE_CACHE = true ;

    // Passing true also removes and recycles the existing item views.
    swapAdapter( null, REMOVE_CACHE );
  }//onDetachedFromWindow
}
