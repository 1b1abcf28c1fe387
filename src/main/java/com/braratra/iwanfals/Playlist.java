/*
 * Models a playlist and two ways to obtain one off the main thread. PlaylistStorage.load reads the
 * JSON that save wrote, and the Playlist(PlaylistStorage, Context) constructor copies the result.
 * PlaylistExpander collects tracks, then build applies its metadata fields. Both helpers keep a
 * volatile state, so a cancel from another thread is seen by the running loop, which stops and
 * keeps what it has.
 */
package com.braratra.iwanfals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and metadata, and its tracks. PlaylistStorage keeps one as JSON in an
 * app-private file; PlaylistExpander builds one from parallel string arrays.
 */
public class Playlist
{
  String id, title, artist, album, coverArt, genre ;

  /**
   * Tracks are immutable, so the copy constructor can share them between two playlists.
   */
  final List<Track> tracks = new ArrayList<>() ;

  static class Track
  {
    final String file, title, description, trackType ;

    Track( String file, String title, String description, String trackType )
    {
      this.file        = file ;
      this.title       = title ;
      this.description = description ;
      this.trackType   = trackType ;
    }//Constructor
  }//Track

  Playlist( String id, String title )
  {
    this.id    = id ;
    this.title = title ;
  }//Constructor

  /**
   * The playlist that storage loaded.
   */
  Playlist( PlaylistStorage storage, Context context )
  {
    // Reads the storage's playlist, so it needs a load that completed. The tracks list is new
    // while the Track objects are shared.
    this( storage.playlist.id, storage.playlist.title ) ;

    setInfo( storage.playlist.artist, storage.playlist.album, storage.playlist.coverArt, storage.playlist.genre ) ;

    tracks.addAll( storage.playlist.tracks ) ;
  }//Constructor

  private Playlist setInfo( String artist, String album, String coverArt, String genre )
  {
    this.artist   = artist ;
    this.album    = album ;
    this.coverArt = coverArt ;
    this.genre    = genre ;

    return this ;
  }//setInfo

  /**
   * Reads and writes a playlist, with the time it was saved, in an app-private file. The service
   * sets state to CANCELLED on the main thread while load runs on its worker thread.
   */
  static class PlaylistStorage
  {
    enum LoadState { PENDING, RUNNING, FAILED, CANCELLED }

    /**
     * Stays RUNNING after a successful load; only failure or cancel change it again.
     */
    volatile LoadState state = LoadState.PENDING ;

    long timestamp = 0L ;

    private Playlist playlist ;

    PlaylistStorage()
    {
    }//Constructor

    PlaylistStorage( Playlist playlist )
    {
      this.playlist = playlist ;
    }//Constructor

    boolean isCancelled()
    {
      return ( state == LoadState.CANCELLED ) ;
    }//isCancelled

    /**
     * Throws FileNotFoundException when there is no such file, IOException when it can't be read or
     * parsed; returns early, with nothing loaded, once cancelled.
     */
    void load( Context context, String filename ) throws IOException
    {
      // A cancel that came before load is kept rather than overwritten by RUNNING.
      if ( !isCancelled() )
      {
        state = LoadState.RUNNING ;
      }

      try ( InputStream in = context.openFileInput( filename ) )
      {
        ByteArrayOutputStream bytes  = new ByteArrayOutputStream() ;
        byte[]                buffer = new byte[ 8192 ] ;

        for ( int n ; !isCancelled() && (( n = in.read( buffer )) > 0 ) ; )
        {
          bytes.write( buffer, 0, n ) ;
        }

        if ( isCancelled() )
        {
          // Returns without error, leaving playlist and timestamp as they were and state at
          // CANCELLED.
          return ;
        }

        JSONObject json   = new JSONObject( bytes.toString( "UTF-8" )) ;
        // tracks and timestamp are required and throw JSONException when missing; every other
        // field uses opt, so a missing one is read as null.
        JSONArray  tracks = json.getJSONArray( "tracks" ) ;

        Playlist loaded = new Playlist(( String ) json.opt( "id" ), ( String ) json.opt( "title" ))
          .setInfo(( String ) json.opt( "artist" ), ( String ) json.opt( "album" ), ( String ) json.opt( "coverArt" ), ( String ) json.opt( "genre" )) ;

        for ( int i = 0 ; i < tracks.length() ; i++ )
        {
          JSONObject track = tracks.getJSONObject( i ) ;

          loaded.tracks.add( new Track(( String ) track.opt( "file" ), ( String ) track.opt( "title" ), ( String ) track.opt( "description" ), ( String ) track.opt( "trackType" ))) ;
        }

        // Assigned only after every track parsed, so a parse failure leaves the earlier playlist
        // and timestamp intact.
        timestamp = json.getLong( "timestamp" ) ;
        playlist  = loaded ;
      }
      catch ( IOException ioe )
      {
        // FileNotFoundException is an IOException too, so a missing file also sets FAILED before
        // it is rethrown.
        state = LoadState.FAILED ;

        throw ioe ;
      }
      catch ( JSONException je )
      {
        state = LoadState.FAILED ;

        throw new IOException( je ) ;
      }
    }//load

    /**
     * Writes the playlist with the current time, replacing the file.
     */
    void save( Context context, String filename ) throws IOException
    {
      // Set before serializing, so the timestamp changes even if writing then fails.
      timestamp = System.currentTimeMillis() ;

      byte[] bytes ;

      try
      {
        JSONArray tracks = new JSONArray() ;

        for ( Track track : playlist.tracks )
        {
          tracks.put( new JSONObject().put( "file", track.file ).put( "title", track.title ).put( "description", track.description ).put( "trackType", track.trackType )) ;
        }

        // JSONObject.put with a null value stores no key, so a null field is written as absent and
        // load reads it back as null.
        bytes = new JSONObject().put( "timestamp", timestamp ).put( "id", playlist.id ).put( "title", playlist.title )
          .put( "artist", playlist.artist ).put( "album", playlist.album ).put( "coverArt", playlist.coverArt ).put( "genre", playlist.genre )
          .put( "tracks", tracks ).toString().getBytes( "UTF-8" ) ;
      }
      catch ( JSONException je )
      {
        throw new IOException( je ) ;
      }

      // The JSON is fully built before the file is opened, so a serialization error leaves the old
      // file untouched.
      try ( OutputStream out = context.openFileOutput( filename, Context.MODE_PRIVATE ) )
      {
        out.write( bytes ) ;
      }
    }//save
  }//PlaylistStorage

  /**
   * Builds a playlist with the given id and title, the metadata set on its fields and the tracks
   * that addTracks adds. cancel, from any thread, stops addTracks.
   */
  static class PlaylistExpander
  {
    enum ExpandState { PENDING, RUNNING, CANCELLED }

    volatile ExpandState state = ExpandState.PENDING ;

    String artist, album, coverArt, genre ;

    private final Playlist playlist ;

    PlaylistExpander( String id, String title )
    {
      playlist = new Playlist( id, title ) ;
    }//Constructor

    void cancel()
    {
      state = ExpandState.CANCELLED ;
    }//cancel

    boolean isCancelled()
    {
      return ( state == ExpandState.CANCELLED ) ;
    }//isCancelled

    /**
     * Adds one track per entry of the parallel arrays.
     */
    PlaylistExpander addTracks( String[] files, String[] titles, String[] descriptions, String[] trackTypes )
    {
      // As in load, an earlier cancel survives.
      if ( !isCancelled() )
      {
        state = ExpandState.RUNNING ;
      }

      // titles, descriptions and trackTypes must be at least as long as files. A cancel mid-loop
      // keeps the tracks added so far.
      for ( int i = 0 ; ( i < files.length ) && !isCancelled() ; i++ )
      {
        playlist.tracks.add( new Track( files[ i ], titles[ i ], descriptions[ i ], trackTypes[ i ] )) ;
      }

      return this ;
    }//addTracks

    Playlist build()
    {
      // Uses the metadata fields as they are at this call and returns the same Playlist object
      // each time.
      return playlist.setInfo( artist, album, coverArt, genre ) ;
    }//build
  }//PlaylistExpander

}//Playlist
