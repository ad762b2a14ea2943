/*
 * Runs the race flow around RaceCanvas: it starts a race, shows an intro, then derives and shows
 * qualifying grid order, race points, championship standings, record tables or a win image. The
 * static state code selects what paint draws and what keyPressed does, while mode selects which
 * result computeResult derives. beginGame starts a thread running run, which calls
 * RaceCanvas.startRace and waits up to two seconds; it then hands control to the race canvas
 * through resetGame, or computes the result at once if exitRequested is set. Record tables,
 * championship slots and settings are kept in numbered RMS record stores, each holding one record
 * written with DataOutputStream. setSuspended sets the current record table aside while the points
 * table is shown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseScreen implements Runnable {


    /**
     * Points earned per finishing slot, indexed by gridSlot - 1: slot 1 earns 10 and slot 8 earns
     * 1. computeResult relies on every gridSlot being 1 to 8.
     */
    public static final byte[] pointsTable = { 10, 8, 6, 5, 4, 3, 2, 1 };
    /**
     * Fallback best time per track, indexed by trackIndex. It is used when that track's time
     * record store cannot be read.
     */
    public static final int[] defaultScores = { 92200, 74500, 115600, 108700, 96800, 99000, 118400, 117100 };

    /**
     * Screen code read by paint and keyPressed: 0 intro, 1 grid with times, 2 race points, 3
     * championship standings, 4 time records, 5 points records, 6 win image.
     */
    public static int state;
    public static int raceType;
    public static int carClass;
    public static int laps;

    public static int trackIndex;
    /**
     * Set to 0 or 1 from raceType by startGame, and to 2 by keyPressed before the race proper. It
     * is passed to RaceCanvas.startRace, picks intro string 20 + mode, and picks the branch taken
     * in computeResult.
     */
    public static int mode;


    /**
     * Set by the back key during a mode-1 intro. run polls it and ends the intro early.
     */
    public static boolean exitRequested;
    public static boolean resultPending;

    /**
     * Row of the player's new entry in the shown record table, which paint highlights. It is -1
     * while suspended, and equals the table size when the player made no entry.
     */
    public static int selectedIndex;

    /**
     * True once resetGame has handed over to the race canvas, so tick knows to restart it.
     */
    public static boolean gameOver;
    public static boolean suspended;

    /**
     * Eight car names indexed like game.cars. Entry 0 is replaced by the player's name in
     * startGame.
     */
    public static String[] names;

    public static int detailLevel;
    public static boolean mirrorsOn;
    public static boolean autoDetailPending;

    /**
     * Parallel vectors holding the record table: a name and an Integer score at the same index.
     */
    public static Vector recordNames;
    public static Vector recordScores;
    /**
     * Copies of the table, selection and state kept by setSuspended while the points table is
     * shown.
     */
    public static Vector savedRecordNames;
    public static Vector savedRecordScores;
    public static int savedSelectedIndex;
    public static int savedState;

    /**
     * run compares itself against this field, so only the most recently started thread acts.
     * Clearing it in stopThread lets an older intro thread finish its wait without doing anything.
     */
    private static volatile Thread gameThread;
    public static RaceCanvas game;

    public static Image winImage;
    public static Font titleFont = MainCanvas.largeFont;
    public static Font menuFont = MainCanvas.boldFont;
    public static Font listFont = MainCanvas.plainFont;
    public static Font warnFont = MainCanvas.plainFont;

    public static GameScreen instance;

    /**
     * Names come from strings 10 to 17, filled from index 7 down to 0.
     */
    public GameScreen() {
        instance = this;
        names = new String[8];
        for (int i = 7; i >= 0; i--)
            names[i] = ResourceLoader.getString(10 + i);

        game = new RaceCanvas();
        resultPending = false;
        gameOver = false;
        suspended = false;
    }

    /**
     * The intro thread is stopped before the menu takes over, so it cannot push the race canvas
     * afterwards.
     */
    public static final void showState(int newState) {
        stopThread();
        MenuScreen.enter(newState);
    }

    public static final void returnToMenu() {
        resultPending = false;
        showState(0);
    }

    /**
     * With begin false it only stores the settings and resets the cars; accessSlot uses it this
     * way when loading. With begin true, raceType 0 gives mode 0 and any other value gives mode 1,
     * and the intro thread starts.
     */
    public static final void startGame(int newRaceType, String playerName, int newCarClass, int newLaps, int newTrackIndex, boolean begin) {
        resultPending = false;
        gameOver = false;
        raceType = newRaceType;
        names[0] = playerName;
        carClass = newCarClass;
        laps = newLaps;
        trackIndex = newTrackIndex;
        RaceCanvas.resetCars(newCarClass);
        if (begin) {
            if (raceType == 0) {
                mode = 0;
            } else {
                mode = 1;
            }
            beginGame();
            resultPending = true;
        }
    }

    public static final void stopThread() {
        gameThread = null;
        RaceCanvas.stopThread();
    }

    public final void keyPressed(int keyCode) {
        // Keys -6 and -5 advance from the current result screen; key -7 is handled further down as
        // going back.
        if (keyCode == -6 || keyCode == -5) {
            switch (state) {
                case 1:
                    // After the qualifying grid, the race itself starts in mode 2.
                    mode = 2;
                    beginGame();
                    break;
                case 2:
                    // After race points, the time record table is loaded and the player's best
                    // time is entered.
                    state = 4;
                    syncRecords(false);
                    break;
                case 3:
                    // Moves to the next of the eight tracks. After the last track it shows the
                    // points record table instead.
                    trackIndex++;
                    if (trackIndex < 8) {
                        mode = 1;
                        beginGame();
                    } else {
                        state = 5;
                        syncRecords(false);
                    }
                    break;
                case 4:
                    // raceType 0 returns to the menu. raceType 1 shows the win image only for
                    // finishing slot 1. raceType 2 goes on to the championship standings.
                    if (raceType == 0) {
                        returnToMenu();
                    }
                    if (raceType == 1) {
                        if (game.playerCar.gridSlot == 1) {
                            loadWinImage();
                        } else {
                            returnToMenu();
                        }
                    }
                    if (raceType == 2) {
                        state = 3;
                    }
                    break;
                case 5:
                    // Advancing is ignored while the points table is only being viewed during
                    // suspension.
                    if (!suspended) {
                        if (game.playerCar.standing == 1) {
                            loadWinImage();
                        } else {
                            returnToMenu();
                        }
                    }
                    break;
                case 6:
                    returnToMenu();
                    break;
                default:
                    break;
            }
            BaseScreen.pop();
        }

        if (keyCode == -7) {
            switch (state) {
                case 0:
                    // During a mode-1 intro this sets exitRequested, so run computes the result
                    // early. In other modes the key does nothing here.
                    if (mode == 1) {
                        exitRequested = true;
                        BaseScreen.pop();
                        return;
                    }
                    return;
                case 5:
                    // Leaving the suspended points table restores the saved table, selection,
                    // state and menu.
                    if (suspended) {
                        setSuspended(false);
                        return;
                    }
                    break;
                default:
                    break;
            }

            // From the standings, back goes to menu state 2, and from anywhere else to state 0.
            // While suspended nothing happens.
            int target = 0;
            if (state == 3) {
                target = 2;
            }
            if (!suspended) {
                showState(target);
            }
        }
    }

    // Loads the record table for the current state and, when not suspended, inserts the player's result and saves it.
    public static final void syncRecords(boolean save) {
        // These defaults serve the points table (state 5): store "1", the player's total points,
        // and fallback score 79. State 4 switches to a per-track time store: with raceType 1 and
        // track 3 the store is "53" and the fallback is 108700; with raceType 0 it is "103".
        int storeId = 1;
        int value = game.playerCar.points;
        int defaultScore = 79;
        if (state == 4) {
            int bonus = 50;
            if (raceType == 0) {
                bonus = 100;
            }
            storeId = bonus + trackIndex;
            value = game.playerCar.bestTime;
            defaultScore = defaultScores[trackIndex];
        }
        if (!save) {
            // Capacity 9 leaves room for one insertion before the table is cut back to 8.
            recordNames = new Vector(9);
            recordScores = new Vector(9);

            try {
                RecordStore store = RecordStore.openRecordStore(Integer.toString(storeId), false);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // The record is a run of UTF name and int score pairs, read until no bytes remain.
                while (input.available() > 0) {
                    recordNames.addElement(input.readUTF());
                    recordScores.addElement(new Integer(input.readInt()));
                }
                store.closeRecordStore();
            } catch (Exception ex) {
                recordNames.addElement(ResourceLoader.getString(11));
                recordScores.addElement(new Integer(defaultScore));
            }

            // While suspended the table is only viewed, so nothing is inserted or highlighted.
            if (suspended) {
                selectedIndex = -1;
                return;
            }

            int i;
            // Finds the first row the player beats: lower wins in state 4 and higher wins
            // otherwise, and ties go below the existing row. With times 90000 and 95000 and a
            // value of 92000, i ends at 1. If no row is beaten, i equals the table size.
            for (i = 0; i < recordScores.size(); i++) {
                int record = ((Integer) recordScores.elementAt(i)).intValue();
                if (state == 4 ? value >= record : value <= record)
                    continue;
                break;
            }

            selectedIndex = i;

            // Only a place in the top 8 is entered. The recursive call saves to the same storeId,
            // because state has not changed.
            if (i < 8) {
                recordNames.insertElementAt(names[0], i);
                recordScores.insertElementAt(new Integer(value), i);
                if (recordScores.size() > 8) {
                    recordNames.setSize(8);
                    recordScores.setSize(8);
                }
                syncRecords(true);
            }
        }

        if (save) {
            try {
                // The store is created if absent. setRecord fails when record 1 does not exist
                // yet, and addRecord on an empty store then creates it as record 1.
                RecordStore store = RecordStore.openRecordStore(Integer.toString(storeId), true);
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(byteOut);

                for (int i = 0; i < recordScores.size(); i++) {
                    out.writeUTF((String) recordNames.elementAt(i));
                    out.writeInt(((Integer) recordScores.elementAt(i)).intValue());
                }

                byte[] bytes = byteOut.toByteArray();
                try {
                    store.setRecord(1, bytes, 0, bytes.length);
                } catch (Exception ex) {
                    store.addRecord(bytes, 0, bytes.length);
                }
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Writes or reads championship slot store "10 + slot". A write stores a summary line, the race
     * settings, and the standing and points of all eight cars. A read either returns just the
     * summary or restores the whole championship. On success the standings screen is shown. On any
     * failure the result is string 26.
     */
    public static final String accessSlot(int slot, boolean write, boolean returnName) {
        String s = ResourceLoader.getString(26);
        try {
            RecordStore store = RecordStore.openRecordStore(Integer.toString(10 + slot), write);
            if (write) {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(byteOut);

                // The summary reads track name, string 19 with the player's standing, then points
                // followed by string 18. The read path returns this line when returnName is set.
                s = ResourceLoader.getString(2 + trackIndex)
                        .concat(", ")
                        .concat(ResourceLoader.getString(19))
                        .concat(": ")
                        .concat(Integer.toString(game.playerCar.standing))
                        .concat(", ")
                        .concat(Integer.toString(game.playerCar.points))
                        .concat(" ")
                        .concat(ResourceLoader.getString(18));

                out.writeUTF(s);
                out.writeUTF(names[0]);
                out.writeInt(carClass);
                out.writeInt(laps);
                out.writeInt(trackIndex);

                // Written in the same order that the read loop below expects.
                for (int i = 0; i < 8; i++) {
                    out.writeInt(game.cars[i].standing);
                    out.writeInt(game.cars[i].points);
                }

                byte[] bytes = byteOut.toByteArray();
                try {
                    store.setRecord(1, bytes, 0, bytes.length);
                } catch (Exception ex) {
                    store.addRecord(bytes, 0, bytes.length);
                }
            } else {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                s = input.readUTF();
                if (returnName)
                    return s;
                // Java evaluates arguments left to right, so the reads happen in the order
                // written: name, carClass, laps, trackIndex.
                startGame(2, input.readUTF(), input.readInt(), input.readInt(), input.readInt(), false);

                for (int i = 0; i < 8; i++) {
                    game.cars[i].standing = input.readInt();
                    game.cars[i].points = input.readInt();
                }
            }
            store.closeRecordStore();
            // Both a save and a full load end on the championship standings with a result pending.
            state = 3;
            resultPending = true;
            gameOver = false;
            instance.push();
        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * Settings live in store "0" as one record, and the fields must be read in exactly the order
     * they are written. If the read fails, menu and display defaults are applied; the sound and
     * vibration flags keep their current values.
     */
    public static final void accessSettings(boolean write) {
        try {
            RecordStore store = RecordStore.openRecordStore(Integer.toString(0), write);
            if (write) {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(byteOut);
                out.writeBoolean(FeedbackPlayer.soundEnabled);
                out.writeBoolean(FeedbackPlayer.vibrationEnabled);
                out.writeInt(detailLevel);
                out.writeBoolean(mirrorsOn);
                out.writeUTF(MenuScreen.playerName);
                out.writeInt(MenuScreen.raceType);
                out.writeInt(MenuScreen.carClass);
                out.writeInt(MenuScreen.laps);
                out.writeInt(MenuScreen.trackIndex);
                out.writeBoolean(autoDetailPending);

                byte[] bytes = byteOut.toByteArray();
                try {
                    store.setRecord(1, bytes, 0, bytes.length);
                } catch (Exception ex) {
                    store.addRecord(bytes, 0, bytes.length);
                }
            } else {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                FeedbackPlayer.soundEnabled = input.readBoolean();
                FeedbackPlayer.vibrationEnabled = input.readBoolean();
                detailLevel = input.readInt();
                mirrorsOn = input.readBoolean();
                MenuScreen.playerName = input.readUTF();
                MenuScreen.raceType = input.readInt();
                MenuScreen.carClass = input.readInt();
                MenuScreen.laps = input.readInt();
                MenuScreen.trackIndex = input.readInt();
                autoDetailPending = input.readBoolean();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            if (!write) {
                detailLevel = 2;
                mirrorsOn = true;
                autoDetailPending = true;
                MenuScreen.playerName = null;
                MenuScreen.raceType = 1;
                MenuScreen.carClass = 0;
                MenuScreen.laps = 2;
                MenuScreen.trackIndex = 0;
            }
        }
    }

    public static final void setSuspended(boolean suspend) {
        // Suspending saves the table, selection and state, then shows the points table with
        // suspended set, so syncRecords only loads it. Resuming restores them and shows the menu.
        if (suspend) {
            savedRecordNames = recordNames;
            savedRecordScores = recordScores;
            savedSelectedIndex = selectedIndex;
            savedState = state;
            suspended = true;
            state = 5;
            syncRecords(false);
            instance.push();
        } else {
            recordNames = savedRecordNames;
            recordScores = savedRecordScores;
            selectedIndex = savedSelectedIndex;
            state = savedState;
            suspended = false;
            MenuScreen.instance.push();
        }
    }

    /**
     * Sets state 6 and takes image 0 from the "/Win.r" resource. The loader is then released, and
     * winImage keeps the image.
     */
    public static final void loadWinImage() {
        state = 6;
        ResourceLoader.load("/Win.r");
        winImage = ResourceLoader.getImage(0);
        ResourceLoader.release();
    }

    /**
     * Drops menu and record data, marks the race as handed over so tick can restore it, then shows
     * the race canvas and starts its thread.
     */
    public static final void resetGame() {
        MenuScreen.items = null;
        MenuScreen.stack = null;
        recordNames = null;
        recordScores = null;
        savedRecordNames = null;
        savedRecordScores = null;
        gameOver = true;
        game.push();
        game.startThread();
    }

    /**
     * Shows the intro (state 0) and starts a new intro thread. Any earlier thread stops acting
     * once it no longer matches gameThread.
     */
    public static final void beginGame() {
        winImage = null;
        exitRequested = false;
        state = 0;
        instance.push();
        gameThread = new Thread(instance);
        gameThread.start();
    }

    /**
     * Truncates to tenths of a second; minutes wrap at 60. For example, 92200 ms gives 922 tenths,
     * minutes 1 and seconds 32, so the result is "01:32.2".
     */
    public static final String formatTime(int ms) {
        int tenths = ms / 100;
        StringBuffer sb = new StringBuffer(8);
        int minutes = tenths / 600 % 60;
        if (minutes < 10) {
            sb.append("0");
        }
        sb.append(Integer.toString(minutes)).append(":");
        int seconds = tenths / 10 % 60;
        if (seconds < 10) {
            sb.append("0");
        }
        sb.append(Integer.toString(seconds)).append(".").append(Integer.toString(tenths % 10));
        return sb.toString();
    }

    /**
     * Clears the 176 by 220 area, sets the default title and soft labels, lets the chosen state
     * override them, and draws the bars last.
     */
    public final void paint(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, 0, 176, 220);

        g.setFont(menuFont);
        g.setColor(-256);
        MenuScreen.title = ResourceLoader.getString(2 + trackIndex);
        MenuScreen.leftLabel = ResourceLoader.getString(56);
        MenuScreen.rightLabel = ResourceLoader.getString(55);

        switch (state) {
            case 0:
                MenuScreen.leftLabel = "";
                MenuScreen.rightLabel = "";
                g.setFont(titleFont);
                g.setColor(-1);
                g.drawString(ResourceLoader.getString(20 + mode), 88, 99, 17);
                // A mode-1 intro shows either a notice after an exit request, or a right label
                // offering the exit.
                if (mode == 1) {
                    if (exitRequested) {
                        g.setFont(warnFont);
                        g.setColor(-3092272);
                        g.drawString(ResourceLoader.getString(58), 88, 125, 17);
                    } else {
                        MenuScreen.rightLabel = ResourceLoader.getString(57);
                    }
                }
                break;

            case 1:
                g.drawString(ResourceLoader.getString(28), 88, 28, 17);
                g.setFont(listFont);
                // Each row is placed by slot at y = 48 + 19 * (slot - 1), so slot 1 is at 48 and
                // slot 8 at 181. The player (index 0) is drawn last and always shown, clamped to
                // row 8. Any other car in row 8 is skipped when the player is on or clamped to
                // that row.
                for (int i = 7; i >= 0; i--) {
                    int slot = game.cars[i].gridSlot;
                    if (i == 0) {
                        g.setColor(-28528);
                        if (slot > 8) slot = 8;
                    } else {
                        g.setColor(-1);
                        if (slot > 8 || slot == 8 && game.cars[0].gridSlot >= 8) continue;
                    }
                    int y = 48 + 19 * (slot - 1);
                    g.drawString(Integer.toString(game.cars[i].gridSlot), 4, y, 20);
                    g.drawString(names[i], 18, y, 20);
                    g.drawString(formatTime(game.cars[i].displayTime), 172, y, 24);
                }
                break;

            case 2:
                g.drawString(ResourceLoader.getString(29), 88, 28, 17);
                g.setFont(listFont);
                // Same layout as the grid, showing the points earned in this race.
                for (int i = 7; i >= 0; i--) {
                    int slot = game.cars[i].gridSlot;
                    if (i == 0) {
                        g.setColor(-28528);
                        if (slot > 8) slot = 8;
                    } else {
                        g.setColor(-1);
                        if (slot > 8 || slot == 8 && game.cars[0].gridSlot >= 8) continue;
                    }
                    int y = 48 + 19 * (slot - 1);
                    g.drawString(Integer.toString(game.cars[i].gridSlot), 4, y, 20);
                    g.drawString(names[i], 18, y, 20);
                    g.drawString(Integer.toString(game.cars[i].racePoints).concat(" ").concat(ResourceLoader.getString(18)), 172, y, 24);
                }
                break;

            case 3:
                g.drawString(ResourceLoader.getString(30), 88, 28, 17);
                g.setFont(listFont);
                // Same layout, ordered by championship standing and showing total points.
                for (int i = 7; i >= 0; i--) {
                    int place = game.cars[i].standing;
                    if (i == 0) {
                        g.setColor(-28528);
                        if (place > 8) place = 8;
                    } else {
                        g.setColor(-1);
                        if (place > 8 || place == 8 && game.cars[0].standing >= 8) continue;
                    }
                    int y = 48 + 19 * (place - 1);
                    g.drawString(Integer.toString(game.cars[i].standing), 4, y, 20);
                    g.drawString(names[i], 18, y, 20);
                    g.drawString(Integer.toString(game.cars[i].points).concat(" ").concat(ResourceLoader.getString(18)), 172, y, 24);
                }
                MenuScreen.rightLabel = ResourceLoader.getString(51);
                break;

            case 4:
                int messageId = 31;
                if (raceType == 0) {
                    messageId = 32;
                }
                g.drawString(ResourceLoader.getString(messageId), 88, 28, 17);
                g.setFont(listFont);
                // Rows follow table order, and the player's new entry is highlighted.
                for (int i = 0; i < recordScores.size(); i++) {
                    g.setColor(-1);
                    if (i == selectedIndex) {
                        g.setColor(-28528);
                    }
                    int y = 48 + 19 * i;
                    g.drawString(Integer.toString(i + 1), 4, y, 20);
                    g.drawString((String) recordNames.elementAt(i), 18, y, 20);
                    g.drawString(formatTime(((Integer) recordScores.elementAt(i)).intValue()), 172, y, 24);
                }
                break;

            case 5:
                MenuScreen.title = ResourceLoader.getString(0);
                g.drawString(ResourceLoader.getString(43), 88, 28, 17);
                g.setFont(listFont);
                for (int i = 0; i < recordScores.size(); i++) {
                    g.setColor(-1);
                    if (i == selectedIndex) {
                        g.setColor(-28528);
                    }
                    int y = 48 + 19 * i;
                    g.drawString(Integer.toString(i + 1), 4, y, 20);
                    g.drawString((String) recordNames.elementAt(i), 18, y, 20);
                    g.drawString(((Integer) recordScores.elementAt(i)).toString()
                            .concat(" ")
                            .concat(ResourceLoader.getString(18)), 172, y, 24);
                }
                // The suspended view hides the left label and offers string 49 on the right.
                if (suspended) {
                    MenuScreen.leftLabel = "";
                    MenuScreen.rightLabel = ResourceLoader.getString(49);
                }
                break;

            case 6:
                MenuScreen.title = ResourceLoader.getString(33);
                g.drawImage(winImage, 88, 45, 17);
                break;
        }

        MenuScreen.drawBars(g);
    }

    /**
     * Runs the intro on gameThread. It starts the race setup, then polls for an early exit for up
     * to two seconds.
     */
    public final void run() {
        long startTime = System.currentTimeMillis();

        RaceCanvas.startRace(mode, laps, trackIndex);
        // Show the intro for two seconds unless the player cancels it.
        do {
            try {
                synchronized (this) {
                    Thread.yield();
                }
            } catch (Exception ex) {
            }
            // Only the current thread reacts. An early exit shows the result without handing over
            // to the race canvas.
            if (exitRequested && Thread.currentThread() == gameThread) {
                computeResult();
                BaseScreen.pop();
                if (Thread.currentThread() == gameThread) gameThread = null;
                return;
            }
        } while (System.currentTimeMillis() - startTime < 2000L);

        // If the wait completes and this is still the current thread, control goes to the race
        // canvas.
        if (Thread.currentThread() == gameThread) {
            resetGame();
            gameThread = null;
        }
    }

    /**
     * Mode 0 enters the best time in the time records; mode 1 orders the grid by time; mode 2
     * awards points and ranks the standings. It then clears gameOver and shows this screen.
     */
    public static final void computeResult() {
        int bestIndex;

        if (mode == 0) {
            state = 4;
            syncRecords(false);
        }

        if (mode == 1) {
            state = 1;
            // Zero marks a car as not yet placed.
            for (int i = 7; i >= 0; i--)
                game.cars[i].gridSlot = 0;

            // Fill slots from last to first: cars without a time, then the slowest times.
            bestIndex = 0;
            // Places slots from 8 down to 1. Each pass takes the first unplaced car found
            // (scanning from index 7) with displayTime 0, or else the unplaced car with the
            // largest time. For example, if car 5 has time 0 and car 2 has the slowest time, car 5
            // gets slot 8 and car 2 gets slot 7. Ties go to the higher index.
            for (int rank = 8; rank > 0; rank--) {
                int bestValue = -1;
                for (int i = 7; i >= 0; i--) {
                    int effective = game.cars[i].displayTime;
                    if (game.cars[i].gridSlot == 0 && (effective > bestValue || effective == 0)) {
                        bestValue = effective;
                        bestIndex = i;
                        if (effective == 0) break;
                    }
                }
                game.cars[bestIndex].gridSlot = rank;
            }
        }

        if (mode == 2) {
            state = 2;
            // Award points by finishing slot, then rank by accumulated points.
            for (int i = 7; i >= 0; i--) {
                Racer racer = game.cars[i];
                // racePoints holds this race's award, and points accumulates across races.
                // Standing 0 marks a car as not yet ranked.
                byte bonus = pointsTable[racer.gridSlot - 1];
                racer.racePoints = bonus;
                racer.points += bonus;
                racer.standing = 0;
            }

            bestIndex = 0;
            // Each rank goes to the unranked car with the most points. Scanning from index 0 with
            // a strict comparison, the lower index wins ties, so the player wins ties.
            for (int rank = 1; rank <= 8; rank++) {
                int bestValue = -1;
                for (int i = 0; i < 8; i++) {
                    int points = game.cars[i].points;
                    if (game.cars[i].standing == 0 && points > bestValue) {
                        bestValue = points;
                        bestIndex = i;
                    }
                }
                game.cars[bestIndex].standing = rank;
            }
        }

        gameOver = false;
        instance.push();
    }

    /**
     * Resumes after an interruption: rebuild the race if it was handed over, leave suspension,
     * restart the intro if it was showing, or else just show this screen again.
     */
    public static final void tick() {
        if (gameOver) {
            resetGame();
            return;
        }

        if (suspended) {
            setSuspended(false);
        }

        if (state == 0) {
            beginGame();
        } else {
            instance.push();
        }
    }
}
