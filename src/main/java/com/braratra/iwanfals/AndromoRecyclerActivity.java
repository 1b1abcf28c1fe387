/*
 * Sets up the shared screen layout. onCreate inflates activity_recycler, gives its recycler a
 * ColumnGridLayoutManager started at INITIAL_SPAN columns, and adds a SectionAdapter over the
 * section_titles string array. Subclasses get the section activities' class names through
 * getSectionActivityNames. That array is read apart from the titles, so the two match only by
 * index.
 */
package com.braratra.iwanfals;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the app's screens: a header image, the section tiles in a recycler and the banner area.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
  /**
   * Column count handed to the layout manager when the screen is created.
   */
  static final int INITIAL_SPAN = 2 ;

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState ) ;

    setContentView( R.layout.activity_recycler ) ;

    RecyclerView recycler = findViewById( R.id.recyclerView ) ;

    // Without a layout manager the recycler lays out no tiles, so this is set before the adapter.
    recycler.setLayoutManager( new ColumnGridLayoutManager( this, INITIAL_SPAN ) ) ;

    recycler.setAdapter( new SectionAdapter( getResources().getStringArray( R.array.section_titles ) ) ) ;
  }//onCreate

  /**
   * The class names of the section activities, relative to the package.
   */
  protected String[] getSectionActivityNames()
  {
    return getResources().getStringArray( R.array.section_activities ) ;
  }//getSectionActivityNames

  /**
   * One tile, showing its title, per section.
   */
  static class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  {
    private final String[] titles ;

    SectionAdapter( String[] titles )
    {
      this.titles = titles ;
    }//Constructor

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
      TextView tile = new TextView( parent.getContext() ) ;

      // 24 dp turned into pixels: at a density of 2.0 the padding is 48 px, at 1.5 it is 36 px.
      int padding = (int) ( 24 * parent.getResources().getDisplayMetrics().density ) ;

      tile.setPadding( padding, padding, padding, padding ) ;
      tile.setBackgroundColor( 0xFF1565C0 ) ;
      tile.setTextColor( 0xFFFFFFFF ) ;
      tile.setTextSize( 18 ) ;
      // RecyclerView.LayoutParams makes the tile fill its cell's width and be as tall as its text.
      tile.setLayoutParams( new RecyclerView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) ) ;

      // ViewHolder is abstract, hence the empty anonymous subclass. The TextView is the item view
      // that onBindViewHolder casts back.
      return new RecyclerView.ViewHolder( tile ) {} ;
    }//onCreateViewHolder

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
    {
      ((TextView) holder.itemView).setText( titles[position] ) ;
    }//onBindViewHolder

    @Override
    public int getItemCount()
    {
      return titles.length ;
    }//getItemCount
  }//SectionAdapter
}
