import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

public final class FeedbackPlayer
{

	public FeedbackPlayer()
	{
		initialized = false;
		soundEnabled = false;
		vibrationSupported = false;
		vibrationEnabled = false;
		currentDuration = 0;
		currentPriority = -1;
		initialized = true;
		soundEnabled = true;
		if(Display.getDisplay(Main.instance).vibrate(0) == true)
		{
			vibrationSupported = true;
			vibrationEnabled = true;
		}
		initToneTable();
	}

	public static final boolean isPlaying()
	{
		if(currentPriority < 0)
			return false;
		else
			return false;
	}

	public static final void initToneTable()
	{
		toneTable = new int[3][2];
		toneTable[0][0] = 70;
		toneTable[0][1] = 500;
		toneTable[1][0] = 82;
		toneTable[1][1] = 500;
		toneTable[2][0] = 55;
		toneTable[2][1] = 100;
	}

	public static final void playSelect()
	{
		playTone(0, 3, 1);
	}

	public static final void playWarning()
	{
		vibrate(50, 250);
		playTone(2, 3, 1);
	}

	public static final void playTone(int i, int j, int k)
	{
		if(soundEnabled == false)
			return;
		if(currentPriority >= 0 && isPlaying() == true && j < currentDuration)
			return;
		currentDuration = j;
		currentPriority = i;
		try
		{
			Manager.playTone(toneTable[i][0], toneTable[i][1], 75);
		}
		catch(Exception exception)
		{
		}
	}

	public static final void playBeep()
	{
		playTone(1, 3, 1);
	}

	public static final void toggleSound()
	{
		soundEnabled = !soundEnabled;
	}

	public static final void toggleVibration()
	{
		vibrationEnabled = !vibrationEnabled;
	}

	public static final void vibrate(int i, int j)
	{
		if(vibrationEnabled == true)
			Display.getDisplay(Main.instance).vibrate(j);
	}

	public static boolean initialized;
	private static int toneTable[][];
	public static boolean soundEnabled;
	public static boolean vibrationSupported;
	public static boolean vibrationEnabled;
	private static int currentDuration;
	private static int currentPriority;
}
