/*
 * Shows a preloader image if /Preloader.png loads, then a splash picture with two strings. A
 * thread started by the constructor times the sequence and finally calls Main.resetScreen. Each
 * image is drawn once and then set to null, so later paints draw nothing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen implements Runnable
{
	public static Font titleFont = MainCanvas.plainFont;
	public static Font subFont = MainCanvas.boldFont;
	public static boolean timeUp;
	public static Image splashImage;
	public static Image preloaderImage;
	public static boolean preloaderShown;

	/**
	 * If the preloader fails to load, preloaderShown is false and the splash is painted first.
	 */
	public SplashScreen()
	{
		timeUp = false;

		try
		{
			preloaderImage = Image.createImage("/Preloader.png");
			preloaderShown = true;
		}
		catch (Exception ex)
		{
			preloaderShown = false;
		}
		splashImage = ResourceLoader.getImage(0);
		new Thread(this).start();
	}

	/**
	 * Any key sets timeUp, which ends the preloader early and lets run finish once Main.ready is
	 * set.
	 */
	public final void keyPressed(int keyCode)
	{
		timeUp = true;
	}

	public final void paint(Graphics g)
	{
		if (preloaderShown)
		{
			if (preloaderImage != null)
			{
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 220);

				g.drawImage(preloaderImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
				preloaderImage = null;
			}
		}
		else if (splashImage != null)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, 176, 220);

			g.drawImage(splashImage, 0, 22, Graphics.LEFT | Graphics.TOP);

			g.setFont(titleFont);
			g.setColor(0xd0d0d0);
			g.drawString(ResourceLoader.getString(1), 88, 200, Graphics.HCENTER | Graphics.TOP);

			g.setFont(subFont);
			g.setColor(0xffe000);
			g.drawString(ResourceLoader.getString(54), 88, 162, Graphics.HCENTER | Graphics.TOP);
			splashImage = null;
		}
	}

	/**
	 * Polls every 100 ms. After 2 s or a key press it drops the preloader once and calls pop, and
	 * after 5.5 s timeUp is forced. The loop exits only when Main.ready and timeUp are both set.
	 */
	public final void run()
	{
		long startTime = System.currentTimeMillis();
		while (true)
		{
			if (System.currentTimeMillis() - startTime >= 2000L || timeUp)
			{
				if (preloaderShown)
				{
					preloaderShown = false;
					BaseScreen.pop();
				}
			}

			if (System.currentTimeMillis() - startTime >= 5500L)
			{
				timeUp = true;
			}

			try
			{
				synchronized (this)
				{
					wait(100L);
				}
			}
			catch (Exception ex)
			{
			}

			if (Main.ready)
			{
				if (timeUp)
				{
					break;
				}
			}
		}

		Main.resetScreen();
	}
}
