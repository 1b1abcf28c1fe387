/*
 * Takes MainActivity through create, start, resume and visible, then idles the main looper so
 * posted work has run. It then draws the decor view into an ARGB_8888 bitmap of the same size.
 * NATIVE graphics mode makes that drawing produce real pixels. The qualifiers fix a 360x640 dp
 * screen at xhdpi, which gives a 720x1280 px picture.
 */
package com.braratra.iwanfals;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: opens MainActivity as the system does and saves a picture of its screen as
 * target/screen.png. Not a test; run it with `mvn -B -ntp test -Dtest=ScreenRunner`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenRunner
{
  @Test
  public void start() throws Exception
  {
    MainActivity activity = Robolectric.buildActivity( MainActivity.class ).create().start().resume().visible().get() ;
    shadowOf( Looper.getMainLooper() ).idle() ;

    View screen = activity.getWindow().getDecorView() ;
    Bitmap bitmap = Bitmap.createBitmap( screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888 ) ;
    screen.draw( new Canvas( bitmap ) ) ;

    // The relative path resolves against the working directory, and the target folder must already
    // exist there.
    try ( FileOutputStream out = new FileOutputStream( "target/screen.png" ) )
    {
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress( Bitmap.CompressFormat.PNG, 100, out ) ;
    }
  }
}
