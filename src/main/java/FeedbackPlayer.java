/*
 * Plays short tones and vibrations for game events through static methods, with sound and
 * vibration switches that the constructor turns on. The constructor must run once before any other
 * call, and only after Main.instance is set, because it probes the display for vibration and fills
 * the table that playTone indexes.
 */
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
		currentPriority = 0;
		currentTone = -1;
		initialized = true;
		soundEnabled = true;
		// Display.vibrate returns false when the device cannot vibrate, and a zero duration
		// switches vibration off, so the probe itself does not buzz.
		if(Display.getDisplay(Main.instance).vibrate(0))
		{
			vibrationSupported = true;
			vibrationEnabled = true;
		}
		initToneTable();
	}

	public static final boolean isPlaying()
	{
		if(currentTone < 0)
			return false;
		else
			return false;
	}

	public static final void initToneTable()
	{
		// Each row holds a note and a duration in milliseconds for Manager.playTone: row 0 is used
		// by playSelect, row 1 by playBeep and row 2 by playWarning.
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

	public static final void playTone(int tone, int priority, int k)
	{
		if(!soundEnabled)
			return;
		if(currentTone >= 0 && isPlaying() && priority < currentPriority)
			return;
		currentPriority = priority;
		currentTone = tone;
		try
		{
			// Volume is 75 on the 0–100 scale, and any exception from the device is swallowed.
			Manager.playTone(toneTable[tone][0], toneTable[tone][1], 75);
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

	public static final void vibrate(int i, int duration)
	{
		// Only duration reaches the display; the first argument is not used.
		if(vibrationEnabled)
			Display.getDisplay(Main.instance).vibrate(duration);
	}

	public static boolean initialized;
	private static int toneTable[][];
	public static boolean soundEnabled;
	public static boolean vibrationSupported;
	public static boolean vibrationEnabled;
	private static int currentPriority;
	private static int currentTone;
}
