import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: it loads the canvas's resources, shows the first scene and drives the canvas
 * with a timer that repaints it and decays the key flags each tick while the game is not paused.
 */
public final class SimsApp extends MIDlet
{
	public static int backgroundVariant;
	public static String language = "en";
	// 0x11 is the mode whose text items go to the canvas's second lists.
	public int state;
	private SimsCanvas canvas;
	private Timer timer;

	protected void startApp()
	{
		if( canvas == null )
		{
			MoreGamesConfig.initialize( this );
			canvas = new SimsCanvas( this );
			canvas.loadGraphicsBank();
			canvas.loadPalette();
			canvas.loadStrings();
			canvas.loadUiImages();
			canvas.loadFxData();
			canvas.setScene( 0 );
			canvas.loadSceneBackground( 0 );
		}

		Display.getDisplay( this ).setCurrent( canvas );
	}

	public final synchronized void setPaused( boolean paused )
	{
		if( timer != null )
			timer.cancel();
		timer = null;

		if( !paused )
		{
			timer = new Timer();
			timer.schedule( new TimerTask()
			{
				public void run()
				{
					canvas.decayFlags();
					canvas.repaint();
				}
			}, 0, 100 );
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
		setPaused( true );
	}
}
