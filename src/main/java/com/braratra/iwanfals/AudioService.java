/*
 * Keeps the playlist to play in a static volatile field, so a write on the manager's worker thread
 * is seen by the player's thread. A loaded and an expanded playlist both simply replace it.
 */
package com.braratra.iwanfals;

/**
 * The player's service. Only its hooks for the playlist manager are here: they hand the player the
 * playlist it is to play, which it plays from the static playlist field.
 */
public class AudioService
{
  // Set on the playlist manager's worker thread, read by the player.
  static volatile Playlist playlist = null ;

  static void onPlaylistLoaded( Playlist loaded )
  {
    playlist = loaded ;
  }//onPlaylistLoaded

  static void onPlaylistExpanded( Playlist expanded )
  {
    playlist = expanded ;
  }//onPlaylistExpanded
}
