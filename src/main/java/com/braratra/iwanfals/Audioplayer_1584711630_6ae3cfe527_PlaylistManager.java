/*
 * Runs playlist jobs on an IntentService worker thread: loading a stored playlist, expanding the
 * current playlist with tracks from string-array resources, and saving the current playlist to a
 * file. onHandleIntent dispatches on the intent action, calls loadPlaylist or savePlaylist, and
 * reports each outcome with a local broadcast. Every status change goes through setStatus, which
 * also persists it, so the static readStatus, isLoading, isExpanding and isSaving queries can
 * answer from any component. The loaded or expanded playlist sits in a static field, so EXPAND and
 * SAVE report errors unless a playlist was loaded earlier or set through setCurrentPlaylist.
 */
package com.braratra.iwanfals;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584711630_6ae3cfe527_PlaylistManager extends IntentService
{
  /**
   * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
   * worker thread.
   */
  private  volatile PlaylistStatus status                = PlaylistStatus.UNKNOWN ;
  /**
   * Storage object of the current load or save, kept in a field so onStartCommand and onDestroy
   * can mark it cancelled while the worker is inside load.
   */
  private  volatile Playlist.PlaylistStorage playlistLoader = null ;
  /**
   * Expander of the running EXPAND job, kept so a CANCEL or onDestroy can call cancel on it
   * mid-build.
   */
  private  volatile Playlist.PlaylistExpander playlistExpander = null ;
  /**
   * Set by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND jobs on this
   * instance also report as cancelled.
   */
  private  volatile boolean cancelled                    = false ;

  /**
   * Static so the playlist outlives a service instance, which an IntentService destroys once its
   * queue is empty.
   */
  private static Playlist currentPlaylist = null ;

  /**
   * Set in onCreate; every broadcast helper below needs it to be non-null.
   */
  private LocalBroadcastManager broadcastManager = null ;


  public Audioplayer_1584711630_6ae3cfe527_PlaylistManager()
  {
    // The name labels the worker thread that IntentService creates.
    super( Audioplayer_1584711630_6ae3cfe527_PlaylistManager.class.getSimpleName() ) ;
  }//Constructor

  /**
   * Builds a LOAD intent for the given file. The max age is set to 0, which loadPlaylist treats as
   * no age limit, so the one-day default in onHandleIntent only applies to intents that lack this
   * extra.
   */
  static Intent newLoadIntent( Context context, String filename )
  {
    Intent intent = new Intent( "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager.action.LOAD", null, context, Audioplayer_1584711630_6ae3cfe527_PlaylistManager.class );

    intent.putExtra( "com.braratra.iwanfals.PlaylistManager.extra.FILENAME", filename );

    intent.putExtra( "com.braratra.iwanfals.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );

    return intent ;
  }//newLoadIntent

  @Nullable
  private Playlist loadPlaylist( String filename, long maxAge )
  {
    playlistLoader = new Playlist.PlaylistStorage() ;

    if ( playlistLoader != null )
    {
      try
      {
        // Taken before load, so slow reading does not add to the measured age.
        long now = System.currentTimeMillis() ;

        // Runs synchronously on the worker thread; a cancel from onStartCommand changes the
        // loader's state, which is checked next.
        playlistLoader.load( this, filename ) ;

        if ( !playlistLoader.isCancelled() )
        {
          if ( playlistLoader.state != Playlist.PlaylistStorage.LoadState.FAILED )
          {
            //Loading completed, so check the age of the stored playlist

            long age = ( now - playlistLoader.timestamp ) ;

            // A maxAge of zero or less accepts any age. With maxAge one day (86,400,000 ms) and a
            // playlist stored two hours ago, age is 7,200,000 and passes; a timestamp later than
            // now gives a negative age and counts as stale.
            if (( maxAge <= 0L ) || (( age >= 0L ) && ( age <= maxAge )))
            {
              //The playlist was loaded OK and it's not too old

              Playlist playlist = new Playlist( playlistLoader, this ) ;

              setStatus( PlaylistStatus.FRESH );

              AudioService.onPlaylistLoaded( playlist );

              return playlist ;
            }
            else
            {
              //The playlist was too old
              setStatus( PlaylistStatus.STALE );
            }
          }
        }
      }
      catch ( FileNotFoundException fnf )
      {
        // Caught before IOException, its superclass, so a missing file gets its own status and no
        // error broadcast.
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException ioe )
      {
        ioe.printStackTrace();

        setStatus( PlaylistStatus.ERROR_LOADING );

        // broadcastError reads the status field, so setStatus must come first.
        broadcastError( filename, null );
      }
    }

    return null ;
  }//loadPlaylist

  /**
   * Reads the status that setStatus persisted, so code outside the service can see it. writePref
   * stores the enum name, which valueOf maps back; a missing key gives UNKNOWN.
   */
  static PlaylistStatus readStatus( @NonNull ContextWrapper context )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN ;

    SharedPreferences prefs = context.getSharedPreferences( "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager", Context.MODE_PRIVATE ) ;

    if ( prefs != null )
    {
      if ( prefs.contains( "STATUS" ))
      {
        status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() )) ;
      }
    }

    return status ;
  }//readStatus

  /**
   * The preference file name and the action strings of this class begin with this prefix.
   */
  public static String getPrefix()
  {
    return "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager." ;
  }//getPrefix

  /**
   * Sets the playlist that later EXPAND and SAVE jobs work on.
   */
  static void setCurrentPlaylist( Playlist playlist )
  {
    currentPlaylist = playlist ;
  }//setCurrentPlaylist

  /**
   * Saves to filename and reports SAVED plus a PLAYLIST_SAVED broadcast. A null playlist, a null
   * or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist( Playlist playlist, String filename )
  {
    if (( playlist != null ) && ( filename != null ) && !"".equals( filename ) )
    {
      setStatus( PlaylistStatus.SAVING );

      // Held in the shared loader field; onDestroy skips cancelling it while status is SAVING.
      playlistLoader = new Playlist.PlaylistStorage( playlist );

      if ( playlistLoader == null )
      {
        return ;
      }

      try
      {
        playlistLoader.save( this, filename );

        setStatus( PlaylistStatus.SAVED );

        broadcastPlaylistSaved( filename );

        return ;
      }
      catch ( IOException ioe )
      {
        ioe.printStackTrace();
      }
    }

    setStatus( PlaylistStatus.ERROR_SAVING );

    broadcastError( filename, null );
  }//savePlaylist

  /**
   * Updates the field and persists the name with commit, which writes synchronously, so readStatus
   * sees the new value as soon as this returns.
   */
  private void setStatus( PlaylistStatus playlistStatus )
  {
    status = playlistStatus ;

    writePref( "STATUS", status ) ;
  }//setStatus

  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this app process get it.
   */
  private void broadcastPlaylistSaved( String filename )
  {
    Intent intent = new Intent() ;

    intent.setAction( "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager.broadcast.PLAYLIST_SAVED" ) ;

    intent.addCategory( Intent.CATEGORY_DEFAULT );

    intent.putExtra( "com.braratra.iwanfals.PlaylistManager.extra.FILENAME", filename );

    broadcastManager.sendBroadcast( intent );
  }//broadcastPlaylistSaved

  private void writePref( String key, PlaylistStatus value )
  {
    SharedPreferences prefs = getSharedPreferences( "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager", Context.MODE_PRIVATE ) ;

    if ( prefs != null )
    {
      SharedPreferences.Editor editor = prefs.edit() ;

      if ( editor != null )
      {
        editor.putString( key, value.name() ) ;

        editor.commit() ;
      }
    }
  }//writePref

  /**
   * The ERROR broadcast carries the current status name, which tells receivers which step failed;
   * filename and playlistID are added only when non-null.
   */
  private void broadcastError( @Nullable String filename, @Nullable String playlistID )
  {
    Intent intent = new Intent() ;

    intent.setAction( "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager.broadcast.ERROR" ) ;

    intent.addCategory( Intent.CATEGORY_DEFAULT );

    intent.putExtra( "com.braratra.iwanfals.PlaylistManager.extra.STATUS", status.name() );

    if ( filename != null )
    {
      intent.putExtra( "com.braratra.iwanfals.PlaylistManager.extra.FILENAME", filename );
    }

    if ( playlistID != null )
    {
      intent.putExtra( "com.braratra.iwanfals.PlaylistManager.extra.PLAYLIST_ID", playlistID );
    }

    broadcastManager.sendBroadcast( intent );
  }//broadcastError

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist ;
  }//getCurrentPlaylist

  static boolean isExpanding( @NonNull ContextWrapper context )
  {
    return ( readStatus( context ) == PlaylistStatus.EXPANDING ) ;
  }//isExpanding

  static boolean isLoading( @NonNull ContextWrapper context )
  {
    PlaylistStatus status = readStatus( context ) ;

    // EXPANDING counts as loading too.
    return (( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ));
  }//isLoading

  static boolean isSaving( @NonNull ContextWrapper context )
  {
    PlaylistStatus status = readStatus( context ) ;

    // EXPANDING counts as saving too, so during an expansion isLoading, isSaving and isExpanding
    // all return true.
    return (( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ));
  }//isSaving

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Must exist before any intent is handled, since every broadcast goes through it.
    this.broadcastManager = LocalBroadcastManager.getInstance( this ) ;
  }//onCreate

  @Override
  public void onDestroy()
  {
    // The loader field also holds the storage object of a save, so it is left alone while status
    // is SAVING.
    if (( status != PlaylistStatus.SAVING ) && ( playlistLoader != null ))
    {
      if (( playlistLoader.state == Playlist.PlaylistStorage.LoadState.PENDING ) || ( playlistLoader.state == Playlist.PlaylistStorage.LoadState.RUNNING ))
      {
        playlistLoader.state = Playlist.PlaylistStorage.LoadState.CANCELLED ;
      }
    }

    if (( playlistExpander != null ) && (( playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ) || ( playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING )))
    {
      playlistExpander.cancel() ;
    }

    super.onDestroy() ;
  }//onDestroy

  @Override
  protected void onHandleIntent( Intent intent )
  {
    // IntentService calls this on one worker thread, one queued intent at a time, so jobs never
    // overlap within an instance.
    if ( intent != null )
    {
      final String action = intent.getAction() ;

      if ( "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager.action.LOAD".equals( action ) )
      {
        // LOADING stays the status when the load state ends as FAILED, and is then sent in the
        // NOT_LOADED broadcast.
        setStatus( PlaylistStatus.LOADING );

        String filename = intent.getStringExtra( "com.braratra.iwanfals.PlaylistManager.extra.FILENAME" ) ;

        // A day applies only when the extra is absent.
        long   maxAge   = intent.getLongExtra( "com.braratra.iwanfals.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS ) ;

        if (( filename != null ) && !"".equals( filename ))
        {
          Playlist playlist = loadPlaylist( filename, maxAge ) ;

          // Cancellation wins over the result: a CANCEL that arrived during the load is reported
          // even if a playlist came back.
          if (( cancelled ) || (( playlistLoader != null ) && ( playlistLoader.isCancelled() )) ||
              (( playlistExpander != null ) && ( playlistExpander.isCancelled() )))
          {
            setStatus( PlaylistStatus.CANCELLED_LOADING );

            broadcastError( filename, null );
          }
          else
          {
            if ( playlist != null )
            {
              if ( playlist != null )
              {
                Intent broadcastIntent = new Intent() ;

                broadcastIntent.setAction( "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager.broadcast.PLAYLIST_LOADED" ) ;

                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                // The loaded playlist becomes the target of later EXPAND and SAVE jobs.
                currentPlaylist = playlist;

                broadcastIntent.putExtra( "com.braratra.iwanfals.PlaylistManager.extra.FILENAME", filename );

                broadcastIntent.putExtra( "com.braratra.iwanfals.PlaylistManager.extra.PLAYLIST_ID", playlist.id );

                broadcastManager.sendBroadcast( broadcastIntent );
              }
            }
            else
            {
              Intent broadcastIntent = new Intent() ;

              broadcastIntent.setAction( "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ) ;

              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

              // The status is NOT_FOUND, STALE, ERROR_LOADING, or LOADING after a FAILED load, so
              // receivers can tell why nothing loaded.
              broadcastIntent.putExtra( "com.braratra.iwanfals.PlaylistManager.extra.STATUS", status.name() );

              broadcastIntent.putExtra( "com.braratra.iwanfals.PlaylistManager.extra.FILENAME", filename ) ;

              broadcastManager.sendBroadcast( broadcastIntent ) ;
            }
          }
        }
        else
        {
          // Reached for a null or empty filename.
          setStatus( PlaylistStatus.ERROR_LOADING );

          broadcastError( filename, null );
        }
      }
      else if ( "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager.action.EXPAND".equals( action ) )
      {
        setStatus( PlaylistStatus.EXPANDING ) ;

        // With no playlist from an earlier LOAD or setCurrentPlaylist, the else branch reports
        // ERROR_EXPANDING with no ids.
        Playlist playlist = getCurrentPlaylist() ;

        if ( playlist != null )
        {
          Playlist         expandedPlaylist  = null ;
          // Captured before expansion so the error broadcasts can name the playlist.
          String           playlistID        = playlist.id ;
          // The four ids must name string-array resources; the default 0 names none, and
          // getStringArray then throws Resources.NotFoundException.
          int              filesResId        = intent.getIntExtra(        "com.braratra.iwanfals.PlaylistManager.extra.FILES_RES_ID", 0 ) ;
          int              titlesResId       = intent.getIntExtra(       "com.braratra.iwanfals.PlaylistManager.extra.TITLES_RES_ID", 0 ) ;
          int              descriptionsResId = intent.getIntExtra( "com.braratra.iwanfals.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 ) ;
          int              trackTypesResId   = intent.getIntExtra(   "com.braratra.iwanfals.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 ) ;
          String           filename          = intent.getStringExtra( "com.braratra.iwanfals.PlaylistManager.extra.FILENAME" ) ;

          // An empty filename turns saving off even when SAVE_AFTER_EXPANDING is true.
          boolean          doSave            = !"".equals( filename ) && intent.getBooleanExtra( "com.braratra.iwanfals.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ;

          if ( cancelled )
          {
            expandedPlaylist = null ;

            setStatus( PlaylistStatus.CANCELLED_EXPANDING );

            broadcastError( null, playlist.id );
          }
          else
          {
            if ( playlist != null )
            {
              Resources resources = getResources() ;

              if ( resources != null )
              {
                // Stored in the field before building, so a CANCEL from onStartCommand can stop it
                // mid-build.
                playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.title ) ;

                if ( playlistExpander != null )
                {
                  String[] filenames        = resources.getStringArray(        filesResId ) ;
                  String[] titles           = resources.getStringArray(       titlesResId ) ;
                  String[] descriptions     = resources.getStringArray( descriptionsResId ) ;
                  String[] trackTypes       = resources.getStringArray(   trackTypesResId ) ;

                  // Copies these fields so the expanded playlist keeps them.
                  playlistExpander.artist = playlist.artist;
                  playlistExpander.album = playlist.album;
                  playlistExpander.coverArt = playlist.coverArt;
                  playlistExpander.genre = playlist.genre;

                  // Builds a new playlist from the parallel arrays; the current playlist is only
                  // replaced after the cancel check below.
                  expandedPlaylist = playlistExpander.addTracks( filenames, titles, descriptions, trackTypes ).build() ;
                }
              }
            }
          }

          // Checked after building, so a cancel during addTracks or build discards the result.
          if (( playlistExpander != null ) && ( playlistExpander.isCancelled() ))
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );

            broadcastError( null, playlistID );
          }
          else if ( expandedPlaylist != null )
          {
            setStatus( PlaylistStatus.EXPANDED ) ;

            // AudioService is told before the broadcast and before currentPlaylist changes.
            AudioService.onPlaylistExpanded( expandedPlaylist );

            if ( expandedPlaylist != null )
            {
              Intent broadcastIntent = new Intent() ;

              broadcastIntent.setAction( "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ) ;

              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

              // Replaces the current playlist, so a later SAVE writes the expanded one.
              currentPlaylist = expandedPlaylist;

              broadcastIntent.putExtra( "com.braratra.iwanfals.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );

              broadcastManager.sendBroadcast( broadcastIntent );
            }

            if ( doSave )
            {
              // Saving runs on this same worker thread, after the EXPANDED status and broadcast.
              savePlaylist( expandedPlaylist, filename );
            }
          }
          else
          {
            setStatus( PlaylistStatus.ERROR_EXPANDING ) ;

            broadcastError( null, playlistID ) ;
          }
        }
        else
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );

          broadcastError( null, null ) ;
        }
      }
      else if ( "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager.action.SAVE".equals( action ) )
      {
        setStatus( PlaylistStatus.SAVING ) ;

        // With no current playlist or filename, savePlaylist ends in ERROR_SAVING.
        savePlaylist( getCurrentPlaylist(), intent.getStringExtra( "com.braratra.iwanfals.PlaylistManager.extra.FILENAME" ) );
      }
      else if ( "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager.action.CANCEL".equals( action ) )
      {
      }
    }
  }//onHandleIntent

  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    // Runs on the main thread before the intent is queued, so a cancel reaches the job already
    // running instead of waiting behind it.
    if (( intent != null ) && "com.braratra.iwanfals.Audioplayer_1584711630_6ae3cfe527.PlaylistManager.action.CANCEL".equals( intent.getAction() ))
    {
      // Volatile, so the worker sees it at its next check.
      cancelled = true ;

      if ( playlistLoader != null )
      {
        playlistLoader.state = Playlist.PlaylistStorage.LoadState.CANCELLED ;
      }

      if ( playlistExpander != null )
      {
        playlistExpander.cancel() ;
      }

      stopSelf() ;
    }

    // The CANCEL intent is still passed on to super, and onHandleIntent does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }//onStartCommand

}
