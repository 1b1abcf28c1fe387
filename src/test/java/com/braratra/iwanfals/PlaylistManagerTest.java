/*
 * Tests Audioplayer_1584711630_6ae3cfe527_PlaylistManager by running each request synchronously as
 * an IntentService and reading the local broadcasts it sends. A request is an explicit intent
 * whose action is the manager's prefix plus "action." and a name, with a FILENAME extra; run()
 * clears the broadcast list, handles the intent and turns the broadcasts into short names.
 * saveCurrent saves a one-track playlist to a file, and the load and cancel tests then read that
 * file. The current playlist and AudioService.playlist are static, so setUp resets both. The
 * manager keeps its status in SharedPreferences, which readStatus and the is* helpers read back.
 */
package com.braratra.iwanfals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Load, expand, save and cancel requests run through the playlist manager as the app starts it,
 * with its broadcasts caught by a local receiver.
 */
@RunWith( RobolectricTestRunner.class )
public class PlaylistManagerTest
{
  /**
   * Action names, broadcast names and the SharedPreferences name are all built from this prefix.
   */
  private static final String PREFIX = Audioplayer_1584711630_6ae3cfe527_PlaylistManager.getPrefix() ;
  private static final String EXTRA  = "com.braratra.iwanfals.PlaylistManager.extra." ;

  private final Application  app        = RuntimeEnvironment.getApplication() ;
  private final List<Intent> broadcasts = new ArrayList<>() ;

  @Before
  public void setUp()
  {
    Audioplayer_1584711630_6ae3cfe527_PlaylistManager.setCurrentPlaylist( null ) ;
    // A playlist loaded in an earlier test would otherwise still be here, and the assertSame
    // checks would see it.
    AudioService.playlist = null ;

    IntentFilter filter = new IntentFilter() ;
    for ( String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" } )
    {
      filter.addAction( PREFIX + "broadcast." + name ) ;
    }
    filter.addCategory( Intent.CATEGORY_DEFAULT ) ;

    LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver()
    {
      @Override
      public void onReceive( Context context, Intent intent )
      {
        broadcasts.add( intent ) ;
      }
    }, filter ) ;
  }//setUp

  private Intent request( String action, String filename )
  {
    // The filename may be null, as in the CANCEL request.
    return new Intent( PREFIX + "action." + action, null, app, Audioplayer_1584711630_6ae3cfe527_PlaylistManager.class ).putExtra( EXTRA + "FILENAME", filename ) ;
  }//request

  /** Runs the request and returns the names of the broadcasts it sent, each with its status extra if any. */
  private List<String> run( Intent intent )
  {
    // Clearing the list first leaves only the broadcasts sent by this request.
    broadcasts.clear() ;
    Robolectric.buildIntentService( Audioplayer_1584711630_6ae3cfe527_PlaylistManager.class, intent ).create().handleIntent() ;
    return names() ;
  }//run

  private List<String> names()
  {
    List<String> names = new ArrayList<>() ;
    for ( Intent intent : broadcasts )
    {
      String status = intent.getStringExtra( EXTRA + "STATUS" ) ;
      // For example, "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
      // "PLAYLIST_NOT_LOADED NOT_FOUND"; a broadcast without a status gives just its name.
      names.add( intent.getAction().substring(( PREFIX + "broadcast." ).length() ) + ( status == null ? "" : " " + status )) ;
    }
    return names ;
  }//names

  private static List<String> tracks( Playlist playlist )
  {
    List<String> tracks = new ArrayList<>() ;
    for ( Playlist.Track track : playlist.tracks )
    {
      // Each track becomes "file|title|description|trackType", so one list comparison checks all
      // four fields.
      tracks.add( track.file + "|" + track.title + "|" + track.description + "|" + track.trackType ) ;
    }
    return tracks ;
  }//tracks

  private PlaylistStatus status()
  {
    return Audioplayer_1584711630_6ae3cfe527_PlaylistManager.readStatus( app ) ;
  }//status

  private void saveCurrent( String id, String filename )
  {
    // The four parallel arrays give one track, "a.mp3", titled "A".
    Playlist playlist = new Playlist.PlaylistExpander( id, "Title" ).addTracks( new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "Song A" }, new String[] { "audio" } ).build() ;
    playlist.artist = "Artist" ;
    Audioplayer_1584711630_6ae3cfe527_PlaylistManager.setCurrentPlaylist( playlist ) ;

    assertEquals( Arrays.asList( "PLAYLIST_SAVED" ), run( request( "SAVE", filename ))) ;
    assertEquals( PlaylistStatus.SAVED, status() ) ;
    // The current playlist is cleared, so a later load has to come from the saved file.
    Audioplayer_1584711630_6ae3cfe527_PlaylistManager.setCurrentPlaylist( null ) ;
  }//saveCurrent

  @Test
  public void savedPlaylistLoadsFresh()
  {
    saveCurrent( "p1", "p1.json" ) ;

    assertEquals( Arrays.asList( "PLAYLIST_LOADED" ), run( Audioplayer_1584711630_6ae3cfe527_PlaylistManager.newLoadIntent( app, "p1.json" ))) ;
    assertEquals( "p1", broadcasts.get( 0 ).getStringExtra( EXTRA + "PLAYLIST_ID" )) ;
    // A successful load leaves the stored status FRESH.
    assertEquals( PlaylistStatus.FRESH, status() ) ;

    Playlist loaded = Audioplayer_1584711630_6ae3cfe527_PlaylistManager.getCurrentPlaylist() ;
    assertEquals( "Title Artist", loaded.title + " " + loaded.artist ) ;
    assertEquals( Arrays.asList( "a.mp3|A|Song A|audio" ), tracks( loaded )) ;
    // The load also hands the same instance to AudioService.playlist.
    assertSame( loaded, AudioService.playlist ) ;
  }//savedPlaylistLoadsFresh

  @Test
  public void loadOutcomes() throws Exception
  {
    // A file that was never written gives NOT_FOUND.
    assertEquals( Arrays.asList( "PLAYLIST_NOT_LOADED NOT_FOUND" ), run( Audioplayer_1584711630_6ae3cfe527_PlaylistManager.newLoadIntent( app, "none.json" ))) ;

    saveCurrent( "old", "old.json" ) ;
    // The file was written moments ago, so a 60000 ms age limit still allows it to load.
    assertEquals( Arrays.asList( "PLAYLIST_LOADED" ), run( request( "LOAD", "old.json" ).putExtra( EXTRA + "MAX_AGE_MILLISECS", 60000L ))) ;
    // After 20 ms the file is older than the 10 ms limit below, so the load reports STALE.
    Thread.sleep( 20 ) ;
    assertEquals( Arrays.asList( "PLAYLIST_NOT_LOADED STALE" ), run( request( "LOAD", "old.json" ).putExtra( EXTRA + "MAX_AGE_MILLISECS", 10L ))) ;

    try ( OutputStream out = app.openFileOutput( "bad.json", Context.MODE_PRIVATE ))
    {
      // The JSON is cut off after the array opens, so parsing fails. That failure gives an ERROR
      // broadcast first and then PLAYLIST_NOT_LOADED, both with ERROR_LOADING.
      out.write( "{\"id\": \"bad\", \"tracks\": [".getBytes( "UTF-8" )) ;
    }
    assertEquals( Arrays.asList( "ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING" ), run( Audioplayer_1584711630_6ae3cfe527_PlaylistManager.newLoadIntent( app, "bad.json" ))) ;
  }//loadOutcomes

  @Test
  public void expandBuildsTracksFromArraysAndSaves()
  {
    Intent expand = request( "EXPAND", "ex.json" ).putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true )
      .putExtra( EXTRA + "FILES_RES_ID", R.array.playlist_files ).putExtra( EXTRA + "TITLES_RES_ID", R.array.playlist_titles )
      .putExtra( EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions ).putExtra( EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types ) ;

    // There is no current playlist yet, so the expansion fails with ERROR_EXPANDING.
    assertEquals( Arrays.asList( "ERROR ERROR_EXPANDING" ), run( expand )) ;

    Playlist playlist = new Playlist( "p2", "Two" ) ;
    playlist.genre = "Folk" ;
    Audioplayer_1584711630_6ae3cfe527_PlaylistManager.setCurrentPlaylist( playlist ) ;

    // With a current playlist, the expansion adds tracks from the four resource arrays and then
    // saves, because SAVE_AFTER_EXPANDING is true.
    assertEquals( Arrays.asList( "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" ), run( expand )) ;
    assertEquals( "p2", broadcasts.get( 0 ).getStringExtra( EXTRA + "PLAYLIST_ID" )) ;
    assertEquals( PlaylistStatus.SAVED, status() ) ;

    List<String> expected = Arrays.asList( "track1.mp3|Track 1|The first track|audio", "track2.mp3|Track 2|The second track|audio" ) ;
    Playlist expanded = Audioplayer_1584711630_6ae3cfe527_PlaylistManager.getCurrentPlaylist() ;
    assertEquals( expected, tracks( expanded )) ;
    // The genre set before expanding survives, so expanding adds tracks to the existing playlist.
    assertEquals( "Folk", expanded.genre ) ;
    assertSame( expanded, AudioService.playlist ) ;

    Audioplayer_1584711630_6ae3cfe527_PlaylistManager.setCurrentPlaylist( null ) ;
    // Reloading from "ex.json" shows that the saved file holds the expanded tracks.
    run( Audioplayer_1584711630_6ae3cfe527_PlaylistManager.newLoadIntent( app, "ex.json" )) ;
    assertEquals( expected, tracks( Audioplayer_1584711630_6ae3cfe527_PlaylistManager.getCurrentPlaylist() )) ;
  }//expandBuildsTracksFromArraysAndSaves

  @Test
  public void cancelStopsTheNextLoad()
  {
    saveCurrent( "p3", "p3.json" ) ;
    broadcasts.clear() ;

    // IntentServiceController.startCommand skips onStartCommand, where CANCEL acts; ServiceController's calls it.
    Robolectric.buildService( Audioplayer_1584711630_6ae3cfe527_PlaylistManager.class, request( "CANCEL", null )).create().startCommand( 0, 1 )
      .get().onHandleIntent( Audioplayer_1584711630_6ae3cfe527_PlaylistManager.newLoadIntent( app, "p3.json" )) ;
    // The CANCEL was handled in onStartCommand, so the load handled next on the same instance is
    // expected to end cancelled; idling runs any work still posted to the main looper.
    shadowOf( Looper.getMainLooper() ).idle() ;

    assertEquals( Arrays.asList( "ERROR CANCELLED_LOADING" ), names() ) ;
    assertEquals( PlaylistStatus.CANCELLED_LOADING, status() ) ;
    // A cancelled load leaves no current playlist.
    assertNull( Audioplayer_1584711630_6ae3cfe527_PlaylistManager.getCurrentPlaylist() ) ;
  }//cancelStopsTheNextLoad

  @Test
  public void statusHelpersReadStoredStatus()
  {
    // With nothing stored yet, readStatus gives UNKNOWN.
    assertEquals( PlaylistStatus.UNKNOWN, status() ) ;

    // Each case pairs a stored status with the expected isLoading, isSaving and isExpanding; for
    // example, EXPANDING counts as all three and FRESH as none.
    String[][] cases = { { "LOADING", "true false false" }, { "EXPANDING", "true true true" }, { "SAVING", "false true false" }, { "FRESH", "false false false" } } ;
    for ( String[] c : cases )
    {
      // The status is written straight into the SharedPreferences file named by the prefix without
      // its last character.
      app.getSharedPreferences( PREFIX.substring( 0, PREFIX.length() - 1 ), Context.MODE_PRIVATE ).edit().putString( "STATUS", c[ 0 ] ).commit() ;

      assertEquals( PlaylistStatus.valueOf( c[ 0 ] ), status() ) ;
      // The stored status is used as the assertion message, so a failure names its case.
      assertEquals( c[ 0 ], c[ 1 ], Audioplayer_1584711630_6ae3cfe527_PlaylistManager.isLoading( app ) + " "
        + Audioplayer_1584711630_6ae3cfe527_PlaylistManager.isSaving( app ) + " " + Audioplayer_1584711630_6ae3cfe527_PlaylistManager.isExpanding( app )) ;
    }
  }//statusHelpersReadStoredStatus

}
