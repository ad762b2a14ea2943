/*
 * Runs the whole menu as one screen whose static mode picks the page: main menu (0), race setup
 * (1), slot lists (2, 3), options (4) and track choice (5). Each paint calls buildItems to rebuild
 * items, title and soft-key labels, then draws either the item list or the custom layouts for
 * modes 1 and 5. keyPressed changes mode, selectedIndex and the race settings. When it enters a
 * sub-page it pushes mode and index onto stack, so key -7 can restore them later. The nickname
 * TextBox reports back through commandAction, which pushes this screen again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MenuScreen extends BaseScreen implements CommandListener
{
	/**
	 * Holds mode and index pairs, pushed mode first and index second; the back key pops them in
	 * the reverse order.
	 */
	public static IntStack stack;
	public static int mode;
	public static String title;

	/**
	 * Rebuilt on every paint. Its size bounds the up/down wrapping of selectedIndex, so modes 1
	 * and 5 add null rows just to set the row count.
	 */
	public static Vector items;
	public static Font titleFont = MainCanvas.largeFont;
	public static Font labelFont = MainCanvas.plainFont;
	public static Font footerFont = MainCanvas.boldFont;
	public static Font valueFont = MainCanvas.plainFont;

	/**
	 * Sprite sheet: drawOption uses the 9x9 cells at x 0 and 9, and the track preview uses 10x10
	 * cells at x 18, 28, 38 and 48.
	 */
	public static Image arrowImage;
	/**
	 * A strip of 24-pixel frames, one per raceType, shown through a 24x24 clip.
	 */
	public static Image previewImage;

	public static String playerName;
	public static int selectedIndex;
	/**
	 * keyPressed wraps raceType and carClass within 0..2, laps within 1..9 and trackIndex within
	 * 0..7.
	 */
	public static int raceType;
	public static int carClass;
	public static int laps;
	public static int trackIndex;

	/**
	 * Non-null only while the nickname editor is shown; commandAction clears it.
	 */
	public static TextBox inputBox;
	public static String leftLabel;
	public static String rightLabel;

	public static MenuScreen instance;

	/**
	 * Sets instance, which enter relies on, so this must run before any call to enter.
	 */
	public MenuScreen()
	{
		instance = this;

		Image arrow = ResourceLoader.getImage(0);
		arrowImage = RaceCanvas.extractSprite(
			arrow.getWidth(), arrow.getHeight(),
			0, arrow, 0, 0, false);

		Image preview = ResourceLoader.getImage(1);
		previewImage = RaceCanvas.extractSprite(
			preview.getWidth(), preview.getHeight(),
			0, preview, 0, 0, false);
	}

	/**
	 * Centres an optional left label plus a value across the 176-pixel width, reserving 13 pixels
	 * on each side of the value for arrows and 4 pixels between label and value. Example: no label
	 * and a value 40 wide gives width 66 and x 55, so the value is drawn at 68; if selected, the
	 * arrows go at 55 and 112, 4 pixels lower.
	 */
	public static final void drawOption(Graphics g, int y, String left, String right, boolean selected)
	{
		g.setColor(0xf0e000);
		if (selected)
		{
			g.setColor(0xffffff);
		}

		int rightWidth = labelFont.stringWidth(right);
		int width = 13 + rightWidth + 13;
		int leftWidth = labelFont.stringWidth(left);

		// A zero-width (empty) left label reserves no gap.
		if (leftWidth > 0)
		{
			width += leftWidth + 4;
		}

		int x = (176 - width) / 2;

		if (leftWidth > 0)
		{
			g.drawString(left, x, y, Graphics.LEFT | Graphics.TOP);
			x += leftWidth + 4;
		}

		x += 13;
		g.drawString(right, x, y, Graphics.LEFT | Graphics.TOP);

		if (selected)
		{
			y += 4;

			RaceCanvas.drawClipped(g, arrowImage, x - 9 - 4, y, 0, 0, 9, 9);
			RaceCanvas.drawClipped(g, arrowImage, x + rightWidth + 4, y, 9, 0, 9, 9);

			// Resets the clip to the full 176x220 screen before any further drawing.
			g.setClip(0, 0, 176, 220);
		}
	}

	/**
	 * Red title bar across the top 24 pixels, plus a 20-pixel footer from y 200 that carries the
	 * left and right soft-key labels.
	 */
	public static final void drawBars(Graphics g)
	{
		g.setColor(0xa00000);
		g.fillRect(0, 0, 176, 24);

		g.setFont(titleFont);
		g.setColor(0xffffff);
		g.drawString(title, 88, 1, Graphics.HCENTER | Graphics.TOP);

		g.setColor(0x900000);
		g.fillRect(0, 200, 176, 20);

		g.setColor(0xffffff);
		g.setFont(footerFont);
		g.drawString(leftLabel, 2, 201, Graphics.LEFT | Graphics.TOP);
		g.drawString(rightLabel, 174, 201, Graphics.RIGHT | Graphics.TOP);
	}

	public final void paint(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 220);

		// striped side borders fading from crimson towards black
		for (int x = 0; x <= 35; x++)
		{
			// Red runs from 144 down to 144-(1053*35>>8)=1 and blue from 64 down to 1 as x goes
			// 0..35, so the stripes darken towards the centre.
			g.setColor((144 - (1053 * x >> 8)) << 16 | (64 - (468 * x >> 8)));
			int y = 23;
			// Columns 14..27 start 14 pixels lower than columns 0..13 and 28..35, giving a checker
			// of 14-pixel stripes on a 28-pixel period.
			if (x / 14 % 2 != 0)
			{
				y = 37;
			}
			for (; y <= 199; y += 28)
			{
				g.fillRect(x, y, 1, 14);
				g.fillRect(175 - x, y, 1, 14);
			}
		}

		// Must run before drawBars, because it sets title and the labels.
		buildItems();
		drawBars(g);
		g.setFont(labelFont);

		switch (mode)
		{
		case 1:
			g.setClip(76, 30, 24, 24);
			// Shifting the strip left by 24*raceType places that frame inside the clip; raceType 2
			// draws the image at x 28.
			g.drawImage(previewImage, 76 - 24 * raceType, 30, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, 176, 220);
			drawOption(g, 58, "", ResourceLoader.getString(70 + raceType), selectedIndex == 0);
			drawOption(g, 81, ResourceLoader.getString(73), ResourceLoader.getString(74 + carClass), selectedIndex == 1);
			g.setFont(valueFont);
			g.setColor(0xd09c9c);
			g.drawString(ResourceLoader.getString(77 + carClass), 88, 101, Graphics.HCENTER | Graphics.TOP);
			g.drawString(ResourceLoader.getString(80 + carClass), 88, 120, Graphics.HCENTER | Graphics.TOP);
			g.setFont(labelFont);
			drawOption(g, 143, ResourceLoader.getString(83), String.valueOf(laps), selectedIndex == 2);
			return;

		case 5:
			{
				drawOption(g, 44, "", ResourceLoader.getString(2 + trackIndex), true);

				// A previewData row holds start x and y, then one step byte per later point, so it
				// yields length-1 points. The arrow code below reads point 1, so a row needs at
				// least three bytes.
				short[] previewX = new short[RaceCanvas.previewData[trackIndex].length - 1];
				short[] previewY = new short[RaceCanvas.previewData[trackIndex].length - 1];
				previewX[0] = (short)(30 + RaceCanvas.previewData[trackIndex][0]);
				previewY[0] = (short)(67 + RaceCanvas.previewData[trackIndex][1]);
				g.setColor(0x00e0e0);

				for (int i = 0; i < previewX.length; i++)
				{
					if (i > 0)
					{
						// each step byte packs an x and a y delta, each with a sign flag
						byte step = RaceCanvas.previewData[trackIndex][1 + i];
						// Bits 0..2 give the size and bit 3 the sign: (step>>2)&2 is 2 when bit 3
						// is set, so dx-2*dx turns the step negative. Step 0x0B gives -3.
						int dx = step & 0x7;
						previewX[i] = (short)(previewX[i - 1] + dx - dx * ((step >> 2) & 0x2));

						// Bits 4..6 and sign bit 7 work the same way; for example, 0x30 gives +3.
						int dy = (step >> 4) & 0x7;
						previewY[i] = (short)(previewY[i - 1] + dy - dy * ((step >> 6) & 0x2));

						int deltaX = previewX[i] - previewX[i - 1];
						int deltaY = previewY[i] - previewY[i - 1];
						// Extra dots go back from the new point at t*delta/2 for t from
						// min(|dx|,|dy|)-1 down to 1. Deltas 3 and 2 give one dot at (x-1, y-1); a
						// delta of 0 or ±1 gives none.
						int t = Math.min(Math.abs(deltaX), Math.abs(deltaY)) - 1;
						for (; t > 0; t--)
						{
							g.fillRect(
								previewX[i]
								- ((t << 8) * deltaX / 2 >> 8),
								previewY[i]
								- ((t << 8) * deltaY / 2 >> 8)
								, 2, 2);
						}
					}

					g.fillRect(previewX[i], previewY[i], 2, 2);
				}

				// Chooses the start arrow from the first step. A leftward or zero x step uses cell
				// 18 and a rightward one uses cell 38; any y change overrides with cell 28, or 48
				// when the y step is downward. Example: step (+3, 0) gives cell 38 at (x0-1,
				// y0-4).
				int arrowX = previewX[0] - 7;
				int arrowY = previewY[0] - 4;
				int unusedX = 0;
				int unusedY = 0;
				int s = 18;
				if (previewX[1] - previewX[0] > 0)
				{
					arrowX += 6;
					s = 38;
				}

				if (previewY[1] - previewY[0] != 0)
				{
					arrowX = previewX[0] - 4;
					arrowY = previewY[0] - 7;
					s = 28;
				}

				if (previewY[1] - previewY[0] > 0)
				{
					arrowY += 6;
					s = 48;
				}

				RaceCanvas.drawClipped(g, arrowImage, arrowX, arrowY, s, 0, 10, 10);
				g.setClip(0, 0, 176, 220);
				return;
			}

		default:
			// Rows sit 21 pixels apart, starting at y 28.
			for (int i = 0; i < items.size(); i++)
			{
				g.setColor(0xf0e000);
				if (i == selectedIndex)
				{
					g.setColor(0xffffff);
				}
				g.drawString((String)items.elementAt(i), 88, 28 + 21 * i, Graphics.HCENTER | Graphics.TOP);
			}
			return;
		}
	}

	/**
	 * Starts with a new stack and row 0 in the given mode.
	 */
	public static final void enter(int mode)
	{
		stack = new IntStack(6);
		MenuScreen.mode = mode;
		selectedIndex = 0;
		instance.push();
	}

	/**
	 * Runs on each paint, so the labels always match the current statics. It defaults to left
	 * label 48 and right label 49, and each mode overrides these.
	 */
	private static void buildItems()
	{
		if (playerName == null)
		{
			playerName = ResourceLoader.getString(10);
		}

		items = new Vector(8);
		leftLabel = ResourceLoader.getString(48);
		rightLabel = ResourceLoader.getString(49);

		if (mode == 0)
		{
			title = ResourceLoader.getString(39);
			// The right label is shown only when GameScreen.resultPending is set, the same case in
			// which key -7 at the bottom of the stack calls GameScreen.tick.
			if (!GameScreen.resultPending)
			{
				rightLabel = "";
			}

			for (int i = 0; i < 7; i++)
			{
				items.addElement(ResourceLoader.getString(40 + i));
			}
		}

		if (mode == 1)
		{
			title = ResourceLoader.getString(40);
			leftLabel = ResourceLoader.getString(52);

			for (int i = 2; i >= 0; i--)
			{
				items.addElement(null);
			}
		}

		if (mode == 2 || mode == 3)
		{
			int loadTitle = 47;
			int loadLeft = 51;
			if (mode == 3)
			{
				loadTitle = 41;
				loadLeft = 53;
			}

			title = ResourceLoader.getString(loadTitle);
			leftLabel = ResourceLoader.getString(loadLeft);

			for (int i = 0; i < 7; i++)
			{
				items.addElement(GameScreen.accessSlot(i, false, true));
			}
		}

		if (mode == 4)
		{
			title = ResourceLoader.getString(42);
			leftLabel = ResourceLoader.getString(50);
			// The sound and vibration rows appear only when available, which shifts the later
			// rows; the mode 4 action below undoes that shift.
			if (FeedbackPlayer.initialized)
			{
				int sndLabel = 59;
				if (FeedbackPlayer.soundEnabled)
				{
					sndLabel = 60;
				}
				items.addElement(ResourceLoader.getString(sndLabel));
			}

			if (FeedbackPlayer.vibrationSupported)
			{
				int vibLabel = 61;
				if (FeedbackPlayer.vibrationEnabled)
				{
					vibLabel = 62;
				}
				items.addElement(ResourceLoader.getString(vibLabel));
			}

			// detailLevel 0..2 selects strings 63..65.
			items.addElement(ResourceLoader.getString(63 + GameScreen.detailLevel));
			int mirrorsLabel = 66;
			if (GameScreen.mirrorsOn)
			{
				mirrorsLabel = 67;
			}
			items.addElement(ResourceLoader.getString(mirrorsLabel));
			items.addElement(ResourceLoader.getString(68)
				.concat(": ").concat(playerName));
		}

		if (mode == 5)
		{
			title = ResourceLoader.getString(69);
			items.addElement(null);
		}
	}

	public final void keyPressed(int keyCode)
	{
		switch (keyCode)
		{
		// In modes 1, 4 and 5, GameScreen.accessSettings(true) is called before leaving. At the
		// bottom of the stack it either calls GameScreen.tick and returns, or falls through to
		// pop.
		case -7:
			if (mode == 1 || mode == 4 || mode == 5)
			{
				GameScreen.accessSettings(true);
			}

			if (stack.top == 0)
			{
				if (GameScreen.resultPending)
				{
					GameScreen.tick();
					return;
				}
				break;
			}

			// back
			selectedIndex = stack.pop();
			mode = stack.pop();
			break;

		case -6:
		case -5:
			{
				// actions
				int selection = selectedIndex;

				// Every branch of this switch returns, so nothing falls into navigation.
				switch (mode)
				{
				case 0:
					// Rows 0..2 push the current page and open mode 1, 3 or 4, then reach the
					// final pop.
					if (selection == 0 || selection == 1 || selection == 2)
					{
						stack.push(mode);
						stack.push(selectedIndex);

						selectedIndex = 0;
						mode = 1;
						if (selection == 1)
						{
							mode = 3;
						}
						if (selection == 2)
						{
							mode = 4;
						}
					}

					if (selection == 3)
					{
						GameScreen.setSuspended(true);
						return;
					}

					if (selection == 4 || selection == 5)
					{
						int strTitle = 44;
						int strBody = 88;
						if (selection == 5)
						{
							strTitle = 45;
							strBody = 87;
						}
						(new TextScreen(ResourceLoader.getString(strTitle),
							ResourceLoader.getString(strBody), ResourceLoader.getString(49))).push();
						return;
					}

					// exit
					if (selection == 6)
					{
						Main.exit();
						return;
					}

					BaseScreen.pop();
					return;

				case 1:
					GameScreen.accessSettings(true);

					// Race types 0 and 1 go on to track choice; type 2 starts at once with track
					// 0.
					if (raceType != 2)
					{
						stack.push(mode);
						stack.push(selectedIndex);
						selectedIndex = 0;
						mode = 5;
						BaseScreen.pop();
						return;
					}

					GameScreen.startGame(raceType, playerName, carClass, laps, 0, true);
					return;

				case 2:
				case 3:
					// Returns without pop; accessSlot handles the rest.
					GameScreen.accessSlot(selection, mode == 2, false);
					return;

				case 4:
					// Maps the visible row to a fixed action number. With no sound but with
					// vibration, row 0 becomes 1 (vibration); with neither, row 0 becomes 2
					// (detail).
					if (selection >= 0)
					{
						if (!FeedbackPlayer.initialized)
						{
							selection++;
						}
					}

					if (selection >= 1)
					{
						if (!FeedbackPlayer.vibrationSupported)
						{
							selection++;
						}
					}

					if (selection == 0)
					{
						FeedbackPlayer.toggleSound();
					}

					if (selection == 1)
					{
						FeedbackPlayer.toggleVibration();
					}

					if (selection == 2)
					{
						// Cycles 2, 1, 0, 2.
						GameScreen.detailLevel--;
						if (GameScreen.detailLevel < 0)
						{
							GameScreen.detailLevel = 2;
						}
					}

					if (selection == 3)
					{
						GameScreen.mirrorsOn = !GameScreen.mirrorsOn;
					}

					if (selection == 4)
					{
						String nicknameTitle = ResourceLoader.getString(84).concat(":");
						// Limited to 7 characters and prefilled with playerName. It replaces this
						// screen until commandAction pushes it back, so no pop follows.
						inputBox = new TextBox(nicknameTitle, playerName, 7, TextField.ANY);
						inputBox.addCommand(new Command(ResourceLoader.getString(85), Command.OK, 1));
						inputBox.addCommand(new Command(ResourceLoader.getString(86), Command.CANCEL, 1));
						inputBox.setCommandListener(this);
						Main.showScreen(inputBox);
						return;
					}

					BaseScreen.pop();
					return;

				case 5:
					GameScreen.accessSettings(true);
					GameScreen.startGame(raceType, playerName, carClass, laps, trackIndex, true);
					return;

				default:
					BaseScreen.pop();
					return;
				}
			}

		default:
			{
				// navigation
				int gameAction = MainCanvas.instance.toGameAction(keyCode);

				// Up and down wrap over items.size().
				if (gameAction == Canvas.UP)
				{
					selectedIndex--;
					if (selectedIndex < 0)
					{
						selectedIndex = items.size() - 1;
					}
				}
				if (gameAction == Canvas.DOWN)
				{
					selectedIndex++;
					if (selectedIndex == items.size())
					{
						selectedIndex = 0;
					}
				}

				// Left and right only change values in modes 1 and 5; laps 9 plus right becomes 10
				// and wraps to 1.
				int delta = 0;
				if (gameAction == Canvas.LEFT)
				{
					delta = -1;
				}
				if (gameAction == Canvas.RIGHT)
				{
					delta = 1;
				}

				if (mode == 1)
				{
					switch (selectedIndex)
					{
					case 0:
						raceType += delta;
						if (raceType < 0)
						{
							raceType = 2;
						}
						if (raceType > 2)
						{
							raceType = 0;
						}
						break;

					case 1:
						carClass += delta;
						if (carClass < 0)
						{
							carClass = 2;
						}
						if (carClass > 2)
						{
							carClass = 0;
						}
						break;

					case 2:
						laps += delta;
						if (laps < 1)
						{
							laps = 9;
						}
						if (laps > 9)
						{
							laps = 1;
						}
						break;

					default:
						break;
					}
				}

				if (mode == 5)
				{
					trackIndex += delta;
					if (trackIndex < 0)
					{
						trackIndex = 7;
					}
					if (trackIndex > 7)
					{
						trackIndex = 0;
					}
				}
				break;
			}
		}

		// Reached after the back key and after navigation.
		BaseScreen.pop();
	}

	public final void commandAction(Command c, Displayable d)
	{
		// playerName changes only on OK from inputBox; in every case the box is dropped and the
		// menu returns in the same mode.
		if (d == inputBox && c.getCommandType() == Command.OK)
		{
			playerName = inputBox.getString();
		}

		inputBox = null;
		push();
	}
}
