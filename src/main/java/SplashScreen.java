import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen implements Runnable
{
	public static Font titleFont = MainCanvas.plainFont;
	public static Font subFont = MainCanvas.boldFont;
	public static boolean timeUp;
	public static Image fallbackImage;
	public static Image splashImage;
	public static boolean imageLoaded;

	public SplashScreen()
	{
		timeUp = false;

		try
		{
			splashImage = Image.createImage("/Preloader.png");
			imageLoaded = true;
		}
		catch (Exception ex)
		{
			imageLoaded = false;
		}
		fallbackImage = ResourceLoader.getImage(0);
		new Thread(this).start();
	}

	public final void keyPressed(int keyCode)
	{
		timeUp = true;
	}

	public final void paint(Graphics g)
	{
		if (imageLoaded)
		{
			if (splashImage != null)
			{
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 220);

				g.drawImage(splashImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
				splashImage = null;
			}
		}
		else if (fallbackImage != null)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, 176, 220);

			g.drawImage(fallbackImage, 0, 22, Graphics.LEFT | Graphics.TOP);

			g.setFont(titleFont);
			g.setColor(0xd0d0d0);
			g.drawString(ResourceLoader.getString(1), 88, 200, Graphics.HCENTER | Graphics.TOP);

			g.setFont(subFont);
			g.setColor(0xffe000);
			g.drawString(ResourceLoader.getString(54), 88, 162, Graphics.HCENTER | Graphics.TOP);
			fallbackImage = null;
		}
	}

	public final void run()
	{
		long startTime = System.currentTimeMillis();
		while (true)
		{
			if (System.currentTimeMillis() - startTime >= 2000L || timeUp)
			{
				if (imageLoaded)
				{
					imageLoaded = false;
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
