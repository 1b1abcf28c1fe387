package com.braratra.iwanfals;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player's service. The playlist manager hands it the playlist to play through the static
 * hooks; the player plays from the static playlist field.
 */
public class AudioService extends Service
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

  @Override
  public IBinder onBind( Intent intent )
  {
    return null ;
  }//onBind

}
