/*
 * MIDlet entry point that keeps static references to itself, the canvas and the splash screen for
 * the rest of the program. The first startApp builds every subsystem in a fixed order and blocks
 * until the splash preloader ends. Later calls re-enter the menu and resume a suspended game, and
 * pausing or destroying the app stops the game thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{

	public static MainCanvas canvas;
	public static SplashScreen screen;
	public static Main instance;
	public static boolean ready;

	public Main()
	{
		instance = this;
	}

	public static final void showScreen(Displayable displayable)
	{
		Display.getDisplay(instance).setCurrent(displayable);
	}

	public static final void exit()
	{
		instance.destroyApp(false);
		instance.notifyDestroyed();
	}

	public static final void resetScreen()
	{
		screen = null;
		MenuScreen.enter(0);
	}

	public final void destroyApp(boolean unconditional)
	{
		GameScreen.stopThread();
	}

	public final void pauseApp()
	{
		GameScreen.stopThread();
	}

	public final void startApp()
	{
		if(Display.getDisplay(this).getCurrent() == null)
		{
			ready = false;
			canvas = new MainCanvas();
			canvas.setFullScreenMode(true);
			new ResourceLoader();
			new FeedbackPlayer();
			GameScreen.accessSettings(false);
			// Each load releases the previous file, so section 0 of Locale.r is read into the
			// string table before Intro.r replaces it; release leaves the strings in place.
			ResourceLoader.load("/Locale.r");
			ResourceLoader.readStringTable(0);
			ResourceLoader.load("/Intro.r");
			screen = new SplashScreen();
			screen.push();
			// Polls every 100 ms on this MIDlet's monitor until SplashScreen clears
			// preloaderShown.
			do
				try
				{
					synchronized (this)
					{
						wait(100L);
					}
				}
				catch(Exception exception) { }
			while(SplashScreen.preloaderShown);
			ResourceLoader.load("/Main.r");
			new MenuScreen();
			new GameScreen();
			ResourceLoader.release();
			ready = true;
		}
		else
		{
			MenuScreen.enter(0);
			if(GameScreen.suspended)
				GameScreen.setSuspended(false);
		}
	}
}
