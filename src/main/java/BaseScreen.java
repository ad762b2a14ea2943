/*
 * Base class for screens shown on MainCanvas: push makes this screen current, pop calls the
 * canvas's flushFrame, and subclasses override the key handlers and must implement paint.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
	public final void push()
	{
		MainCanvas.instance.setScreen(this);
	}

	public static final void pop()
	{
		MainCanvas.instance.flushFrame();
	}

	public void onShow()
	{
	}

	public final boolean isActive()
	{
		return MainCanvas.instance.isCurrent(this);
	}

	public void keyPressed(int keyCode)
	{
	}

	public void keyReleased(int keyCode)
	{
	}

	public void keyRepeated(int keyCode)
	{
	}

	public abstract void paint(Graphics g);
}
