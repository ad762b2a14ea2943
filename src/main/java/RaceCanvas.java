/*
 * Runs a pseudo-3D racing screen. A game loop thread measures each frame and steps a countdown,
 * racing and finish phase machine. During the racing phases it turns latched key input into
 * steering and throttle for the player, steps the other racers and ranks them. The drawing code
 * projects per-row road geometry, roadside objects, cars, a minimap, HUD digits and rear-view
 * mirrors from one shared set of static fields. The constructor has to run first, because it loads
 * sprites, the sine table, the track tables and the sky texture tables. startRace then loads one
 * track and fills the sky buffer before the loop thread is started.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends BaseScreen implements Runnable {

    /* ── Track and road data ── */
    public static final short[][] trackPresets = {
        {0, 97, 240, 240, 240, 240},
        {64, 64, 224, 240, 240, 240},
        {48, 96, 192, 224, 224, 224},
        {32, 64, 96, 224, 224, 224},
        {52, 29, 118, 240, 240, 240},
        {64, 64, 80, 224, 224, 224},
        {100, 40, 240, 240, 240, 240},
        {0, 96, 160, 240, 240, 240}
    };
    /**
     * One ARGB colour per track index; loadTrack copies the entry into roadColor, and drawRoad
     * fills every road row with it before curbs and asphalt go on top.
     */
    public static final int[] groundColors = {
        -15552480, -12546048, -1915488, -13078472,
        -5598347, -8355840, -3092272, -12550016
    };
    /**
     * Curve magnitudes indexed by the low three bits of each packed track nibble in loadTrack; bit
     * 3 of the nibble makes the value negative.
     */
    public static final byte[] curveSteps = {0, 10, 15, 20, 30, 45, 60, 90};

    public static short[] currentTrackPreset;
    /**
     * Segments are 2560 units long, so trackLength is this count times 2560, and segmentPeriod is
     * the number of minimap points at three per segment.
     */
    public static int segmentCount;
    public static int segmentPeriod;
    public static int trackLength;
    /**
     * Holds segmentCount entries followed by copies of the first 8, so lookups up to two segments
     * ahead of the player (position + 5120) near the end of a lap read wrapped curvature without a
     * modulo.
     */
    public static byte[] roadCurves;
    /**
     * Minimap pixel coordinates, three points per segment; a track position divided by 853 (about
     * 2560 / 3) gives the point index.
     */
    public static byte[] minimapX;
    public static byte[] minimapY;

    /* ── Car sprites and registry ── */
    public static final byte[] carScaleWidths = {90, 74, 60, 46, 32, 22, 14, 10};
    /**
     * Paired with carScaleWidths by scale index, 0 being the largest; drawFrame picks the first
     * index whose width is not above the projected width 44000 / d, and uses this height to stand
     * the sprite on the road edge row.
     */
    public static final byte[] carHeights = {43, 35, 29, 22, 15, 11, 7, 5};
    /**
     * drawFrame compares the absolute projected tangent with these: above 114 selects frame 2,
     * above 54 frame 1, otherwise frame 0.
     */
    public static final byte[] carTurnThresholds = {54, 114};
    /**
     * Frame widths per [scale][frame]; loadImages cuts the three frames side by side from each car
     * sheet with these widths, and frames 3 to 5 reuse them as mirror images.
     */
    public static final byte[][] carWidths = {
        {90, 88, 103}, {74, 71, 84}, {60, 60, 72},
        {46, 46, 55}, {32, 32, 38}, {22, 25, 29},
        {14, 16, 19}, {10, 12, 14}
    };
    /**
     * Rear-view car sizes; drawFrame picks the first index whose width is not above 10560 / d,
     * stopping at index 5.
     */
    public static final byte[] mirrorCarWidths = {46, 34, 24, 16, 10, 6};
    public static final byte[] mirrorCarHeights = {22, 17, 12, 8, 5, 3};
    /**
     * Roadside sign sizes per scale, chosen from 40000 / d; loadImages cuts the sign images side
     * by side using these widths.
     */
    public static final byte[] signWidths = {70, 54, 40, 30, 24, 18, 14, 10};
    public static final byte[] signHeights = {28, 21, 16, 12, 10, 7, 6, 4};
    /**
     * Turn signs are square, so one size serves as width and height; the scale comes from 16000 /
     * d.
     */
    public static final byte[] turnSignSizes = {28, 22, 16, 12, 10, 8, 6, 4};

    /**
     * cars[0] is the player; the other seven are stepped by stepAi and drawn only when gameMode is
     * 2.
     */
    public static Racer[] cars;
    public static Racer playerCar;
    /**
     * Only values 1 and 2 change behaviour in this class: 1 runs a single lap after pre-running
     * cars[1], and 2 races all eight cars.
     */
    public static int gameMode;

    /**
     * Indexed [scale][laneIndex][frame], where frames 3 to 5 are horizontal mirrors of frames 0 to
     * 2.
     */
    public static Image[][][] carSprites;
    public static Image[][] mirrorCars;
    public static Image[] signImages;
    public static Image[] turnSigns;

    /* Per-frame view buffers */
    public static int scrollOffset;
    public static int roadColor;
    /**
     * Set to gradient entry 32 in buildSkyGradient and used to fill the sky half of the mirror
     * buffer.
     */
    public static int skyColor;
    /**
     * 176 by 116 ARGB pixels, one row after another; renderFrame fills it and drawFrame blits it
     * at the top left.
     */
    public static int[] frameBuffer;
    /**
     * For each of the 116 sky rows, 88 texture column indices (0 to 127); renderFrame uses each
     * index for the left half and the mirrored right half.
     */
    public static byte[][] textureRows;
    /**
     * Per-row texture offset in 8.8 fixed point; added to scrollOffset it chooses which
     * textureLookup row a screen row shows, which gives the perspective scroll.
     */
    public static int[] rowOffsets;
    /**
     * 128 texture rows of 256 colours, the second half of each row copying the first, so baseLeft
     * plus a column index (up to 254) never leaves the row.
     */
    public static int[][] textureLookup;

    /* Per-row road geometry, filled by drawRoad */
    public static int[] roadLeft;
    /**
     * All per-row geometry arrays have 34 entries, the row count of the main road; the mirror road
     * uses only its first 7.
     */
    public static int[] roadRight;
    public static int[] curbLeft;
    public static int[] curbRight;
    public static int[] lineLeft;
    public static int[] lineRight;
    /**
     * -1 marks a row with no checker; 0 or 1 picks which cell parity is filled on a start/finish
     * row.
     */
    public static byte[] finishPattern;
    /**
     * True on rows in odd 256-unit blocks; these rows get a centre line and, on curved segments,
     * red curbs.
     */
    public static boolean[] stripeRows;
    public static boolean[] curbRedRows;

    /* Generated textures */
    public static byte[][] heightMap;

    /* HUD images */
    public static final byte[] gearIconWidths = {42, 47, 52, 54, 57};
    /**
     * Widths of the gearStripHeights images, each cut 14 pixels tall; with gearIconOffsets they
     * place those images inside the side strips.
     */
    public static final byte[] gearIconHeights = {1, 7, 15, 20, 26};
    public static final byte[] gearIconOffsets = {0, 38, 35, 30, 26};
    /**
     * drawFrame compares steerAngle >> 8 with these from the top down; for example a value of 10
     * passes 6 and gives level 3, while -20 passes none and gives level 0.
     */
    public static final byte[] steerThresholds = {-18, -6, 6, 18};
    /**
     * Left-side x positions of the leftGearIcons images, one per level.
     */
    public static final byte[] digitOffsets = {49, 44, 44, 34, 29};
    /**
     * Heights of the leftGearIcons images; drawFrame draws each at y = 220 minus this value, so
     * their bottoms line up at 220.
     */
    public static final byte[] digitRowOffsets = {6, 16, 28, 41, 52};
    /**
     * Widths of the leftGearIcons images, used when cutting the mirrored copies and when placing
     * them against the right screen edge.
     */
    public static final byte[] xOffsets = {20, 25, 23, 35, 48};
    /**
     * Five level images at 0 to 4, with horizontal mirrors at 5 to 9 for the right side of the
     * screen.
     */
    public static Image[] gearStripImages;
    public static Image[] gearStripHeights;
    public static Image[] leftGearIcons;
    public static Image needleImage;
    public static Image speedometerImage;
    public static Image[] turnArrows;
    public static Image[] sharpTurnArrows;
    public static Image[] scoreDigits;
    public static Image[] speedDigits;
    public static Image speedHudImage;
    public static Image minimapImage;
    public static Image dashboardImage;
    public static Image mirrorBuffer;
    public static Graphics mirrorGraphics;
    public static Font hudFont = Fonts.small;

    /* Control inputs — accelerate/decelerate and left/right steer separately. */
    public static int steerInput;
    /**
     * Latched by a press and cleared after each player update, so a press and release that both
     * land between two updates still moves the car once; steerInput tracks the held state.
     */
    public static int steerPending;
    public static int throttleInput;
    public static int throttlePending;
    /**
     * Setting this makes the loop zero raceTimer at the end of the frame, so the next phase starts
     * its timer at zero and its raceTimer == 0 sound check fires once.
     */
    public static boolean raceStarted;

    /* Race state */
    public static boolean showSkyline;
    /**
     * Length of the last frame in seconds as 16.16 fixed point, (frameTime << 16) / 1000; 50 ms
     * gives 3276.
     */
    public static int frameFactor;
    /**
     * The player's lastPos from the previous updateRaceState call; the difference from it is the
     * distance moved this frame.
     */
    public static int lastPosition;
    /**
     * Milliseconds since the previous loop pass, capped at 300 so one slow frame cannot make a
     * huge step.
     */
    public static int frameTime;
    /**
     * Y of the side strip images; it is 146, or is pushed down by 1 or 2 pixels while flagState is
     * non-zero.
     */
    public static int hudY;
    public static int raceLaps;
    /**
     * Phase machine in run: 0 wait, 1 to 3 countdown, 4 racing, 5 coasting after finish, 6 closing
     * delay.
     */
    public static int phase;
    public static int lastCheckX;
    /**
     * 0 when idle; -1 while the HUD shake is on, until the player has moved resetDist from
     * lastCheckX.
     */
    public static int flagState;

    /**
     * Sign gives the turn direction and magnitude 2 selects the sharp-turn arrow; it is set only
     * when a turn gets stronger in its own direction.
     */
    public static int turnIndicator;
    /**
     * Top-to-bottom slide of the turn arrow: it grows to 88 while a turn is fresh and shrinks
     * back; -1 hides the arrow.
     */
    public static int steerPosition;
    public static int turnState;
    public static int timeSinceTurn;
    /**
     * Milliseconds spent in the current phase; run zeroes it on each phase change.
     */
    public static int raceTimer;

    /* Background and engine resources */
    public static Image backdropImage;
    /**
     * 225 entries in 1/256 units: entries 0 to 179 cover angle indices 0 to 179 one by one, and
     * entries 180 to 224 cover indices 180 to 359 at a quarter of the resolution.
     */
    private static short[] sineTable;
    private static Random random;

    /**
     * The run loop keeps going only while its own thread is this one, so replacing or clearing the
     * field ends an old loop after its current frame.
     */
    private static volatile Thread gameThread;

    /**
     * Parallel stacks of object kind and distance ahead, kept in ascending distance so drawing
     * from the top down paints far objects first. Kinds: 0 to 7 car index, 8 finish gate, 9
     * straight-road signs, 10 or negative turn signs.
     */
    public static IntStack objectKinds;
    public static IntStack objectDistances;

    /* Track tables, one entry per track */
    public static byte[][] previewData;
    /**
     * Per-track packed data: curves two nibbles per byte, minimap start and steps, and a preview
     * block read in loadTrackData.
     */
    public static byte[][] curveData;
    public static byte[][] minimapData;
    public static short[] segmentLengths;

    /**
     * The order matters: images and the sine table come first, then the track tables, then the
     * random source and the buffers; textureLookup must exist before buildSkyGradient fills it.
     */
    public RaceCanvas() {
        loadImages();
        sineTable = new short[225];
        ResourceLoader.openSection(14);
        for (int i = 0; i < 225; i++) sineTable[i] = (short)ResourceLoader.readUnsignedByte();
        loadTrackData();
        random = new Random();
        // 68 by 14 off-screen image holding both mirrors side by side; drawFrame shows the left
        // and right 34 columns in separate clips.
        mirrorBuffer = Image.createImage(68, 14);
        mirrorGraphics = mirrorBuffer.getGraphics();
        textureLookup = new int[128][256];
        frameBuffer = new int[20416];
        buildTextures();
        // cars[0] becomes the player right after the array is filled.
        cars = new Racer[8];
        for (int i = 7; i >= 0; i--) cars[i] = new Racer(i);
        playerCar = cars[0];
        roadLeft = new int[34];
        roadRight = new int[34];
        finishPattern = new byte[34];
        stripeRows = new boolean[34];
        lineLeft = new int[34];
        lineRight = new int[34];
        curbLeft = new int[34];
        curbRight = new int[34];
        curbRedRows = new boolean[34];
        objectKinds = new IntStack(20);
        objectDistances = new IntStack(20);
    }

    /**
     * Works out how far ahead (or, when backward, how far behind the look-ahead point) a track
     * position lies, wrapping across the lap end by adding trackLength. It then inserts the
     * position into the sorted stacks if it lies between 32 and maxDist. The forward limit 5120 is
     * the distance of the top road row, and the backward limit 2561 that of the top mirror row.
     */
    public static final void addVisibleObject(int kind, int distance, boolean backward) {
        int rel;
        int maxDist;
        if (!backward) {
            rel = distance - playerCar.position;
            maxDist = 5120;
        } else {
            rel = playerCar.lookAhead - distance;
            maxDist = 2561;
        }
        if (rel < 0) rel += trackLength;
        if (rel <= maxDist && rel >= 32) {
            // keep the stacks sorted by distance
            int slot;
            // Walks down from the top past entries with an equal or larger distance. With [100,
            // 300] and rel 200 it stops at slot 0, and the slot after it, 1, gives [100, 200,
            // 300]; a tie goes before the existing equal entry.
            for (slot = objectKinds.top - 1; slot >= 0 && rel <= objectDistances.items[slot]; slot--) {}
            slot++;
            objectKinds.insertAt(kind, slot);
            objectDistances.insertAt(rel, slot);
        }
    }

    /**
     * Gives 0 when max is 0, which midpointHeight and updateRaceState depend on; otherwise the
     * absolute random value modulo max, so positive inputs give values below max.
     */
    public static final int randomInt(int max) {
        if (max == 0) return 0;
        return Math.abs(random.nextInt()) % max;
    }

    public static final void resetCars(int carClass) {
        for (int i = 7; i >= 0; i--) cars[i].initRace(carClass);
    }

    /**
     * Only ranks cars in mode 2. Cars that have finished get the first places in ascending
     * displayTime. The rest follow in descending lastPos, and a tie keeps the lower car index
     * first. For example, finish times 50000 and 52000 take places 1 and 2, and the car furthest
     * along the track takes 3.
     */
    private static void assignPositions() {
        if (gameMode != 2) return;
        for (int i = 7; i >= 0; i--) cars[i].gridSlot = 0;
        int order = 1;
        int best = 0;
        while (order <= 8) {
            int bestDisplay = Integer.MAX_VALUE;
            for (int i = 0; i < 8; i++) {
                Racer car = cars[i];
                if (car.gridSlot != 0 || !car.raceOver) continue;
                int t = car.displayTime;
                if (t < bestDisplay) { bestDisplay = t; best = i; }
            }
            // No unranked finished car is left, so the second loop ranks the cars still running.
            if (bestDisplay == Integer.MAX_VALUE) break;
            cars[best].gridSlot = order++;
        }
        while (order <= 8) {
            int bestProgress = -1;
            for (int i = 0; i < 8; i++) {
                Racer car = cars[i];
                if (car.gridSlot != 0) continue;
                int p = car.lastPos;
                if (p > bestProgress) { bestProgress = p; best = i; }
            }
            if (bestProgress < 0) return;
            cars[best].gridSlot = order++;
        }
    }

    /**
     * AI steps run before the player update, and ranking runs after both, so places reflect this
     * frame's movement.
     */
    private static void updateCarsInput() {
        if (gameMode == 2) {
            for (int i = 7; i >= 0; i--) {
                if (i != 0) cars[i].stepAi();
            }
        }
        // Held and latched inputs are ORed, so a tap released before this update still gives 1 or
        // -1.
        playerCar.applySteering(steerInput | steerPending, throttleInput | throttlePending);
        steerPending = 0;
        throttlePending = 0;
        assignPositions();
    }

    /**
     * Called once per frame after the cars move. It drives the random HUD shake, the timing of the
     * side-strip overlay, and the turn-warning arrow from the curvature two segments ahead.
     */
    public static final void updateRaceState() {
        int prev = playerCar.lastPos;

        int threshold, interval, resetDist, shake;
        // A lateral position within ±896, the road half-width used by drawRoad, counts as on the
        // road; off it the shake starts at lower speed, more often, and is shorter and stronger.
        if (Math.abs(playerCar.lateralPos) <= 896) {
            threshold = 704; interval = 1408; resetDist = 469; shake = 1;
        } else {
            threshold = 201; interval = 268; resetDist = 134; shake = 2;
        }
        if (flagState == 0) {
            if (playerCar.velocity >= threshold && prev - lastPosition != 0) {
                // The chance of a shake is about distance moved over interval. Moving 100 units on
                // the road gives randomInt(14), so 1 in 14. Moving more than interval makes the
                // quotient 0, and randomInt(0) returns 0, so the shake fires at once.
                if (randomInt(interval / (prev - lastPosition)) == 0) {
                    flagState = -1;
                    lastCheckX = prev;
                }
            }
        } else {
            if (prev - lastCheckX >= resetDist) {
                flagState = 0;
                lastCheckX = prev;
            }
        }
        hudY = 146;
        if (flagState != 0) hudY = 146 + shake;

        showSkyline = false;
        // True within the first 65 units of each 256-unit block, or when a block boundary was
        // crossed since the last frame. Moving from 600 to 640 gives 128 and 512, so it stays
        // false; moving from 500 to 700 crosses 512 and sets it.
        if (prev % 256 <= 64 || prev - prev % 256 > lastPosition) {
            showSkyline = true;
        }
        lastPosition = prev;

        // Looks two segments (5120 units) ahead; this can reach past segmentCount, which the
        // copied tail of roadCurves covers.
        int seg = (playerCar.position + 5120) / 2560;
        int curve = Math.abs(roadCurves[seg]);
        int newTurn = 0;
        if (curve >= 20) {
            newTurn = 1;
            if (curve >= 46) newTurn = 2;
        }
        if (roadCurves[seg] < 0) newTurn = -newTurn;
        if (newTurn != turnState) {
            // Only a move to a stronger turn in the new turn's direction restarts the arrow. For
            // example 0 to 1, -1 to 1 or 1 to 2 do; 2 to 1 or a move back to 0 only record
            // turnState.
            if (newTurn > 0 && newTurn > turnState || newTurn < 0 && newTurn < turnState) {
                turnIndicator = newTurn;
                timeSinceTurn = 0;
            }
            turnState = newTurn;
        }
        // 264 pixels per second scaled by the frame length: a 50 ms frame (frameFactor 3276) moves
        // the arrow 13 pixels.
        int timeScale = 264 * frameFactor >> 16;
        if (timeSinceTurn >= 3000) {
            steerPosition -= timeScale;
            if (steerPosition < 0) steerPosition = -1;
        } else if (steerPosition < 88) {
            steerPosition += timeScale;
            if (steerPosition > 88) steerPosition = 88;
        }
        timeSinceTurn += frameTime;
    }

    /**
     * Integrates curvature over [from, from + length] scaled by 256: whole segments from startSeg
     * to endSeg - 1, minus the part of startSeg before from, plus the part of endSeg up to to. For
     * example, from 1280 with length 2560 over curves 10 and 20 gives 2560 - 1280 + 2560 = 3840,
     * which is 256 × (5 + 10).
     */
    public static final int roadTurnBetween(int from, int length) {
        int to = from + length;
        int startSeg = from / 2560;
        int endSeg = to / 2560;
        int diff = 0;
        for (int i = startSeg; i < endSeg; i++) diff += roadCurves[i];
        return (diff << 8) - (from - startSeg * 2560 << 8) * roadCurves[startSeg] / 2560
                      + (to - endSeg * 2560 << 8) * roadCurves[endSeg] / 2560;
    }

    /**
     * Forward, it returns the lateral offset of the road centre at the given distance ahead,
     * relative to the car. It starts from the car's lateral position and heading, steps segment by
     * segment, and adds each stretch's drift using the sine of the mid-stretch angle. Backward, it
     * starts from the offset and heading 448 units ahead and walks segments down from the
     * look-ahead point.
     */
    private static int distanceAlongRoad(int distance, boolean backward) {
        if (!backward) {
            int x = -playerCar.lateralPos;
            int angle = playerCar.steerOffset;
            int endDist = playerCar.position + distance;
            int lastSeg = endDist / 2560;
            // Only the first stretch starts part way into a segment; distInSeg is zeroed after it,
            // and only the last stretch ends short of 2560.
            int distInSeg = playerCar.position - playerCar.segment * 2560;
            int currentSegLen = 2560;
            for (int seg = playerCar.segment; seg <= lastSeg; seg++) {
                if (seg == lastSeg) currentSegLen = endDist - lastSeg * 2560;
                int heightDelta = currentSegLen - distInSeg;
                int turn = roadCurves[seg] * heightDelta / 10;
                // Using the angle half way through the stretch's turn makes the sum approximate
                // the arc better than using the starting angle.
                x -= heightDelta * sine(angle - (turn >> 1)) >> 8;
                angle -= turn;
                distInSeg = 0;
            }
            return x;
        }
        int totalHeightDelta = distanceAlongRoad(448, false);
        int sightDist = playerCar.lookAhead;
        // Shifting a small look-ahead value up by one lap keeps startDist and the segment indexes
        // non-negative; the copied tail of roadCurves covers the extra segments.
        if (sightDist < 20480) sightDist += trackLength;
        int seg = sightDist / 2560;
        int tempAngle = playerCar.steerOffset - roadTurnBetween(playerCar.position, 448);
        int startDist = sightDist - distance;
        int segOffset = startDist / 2560;
        int farSegLen = sightDist - seg * 2560;
        int segLen = 0;
        while (seg >= segOffset) {
            if (seg == segOffset) segLen = startDist - segOffset * 2560;
            int delta = farSegLen - segLen;
            int turn = roadCurves[seg] * delta / 10;
            totalHeightDelta += delta * sine(tempAngle + (turn >> 1)) >> 8;
            tempAngle += turn;
            farSegLen = 2560;
            seg--;
        }
        return totalHeightDelta;
    }

    /**
     * Two separate switches let the number keys 1, 3, 7 and 9 set steering and throttle together.
     * For example '3' gives steer 1 and throttle 1. Releasing any steering key zeroes steerInput
     * even if the other direction is still held.
     */
    private static void handleKey(int keyCode, boolean pressed) {
        switch (keyCode) {
            case -4:
            case '3':
            case '6':
            case '9':
                if (pressed) {
                    steerInput = 1;
                    steerPending = 1;
                } else {
                    steerInput = 0;
                }
                break;

            case -3:
            case '1':
            case '4':
            case '7':
                if (pressed) {
                    steerInput = -1;
                    steerPending = -1;
                } else {
                    steerInput = 0;
                }
                break;
        }
        switch (keyCode) {
            case -1:
            case '1':
            case '2':
            case '3':
                if (pressed) {
                    throttleInput = 1;
                    throttlePending = 1;
                } else {
                    throttleInput = 0;
                }
                return;

            case -2:
            case '7':
            case '8':
            case '9':
                if (pressed) {
                    throttleInput = -1;
                    throttlePending = -1;
                } else {
                    throttleInput = 0;
                }
                return;
        }
    }

    /**
     * The angle is scaled by 1/64 into a table index and the result is odd-symmetric. For example
     * 640 gives sineTable[10], 12800 gives sineTable[185] (index 200 read at 135 + 50), and -640
     * gives -sineTable[10]. An index of 360 or more falls through to ±256.
     */
    public static final int sine(int angle) {
        int result = 256;
        int index = angle >> 6;
        if (angle < 0) index = -index;
        if (index < 180) {
            result = sineTable[index];
        } else if (index < 360) {
            result = sineTable[135 + (index >> 2)];
        }
        if (angle < 0) result = -result;
        return result;
    }

    /**
     * Unpacks one track's curves and minimap, draws the minimap image, and loads its backdrop. It
     * needs loadTrackData to have run, and buildSkyGradient depends on the currentTrackPreset it
     * sets.
     */
    public static final void loadTrack(int trackIndex) {
        segmentCount = segmentLengths[trackIndex];
        trackLength = segmentCount * 2560;
        segmentPeriod = segmentCount * 3;
        currentTrackPreset = trackPresets[trackIndex];
        roadColor = groundColors[trackIndex];
        roadCurves = new byte[segmentCount + 8];
        int packed = 0;
        for (int i = 0; i < segmentCount; i++) {
            // Curves are two nibbles per byte, low nibble first; an even index loads a new byte
            // and the shift after each use moves the high nibble down.
            if (i % 2 == 0) packed = curveData[trackIndex][i / 2];
            // (packed >> 2 & 2) is 2 exactly when nibble bit 3 is set, so the factor is -1 or 1.
            // Nibble 0xB gives curveSteps[3] = 20 with the sign flipped, -20.
            roadCurves[i] = (byte)(curveSteps[packed & 7] * (1 - (packed >> 2 & 2)));
            if (i < 8) roadCurves[segmentCount + i] = roadCurves[i];
            packed >>= 4;
        }
        minimapX = new byte[segmentCount * 3];
        minimapY = new byte[segmentCount * 3];
        minimapX[0] = (byte)(minimapData[trackIndex][0] + 1);
        minimapY[0] = (byte)(minimapData[trackIndex][1] + 1);
        int step = 0;
        for (int i = 1; i < minimapX.length; i++) {
            if (i % 2 != 0) step = minimapData[trackIndex][2 + i / 2];
            // Each step nibble gives dx from bits 0 to 1 and dy from bits 2 to 3, as (b & 1) - (b
            // & 2): 0 → 0, 1 → 1, 2 → -2, 3 → -1. The first step uses the low nibble of byte 2,
            // and odd indexes fetch the next byte.
            minimapX[i] = (byte)(minimapX[i - 1] + (step & 1) - (step & 2));
            minimapY[i] = (byte)(minimapY[i - 1] + (step >> 2 & 1) - (step >> 2 & 2));
            step >>= 4;
        }
        // 60 by 44 ARGB map; entries left at 0 have zero alpha, so with processAlpha on they stay
        // transparent.
        int[] pixels = new int[2640];
        for (int i = 2639; i >= 0; i--) pixels[i] = 0;
        for (int i = 0; i < segmentCount * 3; i++) pixels[minimapY[i] * 60 + minimapX[i]] = -16777216;
        byte startX = minimapX[0];
        byte startY = minimapY[0];
        int dirX = minimapX[1] - startX;
        int dirY = minimapY[1] - startY;
        // Draws five pixels across the start point at right angles to the track's first step, the
        // two fills together making the bar: with a vertical first step (dirX 0) the first fill
        // spreads along the row and the second repeats the centre pixel.
        for (int i = 2; i >= -2; i--) {
            try {
                pixels[startY * 60 + startX + i * dirY] = -1;
                pixels[(startY + i * dirX) * 60 + startX] = -1;
            } catch (Exception e) {
                // start line marks may fall outside the map
            }
        }
        // A one-pixel border: rows 0 and 43, then columns 0 and 59.
        for (int i = 59; i >= 0; i--) {
            pixels[i] = -3092272;
            pixels[i + 2580] = -3092272;
        }
        for (int i = 43; i >= 0; i--) {
            pixels[i * 60] = -3092272;
            pixels[i * 60 + 60 - 1] = -3092272;
        }
        minimapImage = Image.createRGBImage(pixels, 60, 44, true);
        // Dropping the old backdrop and collecting garbage before the load lets the two backdrops
        // avoid being in memory together.
        backdropImage = null;
        System.gc();
        ResourceLoader.load("/Back".concat(Integer.toString(trackIndex)).concat(".r"));
        backdropImage = ResourceLoader.getImage(0);
        ResourceLoader.release();
    }

    /**
     * Copies a w by h region of src into a new alpha image; when mirror is set each row is
     * reversed by swapping pixels from both ends, and the middle column of an odd width stays put.
     */
    public static final Image extractSprite(int w, int h, int mode, Image src, int sx, int sy, boolean mirror) {
        int[] pixels = new int[w * h];
        src.getRGB(pixels, 0, w, sx, sy, w, h);
        if (mirror) {
            for (int y = 0; y < h; y++) {
                for (int x = w / 2 - 1; x >= 0; x--) {
                    int left = y * w + x;
                    int right = (y + 1) * w - 1 - x;
                    int tmp = pixels[left];
                    pixels[left] = pixels[right];
                    pixels[right] = tmp;
                }
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    /**
     * Sets up a race in a fixed order: load the track, reset speed tables and racers, zero timers,
     * build the sky, render the sky buffer once, then prime the turn arrow state.
     */
    public static final void startRace(int mode, int laps, int trackIndex) {
        gameMode = mode;
        raceLaps = laps;
        loadTrack(trackIndex);
        for (int i = 7; i >= 0; i--) cars[i].initSpeedTables(false);
        // Mode 1 forces one lap and runs cars[1] through to the finish with alternate speed
        // tables, using a fixed 200 ms step (frameFactor 13107 = (200 << 16) / 1000). The display
        // times of the other cars are then updated from that result.
        if (gameMode == 1) {
            raceLaps = 1;
            cars[1].initSpeedTables(true);
            cars[1].resetRacer(true);
            frameTime = 200;
            frameFactor = 13107;
            cars[1].advanceToFinish();
            cars[1].initSpeedTables(false);
            for (int i = 7; i >= 0; i--) {
                if (i != 0) cars[i].updateDisplayTime();
            }
        }
        if (gameMode == 2) {
            for (int i = 7; i >= 0; i--) cars[i].resetRacer(false);
        } else {
            playerCar.resetRacer(true);
        }
        frameTime = 0;
        frameFactor = 0;
        phase = 0;
        raceTimer = 0;
        raceStarted = false;
        scrollOffset = 0;
        // The gradient and sky texture depend on the track preset just loaded, and renderFrame
        // needs them so the first painted frame shows the sky.
        buildSkyGradient();
        renderFrame();
        turnState = 0;
        // steerPosition -1 with timeSinceTurn 3000 keeps the turn arrow hidden unless the first
        // update finds a new turn.
        steerPosition = -1;
        timeSinceTurn = 3000;
        lastPosition = playerCar.lastPos;
        flagState = 0;
        hudY = 146;
        lastCheckX = lastPosition;
        updateRaceState();
    }

    /**
     * Fills curb spans whose red flag matches, across the whole curb width; the asphalt drawn
     * later covers the middle. A row is skipped when neither curb can show: left needs curbLeft on
     * screen with roadLeft past 0, right needs roadRight before the last column with curbRight on
     * screen.
     */
    public static final void drawCurbs(Graphics g, int color, boolean red, int width, int top, int rows) {
        g.setColor(color);
        for (int i = 0; i < rows; i++) {
            if (curbRedRows[i] == red) {
                int left = curbLeft[i];
                int right = curbRight[i];
                if (left < width && roadLeft[i] > 0 || roadRight[i] < width - 1 && right >= 0) {
                    g.fillRect(left, top + i, right - left + 1, 1);
                }
            }
        }
    }

    /**
     * Transform 2 is Sprite.TRANS_MIRROR, a horizontal flip of the whole image.
     */
    public static final void drawMirrored(Graphics g, Image image, int x, int y, int anchor) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, anchor);
    }

    /**
     * The clip stays set after the call, and the image is offset so that the source point (sx, sy)
     * lands at (x, y); anchor 20 is TOP | LEFT.
     */
    public static final void drawClipped(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(image, x - sx, y - sy, 20);
    }

    /**
     * Draws only when the top is above row 166 and some part of the given width overlaps columns 0
     * to 175.
     */
    public static final void drawSignIfVisible(Graphics g, Image image, int x, int y, int width, boolean mirrored) {
        if (y < 166 && x <= 175 && x + width > 0) {
            if (!mirrored) {
                g.drawImage(image, x, y, 20);
                return;
            }
            drawMirrored(g, image, x, y, 20);
        }
    }

    /**
     * Paints one frame in back-to-front order: sky buffer, backdrop, road, sorted objects far to
     * near, minimap, HUD and then mirrors. The object stacks are rebuilt here for the road and
     * again for the mirror.
     */
    private static void drawFrame(Graphics g) {
        int gap;
        int x;
        g.drawRGB(frameBuffer, 0, 176, 0, 0, 176, 116, false);
        // The backdrop offset follows the player's progress, and the image is tiled at a 170-pixel
        // period so a second copy fills the gap when shifted.
        gap = 680 * playerCar.progress / 360 >> 8;
        x = gap % 170;
        g.drawImage(backdropImage, 0 - x, 88, 20);
        if (x > -6) {
            g.drawImage(backdropImage, 170 - x, 88, 20);
        }
        // Main road: 34 rows from y 132, centred at 88. Row distance is 4587520 / (row × 256 +
        // 896), so the top row is 5120 units away and the bottom row about 490.
        drawRoad(g, 176, 88, 132, 34, 4587520, 125, '\u0380', false);
        objectKinds.clear();
        objectDistances.clear();
        if (GameScreen.detailLevel >= 1) {
            // From the player's segment to two segments ahead, a straight segment gets one marker
            // at its middle. A curve gets markers every 1280, every 853 from magnitude 20, and
            // every 640 from 46. Negative curvature negates the kind.
            for (int i = playerCar.segment; i <= (playerCar.position + 5120) / 2560; i++) {
                int slope = roadCurves[i];
                int kind = 9;
                int spacing = 2560;
                if (slope != 0) { kind = 10; spacing = 1280; }
                if (slope < 0) { kind = -kind; slope = -slope; }
                if (slope >= 20) spacing = 853;
                if (slope >= 46) spacing = 640;
                for (int d = i * 2560 + spacing / 2; d < (i + 1) * 2560; d += spacing) {
                    addVisibleObject(kind, d, false);
                }
            }
        }
        // The finish gate is placed at trackLength; addVisibleObject wraps its distance, so it
        // appears when the lap end is within 5120 units.
        addVisibleObject(8, trackLength, false);
        if (gameMode == 2) {
            for (int i = 7; i >= 0; i--) {
                if (i != 0) addVisibleObject(i, cars[i].position, false);
            }
        }
        for (int i = objectKinds.top - 1; i >= 0; i--) {
            int kind = objectKinds.items[i];
            int d = objectDistances.items[i];
            // Reverses the road row formula to find the screen row an object stands on: d = 5120
            // gives y 132 and d = 490 gives y 165.
            int edgeY = 132 + ((4587520 / d - 896) >> 8);
            int centerX = distanceAlongRoad(d, false);
            if (kind == 8) {
                // The gate posts project lateral offsets -1024 and +992 and sit 96000 / d tall;
                // the banner across them is 32000 / d + 1 tall.
                int x1 = 88 + 125 * (centerX - 1024) / d;
                int x2 = 88 + 125 * (centerX + 992) / d + 1;
                int w1 = 4000 / d + 1;
                int yEnd = 96000 / d;
                int yTop = edgeY - yEnd;
                int h = 32000 / d + 1;
                g.setColor(-4144960);
                g.fillRect(x1, yTop, w1, edgeY - yTop + 1);
                g.fillRect(x2, yTop, w1, edgeY - yTop + 1);
                g.setColor(-1);
                g.fillRect(x1, yTop, w1 + (x2 - x1), h);
                g.setColor(-16777216);
                // Cell widths and row heights are in 8.8 fixed point: the inner width is split
                // into 16 cells and the inner height into 4 rows, and every other cell is filled
                // black.
                int innerX = x1 + 1 << 8;
                int innerW = (w1 + (x2 - x1) - 2 << 4);
                int innerY = yTop + 1 << 8;
                int innerH = h - 2 << 6;
                int rowIndex = 1;
                for (int row = 3; row >= 0; row--) {
                    int yStart = innerY >> 8;
                    innerY += innerH;
                    int yEnd2 = innerY >> 8;
                    int hRow = yEnd2 - yStart;
                    if (hRow <= 0) continue;
                    // The start cell flips only on rows with a positive height, so the checker
                    // alternates between rows that are actually drawn.
                    rowIndex = 1 ^ rowIndex;
                    if (yStart + hRow <= 0) continue;
                    int xStart = rowIndex != 0 ? innerX + innerW : innerX;
                    while (xStart < x2 - 1 << 8) {
                        int xl = xStart >> 8;
                        int xr = xStart + innerW >> 8;
                        if (xl < 176 && xr > 0) g.fillRect(xl, yStart, xr - xl, hRow);
                        xStart += innerW << 1;
                    }
                }
            }
            if (kind >= 0 && kind <= 7) {
                int carWidth = 44000 / d;
                int carSprite = 0;
                while (carSprite < 7 && carWidth < carScaleWidths[carSprite]) carSprite++;
                // This is the car's screen x in 8.8 fixed point: 22528 is 88 << 8, and 32000 / 256
                // matches the road spread of 125.
                int screenY = 22528 + 32000 * (centerX + cars[kind].lateralPos) / d;
                int screenX = screenY >> 8;
                int nextDist = d + 448;
                int nextScreenY = 22528 + 32000 * (distanceAlongRoad(nextDist, false) + cars[kind].lateralPos) / nextDist;
                // Compares the car's screen x with the road 448 units further; 14336000 is 32000 ×
                // 448, so the result is about 256 times the lateral drift per unit of distance, a
                // heading used to choose the turning frame.
                int tangent2 = (nextScreenY - screenY << 8) / (14336000 / d);
                int turnLevel = 0;
                int absCurve = Math.abs(tangent2);
                int level = 1;
                while (level >= 0) {
                    if (absCurve > carTurnThresholds[level]) {
                        turnLevel = level + 1;
                        break;
                    }
                    level--;
                }
                int spriteW = carWidths[carSprite][turnLevel];
                int drawX = screenX - carScaleWidths[carSprite] / 2;
                // A negative heading uses the mirrored frames 3 to 5 and right-aligns them in the
                // scale box, so the sprite grows away from the same edge.
                if (tangent2 < 0) {
                    turnLevel += 3;
                    drawX = screenX + carScaleWidths[carSprite] / 2 - spriteW;
                }
                drawSignIfVisible(g, carSprites[carSprite][cars[kind].laneIndex][turnLevel], drawX, edgeY - carHeights[carSprite] + 1, spriteW, false);
            }
            // Straight-road signs come in pairs at lateral ±1248; the left one is right-aligned on
            // its point.
            if (kind == 9) {
                int w = 40000 / d;
                int knob = 0;
                while (knob < 7 && w < signWidths[knob]) knob++;
                int signW = signWidths[knob];
                int signY = edgeY - signHeights[knob] + 1;
                drawSignIfVisible(g, signImages[knob], 89 + 125 * (centerX - 1248) / d - signW, signY, signW, false);
                drawSignIfVisible(g, signImages[knob], 88 + 125 * (centerX + 1248) / d, signY, signW, false);
            }
            // Turn signs use lateral -1216 and are right-aligned for positive curves. For negative
            // kinds they use +1216 and are left-aligned, taking images from the second set at
            // index 8 to 15.
            if (kind < 0 || kind == 10) {
                int w = 16000 / d;
                int knob = 0;
                while (knob < 7 && w < turnSignSizes[knob]) knob++;
                int signW = turnSignSizes[knob];
                int shift = -1216;
                int offset = signW - 1;
                if (kind < 0) { knob += 8; shift = 1216; offset = 0; }
                drawSignIfVisible(g, turnSigns[knob], 88 + 125 * (centerX + shift) / d - offset, edgeY - signW + 1, signW, false);
            }
        }
        g.drawImage(minimapImage, 115, 1, 20);
        if (!playerCar.human) {
            g.setColor(-16384);
            for (int i = 7; i >= 0; i--) {
                if (i != 0) {
                    // Dividing by 853 gives three minimap points per 2560-unit segment, and the
                    // modulo wraps positions past the lap end.
                    int p = cars[i].position / 853 % segmentPeriod;
                    g.fillRect(minimapX[p] + 115, minimapY[p] + 1, 1, 1);
                }
            }
        }
        g.setColor(-3080193);
        int playerMapX = playerCar.position / 853;
        int playerMapY = playerMapX % segmentPeriod;
        g.fillRect(minimapX[playerMapY] + 115 - 1, minimapY[playerMapY] + 1 - 1, 3, 3);
        int gearLevel = 0;
        int ang = playerCar.steerAngle >> 8;
        for (int i = 3; i >= 0; i--) {
            if (ang > steerThresholds[i]) { gearLevel = i + 1; break; }
        }
        // The right strip uses the mirrored image of the opposite level, so level 3 on the left
        // pairs with level 1 mirrored on the right.
        int gearMirror = 4 - gearLevel;
        g.drawImage(gearStripImages[gearLevel], 0, hudY, 20);
        g.drawImage(gearStripImages[gearMirror + 5], 176 - gearIconWidths[gearMirror], hudY, 20);
        if (showSkyline) {
            g.drawImage(gearStripHeights[gearLevel], gearIconOffsets[gearLevel], hudY + 5, 20);
            g.drawImage(gearStripHeights[gearMirror + 5], 176 - gearIconOffsets[gearMirror] - gearIconHeights[gearMirror], hudY + 5, 20);
        }
        g.drawImage(dashboardImage, 0, 153, 20);
        g.drawImage(speedometerImage, 87, 142, 20);
        g.drawImage(leftGearIcons[gearLevel], digitOffsets[gearLevel], 220 - digitRowOffsets[gearLevel], 20);
        g.drawImage(leftGearIcons[gearMirror + 5], 176 - digitOffsets[gearMirror] - xOffsets[gearMirror], 220 - digitRowOffsets[gearMirror], 20);
        // The needle's x uses the sine of twice steerAngle, and its y uses sqrt(65534 - s²), a
        // cosine in the same 1/256 scale, on a radius of 30 pixels around (84, 198).
        int needle = sine(2 * playerCar.steerAngle);
        int sRadial = 65534 - needle * needle;
        int sRoot = Racer.integerSqrt(sRadial);
        int needleX = 84 + (30 * needle >> 8);
        int needleY = 198 - (30 * sRoot >> 8);
        g.drawImage(needleImage, needleX, needleY, 20);
        if (steerPosition >= 0) {
            Image[] arrows = turnArrows;
            int aW = 17;
            int aH = 28;
            if (Math.abs(turnIndicator) == 2) {
                arrows = sharpTurnArrows;
                aW = 24;
                aH = 25;
            }
            // steerPosition is the arrow's bottom row, so the arrow slides down into view as it
            // grows.
            int drawY = steerPosition - aH + 1;
            if (turnIndicator > 0) {
                g.drawImage(arrows[0], 83, drawY, 20);
            } else {
                g.drawImage(arrows[1], 93 - aW, drawY, 20);
            }
        }
        String label = null;
        int lap = playerCar.lapCount;
        int time = playerCar.lapTime;
        // Just after a lap ends (lap timer under 2500 with at least one lap done), or once the
        // race is over, the previous lap time is shown with string 34, or 35 on the final lap.
        if ((time < 2500 && lap > 1) || playerCar.raceOver) {
            time = playerCar.lastLapTime;
            label = ResourceLoader.getString(34);
            if (lap == raceLaps) label = ResourceLoader.getString(35);
        }
        // With time / 100 taken as tenths, the digits read tens of minutes, minutes, tens of
        // seconds, seconds and tenths. For example 83400 gives 834, shown as 0 1 2 3 4, which is
        // 01:23.4.
        int timeTenths = time / 100;
        if (lap == 0) lap = 1;
        if (lap > raceLaps) lap = raceLaps;
        int speed = playerCar.velocity * 5818 >> 16;
        g.drawImage(speedHudImage, 1, 1, 20);
        g.drawImage(scoreDigits[timeTenths / 6000 % 6], 1, 1, 20);
        g.drawImage(scoreDigits[timeTenths / 600 % 10], 11, 1, 20);
        g.drawImage(scoreDigits[timeTenths / 100 % 6], 26, 1, 20);
        g.drawImage(scoreDigits[timeTenths / 10 % 10], 36, 1, 20);
        g.drawImage(scoreDigits[timeTenths % 10], 51, 1, 20);
        g.drawImage(scoreDigits[playerCar.gridSlot], 19, 18, 20);
        g.drawImage(scoreDigits[lap], 51, 18, 20);
        g.drawImage(speedDigits[speed / 100], 76, 199, 20);
        g.drawImage(speedDigits[speed / 10 % 10], 84, 199, 20);
        g.drawImage(speedDigits[speed % 10], 92, 199, 20);
        // Countdown phases 1 to 3 show strings 36 to 38, and the finish phases show a
        // mode-specific string; these replace any lap label.
        switch (phase) {
            case 1:
            case 2:
            case 3:
                label = ResourceLoader.getString(35 + phase);
                break;

            case 5:
            case 6:
                label = ResourceLoader.getString(23 + gameMode);
                break;
        }
        if (label != null) {
            g.setFont(hudFont);
            g.setColor(-8192);
            g.drawString(label, 88, 85, 17);
        }
        if (GameScreen.mirrorsOn) {
            mirrorGraphics.setColor(skyColor);
            mirrorGraphics.fillRect(0, 0, 68, 7);
            // Mirror road: 7 rows under a sky fill in the 68 by 14 buffer, looking backward from
            // the look-ahead point. The top row is 786432 / 307 = 2561 units away, matching the
            // backward limit in addVisibleObject.
            drawRoad(mirrorGraphics, 68, 34, 7, 7, 786432, 30, 307, true);
            objectKinds.clear();
            objectDistances.clear();
            if (gameMode == 2) {
                for (int i = 7; i >= 0; i--) {
                    if (i != 0) addVisibleObject(i, cars[i].lookAhead, true);
                }
            }
            for (int i = objectKinds.top - 1; i >= 0; i--) {
                int d = objectDistances.items[i];
                int w = 10560 / d;
                int index = 0;
                while (index < 5 && w < mirrorCarWidths[index]) index++;
                int centerX = distanceAlongRoad(d, true);
                int laneX = cars[objectKinds.items[i]].lateralPos;
                // Same projection as the road with spread 30 around buffer column 34; the marker's
                // bottom sits on the row found by reversing the mirror row formula.
                int markerX = 34 + 30 * (centerX + laneX) / d - mirrorCarWidths[index] / 2;
                int screenY = 8 + (786432 / d - 307 >> 8);
                int markerY = screenY - mirrorCarHeights[index];
                if (markerX <= 67 && markerX + mirrorCarWidths[index] > 0 && markerY < 14) {
                    mirrorGraphics.drawImage(mirrorCars[index][cars[objectKinds.items[i]].laneIndex], markerX, markerY, 20);
                }
            }
            // The left clip shows buffer columns 0 to 33. Drawing the buffer at x 102 puts columns
            // 34 to 67 under the right clip at 136.
            g.setClip(6, 156, 34, 14);
            g.drawImage(mirrorBuffer, 6, 156, 20);
            g.setClip(136, 156, 34, 14);
            g.drawImage(mirrorBuffer, 102, 156, 20);
        }
    }

    /**
     * Works out each row's track distance, road-centre offset, curb and line spans and checker
     * phase, from the nearest row (rows - 1) to the farthest. It then paints ground, red curbs,
     * white curbs, asphalt, centre line and checker in that order, so each layer covers the last.
     */
    public static final void drawRoad(Graphics g, int width, int centerX, int top, int rows, int scale, int spread, int eyeHeight, boolean backward) {
        int finishStart = -1;
        int base = playerCar.position;
        int dir = 1;
        if (backward) {
            base = playerCar.lookAhead;
            dir = -1;
        }
        // Seeds prevPos with the nearest row's own position, so the stripe parity starts from that
        // row's 256-unit block.
        int prevPos = base + dir * scale / ((rows - 1 << 8) + eyeHeight);
        if (prevPos < 0) prevPos += trackLength;
        int stripe = (prevPos >> 8) % 2;
        int finishParity = 0;
        for (int row = rows - 1; row >= 0; row--) {
            int dist = scale / ((row << 8) + eyeHeight);
            int pos = base + dir * dist;
            if (pos < 0) pos += trackLength;
            // The stripe flips once whenever a row enters a new 256-unit block, even if far rows
            // skip several blocks.
            if (pos >> 8 != prevPos >> 8) stripe = 1 - stripe;
            stripeRows[row] = stripe == 1;
            int offset = distanceAlongRoad(dist, backward);
            // Projection is centerX + spread × lateral / distance, with a road half-width of 896.
            roadLeft[row] = centerX + spread * (offset - 896) / dist;
            roadRight[row] = centerX + spread * (offset + 896) / dist;
            curbRedRows[row] = false;
            int curbWidth = 96;
            // Curved segments get curbs twice as wide (192 instead of 96), and red curbs on stripe
            // rows; straights keep white curbs.
            if (roadCurves[pos / 2560] != 0) {
                curbWidth = 192;
                if (stripe == 1) curbRedRows[row] = true;
            }
            curbLeft[row] = centerX + spread * (offset - 896 - curbWidth) / dist;
            curbRight[row] = centerX + spread * (offset + 896 + curbWidth) / dist;
            if (stripe == 1) {
                lineLeft[row] = centerX + spread * (offset - 12) / dist;
                lineRight[row] = centerX + spread * (offset + 12) / dist;
            }
            finishPattern[row] = -1;
            // checkered pattern near the start/finish line
            if ((pos >> 8 == trackLength >> 8 || pos >> 8 == 0) && Math.abs(pos - prevPos) <= 256) {
                if (finishStart == -1) {
                    // Checker bands are 64 units deep: the first band's parity comes from its
                    // 64-block only when it starts on the nearest row, and each later move of 64
                    // or more flips it.
                    finishStart = pos & ~0x3f;
                    if (row == rows - 1) {
                        finishParity = finishStart >> 6 & 1;
                    } else {
                        finishParity = 0;
                    }
                }
                if (Math.abs(pos - finishStart) >= 64) {
                    finishParity = 1 - finishParity;
                    finishStart = pos & ~0x3f;
                }
                finishPattern[row] = 0;
                if (finishParity == 1) finishPattern[row] = 1;
            }
            prevPos = pos;
        }
        g.setColor(roadColor);
        g.fillRect(0, top, width, rows);
        drawCurbs(g, -65536, true, width, top, rows);
        drawCurbs(g, -1, false, width, top, rows);
        g.setColor(-8355712);
        for (int row = 0; row < rows; row++) {
            int left = roadLeft[row];
            int right = roadRight[row];
            if (left < width && right >= 0) {
                g.fillRect(left, top + row, right - left + 1, 1);
            }
        }
        g.setColor(-1);
        for (int row = 0; row < rows; row++) {
            if (stripeRows[row]) {
                int left = lineLeft[row];
                int right = lineRight[row];
                if (left < width && right >= 0) {
                    g.fillRect(left, top + row, right - left + 1, 1);
                }
            }
        }
        if (finishStart >= 0) {
            g.setColor(-1);
            for (int row = 0; row < rows; row++) {
                if (finishPattern[row] >= 0) {
                    int left = roadLeft[row];
                    int right = roadRight[row];
                    // Splits the road width into 16 cells in 8.8 fixed point; parity 1 shifts the
                    // start by one cell.
                    int cell = right - left + 1 << 4;
                    int xPos = left << 8;
                    if (finishPattern[row] > 0) xPos += cell;
                    for (; xPos < right << 8; xPos += cell << 1) {
                        int xl = xPos >> 8;
                        int xr = xPos + cell >> 8;
                        if (xl < width && xr > 0) {
                            g.fillRect(xl, top + row, xr - xl, 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the sky buffer row by row from the bottom. Each row picks a texture row from its
     * perspective offset plus the scroll, and a shift set by the player's progress moves the
     * texture sideways. Left and right halves are written inward together from each row's column
     * table, so the texture is mirrored about the centre.
     */
    public static final void renderFrame() {
        int baseLeft = 512 * (playerCar.progress >> 8) / 360 % 128;
        int baseRight = baseLeft + 127;
        int[] buffer = frameBuffer;
        int y = 115;
        while (y >= 0) {
            // scrollOffset wraps at 32768, which is 128 << 8, so the >> 8 and % 128 keep the row
            // index inside the 128 texture rows.
            int[] colors = textureLookup[(rowOffsets[y] + scrollOffset >> 8) % 128];
            byte[] columns = textureRows[y];
            // each row ends when the column table runs out
            try {
            // Rows advance only in the catch block: once all 88 column entries are used (a
            // multiple of the unroll of four), the array bound ends the row after all 176 pixels
            // are written.
            int leftPtr = y * 176;
            int rightPtr = leftPtr + 175;
            int i = 0;
            while (true) {
                byte texLeft = columns[i];
                // baseLeft is below 128 and column values run 0 to 127, so both lookups stay
                // within the 256-wide colour row.
                buffer[leftPtr] = colors[baseLeft + texLeft];
                buffer[rightPtr] = colors[baseRight - texLeft];
                leftPtr += 1;
                rightPtr -= 1;
                i += 1;

                byte texLeft1 = columns[i];
                buffer[leftPtr] = colors[baseLeft + texLeft1];
                buffer[rightPtr] = colors[baseRight - texLeft1];
                leftPtr += 1;
                rightPtr -= 1;
                i += 1;

                byte texLeft2 = columns[i];
                buffer[leftPtr] = colors[baseLeft + texLeft2];
                buffer[rightPtr] = colors[baseRight - texLeft2];
                leftPtr += 1;
                rightPtr -= 1;
                i += 1;

                byte texLeft3 = columns[i];
                buffer[leftPtr] = colors[baseLeft + texLeft3];
                buffer[rightPtr] = colors[baseRight - texLeft3];
                leftPtr += 1;
                rightPtr -= 1;
                i += 1;
              }
            } catch (Exception e) {
              y--;
            }
        }
    }

    /**
     * rowOffsets rises from 0 at the top row to 9688 × 115 / 17 = 65535 at row 115. Each column
     * value is 63 minus 64 × (distance from the centre column) / (159 - y), wrapped into 0 to 127.
     * For example row 115, column 0 gives 63 - 126 = -63, which wraps to 65.
     */
    public static final void buildTextures() {
        rowOffsets = new int[116];
        textureRows = new byte[116][88];
        for (int y = 115; y >= 0; y--) {
            rowOffsets[y] = 9688 * y / (132 - y);
            int depth = 159 - y;
            byte[] columns = textureRows[y];
            for (int x = 87; x >= 0; x--) {
                int u = (63 - 64 * (87 - x) / depth) % 128;
                if (u < 0) u += 128;
                columns[x] = (byte)u;
            }
        }
    }

    /**
     * Starting a new thread replaces gameThread, so any previous loop sees it is no longer current
     * and ends.
     */
    final synchronized void startThread() {
        if (isActive()) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Clearing the field ends the run loop after its current pass.
     */
    static final synchronized void stopThread() {
        gameThread = null;
    }

    public final void onShow() {
        // Calls GameScreen.showState(0) whenever a loop thread has been set.
        if (gameThread != null) GameScreen.showState(0);
    }

    public final void keyPressed(int keyCode) {
        // Codes -6 and -7 go to GameScreen.showState(0) and never reach the driving controls.
        if (keyCode == -6 || keyCode == -7) { GameScreen.showState(0); return; }
        handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    /**
     * Repeats count as presses, so they re-latch the pending inputs.
     */
    public final void keyRepeated(int keyCode) {
        handleKey(keyCode, true);
    }

    public final void paint(Graphics g) {
        drawFrame(g);
    }

    /**
     * Each pass measures the frame, can lower the detail settings once, steps the phase machine,
     * scrolls and redraws the sky at top detail, updates race state, calls BaseScreen.pop, and
     * waits 20 ms. Inputs are zeroed first so keys held before the start do not carry over.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        steerInput = 0;
        steerPending = 0;
        throttleInput = 0;
        throttlePending = 0;
        long currentTime;
        long lastTime;
        lastTime = System.currentTimeMillis();
        while (thread == gameThread) {
            frameTime = (int) ((currentTime = System.currentTimeMillis()) - lastTime);
            // Detail is lowered at most once per pending request, using the first frame longer
            // than 10 ms: 250 ms or more drops to level 1, and 300 ms or more drops to level 0 and
            // turns the mirrors off.
            if (GameScreen.autoDetailPending && frameTime > 10) {
                if (frameTime >= 250) GameScreen.detailLevel = 1;
                if (frameTime >= 300) { GameScreen.detailLevel = 0; GameScreen.mirrorsOn = false; }
                GameScreen.autoDetailPending = false;
                GameScreen.accessSettings(true);
            }
            if (frameTime > 300) frameTime = 300;
            frameFactor = (frameTime << 16) / 1000;
            lastTime = currentTime;
            // Cars are updated only from phase 3 on, so they stay still during the first countdown
            // steps. Phase 4 lasts until the player's race is over, phase 5 until the player
            // stops, and phase 6 ends the loop after 1.5 seconds.
            switch (phase) {
                case 0:
                    if (raceTimer >= 1000) { phase = 1; raceStarted = true; }
                    break;

                case 1:
                case 2:
                    if (raceTimer == 0) FeedbackPlayer.playSelect();
                    if (raceTimer >= 1000) { phase++; raceStarted = true; }
                    break;

                case 3:
                    if (raceTimer == 0) FeedbackPlayer.playBeep();
                    updateCarsInput();
                    if (raceTimer >= 1500) { phase = 4; raceStarted = true; }
                    break;

                case 4:
                    updateCarsInput();
                    if (playerCar.raceOver) phase = 5;
                    break;

                case 5:
                    updateCarsInput();
                    if (playerCar.velocity == 0) { phase = 6; raceStarted = true; }
                    break;

                case 6:
                    updateCarsInput();
                    if (raceTimer >= 1500) {
                        stopThread();
                        backdropImage = null;
                        GameScreen.computeResult();
                    }
                    break;
            }
            if (GameScreen.detailLevel == 2) {
                // The texture moves at 768 plus the velocity in 8.8 units per second, scaled by
                // the frame length; ((velocity << 8) / 256) equals the velocity.
                scrollOffset += (768 + (playerCar.velocity << 8) / 256) * frameFactor >> 16;
                if (scrollOffset >= 32768) scrollOffset -= 32768;
                renderFrame();
            }
            updateRaceState();
            BaseScreen.pop();
            if (playerCar.crashed) FeedbackPlayer.playWarning();
            // The timer is zeroed on the frame a phase changes, so the new phase counts from zero.
            if (raceStarted) { raceTimer = 0; raceStarted = false; }
            else raceTimer += frameTime;
            try { synchronized (this) { wait(20L); } } catch (Exception e) { }
        }
    }

    /**
     * Reads section 15: one skipped byte, then for each of the 8 tracks its segment count p, (p +
     * 1) / 2 curve bytes at two nibbles each, 2 + 3p / 2 minimap bytes (start x and y, then step
     * nibbles), and 1 + 3p preview bytes.
     */
    public static final void loadTrackData() {
        segmentLengths = new short[8];
        curveData = new byte[8][];
        minimapData = new byte[8][];
        previewData = new byte[8][];
        ResourceLoader.openSection(15);
        ResourceLoader.readUnsignedByte();
        for (int i = 0; i < 8; i++) {
            int p = ResourceLoader.readUnsignedByte();
            segmentLengths[i] = (short)p;
            curveData[i] = ResourceLoader.readBlock((p + 1) / 2);
            minimapData[i] = ResourceLoader.readBlock(2 + p * 3 / 2);
            previewData[i] = ResourceLoader.readBlock(1 + p * 3);
        }
    }

    /**
     * Interpolates 64 colours from the preset's first RGB triple to its second in 8.8 steps over
     * 63. It then builds a tiling 128 by 128 height map by midpoint displacement and maps each
     * height to a gradient colour in textureLookup. The map is released once the colours are
     * copied.
     */
    public static final void buildSkyGradient() {
        int[] colors = new int[64];
        int dr = (currentTrackPreset[3] - currentTrackPreset[0] << 8) / 63;
        int dg = (currentTrackPreset[4] - currentTrackPreset[1] << 8) / 63;
        int db = (currentTrackPreset[5] - currentTrackPreset[2] << 8) / 63;
        for (int i = 63; i >= 0; i--) {
            colors[i] = 0xff000000
                        | (currentTrackPreset[0] + (dr * i >> 8)) << 16
                        | (currentTrackPreset[1] + (dg * i >> 8)) << 8
                        | currentTrackPreset[2] + (db * i >> 8);
            if (i == 32) skyColor = colors[i];
        }
        heightMap = new byte[128][128];
        for (int i = 127; i >= 0; i--) {
            byte[] row = heightMap[i];
            // -1 marks an unset cell; midpointHeight skips cells already set, so shared edges
            // between squares are computed once.
            for (int j = 127; j >= 0; j--) row[j] = -1;
        }
        heightMap[0][0] = (byte)randomInt(64);
        subdivideHeight(0, 0, 128, 128);
        for (int i = 127; i >= 0; i--) {
            byte[] row = heightMap[i];
            int[] out = textureLookup[i];
            for (int j = 127; j >= 0; j--) {
                int c = colors[row[j]];
                out[j] = c;
                // The row is stored twice so renderFrame's base-plus-column lookups up to 254 wrap
                // without a modulo.
                out[j + 128] = c;
            }
        }
        heightMap = null;
    }

    /**
     * Subdivides the square with rounded-up midpoints. It sets the four edge midpoints with
     * jitter, sets the centre to the rounded average of the corners without jitter, then recurses
     * into four quadrants until both sides are under 2. Coordinates are taken modulo 128, so the
     * far edge at 128 reuses row and column 0 and the texture tiles.
     */
    private static void subdivideHeight(int x1, int y1, int x2, int y2) {
        if (x2 - x1 < 2 && y2 - y1 < 2) return;
        int mx = (x1 + x2 + 1) >> 1;
        int my = (y1 + y2 + 1) >> 1;
        int wx1 = x1 % 128;
        int wy1 = y1 % 128;
        int wmx = mx % 128;
        int wmy = my % 128;
        int wx2 = x2 % 128;
        int wy2 = y2 % 128;
        midpointHeight(x1, y1, mx, y1, x2, y1);
        midpointHeight(x2, y1, x2, my, x2, y2);
        midpointHeight(x1, y2, mx, y2, x2, y2);
        midpointHeight(x1, y1, x1, my, x1, y2);
        heightMap[wmx][wmy] = (byte)((heightMap[wx1][wy1]
                                    + heightMap[wx2][wy1]
                                    + heightMap[wx2][wy2]
                                    + heightMap[wx1][wy2]
                                    + 2) >> 2);
        subdivideHeight(x1, y1, mx, my);
        subdivideHeight(mx, y1, x2, my);
        subdivideHeight(mx, my, x2, y2);
        subdivideHeight(x1, my, mx, y2);
    }

    /**
     * Sets the middle point to the rounded average of the two end points plus jitter in [-span,
     * span), where span is the edge length, clamped to 0 to 63 so it stays a valid gradient index.
     * A span of 64 gives jitter from -64 to 63.
     */
    private static void midpointHeight(int x1, int y1, int x2, int y2, int x3, int y3) {
        int mx = x2 % 128;
        int my = y2 % 128;
        if (heightMap[mx][my] >= 0) return;
        int span = x3 - x1 + (y3 - y1);
        int jitter = randomInt(span << 1) - span;
        int ax = x1 % 128;
        int ay = y1 % 128;
        int bx = x3 % 128;
        int by = y3 % 128;
        int value = jitter + (heightMap[ax][ay] + heightMap[bx][by] + 1 >> 1);
        if (value > 63) value = 63;
        if (value < 0) value = 0;
        heightMap[mx][my] = (byte)value;
    }

    /**
     * Cuts every race sprite from resource sheets. Cars come from images 16 to 23 as four lane
     * rows of three frames, with mirrors. Mirror cars, side strips, level icons, arrows, digits,
     * the speed panel and the signs follow. Each mirrored copy is stored five or three places
     * after its original.
     */
    private static void loadImages() {
        dashboardImage = ResourceLoader.getImage(13);
        carSprites = new Image[8][4][6];
        for (int car = 7; car >= 0; car--) {
            Image carSheet = ResourceLoader.getImage(16 + car);
            for (int lane = 0; lane <= 3; lane++) {
                int sx = 0;
                for (int frame = 0; frame <= 2; frame++) {
                    int w = carWidths[car][frame];
                    int h = carHeights[car];
                    carSprites[car][lane][frame] = extractSprite(w, h, 0, carSheet, sx, h * lane, false);
                    carSprites[car][lane][frame + 3] = extractSprite(w, h, 0, carSprites[car][lane][frame], 0, 0, true);
                    sx += w;
                }
            }
        }
        Image markerSheet = ResourceLoader.getImage(2);
        mirrorCars = new Image[6][4];
        int mx = 0;
        for (int i = 0; i <= 5; i++) {
            int w = mirrorCarWidths[i];
            for (int lane = 3; lane >= 0; lane--) {
                // Mirror car sizes sit side by side, with the four lane variants in rows 22 pixels
                // apart.
                mirrorCars[i][lane] = extractSprite(w, mirrorCarHeights[i], 0, markerSheet, mx, lane * 22, false);
            }
            mx += w;
        }
        Image gearSheet = ResourceLoader.getImage(3);
        Image yawSheet = ResourceLoader.getImage(4);
        gearStripImages = new Image[10];
        gearStripHeights = new Image[10];
        int gx = 0;
        int hy = 0;
        for (int i = 0; i <= 4; i++) {
            int gw = gearIconWidths[i];
            int gh = gearIconHeights[i];
            gearStripImages[i] = extractSprite(gw, 35, 0, gearSheet, gx, 0, false);
            gearStripImages[i + 5] = extractSprite(gw, 35, 0, gearStripImages[i], 0, 0, true);
            gearStripHeights[i] = extractSprite(gh, 14, 0, yawSheet, hy, 0, false);
            gearStripHeights[i + 5] = extractSprite(gh, 14, 0, gearStripHeights[i], 0, 0, true);
            gx += gw;
            hy += gh;
        }
        leftGearIcons = new Image[10];
        for (int i = 0; i <= 4; i++) {
            leftGearIcons[i] = ResourceLoader.getImage(5 + i);
            // The mirrored icons use xOffsets as width and digitRowOffsets as height, which match
            // the loaded images they are cut from.
            leftGearIcons[i + 5] = extractSprite(xOffsets[i], digitRowOffsets[i], 0, leftGearIcons[i], 0, 0, true);
        }
        Image digitSheet = ResourceLoader.getImage(10);
        turnArrows = new Image[2];
        turnArrows[0] = extractSprite(17, 28, 0, digitSheet, 0, 0, false);
        turnArrows[1] = extractSprite(17, 28, 0, turnArrows[0], 0, 0, true);
        sharpTurnArrows = new Image[2];
        sharpTurnArrows[0] = extractSprite(24, 25, 0, digitSheet, 34, 0, false);
        sharpTurnArrows[1] = extractSprite(24, 25, 0, sharpTurnArrows[0], 0, 0, true);
        Image scoreSheet = ResourceLoader.getImage(11);
        scoreDigits = new Image[10];
        speedDigits = new Image[10];
        for (int i = 0; i <= 9; i++) {
            // Race digits are 9 by 14 from x 0 to 89; speed digits are 7 by 12 starting at x 132
            // of the same sheet.
            scoreDigits[i] = extractSprite(9, 14, 0, scoreSheet, 9 * i, 0, false);
            speedDigits[i] = extractSprite(7, 12, 0, scoreSheet, 132 + 7 * i, 0, false);
        }
        // Builds a 49 by 31 panel from four sheet pieces. Two 4 by 14 pieces go into the top rows
        // at columns 20 and 45, and two 17 by 14 pieces go into rows 17 to 30 at columns 0 and 32.
        // Pixels left at 0 stay transparent.
        int w = 49;
        int h = 31;
        int[] buf1 = new int[w * h];
        int[] block = new int[56];
        scoreSheet.getRGB(block, 0, 4, 90, 0, 4, 14);
        int[] block2 = new int[56];
        scoreSheet.getRGB(block2, 0, 4, 94, 0, 4, 14);
        int[] block3 = new int[238];
        scoreSheet.getRGB(block3, 0, 17, 98, 0, 17, 14);
        int[] block4 = new int[238];
        scoreSheet.getRGB(block4, 0, 17, 115, 0, 17, 14);
        for (int i = 13; i >= 0; i--) {
            System.arraycopy(block, 4 * i, buf1, w * (i + 0) + 20, 4);
            System.arraycopy(block2, 4 * i, buf1, w * (i + 0) + 45, 4);
            System.arraycopy(block3, 17 * i, buf1, w * (i + 17), 17);
            System.arraycopy(block4, 17 * i, buf1, w * (i + 17) + 32, 17);
        }
        speedHudImage = Image.createRGBImage(buf1, w, h, true);
        needleImage = extractSprite(8, 8, 0, scoreSheet, 202, 0, false);
        speedometerImage = extractSprite(2, 14, 0, scoreSheet, 210, 0, false);
        Image signSheet = ResourceLoader.getImage(12);
        signImages = new Image[8];
        turnSigns = new Image[16];
        int sx = 0;
        // Turn signs start at x 260, and the second set sits 106 pixels further along; both
        // advance by the square size of each scale.
        int srx = 260;
        for (int i = 0; i <= 7; i++) {
            int sw = signWidths[i];
            signImages[i] = extractSprite(sw, signHeights[i], 0, signSheet, sx, 0, false);
            sx += sw;
            int rw = turnSignSizes[i];
            turnSigns[i] = extractSprite(rw, rw, 0, signSheet, srx, 0, false);
            turnSigns[i + 8] = extractSprite(rw, rw, 0, signSheet, srx + 106, 0, false);
            srx += rw;
        }
    }
}
