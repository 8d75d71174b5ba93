/*
 * Runs a tennis game on a full-screen MIDP canvas. A game thread loops in run(): it turns key bits
 * into per-frame input, calls updateState for the code on top of a screen stack kept in state[9 +
 * state[8]], then repaints, and paint draws whatever state[5] selects. All game data lives in
 * static packed arrays (flags ints, positions shorts, state bytes, strings) at fixed slots, so the
 * physics, AI, scoring, drawing and save code share state only through those slots. Slow loading
 * of images, sounds, tables and saved data runs on a second thread through stepState and
 * dispatchState, while the game thread keeps drawing a loading bar. Court positions use 12
 * fractional bits (4096 is 1.0), and angles use 4096 steps per turn.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * One instance serves as the canvas, as the game thread's Runnable and as the sound listener.
 * Nearly all of its data is static, so every method reads and writes the same slots.
 */
public final class TennisCanvas extends Canvas implements Runnable,
        PlayerListener {

    // Eight values per frame: sprite x, y, width, height, then shadow x, y, width, height
    private static final int[] ballFrames = { 2, 131, 4, 4, 42, 132, 4, 3, 10,
            131, 4, 4, 50, 132, 4, 3, 18, 131, 4, 4, 58, 132, 4, 3, 25, 130, 6,
            6, 65, 131, 6, 5, 33, 130, 6, 6, 73, 131, 6, 5 };

    // Source offset pairs for the ball trail frames
    private static final int[] trailOffsets = { 0, 8, 80, 8, 80, 0, 40, 8, 64,
            -8 };

    // Per-character animation table: frame count, ticks per frame and loop length, three bytes per
    // action
    private static final byte[] actionBytes = { 1, 1, 0, 2, 4, 2, 1, 1, 0, 4, 1,
            1, 4, 4, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4,
            1, 1, 1, 1, 0, 3, 1, 1, 4, 1, 1, 4, 1, 1, 2, 10, 1, 1, 1, 0, 3, 1,
            1, 4, 1, 1, 4, 1, 1, 2, 10, 1, 1, 1, 0, 2, 4, 2, 1, 1, 0, 4, 1, 1,
            4, 4, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4, 1,
            1, 1, 1, 0, 3, 1, 1, 4, 1, 1, 4, 1, 1, 2, 10, 1, 1, 1, 0, 3, 1, 1,
            4, 1, 1, 4, 1, 1, 2, 10, 1 };

    // Per-character animation frames, four shorts per action
    private static final short[] actionFrames = { 512, Short.MAX_VALUE,
            Short.MAX_VALUE, Short.MAX_VALUE, 513, 514, Short.MAX_VALUE,
            Short.MAX_VALUE, 515, Short.MAX_VALUE, Short.MAX_VALUE,
            Short.MAX_VALUE, 516, 517, 518, 519, 259, 260, 261, 260, 256, 257,
            258, 257, 256, Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, 0,
            1, 2, 1, 259, Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, 3,
            4, 5, 4, 261, Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE,
            516, 517, 518, 519, 772, Short.MAX_VALUE, Short.MAX_VALUE,
            Short.MAX_VALUE, 773, 774, 775, Short.MAX_VALUE, 773, 773, 773, 773,
            1029, 1030, 1030, 1031, 1031, 1028, Short.MAX_VALUE, Short.MAX_VALUE,
            771, Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, 770, 769,
            768, Short.MAX_VALUE, 770, 770, 770, 770, 1027, 1026, 1025, 1024,
            1024, 1027, Short.MAX_VALUE, Short.MAX_VALUE, 258, Short.MAX_VALUE,
            Short.MAX_VALUE, Short.MAX_VALUE, 256, 257, 256, 257, 259,
            Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, 260, 261, 262,
            263, 3, 4, 5, 4, 0, 1, 2, 1, 0, Short.MAX_VALUE, Short.MAX_VALUE,
            Short.MAX_VALUE, 1027, 1028, 1029, 1028, 5, Short.MAX_VALUE,
            Short.MAX_VALUE, Short.MAX_VALUE, 1024, 1025, 1026, 1025, 3,
            Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, 260, 261, 262,
            263, 515, Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, 514,
            513, 512, Short.MAX_VALUE, 514, 514, 514, 514, 771, 770, 769, 768,
            768, 771, Short.MAX_VALUE, Short.MAX_VALUE, 516, Short.MAX_VALUE,
            Short.MAX_VALUE, Short.MAX_VALUE, 517, 518, 519, Short.MAX_VALUE,
            517, 517, 517, 517, 772, 773, 774, 775, 775, 772, Short.MAX_VALUE,
            Short.MAX_VALUE };

    // Court x, y of the aim cells 1 to 9, for returns and for serves
    private static final int[] returnTargets = { -208896, 577536, 0, 577536,
            208896, 577536, -208896, 372736, 0, 372736, 208896, 372736, -208896,
            167936, 0, 167936, 208896, 167936 };

    /**
     * Unlike returnTargets, every y here lies between 225280 and 290816, so serves land short.
     * computeServePath negates x when state[4387] is 1 and swaps columns 1↔3, 4↔6 and 7↔9 of the
     * cell number.
     */
    private static final int[] serveTargets = { -180224, 290816, -110592, 290816,
            -40960, 290816, -180224, 258048, -110592, 258048, -40960, 258048,
            -180224, 225280, -110592, 225280, -40960, 225280 };

    // Court to screen: per 8 steps of court y, a base and a step for the x scale and the screen y,
    // for y >= 0 and, mirrored, for y < 0
    private static final int[] xScale = { 4096, -9, 4022, 0, 4022, -4, 3986,
            -4, 3949, -4, 3913, -4, 3876, 0, 3876, -4, 3840, -4, 3803, -4,
            3766, 0, 3766, -4, 3730, -4, 3693, -4, 3657, 0, 3657, -4, 3620, 0,
            3620, -4, 3584, -4, 3547, -4, 3510, 0, 3510, -4, 3474, 0, 3474, -4,
            3437, 0, 3437, -4, 3401, 0, 3401, -4, 3364, 0, 3364, -4, 3328, 0 };

    /**
     * This table is used when the court y is negative, with row and step negated first. Its bases
     * rise from 4096, so the same court x maps to a wider screen x as y grows more negative;
     * xScale's bases fall instead.
     */
    private static final int[] xScaleNeg = { 4096, 4, 4132, 0, 4132, 4, 4169,
            4, 4205, 4, 4242, 4, 4278, 4, 4315, 4, 4352, 4, 4388, 0, 4388, 4,
            4425, 4, 4461, 4, 4498, 4, 4534, 4, 4571, 4, 4608, 4, 4644, 4, 4681,
            9, 4754, 4, 4790, 4, 4827, 4, 4864, 4, 4900, 4, 4937, 9, 5010, 4,
            5046, 9, 5120, 4, 5156, 4, 5193, 4, 5229, 0 };

    /**
     * Each row has a pair: the first value scales row * 8 and the second scales the step within
     * the row, both in 12-bit fixed point. The sum is negated because it serves negative court y.
     */
    private static final int[] screenYStepsNeg = { 0, 1536, 1536, 1536, 1536,
            1536, 1536, 1536, 1536, 1536, 1536, 2048, 1621, 1536, 1609, 1536,
            1600, 1536, 1592, 2048, 1638, 1536, 1629, 2048, 1664, 1536, 1654,
            2048, 1682, 1536, 1672, 2048, 1696, 2048, 1716, 2048, 1735, 2048,
            1751, 2048, 1766, 2048, 1779, 2560, 1815, 2048, 1825, 2048, 1834,
            2048, 1843, 2560, 1870, 2560, 1896, 2560, 1920, 2048, 1924, 2560,
            1945, 0 };

    /**
     * Worked example for a y whose whole part is 21, so row 2 and step 5: fixedMul(16 << 12, 1536)
     * is 24576, fixedMul(5 << 12, 1536) is 7680, and the sum shifted down 12 gives screen y 7.
     */
    private static final int[] screenYSteps = { 0, 1536, 1536, 1536, 1536,
            1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1024,
            1472, 1536, 1479, 1024, 1433, 1536, 1442, 1024, 1408, 1536, 1417,
            1024, 1389, 1536, 1399, 1024, 1376, 1536, 1385, 1024, 1365, 1536,
            1374, 1024, 1356, 1024, 1340, 1024, 1326, 1024, 1313, 1024, 1301,
            1536, 1310, 1024, 1299, 1024, 1289, 1024, 1280, 1024, 1271, 1024,
            1262, 0 };

    /**
     * Indexed by the point counters state[4396] and state[4408]. Indices 4 and 5 appear only under
     * the 0x100 rule in awardPoint, and drawScoreNumber draws special cells for them instead of
     * plain digits.
     */
    private static final int[] pointScores = { 0, 15, 30, 40, 78, 100 };

    /**
     * updateSetup and updateMenuCursor turn option index 0..2 in state[248] into the stored value
     * in state[4376], which loadMatchSetup copies to state[4381] for checkSetWon.
     */
    private static final int[] gamesPerSetChoices = { 1, 3, 6 };

    /**
     * Same for state[249] into state[4377]. loadMatchSetup copies that into state[4382], and
     * awardSet wins the match after 1, 2 or 3 sets for values 1, 3 or 5.
     */
    private static final int[] setsPerMatchChoices = { 1, 3, 5 };

    /**
     * Icon row numbers in softkeyImage for the left and right soft keys. Each row is 16 pixels
     * high, and a value of 0 draws nothing.
     */
    private static int[] softkeyIcons = { 0, 0 };

    // index into mimeTypes for each sound
    private static final short[] soundTypes = { 1, 1, 1, 1, 1, 1, 1, 1 };

    /**
     * First help line shown. updateHelpScreen scrolls it down only while helpTopLine + 9 stays
     * under the page length.
     */
    private static int helpTopLine = 0;

    /**
     * Current help page, 0 to 2. Changing page resets helpTopLine to 0.
     */
    private static int helpPage = 0;

    // button scan bitmap
    private int heldKeys = 0;

    /**
     * Checked once per pass of run(). requestStop sets it, and startGame clears it when the thread
     * already exists.
     */
    private boolean stopRequested;

    // Loading bar progress, 0..20
    private static int loadingProgress = 0;

    /**
     * Content types passed to Manager.createPlayer, picked through soundTypes.
     */
    private static final String mimeTypes[] = { "audio/x-wav", "audio/midi",
            "audio/mpeg", "application/x-smaf" };

    /**
     * Sized to 98 by startGame. loadMessages fills it from index 6. Index 4 holds the loading
     * text, 5 a single space used to join words, and 0 an exception message from loadMatchSetup.
     */
    private static String strings[];

    // Packed game state: bytes, shorts and ints addressed by fixed slots
    private static int flags[];

    /**
     * 626 shorts. Slots 0..3 hold the screen size and centring offsets. The table from sin.dat
     * fills 8..265. The player blocks start at 533 and 562, ball screen points and trail run
     * 592..612, camera values 613..623, and result-screen scroll and cursor 624..625.
     */
    private static short positions[];

    /**
     * state[5] selects the screen, state[13] is the top index of the sprite queue that
     * starts at state[14], and state[9 + state[8]] is the current sub-state.
     */
    private static byte state[];

    /**
     * Byte offsets inside the single 2048-byte save record: 0, 247, 260, 272, 380 and 386, for
     * slices of 247, 13, 12, 108, 6 and 18 bytes. The last one ends at 404.
     */
    private static int recordOffsets[];

    /**
     * Only setSoftkeys writes this, always to true, after which paint draws the icons on every
     * frame.
     */
    private static boolean softkeysShown = false;

    /**
     * One Player per sound number, 0..7. loadSound fills a slot, and stopPlayer or releasePlayers
     * empties it.
     */
    private static Player players[];

    private static Font font;

    /**
     * Captured from the first paint call. Every draw helper uses this static instead of a
     * parameter.
     */
    private static Graphics graphics;

    /**
     * Three pages of help lines, filled by loadHelpText.
     */
    private static String helpText[][] = new String[3][];

    private Thread loaderThread;

    /**
     * A non-null value tells startGame that the arrays exist, so it only resumes.
     */
    private Thread gameThread = null;

    /**
     * Slot 0 holds ball frames, digits and the bitmap font. Slot 1 is the title screen, 2 the
     * court source that buildCourtImage copies, and 3 the composed court used as the background.
     * Slots 4 and 5 hold player sheets and 6 the option icons.
     */
    private static Image images[] = new Image[8];

    /**
     * Loaded per language from a PNG, separate from images[].
     */
    private static Image softkeyImage = null;

    /**
     * Used for application properties and to end the application from updateState case 1.
     */
    private static Tennis midlet;

    /**
     * Flipped on each loading frame, so the loading text alternates between two colours.
     */
    private static byte loadingBlink = 0;

    /**
     * Remembers the title menu row, so returning to the title keeps the cursor where it was.
     */
    private static byte titleChoice = 0;

    /**
     * Set when the 13-byte settings slice cannot be read. loadStartup then goes straight to the
     * options screen, code 21.
     */
    private static boolean noSavedSettings = false;

    // Soft key codes
    private static final int KEY_SOFT1 = -6;
    /**
     * keyPressed maps these to bits 21 and 22, which the screens test as 0x200000 and 0x400000 in
     * flags[4].
     */
    private static final int KEY_SOFT2 = -7;

    /**
     * The arrays are not allocated here; startGame does that once the canvas size is known.
     */
    public TennisCanvas(Tennis midlet) {
        loaderThread = null;
        stopRequested = false;
        TennisCanvas.midlet = midlet;
        setFullScreenMode(true);
    }

    /**
     * Runs on the loader thread through stepState. Only codes 11 (startup) and 13 (new match) do
     * work, so the game thread keeps drawing the loading screen while slow resource loads happen
     * here.
     */
    private void dispatchState() {
        setSoftkeys(0, 0);
        loadingProgress = 0;
        switch (state[9 + state[8]]) {
        case 11:
            loadStartup();
            return;

        case 13:
            initGame();
            break;

        default:
            break;
        }
    }

    /**
     * The font height is stored in state[27] by startGame, and paint also reloads the font when it
     * captures graphics.
     */
    private static void loadFont() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * The first call allocates every array, reads settings and starts the game thread. Later calls
     * only reset input and ask run() to pause, through bit 2 of flags[1].
     */
    public final void startGame() {
        try {
            if (gameThread != null) {
                // run() sees bit 2, forces a full redraw, and moves a rally or point-over screen
                // to the pause screen, code 18.
                flags[1] |= 2;
                flags[1] &= -65;
                // Clearing the key state keeps a key held during the interruption from acting on
                // the first frame back.
                currentKeys = 0;
                flags[4] = 0;
                stopRequested = false;
                return;
            }
            // The sizes here bound every fixed slot used elsewhere: state indices run up to 4453
            // and flags up to 132.
            strings = new String[98];
            flags = new int[133];
            positions = new short[626];
            state = new byte[4454];
            recordOffsets = new int[6];
            players = new Player[8];
            random = new Random();
            // state[26] nonzero means sound off. startPlayer plays only while it is 0.
            state[26] = 0;
            // -1 marks no entry. state[4357] is the sound started most recently.
            state[4356] = -1;
            state[4355] = -1;
            state[4357] = -1;
            recordOffsets[0] = 0;
            // Each offset is the previous one plus the previous slice's length, which keeps the
            // slices packed without overlap.
            recordOffsets[1] = recordOffsets[0] + 247;
            recordOffsets[2] = recordOffsets[1] + 13;
            recordOffsets[3] = recordOffsets[2] + 12;
            recordOffsets[4] = recordOffsets[3] + 108;
            recordOffsets[5] = recordOffsets[4] + 6;
            positions[0] = (short) getWidth();
            positions[1] = (short) getHeight();
            // Centres the fixed 176x220 play area. For example, a 240x320 screen gives offsets 32
            // and 50.
            positions[2] = (short) ((positions[0] - 176) >> 1);
            positions[3] = (short) ((positions[1] - 220) >> 1);
            loadFont();
            state[27] = (byte) font.getHeight();
            byte byteRecord[];
            // Byte 8 of the settings slice is state[4368], because the slice maps onto
            // state[4360..4372].
            if ((byteRecord = loadRecordBytes(recordOffsets[1], 13)) != null) {
                noSavedSettings = false;
                state[4368] = byteRecord[8];
            } else {
                noSavedSettings = true;
                initDefaultSettings();
            }
            // Bit 8 is the screen-entry flag: each update method runs its setup once while it is
            // set, then clears it. Bit 2 triggers the pause handling in run().
            flags[1] |= 0xa;
            // Makes the loading screen show strings[4].
            state[4] = 4;
            loadingProgress = 0;
            state[5] = 0;
            state[4348] = 0;
            // state[8] is still 0, so this sets the top code to 10, which runs startLoader on the
            // first frame.
            state[9 + state[8]] = 10;
            strings[4] = midlet.getAppProperty((new StringBuffer()).append(
                    "Loading").append(state[4368]).toString());
            strings[5] = " ";
            strings[0] = "";
            positions[5] = 88;
        } catch (Exception exception) {
        }
        // The thread is started even if the setup above threw, because the catch is empty.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Static entry point used by the loader thread, so the loader can reach the private
     * dispatchState.
     */
    static void stepState(TennisCanvas game) {
        game.dispatchState();
    }

    /**
     * One simulation sub-step for side 1, the computer player. It steers, swings, moves, animates,
     * then counts frames in flags[108].
     */
    private void advanceOpponent() {
        // Save previous-frame snapshots
        flags[79] = flags[77];
        flags[80] = flags[78];
        // positions[574] is the movement-bit word at 562 + 12, read by updatePlayerMovement.
        // Keeping the last sub-step's bits lets steerOpponent delay direction changes.
        positions[591] = positions[574];
        positions[574] = 0;

        // state[4430] is side 1's current animation action. Actions 0 to 2 are the serve stages.
        if (state[4430] == 0 || state[4430] == 2 || state[4430] == 1) {
            updateServe();
        }

        if (4 <= state[4430]) {
            updatePhase();
        }

        // The order matters: position is applied first, then the animation advances and ticks, so
        // markServeReady sees the frame just reached.
        movePlayer(1);
        advanceAnimation(1);
        updateTimers(1);

        if ((flags[87] & 1) != 0) {
            updatePlayer(1);
            // The schedule in flags[109] is cleared only once updatePlayer has ended the swing.
            if ((flags[87] & 1) == 0) {
                flags[109] = 0;
            }
        }

        flags[108]++;
    }

    /**
     * Rally logic for side 1. Actions 16 and 21 are follow-throughs that advanceAnimation queues
     * after 15 and 20; during them the player only has its x speed cleared.
     */
    private void updatePhase() {
        steerOpponent();

        if (state[4430] != 16 && state[4430] != 21) {
            // Move player when in states 4-10
            if (4 <= state[4430] && state[4430] <= 10) {
                updatePlayerMovement(1);
            }

            // Scheduled frame reached for side 1
            if (flags[108] == flags[109]) {
                // On the scheduled frame it picks the shot type bits, then forehand or backhand,
                // then the aim cell. Bit 1 then marks a swing as pending for checkSwing and
                // updatePlayer.
                decideOpponentShot();
                chooseReturnSide(1);
                chooseOpponentAim();
                flags[87] |= 1;
            }

            if ((flags[87] & 1) != 0) {
                checkSwing(1);
            }
            return;
        }

        clearSideSpeed(1);
    }

    /**
     * Chooses the movement bits for side 1, then holds a direction change back for state[4440]
     * frames. loadMatchSetup derives that delay from difficulty.
     */
    private void steerOpponent() {
        int chaseBall;

        // steerToCover is used when the flags[21] bit for this side (8 when state[4429] is 0,
        // otherwise 16) is set. steerToBall is used when it is not.
        if (state[4429] == 0) {
            if ((flags[21] & 8) != 0) {
                chaseBall = 0;
            } else {
                chaseBall = 1;
            }
        } else {
            if ((flags[21] & 16) != 0) {
                chaseBall = 0;
            } else {
                chaseBall = 1;
            }
        }

        if (chaseBall != 0) {
            steerToBall();
        } else {
            steerToCover();
        }

        // Example with state[4440] = 4: at frame f the bits change, so flags[110] becomes f + 4
        // and the old bits are kept. They stay kept until flags[108] reaches f + 4, when
        // flags[110] resets and the new bits stand.
        if ((positions[574] & ~0x100) != (positions[591] & ~0x100)) {
            if (flags[110] != flags[108]) {
                if (flags[110] == 0) {
                    flags[110] = flags[108] + state[4440];
                }
                // Bit 0x100 is the braking bit that updatePlayerMovement sets itself, so it is
                // masked out both when comparing and when restoring.
                positions[574] = (short) (positions[591] & ~0x100);
                return;
            }
            flags[110] = 0;
        } else {
            flags[110] = 0;
        }
    }

    /**
     * Runs the ball forward to side 1's depth and sets movement bits toward where it will be. It
     * can also schedule the swing in flags[109].
     */
    private static void steerToBall() {
        int selfX = flags[77];
        int selfY = flags[78];
        int ballX = flags[114];
        int ballY = flags[115];
        int ballHeight = flags[116];
        int prevBallY = flags[118];
        int xVel = flags[127];
        int yVel = flags[128];
        int gravity = flags[126];
        int ballVz = flags[129];

        // Mirror coordinates when state[4429] == 1
        if (state[4429] == 1) {
            selfX = -selfX;
            selfY = -selfY;
            ballX = -ballX;
            ballY = -ballY;
            prevBallY = -prevBallY;
            xVel = -xVel;
            yVel = -yVel;
        }

        // This runs only when prevBallY exceeds ballY, ballY is at or beyond selfY, and yVel is
        // non-zero. The loop steps the ball until it reaches selfY.
        if (prevBallY - ballY > 0 && ballY >= selfY && yVel != 0) {
            int simStep = 0;
            int hitY = 0;
            int simX = ballX;
            int simY = ballY;

            // Each step adds gravity to the vertical speed before moving. hitY keeps the first y
            // where the height drops below zero, and 0 means none was found.
            do {
                ballVz += gravity;
                simX += xVel;
                simY += yVel;
                ballHeight += ballVz;
                simStep++;

                if (ballHeight < 0 && hitY == 0) {
                    hitY = simY;
                }
            } while (simY > selfY);

            // The dead zone is 49152 either side of selfX. A bounce more than 196608 short of
            // the target sets 1, 16 or 32. A height above 139264 sets 2, 64 or 128. Otherwise an
            // off-centre ball sets only 4 or 8.
            if (hitY != 0 && selfY < hitY - 196608) {
                if (simX < selfX - 49152) {
                    positions[574] |= 16;
                } else if (simX > selfX + 49152) {
                    positions[574] |= 32;
                } else {
                    positions[574] |= 1;
                }
            } else if (ballHeight > 139264) {
                if (simX < selfX - 49152) {
                    positions[574] |= 64;
                } else if (simX > selfX + 49152) {
                    positions[574] |= 128;
                } else {
                    positions[574] |= 2;
                }
            } else if (simX < selfX - 49152) {
                positions[574] |= 4;
            } else if (simX > selfX + 49152) {
                positions[574] |= 8;
            }

            // The swing is scheduled two steps before arrival. For example, 3 steps to go puts
            // flags[109] one frame ahead, and nothing is scheduled once one is already pending.
            if (simStep < 5 && flags[109] == 0) {
                flags[109] = flags[108] + simStep - 2;
            }

            // Clearing the home point makes steerToCover pick a fresh depth the next time it runs.
            flags[111] = 0;
            flags[112] = 0;
        }
    }

    /**
     * Moves side 1 back toward a home point when it is not chasing the ball. The depth is picked
     * once per rally phase, and x follows half the other player's x.
     */
    private static void steerToCover() {
        int selfX = flags[77];
        int selfY = flags[78];
        int playerX = flags[43];
        int playerY = flags[44];

        // The roll ends in 0..409599. 409600 is 100 in 12-bit fixed point, so a threshold of
        // 204800 passes about half the rolls.
        int roll = random.nextInt() % 409600;
        if (roll < 0) {
            roll = -roll;
        }

        if (state[4429] == 1) {
            selfX = -selfX;
            selfY = -selfY;
            playerX = -playerX;
            playerY = -playerY;
        }

        // flags[112] == 0 means no depth has been picked yet. The -flags[89] depth is used only
        // when the roll succeeds and playerY exceeds 401408; every other case uses -flags[90].
        if (flags[112] == 0) {
            if (roll <= flags[88]) {
                if (playerY <= 401408) {
                    flags[111] = 0;
                    flags[112] = -flags[90];
                } else {
                    flags[111] = 0;
                    flags[112] = -flags[89];
                }
            } else {
                flags[111] = 0;
                flags[112] = -flags[90];
            }
        }

        // homeX follows half the player's x only while the depth is above -401408. Otherwise it
        // keeps the current flags[111].
        if (flags[112] > -401408) {
            flags[111] = playerX >> 1;
        }

        int homeX = flags[111];
        int homeY = flags[112];

        // The dead zone is 20480 around (homeX, homeY). Left and right bits are swapped
        // compared with steerToBall, so a target left of centre sets 32 here, not 16.
        if (selfY < homeY - 20480) {
            if (selfX < homeX - 20480) {
                positions[574] |= 32;
            } else if (selfX > homeX + 20480) {
                positions[574] |= 16;
            } else {
                positions[574] |= 1;
            }
            return;
        }

        if (selfY > homeY + 20480) {
            if (selfX < homeX - 20480) {
                positions[574] |= 128;
            } else if (selfX > homeX + 20480) {
                positions[574] |= 64;
            } else {
                positions[574] |= 2;
            }
            return;
        }

        if (selfX < homeX - 20480) {
            positions[574] |= 8;
        } else if (selfX > homeX + 20480) {
            positions[574] |= 4;
        }
    }

    /**
     * Serve handling for side 1 in actions 0 to 2: walking to a spot, picking the serve type at
     * frame 60, then hitting when the scheduled frame comes.
     */
    private void updateServe() {
        if (state[4430] == 0) {
            if (flags[108] < 60) {
                updateServeAim();
            }

            if (flags[108] == 60) {
                chooseServeTarget();
            }
        }

        if (state[4430] == 0 || state[4430] == 1) {
            // Bit 0x10000 makes drawRallyScene queue the corner score, so it shows while serving.
            flags[2] |= 65536;
        }

        if (state[4430] == 2) {
            // A toss that falls below height 20480 without being hit is reset. The ball is hidden,
            // action 0 is queued again and the shot bits are cleared.
            if (flags[116] < 20480) {
                flags[126] = 0;
                flags[129] = 0;
                flags[116] = 20480;
                state[4441] = -1;
                state[4431] = 0;
                flags[87] = 0;
                return;
            }

            // flags[109] was set by chooseServeTarget. Reaching it chooses the swing side and aim,
            // and checkSwing or hitServe then strike.
            if (flags[108] == flags[109]) {
                chooseReturnSide(1);
                chooseOpponentAim();
                flags[109] = 0;
            }
        }
    }

    /**
     * Before the serve, side 1 walks to a random x and the ball is held beside its hand. Frame 1
     * picks the spot, frames from 10 on step 12288 toward it, and frame 20 queues action 1.
     */
    private static void updateServeAim() {
        if (flags[108] == 1) {
            int aim;
            // The offset is up to 94208 either way. Its sign depends on the side and serve half,
            // and is flipped again when the roll passes flags[102].
            aim = random.nextInt() % 94208;
            if (aim < 0) {
                aim = -aim;
            }

            int roll;
            roll = random.nextInt() % 409600;
            if (roll < 0) {
                roll = -roll;
            }

            if ((state[4429] == 0 && state[4387] == 1)
                    || (state[4429] == 1 && state[4387] == 0)) {
                aim = -aim;
            }

            if (roll <= flags[102]) {
                aim = -aim;
            }

            flags[111] = flags[77] + aim;
        }

        if (flags[108] >= 10) {
            if (flags[111] - flags[77] > 0) {
                flags[77] += 12288;
            }
            if (flags[111] - flags[77] < 0) {
                flags[77] -= 12288;
            }
        }

        if (flags[108] == 20) {
            state[4431] = 1;
        }

        // The ball sits 12288 to one side of the server, chosen by hand (state[4428]) and flipped
        // for the mirrored side.
        if (state[4429] == 0) {
            if (state[4428] == 1) {
                flags[114] = flags[77] + 12288;
            } else {
                flags[114] = flags[77] - 12288;
            }
            return;
        }

        if (state[4428] == 1) {
            flags[114] = flags[77] - 12288;
        } else {
            flags[114] = flags[77] + 12288;
        }
    }

    /**
     * Picks side 1's serve type from cumulative bands flags[105] and flags[105] + flags[106]: bit
     * 4 adds topspin, 8 side spin, and 2 is the default. It then starts the toss.
     */
    private static void chooseServeTarget() {
        int roll;
        roll = random.nextInt() % 409600;
        if (roll < 0) {
            roll = -roll;
        }

        if (roll <= flags[105]) {
            flags[87] |= 4;
        } else if (flags[105] < roll && roll <= flags[105] + flags[106]) {
            flags[87] |= 8;
        } else {
            flags[87] |= 2;
        }

        state[4431] = 2;
        state[4441] = 0;
        // The toss starts rising at 10440 per tick, with gravity -633 per tick, and the hit is
        // scheduled 10 to 18 frames ahead.
        flags[129] = 10440;
        flags[126] = -633;
        flags[109] = flags[108] + 10 + (random.nextInt() & 255) % 9;
    }

    /**
     * This mirrors advanceOpponent for side 0. Each flags index here is 34 below its side-1 twin
     * (43/77, 53/87, 74/108, 75/109), and each state index is 12 below (4418/4430). Keep the two
     * methods in step.
     */
    private void advancePlayer() {
        // Keeps last sub-step's position, matching flags[79] and flags[80] for side 1.
        flags[45] = flags[43];
        flags[46] = flags[44];
        // positions[545] is the movement-bit word at 533 + 12. It is rebuilt from keys every
        // sub-step.
        positions[545] = 0;

        // Unlike side 1, side 0 has no serve logic in action 1, so it waits there for input.
        if (state[4418] == 0 || state[4418] == 2) {
            updateServeInput();
        }

        if (4 <= state[4418]) {
            mapKeysToFlags();
        }

        movePlayer(0);
        advanceAnimation(0);
        updateTimers(0);

        if ((flags[53] & 1) != 0) {
            updatePlayer(0);
            if ((flags[53] & 1) == 0) {
                flags[75] = 0;
            }
        }

        flags[74]++;
    }

    /**
     * Turns keypad direction bits into movement bits for side 0. The mapping reverses when
     * state[4417] is 1, so the same key moves the player the same way on screen from either end.
     */
    private void mapKeysToFlags() {
        if (state[4417] == 0) {
            // Example in the unmirrored case: up (flags[7] bit 4) sets bit 1, which
            // updatePlayerMovement turns into heading 1024. Mirrored, up sets bit 2, heading 3072.
            if ((flags[7] & 2) != 0) {
                positions[545] |= 16;
            }
            if ((flags[7] & 4) != 0) {
                positions[545] |= 1;
            }
            if ((flags[7] & 8) != 0) {
                positions[545] |= 32;
            }
            if ((flags[7] & 16) != 0) {
                positions[545] |= 4;
            }
            if ((flags[7] & 64) != 0) {
                positions[545] |= 8;
            }
            if ((flags[7] & 128) != 0) {
                positions[545] |= 64;
            }
            if ((flags[7] & 256) != 0) {
                positions[545] |= 2;
            }
            if ((flags[7] & 512) != 0) {
                positions[545] |= 128;
            }
        } else {
            if ((flags[7] & 2) != 0) {
                positions[545] |= 128;
            }
            if ((flags[7] & 4) != 0) {
                positions[545] |= 2;
            }
            if ((flags[7] & 8) != 0) {
                positions[545] |= 64;
            }
            if ((flags[7] & 16) != 0) {
                positions[545] |= 8;
            }
            if ((flags[7] & 64) != 0) {
                positions[545] |= 4;
            }
            if ((flags[7] & 128) != 0) {
                positions[545] |= 32;
            }
            if ((flags[7] & 256) != 0) {
                positions[545] |= 1;
            }
            if ((flags[7] & 512) != 0) {
                positions[545] |= 16;
            }
        }

        // state[4364] is the control setting. 1 swings automatically, 2 swings on fire with an aim
        // from the direction keys, and any other value reads separate shot keys.
        if (state[4418] != 16 && state[4418] != 21) {
            if (4 <= state[4418] && state[4418] <= 10) {
                updatePlayerMovement(0);
            }

            if (state[4364] == 1) {
                scheduleAutoSwing();
                if (flags[74] == flags[75]) {
                    chooseReturnShot();
                    chooseReturnSide(0);
                    chooseAutoAim();
                    // 33554433 is 0x2000001. Bit 1 marks the swing pending, and 0x2000000 stops
                    // another shot being chosen until the bits are cleared.
                    flags[53] |= 33554433;
                }
            } else if (state[4364] == 2) {
                if ((flags[7] & 32) != 0 && (flags[53] & 33554432) == 0
                        && isShotValid(0)) {
                    chooseReturnShot();
                    chooseReturnSide(0);
                    selectAimFromKeys();
                    flags[53] |= 33554433;
                }
            } else if ((flags[7] & 3105) != 0 && (flags[53] & 33554432) == 0
                    && isShotValid(0)) {
                classifyPlayerShot();
                chooseReturnSide(0);
                selectAimFromKeys();
                flags[53] |= 33554433;
            }

            if ((flags[53] & 1) != 0) {
                checkSwing(0);
            }
            return;
        }

        clearSideSpeed(0);
    }

    /**
     * Serve input for side 0. Action 0 moves and picks a serve, and action 2 handles the toss in
     * flight.
     */
    private void updateServeInput() {
        if (state[4418] == 0) {
            // 8338 and 16968 are the left and right key groups (keys 1, 4, 7 and LEFT, then 3, 6,
            // 9 and RIGHT), by the bit layout keyPressed uses.
            if ((flags[4] & 8338) != 0 || (flags[4] & 16968) != 0) {
                moveHorizontal();
            }

            if (state[4364] == 1) {
                // In automatic mode the serve starts only when no arrow key is held and some
                // keypad direction or fire bit is set. The serve type is then rolled like
                // chooseServeTarget, with side 0's thresholds flags[71] and flags[72].
                if ((flags[4] & 8192) == 0 && (flags[4] & 16384) == 0
                        && (flags[4] & 4096) == 0 && (flags[4] & 32768) == 0) {
                    if ((flags[7] & 1022) != 0) {
                        int rand = random.nextInt() % 409600;
                        if (rand < 0) {
                            rand = -rand;
                        }
                        if (rand <= flags[71]) {
                            flags[53] |= 4;
                        } else if (flags[71] < rand
                                && rand <= flags[71] + flags[72]) {
                            flags[53] |= 8;
                        } else {
                            flags[53] |= 2;
                        }

                        state[4419] = 2;
                        state[4441] = 0;
                        flags[129] = 10440;
                        flags[126] = -633;
                        flags[75] = flags[74] + 10
                                + (random.nextInt() & 255) % 9;
                        selectAimFromKeys();
                    }
                } else {
                    moveHorizontal();
                }
            } else if ((flags[7] & 1057) != 0) {
                queueShot();
            }
        }

        if (state[4418] == 2) {
            // A dropped toss returns side 0 to action 1, where it waits for input again.
            if (flags[116] < 20480) {
                flags[126] = 0;
                flags[129] = 0;
                flags[116] = 20480;
                state[4441] = -1;
                state[4419] = 1;
                flags[53] = 0;
                return;
            }

            if (state[4364] == 1) {
                if (flags[74] == flags[75]) {
                    chooseReturnSide(0);
                    flags[75] = 0;
                }
            } else if ((flags[7] & 1022) != 0) {
                chooseReturnSide(0);
                selectAimFromKeys();
            }
        }

        if (state[4418] == 0) {
            flags[2] |= 65536;
        }
    }

    /**
     * Steps side 0's server 8192 per frame and keeps it within its half. For example, from -16384
     * pressing right gives -8192, which is not above 0, so it is clamped back to -16384.
     */
    private static void moveHorizontal() {
        if ((flags[4] & 8338) != 0) {
            flags[43] -= 8192;
        }
        if ((flags[4] & 16968) != 0) {
            flags[43] += 8192;
        }

        int lo;
        int hi;
        if (flags[43] > 0) {
            lo = 16384;
            hi = 204800;
        } else {
            lo = -204800;
            hi = -16384;
        }

        if (flags[43] < lo) {
            flags[43] = lo;
        }
        if (flags[43] > hi) {
            flags[43] = hi;
        }

        if (state[4417] == 0) {
            if (state[4416] == 1) {
                flags[114] = flags[43] + 12288;
            } else {
                flags[114] = flags[43] - 12288;
            }
            return;
        }

        if (state[4416] == 1) {
            flags[114] = flags[43] - 12288;
        } else {
            flags[114] = flags[43] + 12288;
        }
    }

    /**
     * Serve keys can combine: fire adds 2, key 0 adds 8 (side spin) and star adds 4 (topspin). Any
     * of them starts the toss.
     */
    private static void queueShot() {
        boolean shot = false;

        if ((flags[7] & 32) != 0) {
            flags[53] |= 2;
            shot = true;
        }

        if ((flags[7] & 1) != 0) {
            flags[53] |= 8;
            shot = true;
        }

        if ((flags[7] & 1024) != 0) {
            flags[53] |= 4;
            shot = true;
        }

        if (shot) {
            state[4419] = 2;
            state[4441] = 0;
            flags[129] = 10440;
            flags[126] = -633;
        }
    }

    /**
     * The index is stored even when sound is off, so toggling sound back on while on screen 12 can
     * restart it. Failures are ignored.
     */
    private void startPlayer(int i) {
        try {
            if (state[26] == 0) {
                stopPlayer(state[4357]);
                loadSound(i);
                players[i].addPlayerListener(this);
                players[i].prefetch();
                players[i].start();
            }
        } catch (Exception e) {
        }
        state[4357] = (byte) i;
    }

    /**
     * Steps the animation clock. flags[base + 9] counts ticks, and every state[stateBase + 7]
     * ticks the frame index state[stateBase + 5] advances.
     */
    private void updateTimers(int side) {
        int flagBase;
        int stateBase;

        if (side == 0) {
            flagBase = 43;
            stateBase = 4415;
        } else {
            flagBase = 77;
            stateBase = 4427;
        }

        if (flags[flagBase + 9] != 0
                && flags[flagBase + 9] % state[stateBase + 7] == 0) {
            state[stateBase + 5]++;
        }

        // Example with 4 frames at 2 ticks each: ticks 2, 4 and 6 reach frames 1 to 3, and tick 7
        // sets the end flag state[stateBase + 10] that advanceAnimation reads.
        if (state[stateBase + 5] == state[stateBase + 6] - 1
                && flags[flagBase + 9] % state[stateBase + 7] == state[stateBase + 7] - 1) {
            state[stateBase + 10] = 1;
        }

        markServeReady(side);

        flags[flagBase + 9]++;
    }

    private static int currentKeys = 0;

    private static Random random;


    /**
     * Draws the screen picked by state[5]. Case 0 is loading, 3 the option and setup menus, 4 the
     * title and 5 to 12 the game screens; 2 and others draw nothing.
     */
    private void drawScreen() {
        switch (state[5]) {
            case 0:
                graphics.setColor(16777062);
                graphics.fillRect(0, 0, 176, 220);
                loadingBlink ^= 1;
                // strings[state[4]] is the loading text. startGame sets state[4] to 4.
                if (strings[state[4]] != null) {
                    drawOutlinedString(loadingBlink == 0 ? 10040064 : 3381504, strings[state[4]], 88, 60, Graphics.HCENTER | Graphics.TOP);
                }
                drawLoadingBar();
                return;
            case 2:
                return;
            case 3:
                // Bit 0 of flags[2] enables the background, the markers and the overlay
                // together. Bits 1 and 2 enable only the markers or only the overlay.
                if ((flags[2] & 1) != 0) {
                    drawStripes();
                    if (state[9 + state[8]] != 3 && state[9 + state[8]] != 21) {
                        if (state[9 + state[8]] == 4) {
                            drawSetupLabels();
                        }
                    } else {
                        drawOptionsLabels();
                    }
                }
                if ((flags[2] & 3) != 0 && state[50] != 0) {
                    drawRowFrame(flags[13], 46320);
                    drawRowFrame(flags[10], 16776960);
                }
                if ((flags[2] & 5) != 0) {
                    if (state[9 + state[8]] != 3 && state[9 + state[8]] != 21) {
                        if (state[9 + state[8]] == 4) {
                            drawSetupValues();
                        }
                        return;
                    }
                    drawOptionsValues();
                }
                break;
            case 4:
                drawTitleMenu();
                return;
            case 5:
                drawRallyScene();
                return;
            case 6:
                drawPointOverScene();
                return;
            case 7:
                drawExhibitionResult();
                return;
            case 8:
                drawTournamentResult();
                return;
            case 9:
                drawPauseScreen(false);
                return;
            case 10:
                drawPauseScreen(true);
                return;
            case 12:
                drawHelpPage();
                break;
            default:
                break;
        }
    }

    // Copies the court image back over the areas covered by players and ball
    private void restoreBackground() {
        // Every test here reads flags[3], which paint copies from last frame's flags[2]. Patches
        // are therefore restored where sprites were drawn last frame.
        int firstBase;
        int secondBase;
        // The two player blocks at 533 and 562 swap roles with state[4389], the same way
        // drawNearPlayer and drawFarPlayer choose them.
        if (state[4389] == 0) {
            firstBase = 533;
            secondBase = 562;
        } else {
            firstBase = 562;
            secondBase = 533;
        }
        // This bit selects the 19x13 edge-indicator patch at row 207 (220 - 13) instead of the
        // 22x24 player patch. These match what drawNearPlayer draws when it sets 0x20000 in
        // flags[2].
        if ((flags[3] & 0x20000) != 0) {
            // state[4358] must be at least 1, because it picks a two-short slot per step
            // starting at base + 2.
            int destX = positions[firstBase + 2 + (state[4358] - 1) * 2] + positions[firstBase + 6] + positions[616] + 1;
            int srcX = positions[613] + positions[firstBase + 2 + (state[4358] - 1) * 2] + positions[firstBase + 6] + positions[616] + 1;
            int width = 19;
            if (destX < 0) {
                srcX += -destX;
                width = 19 + destX;
                destX = 0;
                if (width < 0) {
                    width = 0;
                }
            }
            // The source is offset by positions[613]/positions[615] from the destination, so the patch
            // copied is the court pixels behind that screen spot.
            drawImageRegion(images[3], destX, 207, srcX, positions[615] + 220 - 13, width, 13);
        } else {
            // projectPlayer shifts each screen position down two shorts per sub-step. After
            // state[4358] sub-steps, the spot drawn last frame sits at base + 2 * state[4358],
            // which is the index used here.
            int destX = positions[firstBase + 2 + (state[4358] - 1) * 2] + positions[firstBase + 6] + positions[616];
            int srcX = positions[613] + positions[firstBase + 2 + (state[4358] - 1) * 2] + positions[firstBase + 6] + positions[616];
            int width = 22;
            if (destX < 0) {
                srcX += -destX;
                width = 22 + destX;
                destX = 0;
                if (width < 0) {
                    width = 0;
                }
            }
            drawImageRegion(images[3], destX, -positions[firstBase + 3 + (state[4358] - 1) * 2] + positions[firstBase + 7] + positions[617], srcX,
                    positions[615] - positions[firstBase + 3 + (state[4358] - 1) * 2] + positions[firstBase + 7] + positions[617], width, 24);
        }
        if ((flags[3] & 0x40000) != 0) {
            int destX = positions[secondBase + 2 + (state[4358] - 1) * 2] + positions[secondBase + 6] + positions[616] + 1;
            int srcX = positions[613] + positions[secondBase + 2 + (state[4358] - 1) * 2] + positions[secondBase + 6] + positions[616] + 1;
            int width = 19;
            if (destX < 0) {
                srcX += -destX;
                width = 19 + destX;
                destX = 0;
                if (width < 0) {
                    width = 0;
                }
            }
            drawImageRegion(images[3], destX, 0, srcX, positions[615], width, 13);
        } else {
            int destX = positions[secondBase + 2 + (state[4358] - 1) * 2] + positions[secondBase + 6] + positions[616];
            int srcX = positions[613] + positions[secondBase + 2 + (state[4358] - 1) * 2] + positions[secondBase + 6] + positions[616];
            int width = 22;
            if (destX < 0) {
                srcX += -destX;
                width = 22 + destX;
                destX = 0;
                if (width < 0) {
                    width = 0;
                }
            }
            drawImageRegion(images[3], destX, -positions[secondBase + 3 + (state[4358] - 1) * 2] + positions[secondBase + 7] + positions[617], srcX,
                    positions[615] - positions[secondBase + 3 + (state[4358] - 1) * 2] + positions[secondBase + 7] + positions[617], width, 24);
        }
        // The ball uses three shorts per history entry, so 592 + 3 * state[4358] is where it was
        // drawn last frame. The 6x6 patch covers its shadow.
        int destX = positions[595 + (state[4358] - 1) * 3] - 3 + positions[616];
        int srcX = positions[613] + positions[595 + (state[4358] - 1) * 3] - 3 + positions[616];
        int width = 6;
        if (destX < 0) {
            srcX += -destX;
            width = 6 + destX;
            destX = 0;
            if (width < 0) {
                width = 0;
            }
        }
        drawImageRegion(images[3], destX, -positions[596 + (state[4358] - 1) * 3] - 3 - 1 + positions[617], srcX,
                positions[615] - positions[596 + (state[4358] - 1) * 3] - 3 - 1 + positions[617], width, 6);
        // The five trail patches also cover the raised ball images, so their y subtracts the
        // stored height, the third short of each entry.
        for (int trail = 0; trail < 5; trail++) {
            int trailX = positions[595 + trail * 3 + (state[4358] - 1) * 3] - 3 + positions[616];
            int trailSrcX = positions[613] + positions[595 + trail * 3 + (state[4358] - 1) * 3] - 3 + positions[616];
            int trailY = -positions[596 + trail * 3 + (state[4358] - 1) * 3] - 6 - positions[597 + trail * 3 + (state[4358] - 1) * 3] + positions[617];
            int trailSrcY = positions[615] - positions[596 + trail * 3 + (state[4358] - 1) * 3] - 6 + positions[617] - positions[597 + trail * 3 + (state[4358] - 1) * 3];
            int trailWidth = 6;
            if (trailX < 0) {
                trailSrcX += -trailX;
                trailWidth = 6 + trailX;
                trailX = 0;
                if (trailWidth < 0) {
                    trailWidth = 0;
                }
            }
            // Unlike the other patches, a trail patch whose source would start above row 0 is cut
            // at the top.
            if (trailSrcY < 0) {
                trailY -= trailSrcY;
                trailSrcY = 0;
            }
            drawImageRegion(images[3], trailX, trailY, trailSrcX, trailSrcY, trailWidth, 6);
        }
        // Matches drawBallMarker's 15x9 cell, drawn 7 left and 4 up of the raised ball.
        if ((flags[3] & 0x400) != 0) {
            int markX = positions[595 + (state[4358] - 1) * 3] + positions[616] - 7;
            int markSrcX = positions[613] + positions[595 + (state[4358] - 1) * 3] + positions[616] - 7;
            int markWidth = 15;
            if (markX < 0) {
                markSrcX += -markX;
                markWidth = 15 + markX;
                markX = 0;
                if (markWidth < 0) {
                    markWidth = 0;
                }
            }
            drawImageRegion(images[3], markX, -positions[596 + (state[4358] - 1) * 3] + positions[617] - 4 - positions[597 + (state[4358] - 1) * 3] - 1, markSrcX,
                    positions[615] - positions[596 + (state[4358] - 1) * 3] + positions[617] - 4 - positions[597 + (state[4358] - 1) * 3] - 1, markWidth, 9);
        }
        // Matches drawBallFlash's 12x13 cell, drawn 6 left and 8 up.
        if ((flags[3] & 0x200) != 0 || (flags[3] & 0x100) != 0) {
            int markX = positions[595 + (state[4358] - 1) * 3] + positions[616] - 6;
            int markSrcX = positions[613] + positions[595 + (state[4358] - 1) * 3] + positions[616] - 6;
            int markWidth = 12;
            if (markX < 0) {
                markSrcX += -markX;
                markWidth = 12 + markX;
                markX = 0;
                if (markWidth < 0) {
                    markWidth = 0;
                }
            }
            drawImageRegion(images[3], markX, -positions[596 + (state[4358] - 1) * 3] + positions[617] - 8 - positions[597 + (state[4358] - 1) * 3] - 1, markSrcX,
                    positions[615] - positions[596 + (state[4358] - 1) * 3] + positions[617] - 8 - positions[597 + (state[4358] - 1) * 3] - 1, markWidth, 13);
        }
        // Covers the 50x27 box that drawCornerScore fills, from x 65 and y 90 plus the same corner
        // offsets.
        if ((flags[3] & 0x10000) != 0) {
            int offsetX;
            int offsetY;
            // state[4386] and state[4387] choose one of four corners: x offset ±54, y offset
            // 72 or -79.
            if (state[4386] == 0) {
                if (state[4387] == 0) {
                    offsetX = -54;
                    offsetY = 72;
                } else {
                    offsetX = 54;
                    offsetY = 72;
                }
            } else if (state[4387] == 0) {
                offsetX = 54;
                offsetY = -79;
            } else {
                offsetX = -54;
                offsetY = -79;
            }
            drawImageRegion(images[3], 75 + offsetX - 10, 90 + offsetY, positions[613] + 75 + offsetX - 10, positions[615] + 90 + offsetY, 50, 27);
        }
    }

    // Draws queued sprites until the queue index drops below zero
    private void drawSprites() {
        // Each draw method reached through drawSprite decrements state[13], and that is what
        // ends this loop. A queue entry whose handler leaves the index unchanged would be drawn
        // again forever.
        do {
            drawSprite();
        } while (state[13] >= 0);
    }

    private void drawExhibitionResult() {
        // positions[624] is changed only by updateExhibitionResult, within 0..176.
        short scroll = positions[624];
        graphics.setColor(65527);
        graphics.fillRect(0, 0 - scroll, 176, 22);
        // Alternating 22-pixel stripes. Every y here is shifted up by the scroll value in
        // positions[624].
        for (int stripe = 0; stripe < 10; stripe++) {
            graphics.setColor(255);
            graphics.fillRect(0, 22 + stripe * 22 * 2 - scroll, 176, 22);
            graphics.setColor(46320);
            graphics.fillRect(0, 44 + stripe * 22 * 2 - scroll, 176, 22);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 154 - scroll, 176, 22);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        graphics.setColor(16771611);
        // On a tie between state[4390] and state[4402], strings[92] is shown.
        if (state[4390] > state[4402]) {
            drawOutlinedString(16771611, strings[93], 88, 154 - scroll + 1, Graphics.HCENTER | Graphics.TOP);
        } else {
            drawOutlinedString(16771611, strings[92], 88, 154 - scroll + 1, Graphics.HCENTER | Graphics.TOP);
        }
        drawOutlinedString(16758000, strings[53], 88, 2 - scroll, Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(Font.getDefaultFont());
        graphics.setColor(16771611);
        drawOutlinedString(16771611, new StringBuffer().append(strings[48]).append(" - ").append(strings[49]).toString(), 100, 22 - scroll + 1, Graphics.HCENTER | Graphics.TOP);
        // One row per set, up to state[4384]. The two sides' set scores come from state[4391
        // + set] and state[4403 + set].
        for (int set = 0; set < state[4384]; set++) {
            drawOutlinedString(16771611, new StringBuffer().append(strings[52]).append(set + 1).toString(), 0, 44 + set * 22 - scroll + 1, Graphics.TOP | Graphics.LEFT);
            drawOutlinedString(16771611, new StringBuffer().append(state[4391 + set]).append("  -  ").append(state[4403 + set]).toString(), 100,
                    44 + set * 22 - scroll + 1, Graphics.HCENTER | Graphics.TOP);
        }
        drawBitmapText("f", 132, 155 - scroll, 1);
        drawOutlinedString(16771611, strings[60], 2, 176 - scroll + 1, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16771611, strings[61], 2, 198 - scroll + 1, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16771611, new StringBuffer().append(strings[38]).append(strings[5]).append(strings[37]).append(strings[62]).toString(), 2,
                220 - scroll + 1, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16771611, new StringBuffer().append(strings[41]).append(strings[5]).append(strings[44]).toString(), 2, 242 - scroll + 1, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16771611, new StringBuffer().append(strings[42]).append(strings[5]).append(strings[44]).append(strings[62]).toString(), 2,
                264 - scroll + 1, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16771611, new StringBuffer().append(strings[43]).append(strings[5]).append(strings[44]).toString(), 2, 286 - scroll + 1, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16771611, strings[45], 2, 308 - scroll + 1, Graphics.TOP | Graphics.LEFT);
        // Ratio in tenths of a percent, shown with one decimal place
        int rate = flags[28] * 1000 / flags[27];
        // Example: 12 over 20 gives rate 600, printed as "60.0".
        drawBitmapText(new StringBuffer().append(rate / 10).append(".").append(rate % 10).toString(), 174, 198 - scroll + 8, 2);
        // The remaining counters are printed right-aligned at x 174, one per 22-pixel row.
        drawBitmapText(new StringBuffer().append("").append(flags[29]).toString(), 174, 220 - scroll + 8, 2);
        drawBitmapText(new StringBuffer().append("").append(flags[30]).toString(), 174, 242 - scroll + 8, 2);
        drawBitmapText(new StringBuffer().append("").append(flags[31]).toString(), 174, 264 - scroll + 8, 2);
        drawBitmapText(new StringBuffer().append("").append(flags[32]).toString(), 174, 286 - scroll + 8, 2);
        drawBitmapText(new StringBuffer().append("").append(flags[34]).toString(), 174, 308 - scroll + 8, 2);
    }

    private void drawSprite() {
        // The queue is read from state[14 + state[13]] downward, so the entry with the
        // highest index is drawn first and ends up furthest back.
        switch (state[14 + state[13]]) {
            case 0:
                drawCourt();
                return;
            case 1:
                drawNearPlayer();
                return;
            case 2:
                drawFarPlayer();
                return;
            case 3:
                drawBall();
                return;
            case 4:
                drawBallMarker();
                return;
            case 7:
                drawPlayerNetFront();
                return;
            case 8:
                drawNetFront();
                return;
            case 9:
                drawPointScore();
                return;
            case 10:
                drawCornerScore();
                break;
            case 11:
                drawNetPost();
                return;
            default:
                break;
        }
    }

    /**
     * Draws the ball with its shadow, optional flash, and trail, ordered by whether the ball moves
     * up or down the screen. state[4441] is the size frame, 0..4, that projectBall picks from
     * height.
     */
    private void drawBall() {
        if (state[4441] != -1) {
            // When flags[115] - flags[118] is negative, the trail goes behind the
            // ball. When it is positive, the trail goes in front. When the two are equal, no trail
            // is drawn.
            if (flags[115] - flags[118] < 0) {
                drawBallTrail(false);
            }
            // Each frame takes 8 ints in ballFrames, so frame 2 starts at index 16.
            int frame = state[4441] * 8;
            // The shadow rectangle (frame + 4..7) is drawn first and centred on the ground point.
            // The ball (frame + 0..3) is then raised by positions[594] above it.
            drawImageRegion(images[0], positions[592] + positions[616] - ballFrames[frame + 6] / 2, -positions[593] + positions[617] - ballFrames[frame + 7] / 2 - 1, ballFrames[frame + 4], ballFrames[frame + 5],
                    ballFrames[frame + 6], ballFrames[frame + 7]);
            if ((flags[2] & 0x200) != 0) {
                drawBallFlash();
            }
            drawImageRegion(images[0], positions[592] + positions[616] - ballFrames[frame + 2] / 2, -positions[593] + positions[617] - ballFrames[frame + 3] - positions[594], ballFrames[frame + 0], ballFrames[frame + 1],
                    ballFrames[frame + 2], ballFrames[frame + 3]);
            if ((flags[2] & 0x100) != 0) {
                drawBallFlash();
            }
            if (flags[115] - flags[118] > 0) {
                drawBallTrail(true);
            } else if ((flags[2] & 0x1000) != 0) {
                drawNetOverBall();
            }
        }
        // The queue index is lowered even when the ball is hidden, so the loop in drawSprites
        // still advances.
        state[13]--;
    }

    /**
     * Queued as entry 4 after a ball entry when flags[2] bit 0x400 is set, which advanceBall does
     * on a bounce.
     */
    private void drawBallMarker() {
        drawImageRegion(images[0], positions[592] + positions[616] - 7, -positions[593] + positions[617] - 1 - 4 - positions[594], 105, 120, 15, 9);
        state[13]--;
    }

    private void drawBallFlash() {
        drawImageRegion(images[0], positions[592] + positions[616] - 6, -positions[593] + positions[617] - 1 - 8 - positions[594], 108, 107, 12, 13);
    }

    /**
     * Redraws a 6x10 strip of net from row 220 of images[2] over the ball. The source x follows
     * the ball's screen x shifted by 77, and is cut at 0.
     */
    private void drawNetOverBall() {
        int destX = positions[592] + positions[616] - 3;
        int srcX = 77 + positions[592] - 3;
        int width = 6;
        if (srcX < 0) {
            destX -= srcX;
            width = 6 + srcX;
            srcX = 0;
            if (width < 0) {
                width = 0;
            }
        }
        drawImageRegion(images[2], destX, -9 + positions[617], srcX, 220, width, 10);
    }

    private void drawNetFront() {
        int destY = 0;
        int height = 0;
        int destX;
        int srcBaseY;
        int srcX;
        // state[4388] picks which half of images[2] holds the net (source row base 46 or 0) and
        // how the source x is derived.
        if (state[4388] == 0) {
            destX = positions[592] + positions[616] - 7;
            srcBaseY = 46;
            srcX = 216 + positions[592] + 96 - 7;
        } else {
            destX = positions[592] + positions[616] - 7;
            srcBaseY = 0;
            if ((srcX = 216 + (positions[592] - 77 - 7)) < 216) {
                destX += 216 - srcX;
                srcX = 216;
            }
        }
        int ballTop = positions[593] + positions[594];
        // Outside the ball y range 0..40 the height stays 0 and nothing is drawn.
        if (0 <= positions[593] && positions[593] <= 40) {
            if (ballTop >= 32) {
                destY = -40 + positions[617] + 3;
                height = 40 - positions[593] + 1;
            } else {
                destY = -ballTop + positions[617] - 6;
                height = positions[594] + 6 + 4;
            }
        }
        // Deriving the source row from destY keeps net and screen aligned. For example, destY =
        // positions[617] - 37 reads from srcBaseY itself.
        int srcY = srcBaseY + 37 + (destY - positions[617]);
        drawImageRegion(images[2], destX, destY, srcX, srcY, 15, height);
        state[13]--;
    }

    // Draws the ball trail frames, back to front or front to back
    private void drawBallTrail(boolean inFront) {
        int start = 0;
        int end = 4;
        int step = 1;
        if (!inFront) {
            start = 3;
            end = -1;
            step = -1;
        } else if ((flags[2] & 0x1000) != 0) {
            drawNetOverBall();
        }
        for (int index = start; index != end; index += step) {
            if (state[4443 + index] != -1 && state[4443 + index] != -2) {
                int frame = state[4443 + index] * 8;
                // state[4442] picks a source offset pair from trailOffsets, which is added to
                // the frame's source position.
                drawImageRegion(images[0], positions[595 + index * 3] + positions[616] - ballFrames[frame + 2] / 2,
                        -positions[596 + index * 3] + positions[617] - ballFrames[frame + 3] - positions[597 + index * 3], ballFrames[frame + 0] + trailOffsets[state[4442] * 2],
                        ballFrames[frame + 1] + trailOffsets[state[4442] * 2 + 1], ballFrames[frame + 2], ballFrames[frame + 3]);
            }
        }
    }

    /**
     * Chooses the player block by state[4389], which swaps which side is drawn nearer the bottom.
     */
    private void drawNearPlayer() {
        int base;
        int stateBase;
        if (state[4389] == 0) {
            base = 533;
            stateBase = 4415;
        } else {
            base = 562;
            stateBase = 4427;
        }
        int destX = positions[base + 0] + positions[base + 6] + positions[616];
        int destY = -positions[base + 1] + positions[base + 7] + positions[617];
        // Each frame short packs the sheet row in the high byte and the column in the low byte.
        // For example, 517 is 0x0205, so row 2 and column 5, source (110, 48) in 22x24 cells.
        int row = (positions[base + 8 + state[stateBase + 5]] & 0xff00) >> 8;
        int column = positions[base + 8 + state[stateBase + 5]] & 0xff;
        // 217 is within 3 pixels of the 220-pixel bottom, so any lower sprite would be nearly out
        // of view.
        if (destY >= 217) {
            // Player below the screen: show the edge indicator instead
            drawImageRegion(images[0], destX + 1, 207, 45, 116, 19, 13);
            flags[2] |= 0x20000;
        } else {
            // The far player uses image 4 + (state[4389] ^ 1), so the two players always draw
            // from different sheets.
            drawImageRegion(images[4 + state[4389]], destX, destY, column * 22, row * 24, 22, 24);
            flags[2] &= ~0x20000;
        }
        state[13]--;
    }

    /**
     * Paints a strip of net over the lower part of the far player. drawFarPlayer calls it when
     * projectPlayer set bit 0x800 because the player's screen y is under 13.
     */
    private void drawFarPlayerNet() {
        int base;
        if (state[4389] == 1) {
            base = 533;
        } else {
            base = 562;
        }
        int destX = positions[base + 0] + positions[base + 6] + positions[616];
        int srcX = 77 + positions[base + 0] + positions[base + 6];
        int width = 22;
        if (srcX < 0) {
            destX -= srcX;
            width = 22 + srcX;
            srcX = 0;
            if (width < 0) {
                width = 0;
            }
        }
        // The height is 13 - positions[base + 1], with the bottom aligned to the player's bottom
        // edge. For example, positions[base + 1] = 5 draws 8 rows starting 16 rows below the player
        // top.
        drawImageRegion(images[2], destX, -positions[base + 1] + positions[base + 7] + positions[617] + 24 - (13 - positions[base + 1]), srcX, 220, width, 13 - positions[base + 1]);
    }

    private void drawFarPlayer() {
        int base;
        int stateBase;
        if (state[4389] == 1) {
            base = 533;
            stateBase = 4415;
        } else {
            base = 562;
            stateBase = 4427;
        }
        int destX = positions[base + 0] + positions[base + 6] + positions[616];
        int destY = -positions[base + 1] + positions[base + 7] + positions[617];
        int row = (positions[base + 8 + state[stateBase + 5]] & 0xff00) >> 8;
        int column = positions[base + 8 + state[stateBase + 5]] & 0xff;
        // A top edge at -24 or above it means the whole 24-pixel sprite is off the top.
        if (destY <= -24) {
            // Player above the screen: show the edge indicator instead
            drawImageRegion(images[0], destX + 1, 0, 13, 116, 19, 13);
            flags[2] |= 0x40000;
        } else {
            drawImageRegion(images[4 + (state[4389] ^ 1)], destX, destY, column * 22, row * 24, 22, 24);
            flags[2] &= ~0x40000;
        }
        if ((flags[2] & 0x800) != 0) {
            drawFarPlayerNet();
        }
        state[13]--;
    }

    /**
     * Redraws the net post in front of the far player when projectPlayer set bit 0x2000.
     */
    private void drawPlayerNetFront() {
        int base;
        if (state[4389] == 1) {
            base = 533;
        } else {
            base = 562;
        }
        int playerX = positions[base + 0] + positions[base + 6];
        int playerY = positions[base + 1] + positions[base + 7] + 24;
        int destX = 0;
        int destY = 0;
        int srcX = 0;
        int width = 0;
        int height = 0;
        int srcBaseY;
        if (state[4388] == 0) {
            srcBaseY = 46;
            destX = playerX + positions[616];
            // With state[4388] 0 the width is -78 minus the player x, so it is positive only for x
            // left of -78, the same test projectPlayer uses.
            width = -78 - playerX;
            srcX = 216 + (playerX + 96);
        } else {
            srcBaseY = 0;
            if (playerX + 22 >= 78) {
                if (playerX < 78) {
                    destX = 78 + positions[616] - 1;
                    width = playerX + 22 - 78;
                    srcX = 216;
                } else {
                    destX = playerX + positions[616] - 1;
                    width = 22;
                    srcX = 216 + (playerX - 78);
                }
            }
        }
        // Past y 44 below the net band both sizes stay 0 and nothing is drawn.
        if (playerY <= 44) {
            if (playerY > 20) {
                destY = -37 + positions[617];
                height = 44 - playerY + 1;
            } else {
                destY = -positions[base + 1] + positions[base + 7] + positions[617];
                height = 24;
            }
        }
        int srcY = srcBaseY + 37 + (destY - positions[617]);
        drawImageRegion(images[2], destX, destY, srcX, srcY, width, height);
        state[13]--;
    }

    /**
     * Court entry 0. drawRallyScene queues it only when bit 0x80000 asks for a full redraw.
     */
    private void drawCourt() {
        drawImageRegion(images[3], 0, 0, positions[613], positions[615], 176, 220);
        state[13]--;
    }

    /**
     * Shows the match score table. With menuOpen the lower part becomes the two-item menu;
     * otherwise it shows soft key hints.
     */
    private void drawPauseScreen(boolean menuOpen) {
        int stage;
        // Example: flags[20] = 2 and state[4385] = 3 give stage 5, one digit. A stage of
        // 14 gives tens 1 and ones 4.
        int tens = (stage = (flags[20] - 1) * 3 + (state[4385] - 1)) == 0 ? 0 : stage / 10;
        int ones = stage == 0 ? 0 : stage % 10;
        graphics.setColor(65526);
        graphics.fillRect(0, 0, 176, 22);
        graphics.setColor(255);
        graphics.fillRect(0, 22, 176, 2);
        graphics.setColor(16777215);
        graphics.fillRect(0, 24, 176, 2);
        graphics.fillRect(0, 114, 176, 2);
        graphics.setColor(23619);
        graphics.fillRect(0, 26, 176, 26);
        graphics.setColor(32605);
        graphics.fillRect(0, 48, 176, 22);
        graphics.fillRect(0, 70, 176, 22);
        graphics.fillRect(0, 92, 176, 22);
        graphics.setColor(10340538);
        graphics.fillRect(0, 69, 176, 1);
        graphics.fillRect(0, 91, 176, 1);
        graphics.fillRect(0, 113, 176, 1);
        graphics.setColor(29951);
        graphics.fillRect(0, 114, 176, 106);
        // state[4379] is the match mode: 1 comes from title item 0 and 2 from title item 1. Mode 2
        // titles the screen with the stage number.
        if (state[4379] == 2) {
            drawOutlinedString(16776960, new StringBuffer().append(strings[68]).append(strings[5]).append(flags[20]).toString(), 88, 1, Graphics.HCENTER | Graphics.TOP);
        } else {
            drawOutlinedString(16776960, strings[10], 88, 1, Graphics.HCENTER | Graphics.TOP);
        }
        drawOutlinedString(16776960, strings[48], 83, 27, Graphics.HCENTER | Graphics.TOP);
        drawOutlinedString(16776960, strings[49], 123, 27, Graphics.HCENTER | Graphics.TOP);
        drawOutlinedString(16776960, strings[50], 4, 49, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16776960, strings[51], 4, 71, Graphics.TOP | Graphics.LEFT);
        // Mode 1 shows sets won. Mode 2 shows the stage computed above, with one or two digit
        // cells.
        if (state[4379] == 1) {
            drawOutlinedString(16776960, strings[52], 4, 93, Graphics.TOP | Graphics.LEFT);
            drawScoreNumber(0, 2, 83, 96);
            drawScoreNumber(1, 2, 123, 96);
        } else {
            drawOutlinedString(16776960, strings[94], 4, 93, Graphics.TOP | Graphics.LEFT);
            if (tens == 0) {
                drawImageRegion(images[0], 98, 96, 0 + stage * 10, 90, 10, 16);
            } else {
                drawImageRegion(images[0], 93, 96, 0 + tens * 10, 90, 10, 16);
                drawImageRegion(images[0], 103, 96, 0 + ones * 10, 90, 10, 16);
            }
        }
        drawScoreNumber(0, 0, 83, 51);
        drawScoreNumber(1, 0, 123, 51);
        drawScoreNumber(0, 1, 83, 73);
        drawScoreNumber(1, 1, 123, 73);
        if (menuOpen) {
            graphics.setColor(15400725);
            graphics.fillRect(0, 114, 176, 106);
            drawOutlinedString(8913151, strings[58], 79, 117, Graphics.TOP | Graphics.LEFT);
            drawOutlinedString(8913151, strings[59], 79, 136, Graphics.TOP | Graphics.LEFT);
            // The cursor moves 17 pixels per entry, following state[49].
            drawImageRegion(images[0], 65, 121 + 17 * state[49], 69, 76, 8, 11);
            return;
        }
        drawBitmapText(new StringBuffer().append(strings[54]).append(strings[5]).toString(), 40, 209, 0);
        drawOutlinedString(16776960, strings[55], 65, 218, Graphics.BOTTOM | Graphics.LEFT);
        // A second plain draw over the outlined text leaves it in the outline colour.
        graphics.drawString(strings[55], 65, 218, Graphics.BOTTOM | Graphics.LEFT);
        // The label depends on whether sound is on or off.
        if (state[26] == 0) {
            drawOutlinedString(16776960, strings[56], 110, 218, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        drawOutlinedString(16776960, strings[57], 110, 218, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Entry 11, queued when bit 0 of state[4363] is set.
     */
    private void drawNetPost() {
        // state[4388] selects the post image (19x46 at row 46 or 19x43 at row 0) and its screen
        // x.
        if (state[4388] == 0) {
            drawImageRegion(images[2], -96 + positions[616], -37 + positions[617], 216, 46, 19, 46);
        } else {
            drawImageRegion(images[2], 77 + positions[616], -37 + positions[617], 216, 0, 19, 43);
        }
        state[13]--;
    }

    /**
     * Entry 9, queued on the point-over screen once flags[17] passes 40. The point, game and set
     * bits in flags[21] come from awardPoint and awardSet.
     */
    private void drawPointScore()
    {
        // 0x200 marks a plain point won, so the point digits are drawn.
        if( ( flags[21] & 0x0200) != 0 )
        {
            drawScoreNumber( 0, 0, 75, 90 );
            drawScoreNumber( 1, 0, 105, 90 );

        	// 0x100 is the deuce rule from awardPoint, and index 3 of pointScores is 40.
        	if( ( flags[21] & 0x100) != 0 && state[4396] == 3 )
        	{
        		drawBitmapText( strings[40], 88, 80, 1 );
        	}
        }

        if( ( flags[21] & 0x0400) != 0 )
        {
        	drawBitmapText("GAME", 88, 80, 1);
        	drawScoreNumber( 0, 1, 75, 90 );
            drawScoreNumber( 1, 1, 105, 90 );
        }

        if( ( flags[21] & 0x0800) != 0 && state[4379] == 1 )
        {
        	drawBitmapText("SET", 88, 80, 1);
        	drawScoreNumber( 0, 2, 75, 90 );
        	drawScoreNumber( 1, 2, 105, 90 );
        }

        // The score frame and the status message are skipped only while bit 0x0800 is set and
        // state[4379] is 2.
        if( ( flags[21] & 0x0800) == 0 || state[4379] != 2 )
        {
            drawImageRegion(images[0], 85, 90, 90, 106, 10, 16);
            drawImageRegion(images[0], 65, 90 + 17, 45, 106, 19, 10 );
            drawImageRegion(images[0], 95, 90 + 17, 13, 106, 19, 10 );

            drawStatusMessage();
        }

    	// Lowers the count in state[13], the slot drawRallyScene fills with its action list.
    	state[13] -= 1;

	}

    /**
     * Entry 10, queued while bit 0x10000 is set during serves. It is the same digits and frame as
     * drawPointScore, moved to a corner.
     */
    private void drawCornerScore()
    {

        int offsetY = 0;
        int offsetX = 0;

		// state[4386] moves the score to the bottom (+72) or top (-79) and state[4387]
		// picks the side; with both 0 the digits land at x 21 and 51, y 162.
		if( state[4386] == 0 )
		{
			if( state[4387] == 0)
			{
				offsetX = -54;
				offsetY = 72;
			}
			else
			{
				offsetX = 54;
				offsetY = 72;
			}
		}
		else
		{
			if( state[4387] == 0)
			{
				offsetX = 54;
				offsetY = -79;
			}
			else
			{
				offsetX = -54;
				offsetY = -79;
			}
		}

		drawScoreNumber( 0, 0, 75 + offsetX, 90+offsetY );
	    drawScoreNumber( 1, 0, 105 + offsetX, 90+offsetY );

        drawImageRegion(images[0], 85+offsetX, 90+offsetY, 90, 106, 10, 16);
        drawImageRegion(images[0], 65+offsetX, 107+offsetY, 45, 106, 19, 10 );
        drawImageRegion(images[0], 95+offsetX, 107+offsetY, 13, 106, 19, 10 );

    	state[13] -= 1;

	}

    /**
     * Fills a frame with nine lines of the current page plus a page number and arrows.
     */
    private void drawHelpPage()
    {
    	int lineHeight = font.getHeight() + 2;

    	graphics.setColor( 0xFFFF66 );
    	graphics.fillRect( 0, 0, positions[0], positions[1] );

    	graphics.setColor( 0xB4F0 );
    	graphics.fillRect( 2, 2, positions[0] - 4, positions[1] - 4 );


    	graphics.setColor( 0x00FF0000 );
    	graphics.drawRect( 2, 2, positions[0] - 4, positions[1] - 4 );
    	graphics.drawRect( 3, 3, positions[0] - 6, positions[1] - 6 );

    	// Draw the current page number
    	graphics.setColor( 0 );

		drawBitmapText( (helpPage + 1) + "/" + 3, 81, 206, 0 );

		// On the first page only the right arrow is drawn, on the last only the left one
		if( helpPage == 0)
		{
			drawBitmapText(">", 139, 206, 2);
		}
		else
		{
			if( helpPage == 2)
			{
				drawBitmapText("<", 37, 206, 0);
			}
			else
			{
				drawBitmapText("<", 37, 206, 0);
				drawBitmapText(">", 139, 206, 2);
			}
		}

        // Nine lines are drawn from helpText[helpPage] starting at row helpTopLine, so each page
        // needs at least helpTopLine + 9 rows.
        int line = helpTopLine;

        for( int i = 0; i < 9; i++ )
        {
        	// Lines are spaced by the font height plus 2, from y 6.
        	drawOutlinedString( 9038363, helpText[helpPage][line], 8, 4 + ( i * lineHeight ) + 2, Graphics.TOP | Graphics.LEFT );
        	line++;
        }
    }

    /**
     * Shows at most one message, and the first bit found wins: 0x40, 0x80, 0x20, serve-phase bits
     * 1 and 2, then the high-shot bit 0x200000 of either side.
     */
    private void drawStatusMessage()
    {
    	if( ( flags[21] & 0x0040 ) != 0 )
        {
        	// 0x40 is the first fault set by registerFault, and 0x80 the second.
        	drawBitmapText(strings[37], 88, 70, 1);
        	drawScoreNumber( 0, 0, 75,  90);
            drawScoreNumber( 1, 0, 105, 90 );

            return;
        }
        else if( ( flags[21] & 0x0080 ) != 0 )
        {
        	drawBitmapText(strings[38] + strings[5] + strings[37], 88, 70, 1);
            return;
        }
        else if( ( flags[21] & 0x0020 ) != 0 )
        {
        	drawBitmapText(strings[39], 88, 70, 1);
            return;
        }
        else if( ( flags[ 21 ] & 0x01 ) != 0 )
        {
        	drawBitmapText(strings[41] + strings[5] + strings[44], 88, 70, 1);
        }
        else if( ( flags[ 21 ] & 0x02 ) != 0 )
        {
        	drawBitmapText(strings[42] + strings[5] + strings[44], 88, 70, 1);
        }
        else if( ( flags[ 53 ] & 0x00200000 ) != 0 || ( flags[87] & 0x00200000 ) !=0)
        {
        	drawBitmapText(strings[43] + strings[5] + strings[44], 88, 70, 1);
        }
	}

	/**
	 * Builds the draw queue for a rally frame. Since drawSprite reads from the top index down,
	 * entries pushed later are drawn first and end up further back.
	 */
	private void drawRallyScene()
	{
		// Offsets of the near and the far side
		int nearBase = 43;
		int farBase = 77;
		int nearStateBase = 4415;

		// A nonzero state[4389] swaps which flags block (43 or 77) and which state block
		// (4415 or 4427) count as the near side.
		if( state[ 4389 ] != 0)
		{
			farBase = 43;
			nearBase = 77;

			nearStateBase = 4427;
		}


		// Bit 0x080000 in flags[2] draws the whole court: action 0, last in the list, is drawn
		// first, in place of the patches restoreBackground copies back.
		if( ( flags[2] & 0x080000) == 0)
		{
			restoreBackground();
		}

		// Build the list of actions to run, counted in state[13]
		state[13] = -1;

		if( ( flags[ 2] & 0x010000 ) != 0 )
		{
			// Pre-increments the count, then writes at 14 + count, so entries start at
			// state[14] and state[13] always holds the index of the last one; three
			// entries fill 14 to 16 and leave 2.
			state[13 + ++state[13] + 1] = 10;
		}

		// The ball goes before the near player in the queue, so it is drawn over them, when its y
		// is below the near player's or that player is in action 2, the toss.
		if( flags[115] < flags[nearBase + 1] || state[nearStateBase + 3] == 2 )
		{
			state[13 + ++state[13] + 1] = 3;


			if( ( flags[ 2] & 0x0400) != 0 )
			{
				state[13 + ++state[13] + 1] = 4;
			}
		}


		// The near player always goes in. Net pieces follow, then the ball when it lies between
		// the players, then the far player.
		state[13 + ++state[13] + 1] = 1;

		if( ( flags[ 2] & 0x004000 ) != 0 )
		{
			state[13 + ++state[13] + 1] = 8;
		}

		if( ( flags[ 2] & 0x002000 ) != 0 )
		{
			state[13 + ++state[13] + 1] = 7;
		}

		// flags[nearBase + 1] and flags[farBase + 1] are the two players' court y values.
		if( flags[nearBase+1] <= flags[115] && flags[115] <= flags[farBase+1] )
		{
			state[13 + ++state[13] + 1] = 3;


			if( ( flags[ 2] & 0x0400) != 0 )
			{
				state[13 + ++state[13] + 1] = 4;
			}
		}

		state[13 + ++state[13] + 1] = 2;

		// Beyond the far player the ball is queued after them, so it is drawn behind them.
		if( flags[115] > flags[farBase+1] )
		{
			state[13 + ++state[13] + 1] = 3;

			if( ( flags[ 2] & 0x0400) != 0 )
			{
				state[13 + ++state[13] + 1] = 4;
			}
		}

		if( ( state[4363] & 0x1) != 0 )
		{
			state[13 + ++state[13] + 1] = 11;
		}

		// Court goes in last, so it is drawn first and everything else lands on top.
		if( ( flags[ 2] & 0x080000 ) != 0 )
		{
			state[13 + ++state[13] + 1] = 0;
		}

		// The order built above is the order handed to drawSprites.
		drawSprites();

	}

	/**
	 * Same list as drawRallyScene except the optional first entry, which is 9 on bit 0x008000
	 * instead of 10 on bit 0x010000.
	 */
	private void drawPointOverScene()
	{
		// Offsets of the near and the far side
		int nearBase = 43;
		int farBase = 77;
		int nearStateBase = 4415;

		if( state[ 4389 ] != 0)
		{
			farBase = 43;
			nearBase = 77;

			nearStateBase = 4427;
		}

		if( ( flags[2] & 0x080000) == 0)
		{
			restoreBackground();
		}


		// Build the list of actions to run, counted in state[13]
		state[13] = -1;

		if( ( flags[ 2] & 0x008000 ) != 0 )
		{
			state[13 + ++state[13] + 1] = 9;
		}

		if( flags[115] < flags[nearBase+1] || state[nearStateBase + 3] == 2 )
		{
			state[13 + ++state[13] + 1] = 3;


			if( ( flags[ 2] & 0x0400) != 0 )
			{
				state[13 + ++state[13] + 1] = 4;
			}

		}

		state[13 + ++state[13] + 1] = 1;

		if( ( flags[ 2] & 0x004000 ) != 0 )
		{
			state[13 + ++state[13] + 1] = 8;
		}

		if( ( flags[ 2] & 0x002000 ) != 0 )
		{
			state[13 + ++state[13] + 1] = 7;
		}

		if( flags[nearBase+1] <= flags[115] && flags[115] <= flags[farBase+1] )
		{
			state[13 + ++state[13] + 1] = 3;


			if( ( flags[ 2] & 0x0400) != 0 )
			{
				state[13 + ++state[13] + 1] = 4;
			}
		}

		state[13 + ++state[13] + 1] = 2;

		if( flags[115] > flags[farBase+1] )
		{
			state[13 + ++state[13] + 1] = 3;

			if( ( flags[ 2] & 0x0400) != 0 )
			{
				state[13 + ++state[13] + 1] = 4;
			}
		}

		if( ( state[4363] & 0x1) != 0 )
		{
			state[13 + ++state[13] + 1] = 11;
		}

		if( ( flags[ 2] & 0x080000 ) != 0 )
		{
			state[13 + ++state[13] + 1] = 0;
		}

		drawSprites();

	}

	/**
	 * side 0 or 1; index 0 for points, 1 for games in the current set, 2 for sets. Draws one or
	 * two 10x16 digit cells centred on x.
	 */
	private void drawScoreNumber( int side, int index, int x, int y)
	{
	    int value = 0;
	    int srcX;
	    int srcY;
	    int srcX2;
	    int srcY2;

	    // Pick the value shown for the first or the second side
	    if( side == 0 )
	    {
	    	if( index == 0 )
	    	{
	    		value = pointScores[ state[4396] ];
	    	}
	    	else if( index == 1)
	    	{
	    		// Games in the current set sit at state[4391 + set] and state[4403 + set], the
	    		// slots awardPoint raises.
	    		value = state[4391 + state[4384]];
	    	}
	    	else if( index == 2)
	    	{
	    		value = state[4390];
	    	}
	    }
	    else if( index == 0 )
	    {
	    	value = pointScores[ state[4408] ];
	    }
	    else if( index == 1)
	    {
	    	value = state[4403 + state[4384]];
	    }
	    else if( index == 2)
	    {
	    	value = state[4402];
	    }

	    // Digits are 10 by 16 cells on row y 90 of images[0], the cell x being the digit times 10;
	    // a single digit is centred on x.
	    if( value < 10 ) // single digit
	    {
			// A zero picks cell x 0, the same as the general formula.
			if( value == 0)
			{
				srcX=0;
			}
			else
			{
				srcX = (value % 10)*10;
			}

		    x-= 5;

		    drawImageRegion(images[0], x, y, srcX, 90, 10, 16);
		    return;
	    }

	    // Two digits
	    x-=10;

	    // 100 is pointScores[5] and is drawn from the fixed cells 110 and 100. 78 uses the normal
	    // digit cells moved down one 16-pixel row.
	    if (value == pointScores[5])
	    {
	    	srcX = 110;
	    	srcY = 90;

	    	srcX2 = 100;
			srcY2 = 90;
	    }
	    else
	    {
	    	// Ones digit
			srcX = (value % 10)*10;
			srcY = 90;

	    	// Tens digit
	    	srcX2 = (value / 10)*10;
	    	srcY2 = 90;

		    if (value == pointScores[4])
		    {
		    	srcY+=16;
		    	srcY2+=16;
		    }
	    }

	    // The ones digit goes on the right, 10 pixels after the tens.
	    drawImageRegion(images[0], x + 10, y, srcX, srcY,  10, 16);
	    drawImageRegion(images[0], x, y, srcX2, srcY2,  10, 16);

	}

	/**
	 * The mode 2 result screen. A win shows the score breakdown and the running total flags[22]; a
	 * loss shows flags[19] and a two-item menu with its cursor row in positions[625].
	 */
	private void drawTournamentResult()
	{

		// current scroll position
		short scroll = positions[624];

		int won = 0;
		int lost = 0;

		// As in addMatchBonus, only sets where the first side's games beat the second's add to won
		// and lost.
		for( int set = 0; set < state[4383]; set++ )
		{
			if( state[4397 + set] > state[4409 + set] )
			{
				won += state[4397 + set];
				lost += state[4409 + set];
			}
		}

    	graphics.setColor( 0xFFF7 );
    	// Every y is offset by the scroll value, which updateTournamentResult keeps at 0.
    	graphics.fillRect( 0, 0 - scroll, 176, 22 );

		for( int i = 0; i < 6; i++ )
		{

        	// Draw the blue stripes
        	graphics.setColor( 0xFF );
        	graphics.fillRect( 0, 22 + ( i * 22 * 2) - scroll, 176, 22 );

        	graphics.setColor( 0xB4F0 );
        	graphics.fillRect( 0, 44 + ( i * 22 * 2) - scroll, 176, 22 );

		}

    	// Draw the black bar
    	graphics.setColor(0);
    	graphics.fillRect(0,22-scroll,176,22);

    	Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        graphics.setFont(largeBoldFont);

		// Main header
    	drawOutlinedString(0xFFB4F0, strings[53], 88, 0 + 2 - scroll, Graphics.HCENTER | Graphics.TOP );

    	if( state[4390] > state[4402] )
    	{
	    	drawOutlinedString(0xFFEA1B, strings[93], 88, 22 + 1 - scroll, Graphics.HCENTER | Graphics.TOP );

	    	graphics.setFont(Font.getDefaultFont());

	    	drawOutlinedString(0x89EA1B, strings[50], 1, 44 + 1 - scroll, Graphics.TOP | Graphics.LEFT );
	    	drawOutlinedString(0x89EA1B, ( won - lost ) + "", 175, 44 + 2 - scroll, Graphics.TOP | Graphics.RIGHT );

			drawOutlinedString(0x89EA1B, strings[51], 1, 66 + 1 - scroll, Graphics.TOP | Graphics.LEFT );

			// Example: state[4383] of 2 gives (2 - 0) * 5, which is 10.
			int setBonus = ( 2 - ( state[4383] - 2 ) ) * 5;

			drawOutlinedString( 0x89EA1B, setBonus + "", 175, 66 + 2 - scroll, Graphics.TOP | Graphics.RIGHT );


			drawOutlinedString(0x89EA1B, strings[52], 1, 88 + 1- scroll, Graphics.TOP | Graphics.LEFT );
			drawOutlinedString(0x89EA1B, ( ( won - lost ) + setBonus ) + "", 175, 88  + 2 - scroll, Graphics.TOP | Graphics.RIGHT );

			drawOutlinedString(0x89EA1B,  strings[64] + strings[5] + strings[53], 1, 88 + 44 + 1- scroll, Graphics.TOP | Graphics.LEFT );
			drawOutlinedString(0x89EA1B,  flags[22] + "", 175, 88 + 44 + 2 - scroll, Graphics.TOP | Graphics.RIGHT );


			// state[4385] counts matches in the tournament, and 3 is the last one.
			if( state[4385] != 3)
			{
				drawOutlinedString(0x89EA1B, strings[76],  88, 176 + 1 - scroll, Graphics.HCENTER | Graphics.TOP );
			}
			else
			{
				drawOutlinedString(0x89EA1B, strings[67],  88, 176 + 1 - scroll, Graphics.HCENTER | Graphics.TOP );
			}

    	}
    	else
    	{
	    	drawOutlinedString(0xFFEA1B, strings[92], 88, 22 + 1 - scroll, Graphics.HCENTER | Graphics.TOP );

	    	graphics.setFont(Font.getDefaultFont());

			drawOutlinedString(0x89EA1B, strings[53], 1, 66 + 1 - scroll, Graphics.TOP | Graphics.LEFT );
	    	drawOutlinedString(0x89EA1B, flags[19] + "", 175, 66 + 2 - scroll, Graphics.TOP | Graphics.RIGHT );

			drawOutlinedString(0x89EA1B, strings[59], 103, 88 + 44 + 1 - scroll, Graphics.TOP | Graphics.LEFT );
			drawOutlinedString(0x89EA1B, strings[72], 103, 88 + 44 + 22 + 1 - scroll, Graphics.TOP | Graphics.LEFT );

			// Draw the cursor next to the selected line
			drawImageRegion(images[0], 93, 114 - scroll + ( positions[ 625 ] * 22),  69, 76, 8, 11);
    	}
	}

	/**
	 * Draws 32x16 icons into the bottom corners, using the real screen size rather than the
	 * 176x220 area.
	 */
	private void drawSoftkeys()
	{

		// Draw the left and right icons along the bottom edge
		if (softkeyIcons[0] != 0)
		{
	        drawImageRegion(softkeyImage, 0, positions[1] - 16, 0, softkeyIcons[0] * 16, 32,  16);

		}

		if (softkeyIcons[1] != 0)
		{
	        drawImageRegion(softkeyImage, positions[0] - 32, positions[1] - 16, 0, softkeyIcons[1] * 16, 32, 16);

		}

	}




	private void drawTitleMenu()
	{
	    	// images[1] holds the full 176 by 220 screen with the cursor cell below it at y 220;
	    	// the cursor steps 11 pixels per item of state[49] from y 147.
	    	drawImageRegion(images[1], 0, 0, 0, 0, 176, 220);

	    	// Draw cursor
	    	drawImageRegion(images[1],  58, 147 + ( state[49] * 11 ), 0, 220, 8, 11);

	}




	/**
	 * Labels for the five setup rows.
	 */
	private static void drawSetupLabels()
	{
		for( int row=1; row <= 5;row++)
        {
        	// Titles come from strings[12] to [16], 44 pixels apart from y 2.
        	drawOutlinedString(0x89EA1B, strings[ 11 + row], 88, (row-1)*22*2+2, Graphics.HCENTER | Graphics.TOP );
        }

	}

	/**
	 * Options screen rows: state[244] to state[246] are the shown 0-based choices, with 245 also
	 * picking an icon.
	 */
	private void drawOptionsValues()
	{

		graphics.setColor(0x33BB00);

		// state[9 + state[8]] is the top of the screen stack; screens 3 and 21 each add
		// their own heading.
		if( state[9 + state[8]] == 3)
		{
			drawBitmapText( strings[78], 88, 2, 1);
		}

		if( state[9 + state[8]] == 21)
		{
			drawOutlinedString( 0x33BB00, strings[77], 88, 2, Graphics.HCENTER | Graphics.TOP);
		}

    	graphics.setColor( 0xB4F0 );
    	// This fill clears the icon box before the new icon is drawn.
    	graphics.fillRect( 75, 111 - flags[8], 16, 11 );

    	graphics.setColor( 0xFF );

        graphics.fillRect( 2 ,  45 - flags[8], 172, 20 );
        graphics.fillRect( 2 ,  177 - flags[8], 172, 20 );
        graphics.fillRect( 75 ,  176 - flags[8], 16, 11 );

        // flags[8] scrolls all rows; each setting byte picks a string past a fixed base, and
        // state[245] also picks a 16 pixel frame of images[6].
        drawOutlinedString( 0xDD7700, strings[ 86 + state[244] ], 88, 45 - flags[8], Graphics.HCENTER | Graphics.TOP );
		drawOutlinedString( 0xDD7700, strings[ 89 + state[245] ], 88, 90 - flags[8], Graphics.HCENTER | Graphics.TOP );
        drawImageRegion( images[6], 75, 111 - flags[8], state[245] * 16, 0, 16, 20 );
		drawOutlinedString( 0xDD7700, strings[ 96 + state[246] ], 88, 133 - flags[8], Graphics.HCENTER | Graphics.TOP );

		drawBitmapText("<",3,49-flags[8],0);
        drawBitmapText(">",173,49-flags[8],2);

		drawBitmapText("<",3,93-flags[8],0);
        drawBitmapText(">",173,93-flags[8],2);

		drawBitmapText("<",3,137-flags[8],0);
        drawBitmapText(">",173,137-flags[8],2);

	}


	/**
	 * Draws the five setup rows 1..5 from the shown choices in state[245..249]. The last two print
	 * the stored game and set counts.
	 */
	private void drawSetupValues()
	{
		int rowY = 23;

		int textBase = 0;

		String text = "";

		int settingSlot = 244;

		// Rows 1 to 3 show a text picked by the setting, rows 4 and 5 show the number itself
		for(int row = 1;row<6;row+=1)
		{
			// Rows are 44 pixels apart from y 23 (23, 67, 111, 155, 199); settingSlot runs from 245
			// to 249.
			rowY = 23 + (row-1)*44;
			// settingSlot matches the shownSlot 244 + state[49] that updateSetup changes.
			settingSlot = 244 + row;

			switch( row )
			{
			case 0:
		    	textBase = 17;
		    	break;

			case 1:
		    	textBase = 17;
		    	break;

			case 2:
		    	textBase = 20;
		    	break;

			case 3:
		    	textBase = 25;
		    	break;

			case 4:
		    	textBase = 0;
		    	text = "" + state[4376];
		    	break;

			case 5:
		    	textBase = 0;
		    	text = "" + state[4377];
		    	break;

			default:
		    	textBase = 0;
		    	break;
			}

			// For rows 4 and 5 textBase is 0, so the number text set in the switch is kept.
			if( textBase != 0 )
			{
		    	// The text index is the row base plus the setting byte, so base 20 with setting 2
		    	// gives strings[22].
		    	text = strings[ textBase + state[ settingSlot] ];
			}



        	graphics.setColor( 0xB4F0 );
        	graphics.fillRect( 2 ,  rowY - flags[8], 172, 20 );



            drawOutlinedString( 0xDD7700, text , 88, rowY+1 - flags[8], Graphics.HCENTER | Graphics.TOP );

            drawBitmapText("<",3,rowY-flags[8] + 5,0);
            drawBitmapText(">",173,rowY-flags[8] + 5,2);

        }

	}

	// Draw the alternating 22 pixel stripes for the background
	static private void drawStripes()
	{
    	boolean blue = true;
    	int stripe = 0;
    	int color;

        // y is tested before it is recomputed, so stripes start at y 0 with colour 0xFF and the
        // last one drawn starts at y 220.
        for(int y=22; y < 220;stripe++)
        {
        	if( blue )
        	{
        		color = 0xFF;
        	}
        	else
        	{
        		color = 0xB4F0;
        	}
        	y = stripe * 22;

        	graphics.setColor( color );
        	graphics.fillRect( 0, y, 176, 22 );

        	blue = !blue;
        }
	}

	// Draw the option labels
	static private void drawOptionsLabels()
	{


        drawOutlinedString(0x89EA1B, strings[ 77], 88,  1, Graphics.HCENTER | Graphics.TOP );

        drawOutlinedString(0x89EA1B, strings[ 82] + strings[85], 5,  23, Graphics.TOP | Graphics.LEFT );
        drawOutlinedString(0x89EA1B, strings[ 83] + strings[85], 5,  23 + 44, Graphics.TOP | Graphics.LEFT );

        drawOutlinedString(0x89EA1B, strings[ 95], 5,  23 + ( 44 * 2 ), Graphics.TOP | Graphics.LEFT );


	}


	/**
	 * Code 16, the exhibition result. The entry frame sets up the screen and music, arrows scroll,
	 * the left soft key returns to the title and the right one ends the application.
	 */
	private void updateExhibitionResult()
	{
		if( ( flags[1] & 0x08) != 0)
		{
			flags[1] &= ~0x08;
			state[5] = 7;
			positions[624] = 0;
			setSoftkeys( 1, 4 );

			// Sound 6 plays on both result screens.
			startPlayer( 6 );
		}

		// Scroll up
		if( ( flags[4] & 0x100e ) != 0 )
		{
			positions[624]-=2;
			if(positions[624]<0)
			{
				positions[624]=0;
			}
		}

		// Scroll down
		if( ( flags[4] & 0x8380 ) != 0 )
		{
			positions[624]+=2;
			if(positions[624]>176)
			{
				positions[624]=176;
			}
		}

		if( ( flags[4] & ( 0x200000 ) ) != 0)
		{
			flags[1] |= 0x8;
			state[5] = 0;
			state[4348] = 0;

	        state[9 + state[8]] = 12;
	        loadingProgress = 0;
	        setSoftkeys(0,0);



	        // Each step raises loadingProgress by 2 and serviceRepaints waits for that paint, so
	        // progress shows between releases.
	        loadingProgress+=2;
	        repaint();
	        serviceRepaints();


			// The music is stopped and freed first, then the images used only by matches are
			// released.
			stopPlayer(state[4357]);
			releasePlayers(6, 1);

	        loadingProgress+=2;
	        repaint();
	        serviceRepaints();

			releaseImage(2);
	        loadingProgress+=2;
	        repaint();
	        serviceRepaints();

			releaseImage(5);
	        loadingProgress+=2;
	        repaint();
	        serviceRepaints();

			releaseImage(4);
	        loadingProgress+=2;
	        repaint();
	        serviceRepaints();


		}

		if( ( flags[4] & ( 0x400000 ) ) != 0)
		{
			// state[4371] lies inside the 13 bytes saved from 4360, so the cleared marker is
			// written too; loadStartup treats nonzero as a saved game.
			state[4371] = 0;
			saveToStore( recordOffsets[1], state, 4360, 13 );
			state[9 + state[8]] = 1;
		}
	}


	/**
	 * Code 13 on the loader thread. It swaps menu images for the court and player sheets chosen in
	 * state[4375], state[4372] and state[4373], loads tables, resets the match, and pushes the
	 * rally screens.
	 */
	private void initGame()
	{

		if( ( flags[1] & 0x08) != 0)
		{
			flags[1] &= ~0x08;

			// loadingProgress only moves the loading progress value along.
			loadingProgress++;
			loadingProgress++;
			loadingProgress++;
			loadingProgress++;

			releaseImage(1);
			loadingProgress++;

			releaseImage(6);
			loadingProgress++;

			// loadImage does nothing for a filled slot, and these slots were released when the
			// last match ended.
			loadImage(2,state[4375] - 1);
		    loadingProgress++;

			loadImage(4,state[4372] - 1);
		    loadingProgress++;
		    loadImage(5,state[4373] - 1);
		    loadingProgress++;
		}


    	// -1 empties the screen stack kept from state[9]; the two pushes below leave 15 at
    	// [9] and 14 on top at [10].
    	state[8] = -1;

		byte[] data;
	    data = readResource("sin.dat");
	    readArrays( data, 1, 0, 8, 516 );
	    loadingProgress++;

    	// loadMatchSetup pushes the result screen, 16 or 17, first. It therefore sits below 15 and
    	// 14 and is reached when the match ends.
    	loadMatchSetup();

	    state[4383] = 0;
	    state[4384] = 0;
	    state[4386] = 0;
	    state[4387] = 0;
	    state[4389] = 0;
	    state[4390] = 0;
	    state[4391] = 0;
	    state[4392] = 0;
	    state[4393] = 0;
	    state[4394] = 0;
	    state[4395] = 0;
	    state[4396] = 0;
	    state[4402] = 0;
	    state[4403] = 0;
	    state[4404] = 0;
	    state[4405] = 0;
	    state[4406] = 0;
	    state[4407] = 0;
	    state[4408] = 0;
	    state[4414] = 0;

	    flags[17] = 0;

	    // Bit 1 marks the serve and 0x8 names which side hit last. The first serve then starts
	    // with side 0's block as server.
	    flags[21] = 1;

	    flags[21] |= 0x8;

	    flags[27] = 0;

	    flags[28] = 0;
	    flags[29] = 0;
	    flags[30] = 0;
	    flags[31] = 0;
	    flags[32] = 0;
	    flags[33] = 0;
	    flags[34] = 0;
	    flags[35] = 0;
	    flags[36] = 0;
	    flags[37] = 0;
	    flags[38] = 0;
	    flags[39] = 0;
	    flags[40] = 0;
	    flags[41] = 0;
	    flags[42] = 0;


		// resetRound places players and ball using the cleared scores and state[4386].
		resetRound();

	    buildCourtImage();

	    flags[1] |= 8;
	    state[9 + ++state[8]] = 15;
	    state[9 + ++state[8]] = 14;

	    // Both slices are written, so a later launch starts from these settings.
	    saveToStore( recordOffsets[1], state, 4360, 13 );

	    saveToStore( recordOffsets[4], state, 4372, 6 );


	}


	/**
	 * Code 19, the pause menu with two items. Item 0 saves the match and ends the application
	 * through code 1. Item 1 drops the match, clears the save marker and returns to the title.
	 */
	private void updatePauseMenu()
	{

		if( ( flags[1] & 0x08) != 0)
		{
			flags[1] &= ~0x08;

			state[5] = 10;

			state[49] = 0;
			state[50] = 2;

	        setSoftkeys(0, 5);
		}



    	if( ( flags[4] & 0x100e ) != 0 )
    	{
    		// The cursor state[49] stays within 0 and state[50] - 1; the byte casts are
    		// needed since the arithmetic yields an int.
    		if( state[49] != 0 )
    			state[49] = (byte) (state[49] - 1);

    	}

    	if( ( flags[4] & 0x8380 ) != 0 )
    	{
    		if( state[49] != ( state[50] - 1) )
    			state[49] = (byte) (state[49] + 1);
    	}

		if( ( flags[4] & 0x10020 ) != 0 )
		{
			state[5] = 15;

			switch( state[49] )
			{
			case 0:
				// Bit 0x800 of flags[1] means the point-over screen was showing. resetPoint first
				// prepares the next point, so the saved match starts cleanly.
				if((flags[1] & 0x0800) != 0)
				{
					resetPoint();
				}

				saveGame();
		    	saveScores();

				state[9 + state[8]] = 1;

				break;

			case 1:

				releaseImage(2);
				releaseImage(5);
				releaseImage(4);
				releaseImage(3);

				loadingProgress=0;

				// Clearing state[4371] means loadStartup will not offer to resume this match.
				state[4371] = 0;
				saveToStore( recordOffsets[1], state, 4360, 13 );

				flags[1] &= ~0x0800;

				setSoftkeys(0,0);

				flags[1] |= 8;
				state[5] = 0;
				state[4348] = 0;

		        state[9 + state[8]] = 12;

				break;

			default:
				break;
			}


		}


		if( ( flags[4] & ( 0x400000 ) ) != 0)
		{

			// Right soft key: back to the point-over screen or the rally, with a full redraw.
			if((flags[1] & 0x0800) != 0)
			{
				state[5] = 6;
				flags[17] = 0;
				// Bit 0x80000 in flags[2] makes drawRallyScene draw the whole court.
				flags[2] |= 0x80000;
				state[9 + state[8]] = 15;

				setSoftkeys(6, 7);
			}
			else
			{
				flags[2] |= 0x80000;
				state[5] = 5;
				flags[1] |= 8;
				state[9 + state[8]] = 14;
			}

		}
	}

	/**
	 * Code 18. The right soft key resumes, and the left one saves and leaves.
	 */
	private void updatePauseScreen()
	{

		if( ( flags[1] & 0x08) != 0)
		{
			flags[1] &= ~0x08;

			state[5] = 9;

	        setSoftkeys(4,5);
		}


		if( ( flags[4] & ( 0x400000 ) ) != 0)
		{

			flags[2] |= 0x80000;
			if((flags[1] & 0x0800) != 0)
			{
				state[5] = 6;
				state[9 + state[8]] = 15;

				setSoftkeys(6, 7);
			}
			else
			{
				// Bit 0x1000 is set by updateBall when a point ended during the rally, so resuming
				// continues at the point-over screen.
				if ((flags[1] & 0x1000) != 0)
				{

					flags[1] |= 8;
					state[5] = 6;
					state[9 + state[8]] = 15;

					setSoftkeys(6, 7);
				}
				else
				{
					state[5] = 5;
					flags[1] |= 8;
					state[9 + state[8]] = 14;
				}
			}
		}

		if( ( flags[4] & ( 0x200000 ) ) != 0)
		{
			if((flags[1] & 0x0800) != 0)
			{
				resetPoint();
			}

			if( state[9 + state[8]] != 14)
			{
				saveGame();
				saveScores();
			}

			state[9 + state[8]] = 1;
		}
	}


	/**
	 * Code 10 on the first frame. It sets code 11 and starts the loader thread, which runs
	 * loadStartup.
	 */
	private void startLoader()
	{
		if( ( flags[1] & 0x08) != 0)
		{
			loadSoftkeyImage();

	    	state[5] = 0;
	    	state[4348] = 0;

	    	// 0x80007 asks for a full court redraw plus the menu background, markers and overlay
	    	// bits.
	    	flags[2] |= 0x80007;
	        setSoftkeys(0,0);

			state[9 + state[8]] = 11;


	        startThread();

		}


	}

	/**
	 * Code 11 on the loader thread. It loads texts and the sprite image, then reads settings, and
	 * resumes a saved match or goes to the title.
	 */
	private void loadStartup()
	{
		byte[] data;

		flags[1] &= ~0x08;

    	loadMessages();
	    loadingProgress++;
    	loadImage(0, 0);
	    loadingProgress++;

		flags[1] |= 0x08;

	    data = loadRecordBytes( recordOffsets[1], 13 );
	    loadingProgress++;

	    // Without saved settings the options screen comes first.
	    if( noSavedSettings )
	    {
		    loadImage(6, 0);
		    loadingProgress++;

		    state[49] = 0;
			state[50] = 2;
			state[5] = 0;

			flags[1] |= 0x8;
			state[9 + state[8]] = 21;
	    	return;
	    }
	    else
	    {
			loadSoftkeyImage();
	    }

	    // The settings slice maps onto state[4360..4372], and the setup slice onto
	    // state[4372..4377].
	    readArrays(data, 0, 0, 4360, 13);

	    data = loadRecordBytes( recordOffsets[4], 6 );
	    readArrays( data, 0, 0, 4372, 6 );

    	data = loadRecordBytes( recordOffsets[2], 12 );
	    // The 12-byte score slice becomes flags[18], flags[19] and flags[20], in the order
	    // saveScores writes.
	    readArrays( data, 3, 0, 18, 12 );
	    loadingProgress++;

	    data = loadRecordBytes( recordOffsets[0], 247 );
	    // Record 0 holds state from index 5, so byte 21 is the saved state[26], the sound setting.
	    state[26] = data[21];

		// If we have a game save then load it
	    if(state[4371] != 0)
	    {
	    	// The save marker also becomes the mode in state[4379], which drawPointScore
	    	// compares with 1 and 2.
	    	state[4379] = state[4371];

			data = loadRecordBytes( recordOffsets[3], 108 );


	        // Bytes 32..107 are 19 ints that saveGame wrote from flags[21..39], and bytes 1..31 go
	        // back to state[4383..4413].
	        readArrays( data, 3, 32, 21, 76 );


	        state[5] = 0;

	        readArrays( data, 0, 1, 4383, 31 );

	        state[5] = 0;

			state[5] = 0;
			setSoftkeys(0,0);

	        loadingProgress++;
			loadingProgress++;
			loadingProgress++;
			loadingProgress++;
			loadingProgress++;
			loadingProgress++;
			loadImage(2,state[4375] - 1);
		    loadingProgress++;

		    loadImage(4,state[4372] - 1);
		    loadingProgress++;
		    loadImage(5,state[4373] - 1);
		    loadingProgress++;

	    	// The stack is rebuilt from empty: loadMatchSetup pushes 16 or 17, then 15 and 14 go
	    	// on top.
	    	state[8] = -1;

	    	data = readResource("sin.dat");

		    readArrays( data, 1, 0, 8, 516 );

		    loadMatchSetup();

		    // Of the flags[21] read back only the deuce bit 0x100 stays, so a game saved at deuce
		    // or advantage goes on under the advantage rule.
		    flags[21] = flags[21] & 0x100 | 1;
		    // Picks bit 0x8 or 0x10 by state[4386], where initGame always sets 0x8.
		    if( state[4386] == 0 )
		    {
		    	flags[21] |= 0x8;
		    }
		    else
		    {
		    	flags[21] |= 0x10;
		    }
		    loadingProgress++;

			resetRound();
			loadingProgress++;

	    	buildCourtImage();
	    	loadingProgress++;

		    state[9 + ++state[8]] = 15;
		    state[9 + ++state[8]] = 14;

		    flags[1] |= 8;

	    }
	    else
	    {
	    	state[9 + state[8]] = 12;
	    }

    	byte record[] = loadRecordBytes( recordOffsets[0], 247 );
	    state[26] = record[21];

	}

    /**
     * Code 14, the live rally. Each frame runs state[4362] sub-steps of ball, players, projection
     * and camera. The soft keys open the pause screen or, when allowed, the pause menu.
     */
    private void updateRally() {
        if ((flags[1] & 8) != 0) {
            flags[1] &= ~8;
            flags[2] |= 0x80000;
            flags[17] = 0;
            state[5] = 5;
            setSoftkeys(6, 7);
            flags[1] |= 0x400;
            flags[110] = 0;
        }
        state[4358] = 0;
        state[4359] = 0;
        // Runs state[4362] sub-steps per frame, counting in state[4358]. Setting
        // state[4359] nonzero ends the frame early. The body always runs at least once, even
        // when state[4362] is 0 or less.
        do {
            // Clears the net-overlay request bits so the projection below sets them again from
            // fresh positions.
            flags[2] &= ~0x7800;
            updateBall(true);
            advancePlayer();
            projectPlayer(0);
            advanceOpponent();
            projectPlayer(1);
            projectBall();
            clampCamera();
            flags[17]++;
            // 0xf3de clears the 0, fire, star and pound action bits after each sub-step, so one
            // press acts once, while direction bits last for the whole frame.
            flags[7] &= 0xf3de;
        } while (++state[4358] < state[4362] && state[4359] == 0);
        if ((flags[4] & 0x200000) != 0) {
            flags[1] |= 8;
            state[9 + state[8]] = 18;
            flags[2] |= 0x80000;
        }
        if ((flags[4] & 0x400000) != 0 && (flags[1] & 0x400) != 0) {
            flags[1] |= 8;
            state[9 + state[8]] = 19;
            flags[2] |= 0x80000;
        }
    }

    /**
     * Code 15, after a point ends. The entry frame scores the point, stops both swings and queues
     * action 4. Ball and animation then run on until a key or 100 ticks ends the point.
     */
    private void updatePointOver() {
        if ((flags[1] & 8) != 0) {
            awardPoint();
            flags[1] &= ~8;
            flags[1] |= 0x800;
            flags[1] &= ~0x1000;
            state[5] = 6;
            // 0xfdfffffe clears the pending bit 1 and the blocking bit 0x2000000 together.
            flags[53] &= 0xfdfffffe;
            flags[87] &= 0xfdfffffe;
            state[4419] = 4;
            state[4431] = 4;
            flags[17] = 0;
            if ((flags[21] & 0x1000) == 0) {
                flags[1] |= 0x400;
            }
            if ((state[4363] & 2) != 0) {
                sleepMillis(1L);
            }
        }
        state[4358] = 0;
        state[4359] = 0;
        do {
            updateBall(false);
            advanceAnimation(0);
            updateTimers(0);
            projectPlayer(0);
            advanceAnimation(1);
            updateTimers(1);
            projectPlayer(1);
            projectBall();
            flags[17]++;
            flags[7] &= 0xf3de;
        } while (++state[4358] < state[4362] && state[4359] == 0);
        // flags[17] rises once per sub-step and once more per call. After 40 ticks the 0x8000
        // bit is raised, and the point ends on a 0x10020 key or after 100 ticks.
        if (flags[17] > 40) {
            flags[2] |= 0x8000;
            if ((flags[4] & 0x10020) != 0 || flags[17] > 100) {
                flags[1] |= 8;
                flags[1] &= ~0x800;
                // 0x1000 is set by awardSet when the match is won. Popping leaves the result
                // screen on top; otherwise the next point starts and 14 comes back on top.
                if ((flags[21] & 0x1000) != 0) {
                    state[8]--;
                } else {
                    resetPoint();
                    state[8]++;
                }
            }
        }
        if ((flags[4] & 0x200000) != 0) {
            flags[1] |= 8;
            state[9 + state[8]] = 18;
        }
        if ((flags[4] & 0x400000) != 0 && (flags[1] & 0x400) != 0) {
            flags[1] |= 8;
            state[9 + state[8]] = 19;
        }
        flags[17]++;
    }

    /**
     * Code 17, mode 2 result. A won match (state[4390] positive) leads to the next match or a new
     * tournament. A loss offers the two-item menu.
     */
    private void updateTournamentResult() {
        if ((flags[1] & 8) != 0) {
            flags[1] &= ~8;
            state[5] = 8;
            positions[624] = 0;
            setSoftkeys(2, 0);
            // Mode 2 plays one set, so state[4390] equal to 1 means side 0 won.
            if (state[4390] == 1) {
                addMatchBonus();
            } else {
                saveScores();
            }
            positions[625] = 1;
            startPlayer(6);
        }
        if (state[4390] > 0) {
            if ((flags[4] & 0x100e) != 0) {
                positions[624] -= 2;
                if (positions[624] < 0) {
                    positions[624] = 0;
                }
            }
            if ((flags[4] & 0x8380) != 0) {
                positions[624] += 2;
                if (positions[624] > 0) {
                    positions[624] = 0;
                }
            }
            if ((flags[4] & 0x200000) != 0 || (flags[4] & 0x10020) != 0) {
                state[5] = 15;
                stopPlayer(state[4357]);
                releasePlayers(6, 1);
                // When state[4385] reaches 3, a new tournament is created, state[4385]
                // restarts at 1, and flags[20] goes up, held at 9999 so it stays four digits.
                if (state[4385] == 3) {
                    flags[20]++;
                    if (flags[20] > 9999) {
                        flags[20] = 9999;
                    }
                    createTournament();
                    state[4385] = 1;
                    state[49] = 1;
                    state[5] = 0;
                    flags[1] |= 8;
                    state[9 + state[8]] = 13;
                    startThread();
                    return;
                }
                state[4385]++;
                // state[8] reset to 0 makes the match loader rebuild the stack from slot 9.
                state[8] = 0;
                state[9 + state[8]] = 13;
                startThread();
            }
            return;
        }
        if ((flags[4] & 0x100e) != 0) {
            // These two tests together keep positions[625] within 1..2. Stepping down from 1 or
            // up from 2 wraps to the other value.
            if (--positions[625] < 0) {
                positions[625] = 2;
            }
            if (positions[625] < 1) {
                positions[625] = 2;
            }
        }
        if ((flags[4] & 0x8380) != 0 && ++positions[625] == 3) {
            positions[625] = 1;
        }
        if ((flags[4] & 0x200000) != 0 || (flags[4] & 0x10020) != 0) {
            state[5] = 15;
            releasePlayers(6, 1);
            switch (positions[625]) {
                case 0:
                    state[9 + ++state[8]] = 4;
                    return;
                case 1:
                    loadingProgress = 0;
                    state[5] = 0;
                    flags[1] |= 8;
                    state[9 + state[8]] = 12;
                    return;
                // Item 2 restarts the tournament from stage 1 with the total reset.
                case 2:
                    flags[20] = 1;
                    flags[22] = 0;
                    state[4385] = 1;
                    state[49] = 1;
                    state[5] = 0;
                    flags[1] |= 8;
                    state[9 + state[8]] = 13;
                    startThread();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Code 12, the title menu with four items. The entry frame loads the title image and music in
     * steps that update the loading bar. The left soft key saves and ends the application.
     */
    private void updateTitleMenu() {
        if ((flags[1] & 8) != 0) {
            // Load resources while advancing the loading bar
            setSoftkeys(0, 0);
            loadingProgress++;
            repaint();
            serviceRepaints();
            loadImage(1, state[4368] - 1);
            loadingProgress += 2;
            repaint();
            serviceRepaints();
            loadImage(6, 0);
            loadingProgress += 2;
            repaint();
            serviceRepaints();
            loadingProgress += 2;
            repaint();
            serviceRepaints();
            loadingProgress += 2;
            repaint();
            serviceRepaints();
            startPlayer(5);
            loadingProgress += 2;
            repaint();
            serviceRepaints();
            state[5] = 4;
            flags[1] &= ~8;
            state[4348] = 0;
            flags[2] |= 0x80007;
            state[49] = titleChoice;
            state[50] = 4;
            setSoftkeys(4, 0);
        }
        // Selection is held within 0..state[50] - 1. With state[50] set to 4, that matches
        // cases 0..3 below.
        if ((flags[4] & 0x100e) != 0 && state[49] != 0) {
            state[49]--;
        }
        if ((flags[4] & 0x8380) != 0 && state[49] != state[50] - 1) {
            state[49]++;
        }
        if ((flags[4] & 0x200000) != 0) {
            state[4371] = 0;
            saveToStore(recordOffsets[0], state, 5, 247);
            saveToStore(recordOffsets[1], state, 4360, 13);
            state[9 + state[8]] = 1;
        }
        if ((flags[4] & 0x10020) != 0) {
            loadingProgress = 0;
            state[5] = 15;
            flags[2] |= 1;
            stopPlayer(state[4357]);
            titleChoice = state[49];
            switch (state[49]) {
                // Item 0 sets mode 1 and opens setup (code 4), with the cursor on its first row,
                // 1.
                case 0:
                    {
                        releasePlayers(5, 1);
                        loadingProgress++;
                        state[4371] = state[4379] = 1;
                        state[49] = 1;
                        state[50] = 5;
                        state[5] = 0;
                        flags[1] |= 8;
                        state[9 + state[8]] = 4;
                        return;
                    }
                // Item 1 sets mode 2 and starts a tournament at stage 1 with the player's own
                // character from settings.
                case 1:
                    {
                        setSoftkeys(0, 0);
                        releasePlayers(5, 1);
                        state[4371] = state[4379] = 2;
                        state[4378] = state[4365];
                        state[4372] = state[4365];
                        flags[20] = 1;
                        state[4385] = 1;
                        flags[22] = 0;
                        state[49] = 1;
                        state[5] = 0;
                        flags[1] |= 8;
                        state[9 + state[8]] = 13;
                        repaint();
                        serviceRepaints();
                        startThread();
                        return;
                    }
                case 2:
                    state[49] = 0;
                    state[50] = 2;
                    state[5] = 0;
                    flags[1] |= 8;
                    state[9 + state[8]] = 21;
                    return;
                // Item 3 opens the help screen, code 22.
                case 3:
                    state[5] = 0;
                    flags[1] |= 8;
                    state[9 + state[8]] = 22;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns value with one bit cleared, for example clearBit(0x30, 4) gives 0x20.
     */
    private static int clearBit(int value, int bit) {
        return value & ~(1 << bit);
    }

    private int setBit(int value, int bit) {
        return clearBit(value, bit) | 1 << bit;
    }

    // Applies velocity to a player and keeps the position inside the court bounds
    private static void movePlayer(int side) {
        int base;
        int stateBase;
        if (side == 0) {
            base = 43;
            stateBase = 4415;
        } else {
            base = 77;
            stateBase = 4427;
        }
        flags[base + 0] += flags[base + 7];
        flags[base + 1] += flags[base + 8];
        int x = flags[base + 0];
        int y = flags[base + 1];
        int limit = -65536;
        if (state[stateBase + 2] == 1) {
            x = -x;
            y = -y;
        }
        if (y > limit) {
            y = limit;
        }
        if (side != 0 && y < -868352) {
            y = -868351;
        }
        if (y < -983040) {
            y = -983040;
        }
        if (x > 458752) {
            x = 458752;
        }
        if (x < -458752) {
            x = -458752;
        }
        if (state[stateBase + 2] == 1) {
            x = -x;
            y = -y;
        }
        flags[base + 0] = x;
        flags[base + 1] = y;
    }

    // Follows the ball path to the player's depth and picks forehand or backhand
    private static void chooseReturnSide(int side) {
        int base;
        int stateBase;
        if (side == 0) {
            base = 43;
            stateBase = 4415;
        } else {
            base = 77;
            stateBase = 4427;
        }
        if ((flags[base + 10] & 0xe) != 0) {
            state[stateBase + 4] = 3;
            return;
        }
        int playerX = flags[base + 0];
        int playerY = flags[base + 1];
        int ballX = flags[114];
        int ballY = flags[115];
        int prevBallY = flags[118];
        int ballVx = flags[127];
        int ballVy = flags[128];
        if (state[stateBase + 2] == 1) {
            playerX = -playerX;
            playerY = -playerY;
            ballX = -ballX;
            ballY = -ballY;
            prevBallY = -prevBallY;
            ballVx = -ballVx;
            ballVy = -ballVy;
        }
        // The ball's last y must lie above its y, moving with strictly negative vy in the mirrored
        // frame. That guarantees the loop below reaches playerY. With vy of 0 it would never end.
        if (prevBallY > ballY && ballVy <= 0 && ballVy != 0) {
            for (; ballY > playerY; ballY += ballVy) {
                ballX += ballVx;
            }
            if (ballX >= playerX) {
                state[stateBase + 4] = 12;
                flags[base + 10] |= 0x400000;
            } else {
                state[stateBase + 4] = 17;
                flags[base + 10] |= 0x800000;
            }
            flags[base + 6] = 0;
            flags[base + 7] = 0;
            flags[base + 8] = 0;
            return;
        }
    }

    /**
     * Ends the run loop after its current pass, and marks a pause for a later resume.
     */
    public final void requestStop() {
        stopRequested = true;
        flags[1] |= 2;
    }

    /**
     * Nulling the slot lets loadImage fill it again with another entry.
     */
    private static void releaseImage(int index) {
        if (images[index] != null) {
            try {
                images[index] = null;
                System.gc();
                return;
            } catch (Throwable e) {
                return;
            }
        }
    }

    /**
     * count must be at least 1: the do-while decrements before testing, so 0 would wrap and run
     * on.
     */
    private static void releasePlayers(int first, int count) {
        do {
            if (players[first] != null) {
                try {
                    players[first].deallocate();
                    players[first] = null;
                    System.gc();
                } catch (Throwable e) {}
            }
            players[first] = null;
            first++;
        } while (--count != 0);
    }

    private static void drawImageRegion(Image image, int x, int y, int srcX, int srcY, int width, int height) {
        graphics.setClip(x, y, width, height);
        // Clipping to the destination and shifting the whole image by the source offset makes only
        // the wanted region show.
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        // Restores the full-screen clip taken from positions[0] and positions[1].
        graphics.setClip(0, 0, positions[0], positions[1]);
    }

    // Draws text with the 8x9 bitmap font; align 1 centres, 2 right-aligns
    private void drawBitmapText(String text, int x, int y, int align) {
        int length = text.length();
        int width = length * 8;
        if (align == 1) {
            x -= width / 2;
        }
        if (align == 2) {
            x -= width;
        }
        int index = 0;
        do {
            char ch = text.charAt(index);
            drawImageRegion(images[0], x + index * 8, y, (ch & 0xf) * 8, (((ch & 0xf0) >> 4) - 2) * 9, 8, 9);
        } while (++index < length);
    }

    /**
     * progress 0..20 maps to 0..136 pixels. For example, 10 fills 68.
     */
    private static void drawLoadingBar() {
        if (state[5] != 0) {
            loadingProgress++;
        }
        if (loadingProgress >= 20) {
            loadingProgress = 20;
        }
        int fill = 136 * loadingProgress / 20;
        graphics.setColor(125, 200, 50);
        graphics.drawRect(20, 111, 136, 6);
        graphics.setColor(125, 177, 1);
        graphics.drawRect(20, 112, fill, 1);
        graphics.setColor(125, 253, 0);
        graphics.drawRect(20, 113, fill, 2);
        graphics.setColor(125, 177, 1);
        graphics.drawRect(20, 115, fill, 1);
    }

    private static void drawRowFrame(int y, int color) {
        graphics.setColor(color);
        graphics.drawRect(0, y, 175, 21);
    }

    /**
     * Four dark copies offset by one pixel make the outline, and the coloured text goes on top.
     */
    private static void drawOutlinedString(int color, String text, int x, int y, int anchor) {
        graphics.setColor(4210752);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Picks the opponent's aim cell (1 to 9) into state[4438].
     */
    private static void chooseOpponentAim() {
        // Action 2 is the serve return: cells in the first or last row by side, 2 or 8 when no
        // band matches.
        if (state[4430] == 2) {
            int roll;
            if ((roll = random.nextInt() % 409600) < 0) {
                roll = -roll;
            }
            // The roll is compared against cumulative bands: first up to flags[103], then up to
            // flags[103] + flags[104], otherwise the last band.
            if (roll <= flags[103]) {
                if (state[4429] == 0) {
                    if (state[4387] == 1) {
                        state[4438] = 3;
                        return;
                    }
                    state[4438] = 1;
                } else {
                    if (state[4387] != 1) {
                        state[4438] = 9;
                        return;
                    }
                    state[4438] = 7;
                }
            } else if (flags[103] < roll && roll <= flags[103] + flags[104]) {
                if (state[4429] == 0) {
                    if (state[4387] == 1) {
                        state[4438] = 3;
                        return;
                    }
                    state[4438] = 1;
                } else {
                    if (state[4387] != 1) {
                        state[4438] = 7;
                        return;
                    }
                    state[4438] = 9;
                }
            } else {
                if (state[4429] == 0) {
                    state[4438] = 2;
                    return;
                }
                state[4438] = 8;
            }
            return;
        }
        // Rally branch: the column is picked by which side of side 0 the opponent stands on, and
        // the row by shot bit or by side 0's depth against flags[91] and flags[92].
        int opponentX = flags[77];
        int playerX = flags[43];
        int playerY = flags[44];
        int roll;
        if ((roll = random.nextInt() % 409600) < 0) {
            roll = -roll;
        }
        if (state[4429] == 1) {
            opponentX = -opponentX;
            playerX = -playerX;
            playerY = -playerY;
        }
        int shot = 0;
        // Cells 1, 4 and 7 share x -208896 in returnTargets; 3, 6 and 9 share 208896. Rows 1..3
        // are deepest at y 577536 and 7..9 shortest at 167936.
        if (playerX < 0 && opponentX < playerX || playerX > 0 && opponentX < playerX) {
            if ((flags[87] & 0x80) != 0) {
                shot = 1;
            } else if ((flags[87] & 0x100) != 0) {
                shot = 7;
            } else {
                if (playerY <= 401408) {
                    if (roll <= flags[92]) {
                        shot = 1;
                    }
                } else if (playerY >= 524288 && roll <= flags[91]) {
                    shot = 7;
                }
                if (shot == 0) {
                    shot = 4;
                }
            }
        } else if ((flags[87] & 0x80) != 0) {
            shot = 3;
        } else if ((flags[87] & 0x100) != 0) {
            shot = 9;
        } else {
            if (playerY <= 401408) {
                if (roll <= flags[92]) {
                    shot = 3;
                }
            } else if (playerY >= 524288 && roll <= flags[91]) {
                shot = 9;
            }
            if (shot == 0) {
                shot = 6;
            }
        }
        if (state[4429] == 1) {
            // Mirrors the cell through the centre, so 1 becomes 9 and 4 becomes 6.
            shot = 10 - shot;
        }
        state[4438] = (byte) shot;
    }

    // Fixed-point multiply with 12 fractional bits
    private static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    /**
     * Digits, star and pound keep their key codes and other keys become game actions. MIDP action
     * values 1..12 never equal codes 35, 42 or 48..57, so keyPressed can switch on both.
     */
    private int toKeyOrAction(int keyCode) {
        if (keyCode == 0) {
            return 0;
        }
        switch (keyCode) {
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return keyCode;
            default:
                return getGameAction(keyCode);
        }
    }

    /**
     * flags[5] collects presses since the last frame, so a key pressed and released between frames
     * still counts once.
     */
    private int getActiveKeys() {
        return heldKeys | flags[5];
    }

    // Maps the pressed keys to one of nine direction bits plus action bits
    private static void updateDirectionInput() {
        flags[7] = 0;
        // 0x2092 is the left group (1, 4, 7, LEFT) and 0x4248 the right group. 0x100e is up (1, 2,
        // 3, UP) and 0x8380 down (7, 8, 9, DOWN), by keyPressed's bit layout.
        if ((flags[4] & 0x2092) != 0) {
            if ((flags[4] & 0x100e) != 0) {
                // The results form a keypad grid: 2, 4, 8 on top, 16 and 64 at the sides, and 128,
                // 256, 512 below.
                flags[7] = 2;
            } else if ((flags[4] & 0x8380) != 0) {
                flags[7] = 128;
            } else {
                flags[7] = 16;
            }
        } else if ((flags[4] & 0x4248) != 0) {
            if ((flags[4] & 0x100e) != 0) {
                flags[7] = 8;
            } else if ((flags[4] & 0x8380) != 0) {
                flags[7] = 512;
            } else {
                flags[7] = 64;
            }
        } else if ((flags[4] & 0x100e) != 0) {
            flags[7] = 4;
        } else if ((flags[4] & 0x8380) != 0) {
            flags[7] = 256;
        }
        // 0x10020 is key 5 or FIRE. Only one action bit is kept, in the order fire, 0, star,
        // pound.
        if ((flags[4] & 0x10020) != 0) {
            flags[7] |= 0x20;
            return;
        }
        if ((flags[4] & 1) != 0) {
            flags[7] |= 1;
            return;
        }
        if ((flags[4] & 0x400) != 0) {
            flags[7] |= 0x400;
            return;
        }
        if ((flags[4] & 0x800) != 0) {
            flags[7] |= 0x800;
        }
    }

    // Reads one entry of a resource pack; the header is a count followed by (offset, length) pairs
    private byte[] loadResourceEntry(String name, int index, int fieldSize) {
        int position = 0;
        int start = 0;
        int length = 0;
        byte[] data = null;
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(name.getClass()
                    .getResourceAsStream(new StringBuffer().append("/res/").append(name).toString()));
            short count = stream.readShort();
            position += 2;
            int entry = 0;
            while (true) {
                if (entry >= count || index == entry) {
                    if (fieldSize == 2) {
                        start = stream.readShort();
                        length = stream.readShort();
                    } else if (fieldSize == 4) {
                        start = stream.readInt();
                        length = stream.readInt();
                    }
                    // Example with fieldSize 2 and index 1: the pair is read at byte 6, so
                    // headerEnd is 10 and start - 10 bytes are skipped.
                    int headerEnd = position + fieldSize * 2;
                    data = new byte[start - headerEnd + 1];
                    stream.read(data, 0, start - headerEnd);
                    sleepMillis(2L);
                    data = new byte[length];
                    stream.read(data);
                    break;
                }
                if (fieldSize == 2) {
                    stream.readShort();
                    stream.readShort();
                } else if (fieldSize == 4) {
                    stream.readInt();
                    stream.readInt();
                }
                position += fieldSize * 2;
                entry++;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {}
        }
        System.gc();
        return data;
    }

    /**
     * Same layout as loadResourceEntry but over bytes in memory, with a 2-byte count. An index at
     * or past the count leaves start and length at 0 and returns an empty array.
     */
    private byte[] extractEntry(byte[] pack, int index, int fieldSize) {
        int position = 0;
        int start = 0;
        int length = 0;
        int entryCount = getInt(2, pack, 0);
        position += 2;
        for (int entry = 0; entry < entryCount; entry++) {
            if (index == entry) {
                start = getInt(fieldSize, pack, position);
                length = getInt(fieldSize, pack, position + fieldSize);
                break;
            }
            position += fieldSize * 2;
        }
        byte[] result = new byte[length];
        System.arraycopy(pack, start, result, 0, length);
        System.gc();
        return result;
    }

    /**
     * Turns a character number into the hand value stored in the following slot: 2 for 2 and 1 for
     * anything else.
     */
    private static byte valueForType(int type) {
        if (type == 2) {
            return 2;
        }
        return 1;
    }

    /**
     * Mode 2 prize for a won match: winning entries' difference plus a bonus that falls by 5 per
     * entry, added to the tournament total in flags[22].
     */
    private static void addMatchBonus() {
        int won = 0;
        int lost = 0;
        for (int set = 0; set < state[4383]; set++) {
            if (state[4397 + set] > state[4409 + set]) {
                won += state[4397 + set];
                lost += state[4409 + set];
            }
        }
        // The last term is (4 - state[4383]) * 5. Example: state[4383] is 2 with entries 6
        // against 3 and 6 against 4. That gives won 12 and lost 7, so 5 + 10 adds 15.
        flags[22] += won - lost + (2 - (state[4383] - 2)) * 5;
    }

    private static boolean isInsideCourt(int x, int y) {
        int maxY;
        int minX;
        int maxX;
        if ((flags[21] & 1) != 0) {
            maxY = 323584;
            if (state[4387] == 0) {
                minX = -225280;
                maxX = 0;
            } else {
                minX = 0;
                maxX = 225280;
            }
        } else {
            minX = -225280;
            maxX = 225280;
            maxY = 610304;
        }
        // The inequalities are strict, so a point exactly on a bound counts as outside. With
        // flags[21] bit 0 set, x covers only one half, chosen by state[4387].
        if (minX < x && x < maxX && 0 < y && y < maxY) {
            return true;
        }
        return false;
    }

    /**
     * Runs when no settings exist. It writes the settings and setup slices, a new tournament and a
     * score slice with the tournament counter at 1. A missing or non-numeric "Language" property
     * makes parseByte throw, which startGame catches.
     */
    private void initDefaultSettings() {
        state[4368] = Byte.parseByte(midlet.getAppProperty("Language"));
        // Slots 4364 to 4367 are the control mode, character, hand and court, inside the 13-byte
        // slice 4360..4372.
        state[4364] = 1;
        state[4365] = 1;
        state[4366] = 1;
        state[4367] = 3;
        saveToStore(recordOffsets[1], state, 4360, 13);
        state[4372] = state[4365];
        state[4373] = 1;
        state[4374] = 3;
        state[4376] = 3;
        state[4377] = 3;
        state[4375] = 3;
        saveToStore(recordOffsets[4], state, 4372, 6);
        createTournament();
        byte[] bs = new byte[12];
        flags[20] = 1;
        // Stores flags[20] big-endian in bytes 8..11. Bytes 0..7 stay zero.
        bs[8] = (byte) ((flags[20] & ~0xffffff) >> 24);
        bs[9] = (byte) ((flags[20] & 0xff0000) >> 16);
        bs[10] = (byte) ((flags[20] & 0xff00) >> 8);
        bs[11] = (byte) (flags[20] & 0xff);
        saveToStore(recordOffsets[2], bs, 0, 12);
        System.gc();
    }

    /**
     * Builds the 18-byte tournament slice. Byte 0 is the player and byte 1 their hand, bytes 2..7
     * three opponent and hand pairs, byte 12 the court, and bytes 13..15 three reaction delays.
     */
    private void createTournament() {
        byte[] bs = new byte[18];
        // Opponents cycle from a random start, so a start of 2 gives 2, 3, 1.
        int type = Math.abs(random.nextInt()) % 3 + 1;
        bs[0] = state[4365];
        bs[1] = valueForType(bs[0]);
        for (int slot = 0; slot < 6; slot += 2) {
            bs[2 + slot] = (byte) type;
            bs[3 + slot] = valueForType(bs[2 + slot]);
            if (type == 3) {
                type = 1;
            } else {
                type++;
            }
        }
        for (int slot = 0; slot < 3; slot++) {
            // Each delay is 9 minus 1..5, so 4..8, and loadMatchSetup uses it as state[4440].
            bs[13 + slot] = (byte) (9 - (Math.abs(random.nextInt()) % 5 + 1));
        }
        bs[12] = state[4367];
        saveToStore(recordOffsets[5], bs, 0, 18);
    }

    /**
     * Serve bits 0xe use hitServe, which needs no reach test. Rally shots go through checkHit.
     */
    private void updatePlayer(int side) {
        int base;
        if (side == 0) {
            base = 43;
        } else {
            base = 77;
        }
        if ((flags[base + 10] & 0xe) != 0) {
            hitServe(side);
            return;
        }
        checkHit(side);
    }

  /**********************************************************************
  * Collision Detection
  */
  /**
  * Checks if the player's racket can reach the ball and executes the hit.
  * Player 0 uses the slot at flags[43], player 1 the slot at flags[77].
  */
  private void checkHit(int player)
  {
    // Only shots in the sub-step where the player's y lies strictly between the ball's previous
    // and current y can hit. Reach is 49152 to each side, or unbounded on the side the player is
    // moving toward.
    int base;         int stateBase;    int otherBase;

    if (player == 0) {
      base = 43;     stateBase = 4415;   otherBase = 77;
    } else {
      base = 77;     stateBase = 4427;   otherBase = 43;
    }
    int posX = flags[base + 0];
    int posY = flags[base + 1];
    int ballX = flags[114];
    int ballY = flags[115];
    int prevBallY = flags[118];
    int steer = flags[base + 7];

    // Mirror coordinates when this player faces the opposite direction
    if (state[stateBase + 2] == 1) {
      posX  = -posX;   posY  = -posY;   ballX = -ballX;
      ballY = -ballY;  prevBallY = -prevBallY;  steer = -steer;
    }

    if (ballY < posY && posY < prevBallY) {
      if ((((steer == 0) && ((posX - 49152) <= ballX) && (ballX <= (posX + 49152))) ||
          ((steer < 0) && (ballX <= (posX + 49152))) ||
          ((steer > 0) && ((posX - 49152) <= ballX))) &&
          (flags[116] < 139264)) {
        // state[4414] counts bounces. Two or more means the point is over, so nothing is returned.
        if (state[4414] < 2) {
          flags[115] = posY;
          flags[2] |= 256;

          if (state[stateBase + 2] == 1) {
            flags[115] = -flags[115];
            flags[2] &= -257;
            flags[2] |= 512;
          }

          state[4359] = 1;
          computeReturnPath(player);
          if ((flags[21] & 0x1) != 0) {
            // A serve touched before it bounces ends the point at once. Otherwise serve bit 1
            // moves to 2, and 2 moves to 4, so only the first two strokes count as serve and
            // return.
            if (state[4414] == 0) {
              state[4414] = 2;
              return;
            } else {
              flags[21] &= -2;
              flags[21] |= 2;
            }
          } else if ((flags[21] & 0x2) != 0) {
            flags[21] &= -3;
            flags[21] |= 4;
          }

          // 0x8 and 0x10 name the last hitter, and each hit swaps them. advanceBall and
          // adjustBallPath mirror by them.
          if ((flags[21] & 0x8) != 0) {
            flags[21] &= -9;
            flags[21] |= 16;
          } else {
            flags[21] &= -17;
            flags[21] |= 8;
          }

          // -3 tells projectBall to clear the trail and start a new one.
          state[4443] = -3;
          state[4414] = 0;
          // Clearing the other side's shot bits lets it choose a new shot for the return.
          flags[otherBase + 10] = 0;
          chooseTrailStyle(player);
          sleepMillis(1L);

          if ((flags[base + 10] & 0x200000) != 0) {
            startPlayer(1);
          }
        } else {
          return;
        }
      } else {
        // A missed swing leaves only 0x2000000, which blocks another shot choice until the next
        // point.
        flags[base + 10] = 33554432;
      }

      flags[base + 10] &= -2;
    } else if (posY > ballY) {
      flags[base + 10] = 33554432;
    }
  }

  /**
  * Executes a ball hit regardless of distance.
  */
  private void hitServe(int player)
  {
    // Side-independent setup: the ball is moved to the server's y before the path is computed.
    int base;  int stateBase;

    if (player == 0) {
      base = 43;
      stateBase = 4415;
    } else {
      base = 77;
      stateBase = 4427;
    }
    int posY = flags[base + 1];
    if (state[stateBase + 2] == 1) {
      posY = -posY;
    }
    flags[115] = posY;
    flags[2] |= 256;

    if (state[stateBase + 2] == 1) {
      flags[115] = -flags[115];
      flags[2] &= -257;
      flags[2] |= 512;
    }

    state[4359] = 1;
    computeServePath(player);
    flags[base + 10] &= -2;
    chooseTrailStyle(player);
    sleepMillis(1L);
  }

  /**
  * Intercepts the ball where its path crosses the receiving player's y-line
  * and, if that point lies within reach, redirects it with a small hop.
  */
  private static void adjustBallPath(boolean liveBall)
  {
    // Picks the receiver from the ball's half and state[4417], then tests whether the ball's last
    // move crossed that player's y.
    int side;
    if (flags[115] > 0) {
      side = (state[4417] == 1) ? 0 : 1;
    } else {
      side = (state[4417] == 0) ? 0 : 1;
    }
    int base = (side == 0) ? 43 : 77;

    int posX = flags[base + 0];
    int posY = flags[base + 1];
    int prevX = flags[117];
    int prevY = flags[118];
    int ballX = flags[114];
    int ballY = flags[115];
    int dy = ballY - prevY;

    if ((flags[21] & 0x8) != 0) {
      ballX  = -ballX;
      prevX  = -prevX;
      ballY  = -ballY;
      prevY  = -prevY;
      posX  = -posX;
      posY  = -posY;
      dy = -dy;
    }

    boolean crossing =
        ((prevY > posY && posY > ballY && dy < 0) || (prevY < posY && posY < ballY && dy > 0));

    if (crossing && ((flags[base + 10] & 0x1) == 0) && ((ballX != prevX) || (ballY != prevY))) {
      // crossX interpolates x at the player's y from the last move. The test just above leaves out
      // a move with no change, though fixedDivide would still fail if only x changed.
      int crossX = prevX + fixedMul(fixedDivide(ballX - prevX, ballY - prevY), posY - prevY);

      // Within 12288 of the player and no higher than 98304, the ball is put 8192 back on the
      // incoming side, x speed drops to 409/4096 and y speed reverses at the same factor.
      if ((posX - 12288 < crossX) && (crossX < (posX + 12288)) && (flags[116] <= 98304)) {
        int newX = crossX;
        int newY = posY + ((dy < 0) ? 8192 : -8192);
        if ((flags[21] & 0x8) != 0) {
          newX  = -newX;
          newY  = -newY;
        }
        flags[114] = newX;
        flags[115] = newY;
        flags[127] = fixedMul(flags[127], 409);
        flags[128] = -fixedMul(flags[128], 409);
        flags[124]  = 0;
        flags[125] = 0;
        state[4443] = -2;

        if (liveBall) {
          state[4414] = 2;
        }

        state[4359] = 1;
      }
    }
  }

  /**********************************************************************
  * Physics / Ball Movement
  */
  private static void registerFault()
  {
    if (state[9 + state[8]] == 14) {
      flags[1] |= 8;
      state[8]--;

      // resetPoint keeps 0x40, so the next serve after a first fault reaches this else branch.
      if ((flags[21] & 0xC0) == 0)
        flags[21] |= 64;
      else {
        if (state[4386] == 0) {
          flags[27]++;
          flags[29]++;
        }
        else {
          flags[35]++;
          flags[37]++;
        }

        flags[21] &= -65;
        flags[21] |= 128;
      }
    }
  }

  /**
  * Handles the ball reaching the ground: interpolates the landing point,
  * updates the score state when liveBall is set, and damps the velocities.
  */
  private void advanceBall(boolean liveBall)
  {
    // Only acts once the ball's height is at or below 0.
    if (flags[116] > 0) {
      return;
    }
    int ballX = flags[114];
    int ballY = flags[115];
    int prevX = flags[117];
    int prevY = flags[118];

    if ((flags[21] & 0x10) != 0) {
      ballX = -ballX;
      prevX = -prevX;
      ballY = -ballY;
      prevY = -prevY;
    }
    int dx = ballX - prevX;
    int dy = ballY - prevY;
    int dz = flags[116] - flags[119];
    int toGround = -flags[119];
    int landX;
    int landY;

    // The landing point is interpolated back to height 0 from the last move, using the share of
    // the height drop still to go.
    if (dz == 0) {
      landX   = ballX;
      landY   = ballY;
    } else {
      landX = prevX + fixedMul(fixedDivide(dx, dz), toGround);
      landY = prevY + fixedMul(fixedDivide(dy, dz), toGround);
    }

    // A previous height of 0 means the ball was already on the ground, so only the first touch
    // scores.
    if (flags[119] != 0) {
      flags[2] |= 1024;
      state[4359] = 1;

      if (liveBall) {
        if (ballY < 0) {
          if ((flags[21] & 0x1) != 0) {
            registerFault();
          } else {
            state[4414] = -1;
          }
        }
        else if (state[4414] != 0 || isInsideCourt(ballX, ballY)) {
          // A serve landing in counts statistics at flags[27] or flags[35]. The second counter
          // rises only when no first fault is pending.
          if ((flags[21] & 0x1) != 0) {
            int scoreBase = (state[4386] == 0) ? 27 : 35;
            flags[scoreBase + 0]++;

            if ((flags[21] & 0x40) == 0) {
              flags[scoreBase + 1]++;
            }
          }

          flags[21] &= -65;
          state[4414]++;
        }
        else if ((flags[21] & 0x1) != 0) {
          registerFault();
        } else {
          flags[21] |= 32;
          state[4414] = -1;
        }
      }
    }

    if ((flags[21] & 0x10) != 0) {
      landX = -landX;
      landY = -landY;
    }
    flags[114] = landX;
    flags[115] = landY;
    flags[116] = 0;
    // flags[23], flags[24] and flags[25] come from court.dat and scale vertical bounce, ground
    // speed and curve. Each bounce multiplies by them.
    flags[124] = fixedMul(flags[124], flags[25]);
    flags[125] = fixedMul(flags[125], flags[25]);
    flags[127] = fixedMul(flags[127], flags[24]);
    flags[128] = fixedMul(flags[128], flags[24]);
    flags[129] = -fixedMul(flags[129], flags[23]);
  }

  /**
  * Handles the ball crossing the net line (y = 0).
  * Interpolates the crossing height; if it is low enough the ball is
  * bounced back with reduced velocity. Adjusts score and player state flags
  * when liveBall is set.
  */
  private void reflectBall(boolean liveBall)
  {
    // Only handles a crossing of y 0 between the last two positions, in the direction the velocity
    // points.
    int ballX = flags[114];
    int ballY = flags[115];
    int prevX = flags[117];
    int prevY = flags[118];
    int velX = flags[127];
    int velY = flags[128];

    // Mirroring on a negative y velocity means only a crossing from negative to positive y must be
    // handled here. The sign is restored before the values are stored.
    if (flags[128] < 0) {
      ballX = -ballX;
      ballY = -ballY;
      prevX = -prevX;
      prevY = -prevY;
      velX  = -velX;
      velY  = -velY;
    }

    if (!(prevY < 0 && ballY >= 0)) {
      return;
    }

    int dy = ballY - prevY;
    int dz = flags[116] - flags[119];
    int toNet = -prevY;
    int crossZ;

    // crossZ is the height at y 0. 40960 or more clears the net and nothing changes.
    if ((crossZ = flags[119] + fixedMul(fixedDivide(dz, dy), toNet)) >= 40960) {
      return;
    }
    int crossX = prevX + fixedMul(fixedDivide(ballX - prevX, dy), toNet);
    int newY = -8192;
    int newPrevX = crossX;
    int newPrevY = -8192;
    int newVelX;
    int newVelY;

    // Between 36864 and 40960 the ball carries on at 1228/4096 speed with a fixed upward 6144.
    // Lower, it rebounds at 819/4096 with y speed reversed.
    if (crossZ > 36864) {
      newVelX = fixedMul(velX, 1228);
      newVelY = fixedMul(velY, 1228);
      flags[129] = 6144;
    }
    else {
      newVelX = fixedMul(velX, 819);
      newVelY = -fixedMul(velY, 819);
      flags[129] = fixedMul(flags[129], 819);
    }

    if (flags[128] < 0) {
      crossX = -crossX;
      newY  = 8192;
      newPrevX = -newPrevX;
      newPrevY = 8192;
      newVelX = -newVelX;
      newVelY = -newVelY;
    }
    flags[114] = crossX;
    flags[115] = newY;
    flags[117] = newPrevX;
    flags[118] = newPrevY;
    flags[127] = newVelX;
    flags[128] = newVelY;
    flags[124]  = 0;
    flags[125] = 0;
    state[4443] = -2;

    // A serve into the net is a fault.
    if (((flags[21] & 0x1) != 0) && liveBall) {
      registerFault();
    }

    // -2097153 is ~0x200000, clearing the high-shot bit of either side once the ball meets the
    // net.
    if (liveBall && ((flags[53] & 0x200000) != 0)) {
      flags[53] &= -2097153;
    }

    if (liveBall && ((flags[87] & 0x200000) != 0)) {
      flags[87] &= -2097153;
    }

    // Ending the sub-step loop keeps this frame's net contact from being followed by further
    // steps.
    state[4359] = 1;
  }

  /**
  * Checks if the player can swing at the incoming ball and picks the swing.
  * Simulates the ball forward until it reaches the player's y position;
  * if that takes fewer than 3 steps, chooses the swing animation from the
  * ball's height and side and, for a committed swing, sets the steer angle.
  */
  private void checkSwing(int player)
  {
    int base;    int stateBase;

    if (player == 0) {
      base = 43;   stateBase = 4415;
    } else {
      base = 77;   stateBase = 4427;
    }

    int posX = flags[base + 0];
    int posY = flags[base + 1];
    int ballX = flags[114];
    int ballY = flags[115];
    int ballZ = flags[116];
    int prevY = flags[118];
    int velX = flags[127];
    int velY = flags[128];
    int velZ = flags[129];

    if (state[stateBase + 2] == 1) {
      posX = -posX;   posY = -posY;   ballX = -ballX;
      ballY = -ballY; prevY = -prevY;  velX = -velX;
      velY = -velY;
    }

    // Uses fixed gravity -633 per step, not flags[126].
    if ((prevY > ballY) && (velY < 0)) {
      int steps = 0;

      for (; ballY > posY; steps++) {
        ballX += velX;
        ballY += velY;
        velZ  -= 633;
        ballZ += velZ;
      }

      // Acts when the ball is under 3 steps away and no stretch (0x1000000) or high shot
      // (0x200000) is already chosen.
      if ((steps < 3) && ((flags[base + 10] & 0x1000000) == 0) && ((flags[base + 10] & 0x200000) == 0)) {
        // A ball above 69632 at the player's y becomes action 11 and a high shot; computePower and
        // chooseTrailStyle both test that bit.
        if (ballZ > 69632) {
          state[stateBase + 4] = 11;
          flags[base + 10] |= 2097152;
        }
        else {
          if ((flags[base + 10] & 0x400000) != 0) {
            if ((posX + 49152) <= ballX) {
              state[stateBase + 4] = 15;
              flags[base + 10] |= 16777216;
              setSteerAngle(player, true);
            } else if (ballX < posX) {
              state[stateBase + 4] = 17;
              // -4194305 is ~0x400000, so the side bit flips to 0x800000. The 0x800000 branch
              // below does the reverse.
              flags[base + 10] &= -4194305;
              flags[base + 10] |= 8388608;
            }
            // Zero steps left means the ball is at the player now, so a quick swing action
            // replaces the normal one: 13 or 14 after 12, and 18 or 19 after 17.
            if ((steps == 0) && ((flags[base + 10] & 0x1000000) == 0)) {
              if (state[stateBase + 3] == 12)
                state[stateBase + 4] = 13;
              else
                state[stateBase + 4] = 14;
            }
          }
          else if ((flags[base + 10] & 0x800000) != 0) {
            if (ballX <= (posX - 49152)) {
              state[stateBase + 4] = 20;
              flags[base + 10] |= 16777216;
              setSteerAngle(player, false);
            } else if (posX <= ballX) {
              state[stateBase + 4] = 12;
              flags[base + 10] &= -8388609;
              flags[base + 10] |= 4194304;
            }

            if ((steps == 0) && ((flags[base + 10] & 0x1000000) == 0)) {
              if (state[stateBase + 3] == 17)
                state[stateBase + 4] = 18;
              else
                state[stateBase + 4] = 19;
            }
          }

          // A stretch changes the shot: in the 0x100E00 group 0x400 becomes 0x200, otherwise 0x20
          // and 0x40 become 0x10.
          if ((flags[base + 10] & 0x1000000) != 0) {
            if ((flags[base + 10] & 0x100E00) != 0) {
              flags[base + 10] &= -1025;
              flags[base + 10] |= 512;
            } else {
              flags[base + 10] &= -97;
              flags[base + 10] |= 16;
            }
          }
        }
      }
    }
  }

  /**
  * Sets the player's steer value from the positions table; the sign
  * follows the swing side and the player's facing.
  */
  private static void setSteerAngle(int player, boolean forward)
  {
    // The stretch sideways speed grows with the stat at +28 in the player's block.
    int base;    int positionBase;   int stateBase;
    int steer;

    if (player == 0) {
      base = 43;     positionBase = 533;  stateBase = 4415;
    } else {
      base = 77;     positionBase = 562;  stateBase = 4427;
    }
    // Example: a stat of 20 gives 12288 + fixedMul(234, 6 << 12), which is 12288 + 1404, or 13692.
    steer = 12288+fixedMul(234, (positions[positionBase + 28]-14 << 12));

    if (!forward)
      steer = -steer;

    if (state[stateBase + 2] == 1) {
      steer = -steer;
    }

    flags[base + 7] = steer;
  }

  /**
  * Sets the button bit for the pressed key in heldKeys and
  * ORs the result into flags[5].
  */
  public final synchronized void keyPressed(int keyCode) {
    // Bits 0..9 are digit keys, 10 star, 11 pound, 12..15 up, left, right, down, 16 fire, and 21
    // and 22 the soft keys.
    switch (keyCode) {
      case KEY_SOFT2:
        heldKeys = setBit(heldKeys, 22);
        break;
      case KEY_SOFT1:
        heldKeys = setBit(heldKeys, 21);
        break;
      default:
        int key = toKeyOrAction(keyCode);
        switch (key) {
          case UP:
            heldKeys = setBit(heldKeys, 12);
            break;
          case LEFT:
            heldKeys = setBit(heldKeys, 13);
            break;
          case RIGHT:
            heldKeys = setBit(heldKeys, 14);
            break;
          case DOWN:
            heldKeys = setBit(heldKeys, 15);
            break;
          case FIRE:
            heldKeys = setBit(heldKeys, 16);
            break;
          case KEY_POUND:
            heldKeys = setBit(heldKeys, 11);
            break;
          case KEY_STAR:
             heldKeys = setBit(heldKeys, 10);
             break;
          case KEY_NUM6:
            heldKeys = setBit(heldKeys, 6);
            break;
          case KEY_NUM8:
            heldKeys = setBit(heldKeys, 8);
            break;
          case KEY_NUM0:
          case KEY_NUM1:
          case KEY_NUM2:
          case KEY_NUM3:
          case KEY_NUM4:
          case KEY_NUM5:
          case KEY_NUM7:
          case KEY_NUM9:
            // Digit key codes count up from KEY_NUM0, which maps to bit 0 and KEY_NUM9 to bit 9.
            heldKeys = setBit(heldKeys, key - KEY_NUM0);
            break;
        } break;
    }
    // Each press is ORed in, so a quick tap released before the next frame is still seen by
    // getActiveKeys.
    flags[5] |= heldKeys;
  }

  /**
  * Clears the button bit for the released key in heldKeys.
  */
  public final synchronized void keyReleased(int keyCode) {
     // The press stays recorded in flags[5] until run() reads it, so releasing early does not lose
     // it.
     switch (keyCode) {
      case KEY_SOFT2:
        heldKeys = clearBit(heldKeys, 22);
        break;
      case KEY_SOFT1:
        heldKeys = clearBit(heldKeys, 21);
        break;
      default:
        int key = toKeyOrAction(keyCode);
        switch (key) {
          case UP:
            heldKeys = clearBit(heldKeys, 12);
            break;
          case LEFT:
            heldKeys = clearBit(heldKeys, 13);
            break;
          case RIGHT:
            heldKeys = clearBit(heldKeys, 14);
            break;
          case DOWN:
            heldKeys = clearBit(heldKeys, 15);
            break;
          case FIRE:
            heldKeys = clearBit(heldKeys, 16);
            break;
          case KEY_POUND:
             heldKeys = clearBit(heldKeys, 11);
             break;
          case KEY_STAR:
            heldKeys = clearBit(heldKeys, 10);
            break;
          case KEY_NUM6:
            heldKeys = clearBit(heldKeys, 6);
            break;
          case KEY_NUM8:
            heldKeys = clearBit(heldKeys, 8);
            break;
          case KEY_NUM0:
          case KEY_NUM1:
          case KEY_NUM2:
          case KEY_NUM3:
          case KEY_NUM4:
          case KEY_NUM5:
          case KEY_NUM7:
          case KEY_NUM9:
            heldKeys = clearBit(heldKeys, key - KEY_NUM0);
            break;
        } break;
    }
  }

  /**
  * Updates an accelerating movement value from a pair of direction bits in flags[4].
  * @param velocityIndex is the state index receiving the resulting velocity
  * @param counterIndex is the state index of the signed hold counter
  * @param low is the bit mask for the negative direction
  * @param high is the bit mask for the positive direction
  */
  private static void updateMovement(int velocityIndex, int counterIndex, int low, int high)
  {
    // Used outside the rally for menu keys. The counter rises one per frame held, capped at 17,
    // and resets when direction changes.
    int dir = 0;
    int v = 0;
    
    if ((flags[4] & low) != 0) {
      dir--;
    }
    if ((flags[4] & high) != 0) {
      dir++;
    }
    // Example: frame 1 gives v 1, so output 1. Frames 2..7 give (v >> 3) squared, which is 0, and
    // those frames clear the keys from flags[4]. From frame 8 output is 1 and from 16 it is 4, so
    // holding acts once, pauses, then repeats.
    if (dir != 0 && (state[counterIndex] == 0 || ((state[counterIndex] ^ dir) & 0x80) == 0)) {
      state[counterIndex] += dir;
      v = state[counterIndex];
      if (dir < 0) {
        v = -v;
      }
      // The counter is undone by one step at the cap, so it stays at 17.
      if (v > 17) {
        v = 17;
        state[counterIndex] -= dir;
      }
    }
    if (v < 2) {
      state[velocityIndex] = (byte) v;
    }
    if (v >= 2) {
      state[velocityIndex] = (byte) (v >> 3); // divide by 8
      state[velocityIndex] *= state[velocityIndex]; // square it
    }
    state[counterIndex] = (byte) v;

    if (dir < 0) {
      state[velocityIndex] = (byte) -state[velocityIndex];
      state[counterIndex] = (byte) -v;
    }
    // if there is no motion then reset bitmap
    if (state[velocityIndex] == 0) {
      flags[4] &= ~(low | high);
    }
  }

  /**
  * Reads a whole resource from /res/ into memory.
  * @param name is the file name relative to /res/
  * @return the file contents (or null on error)
  */
  private static byte[] readResource(String name)
  {
    DataInputStream dis = null;
    byte[] block = new byte[2048]; // 2KB

    try {
      dis = new DataInputStream(name.getClass().getResourceAsStream("/res/" + name));
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int readCount = 0;

      while ((readCount = dis.read(block)) != -1) {
        bos.write(block, 0, readCount);
      }

      System.gc();
      return bos.toByteArray();
    }
    catch (Exception e)
    {
      // fall through and return null
    }
    finally {
      try
      {
        if (dis != null)
        {
          dis.close();
        }
      }
      catch (Exception e) {
      }
    }
    return null;
  }

  /**
  * Loads the three help pages for the current language.
  */
  private static void loadHelpText(){
    DataInputStream dis = null;
    Vector vec = null;

    for (int page =  0;  page < 3;  page++) {

      vec = new Vector();

      try {
        dis = new DataInputStream("".getClass().getResourceAsStream("/res/help" + page + state[4368] + ".bin"));

        String ln = null;

        // reads until the end of the stream throws
        while (((ln = dis.readUTF()) != null)) {
          vec.addElement(ln);
        }
      }
      catch (Exception e) {

      }
      finally {
        try
        {
          if (dis != null)
          {
            dis.close();
          }
        }
        catch (Exception e) {
        }
      }

      // A missing file gives an empty page.
      helpText[page] = new String[vec.size()];

      for (int line =  0;  line < vec.size();  line++) {
        helpText[page][line] = (String) vec.elementAt(line);
      }
    }
  }

  /**
  * Loads one image from res/images.dat.
  * @param index is the place of the image in the images array
  * @param entry is the entry of that image's data that extractEntry picks
  */
  private void loadImage(int index, int entry) {
    byte[] data = extractEntry(loadResourceEntry("images.dat", index, 4), entry, 4);

    // load image if necessary
    if (images[index] == null){
      try {
        images[index] = Image.createImage(data, 0, data.length);
      } catch (Throwable t) { }
    }
    System.gc();
  }

  /**
  * Creates the player for a sound from snd.dat; if loading fails the slot stays null.
  */
  private void loadSound(int sound){
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(loadResourceEntry("snd.dat", sound, 2));
      // soundTypes holds indexes into mimeTypes; every entry is 1, so all sounds use
      // "audio/midi". sound must be below 8.
      players[sound] = Manager.createPlayer(bais, mimeTypes[soundTypes[sound]]);
    }
    catch (Throwable t) {
    }
  }

  /**
  * Loads the message texts for the current language into strings[6] onwards.
  */
  private static void loadMessages() {
    DataInputStream dis = null;
    String ln = null;
    // index starts at 1, so the first line goes to strings[6].
    int index =  1;

    try {
      dis = new DataInputStream("".getClass().getResourceAsStream("/res/msg" + state[4368] + ".bin"));

      // reads until the end of the stream throws
      while (((ln = dis.readUTF()) != null)) {
        strings[5 + index++] = ln.trim();
      }
    }
    catch (Exception e) {

    }
    finally {
      try
      {
        if (dis != null)
        {
          dis.close();
        }
      }
      catch (Exception e) {
      }
    }
  }

  /**
  * Loads the softkey image for the current language.
  */
  private static void loadSoftkeyImage(){
    try {
      softkeyImage = Image.createImage("/res/Softkey" + state[4368] + ".png");
    }
    catch (Exception e) {
    }
  }

	/**
	 * Mode 1 takes characters, court and rules from the setup choices. Mode 2 reads them from the
	 * tournament slice for stage state[4385]. Both load per-player stats and court factors, then
	 * push the result screen.
	 */
	private void loadMatchSetup() {
		if (state[4379] == 1) {
			state[4415] = state[4365];
			state[4416] = state[4366];
			state[4417] = state[4367];
			state[4427] = state[4373];
			state[4428] = valueForType(state[4373]);
			state[4380] = state[4367];
			// A higher difficulty gives a shorter reaction delay: 1 gives 8 frames and 5 gives 4.
			state[4440] = (byte) (9 - state[4374]);
			state[4381] = state[4376];
			state[4382] = state[4377];
			loadingProgress++;
			// 32 bytes become 16 shorts at 546..561, the +13..+28 stats of block 533. Side 0
			// always uses sub-entry 4.
			byte diffData[] = extractEntry(loadResourceEntry("diffexhibition.dat", state[4415] - 1, 2), 4, 2);
			loadingProgress++;
			readArrays(diffData, 1, 0, 546, 32);
			loadingProgress++;
			diffData = extractEntry(loadResourceEntry("diffexhibition.dat", state[4427] - 1, 2), state[4374] - 1, 2);
			readArrays(diffData, 1, 0, 575, 32);
			byte exhibitionData[] = readResource("exhibition.dat");
			loadingProgress++;
			byte data[] = extractEntry(exhibitionData, state[4415] - 1, 2);
			// 80 bytes become 20 ints at flags[54..73], the AI and shot thresholds read as
			// flags[57..72].
			readArrays(data, 3, 0, 54, 80);
			loadingProgress++;
			data = extractEntry(exhibitionData, state[4427] - 1, 2);
			readArrays(data, 3, 0, 88, 80);
			loadingProgress++;
			data = loadResourceEntry("court.dat", state[4380] - 1, 2);
			// 16 bytes become flags[23..26], the three bounce factors and the movement braking
			// factor.
			readArrays(data, 3, 0, 23, 16);
			loadingProgress++;
			state[9 + ++state[8]] = 16;
			return;
		}
		if (state[4379] == 2) {
			loadingProgress++;
			try {
				byte record[] = loadRecordBytes(recordOffsets[5], 18);
				state[4415] = record[0];
				state[4416] = record[1];
				state[4427] = record[2 + (state[4385] - 1) * 2];
				loadingProgress++;
				state[4428] = record[3 + (state[4385] - 1) * 2];
				state[4380] = record[12];
				// Mode 2 uses the stored delay per stage instead of a difficulty setting.
				state[4440] = record[13 + (state[4385] - 1)];
				loadingProgress++;
				byte data[] = extractEntry(loadResourceEntry("diffexhibition.dat", state[4415] - 1, 2), 4, 2);
				readArrays(data, 1, 0, 546, 32);
				loadingProgress++;
				data = extractEntry(loadResourceEntry("diffexhibition.dat", state[4427] - 1, 2), state[4374] - 1, 2);
				readArrays(data, 1, 0, 575, 32);
				byte exhibitionData[] = readResource("exhibition.dat");
				loadingProgress++;
				data = extractEntry(exhibitionData, state[4415] - 1, 2);
				readArrays(data, 3, 0, 54, 80);
				loadingProgress++;
				data = extractEntry(exhibitionData, state[4427] - 1, 2);
				readArrays(data, 3, 0, 88, 80);
				loadingProgress++;
				data = loadResourceEntry("court.dat", state[4380] - 1, 2);
				readArrays(data, 3, 0, 23, 16);
				loadingProgress++;
				releaseImage(5);
				// images[5] is reloaded, so the sheet follows the stage's opponent.
				loadImage(5, state[4427] - 1);
				loadingProgress++;
				// Mode 2 always plays one set of 2 games.
				state[4381] = 2;
				state[4382] = 1;
				state[9 + ++state[8]] = 17;
			} catch (Exception exception) {
				// The failure message lands in strings[0].
				strings[0] = exception.getMessage();
			}
		}
	}

	// Reverse lookup in the sine table; angles are 12-bit (4096 = full turn).
	private static int arcTangent(int value, int sign) {
		// The result before mirroring lies in the table span from entry 72 on. For a non-negative
		// sign, a becomes (6144 - a) mod 4096, so 2048 becomes 0 and 1536 becomes 512.
		int clamped;
		if ((clamped = value) < -4096)
			clamped = -4096;
		int index = 72;
		for (; positions[index] > clamped; index++);
		index--;
		// The fraction is the share of one 16-angle step between the two entries around the value.
		int fraction = (clamped - positions[index] << 4) / (positions[index + 1] - positions[index]);
		int angle = fraction + (index - 8 << 4);
		if (sign >= 0)
			angle = 6144 - angle & 0xfff;
		return angle;
	}

	private static int cosine(int angle) {
		// Shifting by a quarter turn, 1024, and wrapping to 0..4095 reuses the sine table.
		return sine(angle + 1024 & 0xfff);
	}

	private static int fixedDivide(int dividend, int divisor) {
		// The dividend is shifted 12 bits in long arithmetic to keep a 12-bit result. A zero
		// divisor throws.
		return (int) (((long) dividend << 12) / divisor);
	}

	// Interpolates between the 16-step entries of the sine table.
	private static int sine(int angle) {
		// The angle must already be in 0..4095; at 4095 the next entry read is positions[264].
		// Example: 1030 reads entries 72 and 73 and adds 6/16 of their difference.
		int base = positions[8 + (angle >> 4) + 0];
		int value = base + ((angle & 0xf) * (positions[8 + (angle >> 4) + 1] - base) >> 4);
		return value;
	}

	// Fixed-point square root by Newton iteration.
	private static int sqrt(int n) {
		// Returns the square root in 12-bit fixed point, that is the square root of n * 4096. For
		// example, 16384 (4.0) gives 8192 (2.0).
		long value = n;
		long estimate = value << 12;
		if (n == 0)
			return 0;
		long previous;
		do {
			// Newton steps run until the estimate stops falling, and the last falling value is
			// returned.
			previous = estimate;
		} while ((estimate = estimate + (value << 12) / previous >> 1) < previous);
		return (int) previous;
	}

	private void updateBall(boolean liveBall) {
		// The previous position and height are kept for the crossing tests that follow.
		flags[117] = flags[114];
		flags[118] = flags[115];
		flags[119] = flags[116];
		// Curve terms change velocity, then velocity changes position. flags[126] is gravity on
		// the vertical speed.
		flags[127] += flags[124];
		flags[128] += flags[125];
		flags[114] += flags[127];
		flags[115] += flags[128];
		flags[129] += flags[126];
		flags[116] += flags[129];
		// Net first, then ground, then player contact. A net rebound sets a new previous position
		// before the ground test reads it.
		reflectBall(liveBall);
		advanceBall(liveBall);
		adjustBallPath(liveBall);
		// The back bounds stop the ball at half speed and end the point.
		if (flags[115] >= 868352) {
			flags[115] = 868352;
			flags[127] = fixedMul(flags[127], 2048);
			flags[124] = 0;
			flags[128] = -fixedMul(flags[128], 2048);
			flags[125] = -fixedMul(flags[125], 2048);
			state[4443] = -2;
			state[4414] = 2;
			state[4359] = 1;
		}
		if (flags[115] <= -983040) {
			flags[115] = -983040;
			flags[127] = fixedMul(flags[127], 2048);
			flags[124] = 0;
			flags[128] = -fixedMul(flags[128], 2048);
			flags[125] = -fixedMul(flags[125], 2048);
			state[4443] = -2;
			state[4414] = 2;
			state[4359] = 1;
		}
		int sign = 1;
		if (flags[114] < 0)
			sign = -1;
		// 458752 is 112 in 12-bit units, so x is set right on the bound and all motion stops.
		if (sign * flags[114] >= 458752) {
			flags[114] = (sign * 112) << 12;
			flags[124] = 0;
			flags[127] = 0;
			flags[125] = 0;
			flags[128] = 0;
			state[4443] = -2;
			state[4414] = 2;
			state[4359] = 1;
		}
		// With the point over during the rally, bit 0x1000 and the entry flag are set and 15 comes
		// on top.
		if (liveBall && (state[4414] >= 2 || state[4414] < 0) && state[9 + state[8]] == 14) {
			flags[1] = flags[1] | 0x1000;
			flags[1] = flags[1] | 8;
			state[8]--;
		}
	}

	/**
	 * Moves a player toward the heading set by movement bits, with speed, acceleration and braking
	 * from stats. Turning more than 512 while moving brakes first.
	 */
	private static void updatePlayerMovement(int player) {
		int flagBase, statsBase;
		int stateBase;

		if (player == 0) {
			flagBase = 43;
			statsBase = 533;
			stateBase = 4415;
		} else {
			flagBase = 77;
			statsBase = 562;
			stateBase = 4427;
		}
		int facing = flags[flagBase + 4];
		int direction = 0;
		int speed;
		// fixedDivide(8192, 409600) is 81, so the top speed is 4096 + 81 * stat. For example, a
		// stat of 50 gives 8146.
		speed = 4096 + fixedMul(fixedDivide(8192, 409600), positions[statsBase + 25] << 12);
		int acceleration;
		// Acceleration is 256 + 8 * stat, and speed can rise by at most that much per frame.
		acceleration = 256 + fixedMul(fixedDivide(896, 409600), positions[statsBase + 26] << 12);
		int maxSpeed = flags[flagBase + 6] + acceleration;
		int brakeFactor;
		brakeFactor = 256 + fixedMul(fixedDivide(speed >> 1, 409600), positions[statsBase + 27] << 12);
		int braking = fixedMul(brakeFactor, flags[26]);
		// The mirrored side's stored heading is turned by 2048, so the comparisons below work in
		// its own frame.
		if (state[stateBase + 2] == 1)
			if ((facing += 2048) >= 4096)
				facing -= 4096;
		// Each direction bit selects a heading; turning while moving sets the braking bit 0x100.
		if ((positions[statsBase + 12] & 1) != 0) {
			direction = 1024;
			if (flags[flagBase + 6] != 0 && facing != 1024 && facing != 512 && facing != 1536)
				positions[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 5)
				state[stateBase + 4] = 5;
		} else if ((positions[statsBase + 12] & 2) != 0) {
			direction = 3072;
			if (flags[flagBase + 6] != 0 && facing != 3072 && facing != 2560 && facing != 3584)
				positions[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 5)
				state[stateBase + 4] = 5;
		} else if ((positions[statsBase + 12] & 4) != 0) {
			direction = 2048;
			if (flags[flagBase + 6] != 0 && facing != 2048 && facing != 1536 && facing != 2560)
				positions[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 7)
				state[stateBase + 4] = 7;
		} else if ((positions[statsBase + 12] & 8) != 0) {
			direction = 0;
			if (flags[flagBase + 6] != 0 && facing != 0 && facing != 512 && facing != 3584)
				positions[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 9)
				state[stateBase + 4] = 9;
		} else if ((positions[statsBase + 12] & 0x10) != 0) {
			direction = 1536;
			if (flags[flagBase + 6] != 0 && facing != 1536 && facing != 1024 && facing != 2048)
				positions[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 7)
				state[stateBase + 4] = 7;
		} else if ((positions[statsBase + 12] & 0x20) != 0) {
			direction = 512;
			if (flags[flagBase + 6] != 0 && facing != 512 && facing != 0 && facing != 1024)
				positions[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 9)
				state[stateBase + 4] = 9;
		} else if ((positions[statsBase + 12] & 0x40) != 0) {
			direction = 2560;
			if (flags[flagBase + 6] != 0 && facing != 2560 && facing != 2048 && facing != 3072)
				positions[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 7)
				state[stateBase + 4] = 7;
		} else if ((positions[statsBase + 12] & 0x80) != 0) {
			direction = 3584;
			if (flags[flagBase + 6] != 0 && facing != 3584 && facing != 3072 && facing != 0)
				positions[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 9)
				state[stateBase + 4] = 9;
		} else if (flags[flagBase + 6] != 0 && (positions[statsBase + 12] & 0x100) == 0)
			positions[statsBase + 12] |= 0x100;
		else
			speed = 0;
		// While braking, the player slides along the old heading at speed minus braking, showing
		// action 8, 10 or 6. It stops with action 4 when speed would go negative.
		if ((positions[statsBase + 12] & 0x100) != 0) {
			if (facing != 1024 && facing != 3072) {
				if (facing != 0 && facing != 512 && facing != 3584) {
					if (state[stateBase + 3] != 8)
						state[stateBase + 4] = 8;
				} else if (state[stateBase + 3] != 10)
					state[stateBase + 4] = 10;
			} else if (state[stateBase + 3] != 6)
				state[stateBase + 4] = 6;
			speed = flags[flagBase + 6] - braking;
			direction = facing;
			if (speed < 0) {
				if (state[stateBase + 3] != 4)
					state[stateBase + 4] = 4;
				speed = 0;
			}
		}
		if (speed > maxSpeed)
			speed = maxSpeed;
		flags[flagBase + 6] = speed;
		flags[flagBase + 4] = direction;
		if (state[stateBase + 2] == 1)
			if ((flags[flagBase + 4] += 2048) > 4096)
				flags[flagBase + 4] -= 4096;
		// cosine and sine of the heading split the speed into the x and y velocity that movePlayer
		// adds.
		flags[flagBase + 7] = fixedMul(flags[flagBase + 6], cosine(flags[flagBase + 4]));
		flags[flagBase + 8] = fixedMul(flags[flagBase + 6], sine(flags[flagBase + 4]));
	}

	/**
	 * Sets up the next point. After a point the serve half changes. After a game or set the server
	 * changes, the half returns to 0, the deuce rule is cleared, and ends swap after odd game
	 * counts.
	 */
	private void resetPoint() {
		if ((flags[21] & 0x200) != 0) {
			if (state[4387] == 0)
				state[4387] = 1;
			else
				state[4387] = 0;
		} else if ((flags[21] & 0xc00) != 0) {
			if ((flags[21] & 0x400) != 0) {
				state[4387] = 0;
				flags[21] &= -257;
				if (state[4386] == 0)
					state[4386] = 1;
				else
					state[4386] = 0;
			} else if ((flags[21] & 0x800) != 0) {
				state[4387] = 0;
				flags[21] &= -257;
				if (state[4386] == 0)
					state[4386] = 1;
				else
					state[4386] = 0;
			}
			// state[4383] counts games. Odd counts flip state[4388] and rebuild the court with the
			// post on the other side.
			if (state[4383] % 2 == 1) {
				state[4388] ^= 1;
				buildCourtImage();
			}
		}
		state[4414] = 0;
		flags[17] = 0;
		flags[21] |= 1;
		// -191 is ~0xBE, which clears 0x2..0x20 and 0x80 but keeps 0x40. A pending first fault
		// therefore survives into the next serve.
		flags[21] &= -191;
		// -3585 is ~0xE00, clearing the point, game and set bits.
		flags[21] &= -3585;
		if (state[4386] == 0)
			flags[21] |= 8;
		else
			flags[21] |= 0x10;
		state[5] = 15;
		resetRound();
	}

	/**
	 * The first call only captures graphics, so nothing is drawn that time. Later calls draw the
	 * play area at the centring offset and black out the margins.
	 */
	public final void paint(Graphics g) {
		if (graphics == null) {
			graphics = g;
			loadFont();
			graphics.setFont(font);
			return;
		}
		setOrigin(positions[2], positions[3]);
		try {
			drawScreen();
		} catch (Throwable throwable) {
		}
		graphics.setColor(0);
		setOrigin(0, 0);
		graphics.setClip(0, 0, positions[0], positions[1]);
		// Black out the borders around the 176x220 play area.
		if (positions[2] > 0) {
			graphics.fillRect(0, 0, positions[2], positions[1]);
			graphics.fillRect(176 + positions[2], 0, positions[2], positions[1]);
		}
		if (positions[3] > 0) {
			graphics.fillRect(0, 0, positions[0], positions[3]);
			graphics.fillRect(0, 220 + positions[3], positions[0], positions[1] - 220);
		}
		if (softkeysShown)
			drawSoftkeys();
		// Draw request bits are used up by each paint and kept in flags[3] for restoreBackground
		// on the next frame.
		flags[3] = flags[2];
		flags[2] = 0;
	}

	/**
	 * Restarts the track while the title screen is showing, so its music loops.
	 */
	public final void playerUpdate(Player player, String s, Object obj) {
		if (END_OF_MEDIA.equals(s))
			if (state[9 + state[8]] == 12)
				try {
					startPlayer(state[4357]);
				} catch (Exception exception) {
				}
	}

	private static void scheduleAutoSwing() {
		int playerY;
		int ballY;
		int previousY;
		int velocityY;

		playerY = flags[44];
		ballY = flags[115];
		previousY = flags[118];
		velocityY = flags[128];
		if (state[4417] == 1) {
			playerY = -playerY;
			ballY = -ballY;
			previousY = -previousY;
			velocityY = -velocityY;
		}
		// Acts only while the ball moves toward the player and has not yet passed it. velocityY <
		// 0 makes the loop end.
		if (previousY - ballY > 0 && ballY >= playerY && velocityY < 0) {
			int steps = 0;
			do {
				ballY += velocityY;
				steps++;
			} while (ballY > playerY);
			// flags[75] is set once, and only when the player is under 5 frames away.
			if (steps < 5 && flags[75] == 0)
				flags[75] = flags[74] + steps - 2;
			return;
		}
	}

	/**
	 * Keypad grid to aim cell: the top row gives 1..3, the sides 4 and 6, the bottom 7..9, and no
	 * direction 5.
	 */
	private static void selectAimFromKeys() {
		if ((flags[7] & 2) != 0)
			state[4426] = 1;
		else if ((flags[7] & 4) != 0)
			state[4426] = 2;
		else if ((flags[7] & 8) != 0)
			state[4426] = 3;
		else if ((flags[7] & 0x10) != 0)
			state[4426] = 4;
		else if ((flags[7] & 0x40) != 0)
			state[4426] = 6;
		else if ((flags[7] & 0x80) != 0)
			state[4426] = 7;
		else if ((flags[7] & 0x100) != 0)
			state[4426] = 8;
		else if ((flags[7] & 0x200) != 0)
			state[4426] = 9;
		else
			state[4426] = 5;
	}

	/**
	 * Side 0 version of chooseOpponentAim's rally branch, using flags[53] and the thresholds
	 * flags[57] and flags[58].
	 */
	private static void chooseAutoAim() {
		int playerX = flags[43];
		int opponentX = flags[77];
		int opponentY = flags[78];

		int roll;
		if ((roll = random.nextInt() % 409600) < 0)
			roll = -roll;
		if (state[4417] == 1) {
			playerX = -playerX;
			opponentX = -opponentX;
			opponentY = -opponentY;
		}
		int stroke = 0;
		if (opponentX < 0 && playerX < opponentX || opponentX > 0 && playerX < opponentX) {
			if ((flags[53] & 0x80) != 0)
				stroke = 1;
			else if ((flags[53] & 0x100) != 0)
				stroke = 7;
			else {
				if (opponentY <= 401408) {
					if (roll <= flags[58])
						stroke = 1;
				} else if (opponentY >= 524288 && roll <= flags[57])
					stroke = 7;
				if (stroke == 0)
					stroke = 4;
			}
		} else if ((flags[53] & 0x80) != 0)
			stroke = 3;
		else if ((flags[53] & 0x100) != 0)
			stroke = 9;
		else {
			if (opponentY <= 401408) {
				if (roll <= flags[58])
					stroke = 3;
			} else if (opponentY >= 524288 && roll <= flags[57])
				stroke = 9;
			if (stroke == 0)
				stroke = 6;
		}
		if (state[4417] == 1)
			stroke = 10 - stroke;
		state[4426] = (byte) stroke;
	}

	private static void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Angle margin for the shot cone: about 963 - 1.2 * stat for the 0x1F0 group and 868 + 0.77 *
	 * stat for 0x100E00. For example, a stat of 50 gives 904, so the angle stays within 904..1144.
	 */
	private static int computeAngleMargin(int player) {
		int flagBase, statsBase;

		if (player == 0) {
			flagBase = 43;
			statsBase = 533;
		} else {
			flagBase = 77;
			statsBase = 562;
		}
		int result = 0;
		if ((flags[flagBase + 10] & 0x1f0) != 0)
			result = 963 - (fixedMul(fixedDivide(120, 100), positions[statsBase + 22]));
		if ((flags[flagBase + 10] & 0x100e00) != 0)
			result = 868 - (fixedMul(fixedDivide(-77, 100), positions[statsBase + 22]));
		return result;
	}

	/**
	 * Longest shot length: about 917504 + 2867 * stat for 0x1F0, or 921600 less about 2920 * stat
	 * for 0x100E00. It is 0 if neither group bit is set.
	 */
	private static int computeMaxShotDistance(int player) {
		int flagBase, statsBase;

		if (player == 0) {
			flagBase = 43;
			statsBase = 533;
		} else {
			flagBase = 77;
			statsBase = 562;
		}
		int result = 0;
		if ((flags[flagBase + 10] & 0x1f0) != 0)
			result = 917504 + (fixedMul(fixedDivide(286720, 100), positions[statsBase + 23]));
		if ((flags[flagBase + 10] & 0x100e00) != 0)
			result = 921600 + (fixedMul(fixedDivide(-299008, 100), positions[statsBase + 23]));
		return result;
	}

	/**
	 * Return spin is 5 times the stat, at +19 for topspin and +20 for side spin.
	 */
	private static int computeReturnSpin(int player, boolean topSpin) {
		int statsBase;

		if (player == 0)
			statsBase = 533;
		else
			statsBase = 562;
		int spin;
		if (topSpin)
			spin = 5 * positions[statsBase + 19];
		else
			spin = 5 * positions[statsBase + 20];
		return spin;
	}

	/**
	 * Shot speed: high shots use about 38113 + 190 * stat. The 0x1F0 group uses 27779 + 103 * one
	 * of two stats chosen by swing side and hand. The 0x100E00 group reuses the incoming ball's
	 * speed in flags[120]. Each is then scaled by shot bits.
	 */
	private static int computePower(int player) {
		int flagBase, statsBase, stateBase;

		if (player == 0) {
			flagBase = 43;
			statsBase = 533;
			stateBase = 4415;
		} else {
			flagBase = 77;
			statsBase = 562;
			stateBase = 4427;
		}
		int power = 0;
		int factor = 0;
		if ((flags[flagBase + 10] & 0x200000) != 0)
			power = 38113 + fixedMul(fixedDivide(19057, 100), positions[statsBase + 16]);
		else if ((flags[flagBase + 10] & 0x1f0) != 0) {
			factor = fixedDivide(10334, 100);
			if ((flags[flagBase + 10] & 0x400000) != 0) {
				if (state[stateBase + 1] == 1)
					power = 27779 + fixedMul(factor, positions[statsBase + 14]);
				else
					power = 27779 + fixedMul(factor, positions[statsBase + 15]);
			} else if (state[stateBase + 1] == 1)
				power = 27779 + fixedMul(factor, positions[statsBase + 15]);
			else
				power = 27779 + fixedMul(factor, positions[statsBase + 14]);
			if ((flags[flagBase + 10] & 0x20) != 0)
				power = fixedMul(power, 3891);
			if ((flags[flagBase + 10] & 0x40) != 0)
				power = fixedMul(power, 3276);
			if ((flags[flagBase + 10] & 0x80) != 0)
				power = fixedMul(power, 2457);
			else if ((flags[flagBase + 10] & 0x100) != 0)
				power = fixedMul(power, 2457);
			else if ((flags[flagBase + 10] & 0x1000000) != 0)
				power = fixedMul(power, 3072);
		} else if ((flags[flagBase + 10] & 0x100e00) != 0) {
			power = flags[120];
			if ((flags[flagBase + 10] & 0x400) != 0)
				power = fixedMul(power, 3276);
			if ((flags[flagBase + 10] & 0x800) != 0)
				power = fixedMul(power, 2457);
			else if ((flags[flagBase + 10] & 0x100000) != 0)
				power = fixedMul(power, 2457);
			else if ((flags[flagBase + 10] & 0x1000000) != 0)
				power = fixedMul(power, 3072);
		}
		return power;
	}

	// Reads a big-endian integer of the given number of bytes.
	private static int getInt(int count, byte bytes[], int offset) {
		int value = 0;
		do
			value = value << 8 | bytes[offset++] & 0xff;
		while (--count != 0);
		return value;
	}

	/**
	 * Each pass builds the frame's key state, runs the top screen's update, repaints and waits out
	 * the rest of 20 ms.
	 */
	public final void run() {
		long frameEnd;
		while (!stopRequested) {

			if ((flags[1] & 2) != 0) {
				flags[1] &= -3;
				flags[2] = 524295;
				if (state[9 + state[8]] == 14 || state[9 + state[8]] == 15) {
					flags[1] |= 8;
					state[9 + state[8]] = 18;
				}
			}
			long frameStart = System.currentTimeMillis();
			flags[0]++;
			flags[1] &= -17;
			currentKeys = getActiveKeys();
			// Keys newly pressed this frame, plus held keys that repeat.
			flags[4] = (currentKeys ^ flags[6]) & currentKeys;
			// 62430 is 0xF3DE: held direction keys (bits 1..4, 6..9, 12..15) count every frame,
			// while action and soft keys count only when first pressed.
			flags[4] |= (currentKeys & flags[6]) & 62430;
			flags[6] = currentKeys;
			flags[5] = 0;
			// A soft key is released from heldKeys once seen, so holding it acts once.
			if ((flags[6] & 0x200000) != 0)
				heldKeys = clearBit(heldKeys, 21);
			else if ((flags[6] & 0x400000) != 0)
				heldKeys = clearBit(heldKeys, 22);
			updateDirectionInput();
			// Menu repeat runs outside the rally and point-over screens, where direction keys
			// drive players instead.
			if (state[9 + state[8]] != 14 && state[9 + state[8]] != 15) {
				updateMovement(2, 0, 8338, 16968);
				updateMovement(3, 1, 4110, 33664);
			}
			do {
				// An update can set bit 4 of flags[1] to run another update in the same frame.
				flags[1] &= -5;
				positions[6] = 0;
				updateState(state[9 + state[8]]);
				flags[4] = 0;
			} while ((flags[1] & 4) != 0);
			flags[1] &= -81;
			repaint();
			serviceRepaints();
			// Cap the frame rate at one frame per 20 ms.
			if ((frameEnd = System.currentTimeMillis()) - frameStart < 20L && frameEnd - frameStart > 0L)
				sleepMillis(20L - (frameEnd - frameStart));
		}
	}

	/**
	 * Writes the match slice (mode, 31 state bytes from 4383, 19 ints from flags[21]) and record
	 * 0.
	 */
	private void saveGame() {
		byte data[] = new byte[32 + 19 * 4];
		data[0] = state[4379];
		System.arraycopy(state, 4383, data, 1, 31);
		for (int j = 0; j < 19; j++) {
			data[32 + j * 4 + 0] = (byte) ((flags[21 + j] & 0xff000000) >> 24);
			data[32 + j * 4 + 1] = (byte) ((flags[21 + j] & 0xff0000) >> 16);
			data[32 + j * 4 + 2] = (byte) ((flags[21 + j] & 0xff00) >> 8);
			data[32 + j * 4 + 3] = (byte) (flags[21 + j] & 0xff);
		}
		// Code 14 is stored as the top, so the saved stack resumes at the rally.
		state[9 + state[8]] = 14;
		saveToStore(recordOffsets[3], data, 0, 108);
		byte savedScreen = state[5];
		// state[5] is forced to 0 in the saved copy, so a resumed game starts on the loading
		// screen.
		state[5] = 0;
		saveToStore(recordOffsets[0], state, 5, 247);
		state[5] = savedScreen;
		System.gc();
	}

	/**
	 * Moves the camera so the ball stays visible. shiftX and shiftY record how far it moved, and
	 * any move asks for a full redraw.
	 */
	private static void clampCamera() {
		int shiftX = 0;
		int shiftY = 0;
		positions[620] = positions[618];
		positions[621] = positions[619];
		// Keeps positions[592] + positions[616] within 25..151. Example: a sum of 160 gives a
		// shift of -9.
		if (25 > positions[592] + positions[616])
			shiftX = 25 - (positions[592] + positions[616]);
		if (positions[592] + positions[616] > 151)
			shiftX = 151 - (positions[592] + positions[616]);
		if (0 > -positions[593] + positions[617])
			shiftY = 0 - (-positions[593] + positions[617]);
		if (-positions[593] + positions[617] > 48400)
			shiftY = 48400 - (-positions[593] + positions[617]);
		if (shiftX != 0) {
			positions[616] += shiftX;
			// positions[616] stays in 64..104, and any part of the shift clamped away is taken
			// back out of shiftX. positions[613] then ends up in 0..40.
			if (positions[616] < 64) {
				shiftX -= positions[616] - 64;
				positions[616] = 64;
			}
			if (positions[616] > 104) {
				shiftX -= positions[616] - 104;
				positions[616] = 104;
			}
			positions[613] = (short) (104 - positions[616]);
		}
		if (shiftY != 0) {
			positions[617] += shiftY;
			// Same for the vertical axis: positions[617] stays in 37..109, so positions[615] is
			// 0..72.
			if (positions[617] < 37) {
				shiftY -= positions[617] - 37;
				positions[617] = 37;
			}
			if (positions[617] > 109) {
				shiftY -= positions[617] - 109;
				positions[617] = 109;
			}
			positions[615] = (short) (109 - positions[617]);
		}
		positions[622] = (short) shiftX;
		positions[623] = (short) shiftY;
		if (positions[622] != 0 || positions[623] != 0)
			flags[2] |= 0x80000;
	}

    private static int computeServeSpin(int side, boolean topSpin) {
        int base;
        if (side == 0) {
            base = 533;
        } else {
            base = 562;
        }
        int spin;
        if (topSpin) {
            spin = 6 * positions[base + 19];
        } else {
            spin = 6 * positions[base + 20];
        }
        return spin;
    }

    /**
     * Serve speed is about 38113 + 190 * stat, less the size of the ball's vertical speed at
     * contact.
     */
    private static int computeServePower(int side) {
        int base;
        if (side == 0) {
            base = 533;
        } else {
            base = 562;
        }
        return 38113 + fixedMul(fixedDivide(19057, 100), positions[base + 16]) - (flags[129] >= 0 ? flags[129] : -flags[129]);
    }

    /**
     * Sets an absolute translation, since Graphics.translate adds to the current one.
     */
    private static void setOrigin(int targetX, int targetY) {
        graphics.translate(targetX - graphics.getTranslateX(), targetY - graphics.getTranslateY());
    }

    /**
     * Picks the trail's source offset pair. The first matching shot group wins: high shot 4, then
     * 0x212 → 0, 0x24 → 1, 0x448 → 2, 0x100980 → 3.
     */
    private static void chooseTrailStyle(int side) {
        int base;
        if (side == 0) {
            base = 43;
        } else {
            base = 77;
        }
        if ((flags[base + 10] & 0x200000) != 0) {
            state[4442] = 4;
            return;
        }
        if ((flags[base + 10] & 0x212) != 0) {
            state[4442] = 0;
            return;
        }
        if ((flags[base + 10] & 0x24) != 0) {
            state[4442] = 1;
            return;
        }
        if ((flags[base + 10] & 0x448) != 0) {
            state[4442] = 2;
            return;
        }
        if ((flags[base + 10] & 0x100980) != 0) {
            state[4442] = 3;
        }
    }

    /**
     * Places both players and the ball for a serve and clears all motion and shot state.
     * state[4386] picks the server, and state[4389] sets which block is drawn near.
     */
    private static void resetRound() {
        int first = 4417;
        int second = 4429;
        if (state[4389] == 1) {
            first = 4429;
            second = 4417;
        }
        // state[4417] and state[4429] are the mirror flags of the two sides, at base + 2.
        state[first] = 0;
        state[second] = 1;
        int flagBase;
        int posBase;
        int stateBase;
        int otherFlagBase;
        int otherPosBase;
        int otherStateBase;
        if (state[4386] == 0) {
            flagBase = 43;
            posBase = 533;
            stateBase = 4415;
            otherFlagBase = 77;
            otherPosBase = 562;
            otherStateBase = 4427;
        } else {
            flagBase = 77;
            posBase = 562;
            stateBase = 4427;
            otherFlagBase = 43;
            otherPosBase = 533;
            otherStateBase = 4415;
        }
        state[stateBase + 3] = -1;
        state[stateBase + 4] = 0;
        // The server stands at (110592, -655360) and the receiver at (-192512, 524288), then both
        // are negated when the server's side does not match the layout.
        flags[flagBase + 0] = 110592;
        flags[flagBase + 1] = -655360;
        positions[posBase + 6] = -11;
        positions[posBase + 7] = -20;
        state[otherStateBase + 3] = -1;
        state[otherStateBase + 4] = 4;
        flags[otherFlagBase + 0] = -192512;
        flags[otherFlagBase + 1] = 524288;
        positions[otherPosBase + 6] = -11;
        positions[otherPosBase + 7] = -20;
        state[4441] = -1;
        flags[115] = flags[flagBase + 1];
        flags[116] = 20480;
        state[4443] = -1;
        state[4444] = -1;
        state[4445] = -1;
        state[4446] = -1;
        if (state[4386] != state[4389]) {
            flags[flagBase + 0] = -flags[flagBase + 0];
            flags[flagBase + 1] = -flags[flagBase + 1];
            flags[otherFlagBase + 0] = -flags[otherFlagBase + 0];
            flags[otherFlagBase + 1] = -flags[otherFlagBase + 1];
            flags[115] = -flags[115];
        }
        // The left half negates both x values.
        if (state[4387] == 1) {
            flags[flagBase + 0] = -flags[flagBase + 0];
            flags[otherFlagBase + 0] = -flags[otherFlagBase + 0];
        }
        if (state[4386] == state[4389]) {
            if (state[stateBase + 1] == 1) {
                flags[114] = flags[flagBase + 0] + 12288;
            } else {
                flags[114] = flags[flagBase + 0] - 12288;
            }
        } else if (state[stateBase + 1] == 1) {
            flags[114] = flags[flagBase + 0] - 12288;
        } else {
            flags[114] = flags[flagBase + 0] + 12288;
        }
        flags[124] = 0;
        flags[125] = 0;
        flags[126] = 0;
        flags[127] = 0;
        flags[128] = 0;
        flags[129] = 0;
        // The camera goes back to its centre, 88 and 109, with source offsets 16 and 0.
        positions[616] = 88;
        positions[617] = 109;
        positions[613] = (short) (104 - positions[616]);
        positions[615] = (short) (109 - positions[617]);
        state[4426] = 0;
        flags[49] = 0;
        flags[47] = 0;
        flags[50] = 0;
        flags[51] = 0;
        flags[53] = 0;
        flags[74] = 0;
        flags[75] = 0;
        state[4438] = 0;
        flags[83] = 0;
        flags[81] = 0;
        flags[84] = 0;
        flags[85] = 0;
        flags[87] = 0;
        flags[108] = 0;
        flags[109] = 0;
    }

    /**
     * Picks side 1's shot bits. Near the net before a bounce it chooses from the 0x100E00 group
     * (0x800, 0x100000, 0x200, 0x400); otherwise from the 0x1F0 group (0x80, 0x100, 0x20, 0x40,
     * 0x10).
     */
    private static void decideOpponentShot() {
        int opponentY = flags[78];
        int playerY = flags[44];
        int roll;
        if ((roll = random.nextInt() % 409600) < 0) {
            roll = -roll;
        }
        if (state[4429] == 1) {
            opponentY = -opponentY;
            playerY = -playerY;
        }
        // -401408 in the mirrored frame is the depth boundary, and state[4414] of 0 means the ball
        // has not bounced yet.
        if (opponentY >= -401408 && state[4414] == 0) {
            if (playerY <= 401408) {
                if (roll <= flags[98]) {
                    flags[87] |= 0x800;
                    return;
                }
            } else if (playerY >= 524288 && roll <= flags[99]) {
                flags[87] |= 0x100000;
                return;
            }
            if (roll > flags[94]) {
                flags[87] |= 0x200;
                return;
            }
            flags[87] |= 0x400;
        } else {
            if (playerY <= 401408) {
                if (roll <= flags[95]) {
                    flags[87] |= 0x80;
                    return;
                }
            } else if (playerY >= 524288 && roll <= flags[96]) {
                flags[87] |= 0x100;
                return;
            }
            if (roll <= flags[93]) {
                flags[87] |= 0x20;
                return;
            }
            if (flags[93] < roll && roll <= flags[93] + flags[94]) {
                flags[87] |= 0x40;
                return;
            }
            flags[87] |= 0x10;
        }
    }

    /**
     * Calls awardSet and advances state[4384] when the counter at slot-5+state[4384] equals the
     * target in state[4381]. Only targets 1, 2, 3 and 6 are recognised; any other value does
     * nothing.
     */
    private void checkSetWon(int slot, int otherSlot) {
        // Example with state[4381] of 3: the third game of set state[4384] wins it.
        if (state[4381] == 1) {
            if (state[slot - 5 + state[4384]] == 1) {
                awardSet(slot);
                state[4384]++;
            }
            return;
        }
        if (state[4381] == 3) {
            if (state[slot - 5 + state[4384]] == 3) {
                awardSet(slot);
                state[4384]++;
            }
            return;
        }
        if (state[4381] == 6) {
            if (state[slot - 5 + state[4384]] == 6) {
                awardSet(slot);
                state[4384]++;
            }
            return;
        }
        if (state[4381] == 2 && state[slot - 5 + state[4384]] == 2) {
            awardSet(slot);
            state[4384]++;
        }
    }

    /**
     * Bit 0x20 of flags[7] forces the default 0x200 or 0x10. The two early returns leave flags[53]
     * untouched when neither bit 1 nor bit 0x800 (at the baseline, nor 0x400) is set.
     */
    private static void classifyPlayerShot() {
        // Same groups and depth test as chooseReturnShot, but driven by keys. Fire gives the
        // default, key 0 and star give fixed types, and pound uses the held direction.
        int playerY = flags[44];
        if (state[4417] == 1) {
            playerY = -playerY;
        }
        if (playerY >= -401408) {
            if ((flags[7] & 0x20) == 0) {
                if ((flags[7] & 1) != 0) {
                    flags[53] |= 0x400;
                    return;
                }
                if ((flags[7] & 0x800) == 0) {
                    return;
                }
                if ((positions[545] & 0x31) != 0) {
                    flags[53] |= 0x800;
                    return;
                }
                if ((positions[545] & 0xc2) != 0) {
                    flags[53] |= 0x100000;
                    return;
                }
            }
            flags[53] |= 0x200;
            return;
        }
        if ((flags[7] & 0x20) == 0) {
            if ((flags[7] & 0x400) != 0) {
                flags[53] |= 0x20;
                return;
            }
            if ((flags[7] & 1) != 0) {
                flags[53] |= 0x40;
                return;
            }
            if ((flags[7] & 0x800) == 0) {
                return;
            }
            if ((positions[545] & 0x31) != 0) {
                flags[53] |= 0x80;
                return;
            }
            if ((positions[545] & 0xc2) != 0) {
                flags[53] |= 0x100;
                return;
            }
        }
        flags[53] |= 0x10;
    }

    /**
     * Side 0 version of decideOpponentShot, with thresholds flags[59..65] in place of
     * flags[93..99].
     */
    private static void chooseReturnShot() {
        int playerY = flags[44];
        int opponentY = flags[78];
        int roll;
        if ((roll = random.nextInt() % 409600) < 0) {
            roll = -roll;
        }
        if (state[4417] == 1) {
            playerY = -playerY;
            opponentY = -opponentY;
        }
        if (playerY >= -401408 && state[4414] == 0) {
            if (opponentY <= 401408) {
                if (roll <= flags[64]) {
                    flags[53] |= 0x800;
                    return;
                }
            } else if (opponentY >= 524288 && roll <= flags[65]) {
                flags[53] |= 0x100000;
                return;
            }
            if (roll > flags[60]) {
                flags[53] |= 0x200;
                return;
            }
            flags[53] |= 0x400;
        } else {
            if (opponentY <= 401408) {
                if (roll <= flags[61]) {
                    flags[53] |= 0x80;
                    return;
                }
            } else if (opponentY >= 524288 && roll <= flags[62]) {
                flags[53] |= 0x100;
                return;
            }
            if (roll <= flags[59]) {
                flags[53] |= 0x20;
                return;
            }
            if (flags[59] < roll && roll <= flags[59] + flags[60]) {
                flags[53] |= 0x40;
                return;
            }
            flags[53] |= 0x10;
        }
    }

    /**
     * Works out who won from the flags set during the point, then advances points, games and sets
     * and plays sound 4 or 7. A pending first fault scores nothing.
     */
    private void awardPoint() {
        int playerSide = 1;
        if ((flags[21] & 0x40) != 0) {
            return;
        }
        if ((flags[21] & 0x80) != 0) {
            if (state[4386] == 0) {
                playerSide = 0;
            }
        } else if ((flags[21] & 0x20) != 0) {
            // For an out ball the winner depends on which half y the ball is in and on the drawing
            // layout.
            if (flags[115] > 0 && state[4389] == 0 || flags[115] < 0 && state[4389] == 1) {
                playerSide = 0;
            }
        } else if (state[4414] < 0) {
            if ((flags[21] & 8) != 0 && state[4389] == 0 || (flags[21] & 0x10) != 0 && state[4389] == 1) {
                playerSide = 0;
            }
        } else if (state[4414] >= 2) {
            // A point ended by a second bounce goes to the side that hit last.
            if ((flags[21] & 8) != 0 && state[4389] == 1 || (flags[21] & 0x10) != 0 && state[4389] == 0) {
                playerSide = 0;
                if ((flags[21] & 1) != 0) {
                    flags[38]++;
                }
                if ((flags[21] & 2) != 0) {
                    flags[39]++;
                }
                if ((flags[87] & 0x200000) != 0) {
                    flags[40]++;
                }
            } else {
                if ((flags[21] & 1) != 0) {
                    flags[30]++;
                }
                if ((flags[21] & 2) != 0) {
                    flags[31]++;
                }
                if ((flags[53] & 0x200000) != 0) {
                    flags[32]++;
                }
            }
        }
        // The winner's counter is slotA and the loser's slotB; playerSide 0 gives the point to the
        // 4408 side.
        int slotA = 4396;
        int slotB = 4408;
        if (playerSide == 0) {
            slotA = 4408;
            slotB = 4396;
        }
        // 0x100 marks deuce: advantage has to be won before the game
        if ((flags[21] & 0x100) != 0) {
            // Under the 0x100 rule 5 means ahead and 4 behind. Winning while ahead takes the game,
            // the other side winning while ahead goes back to 3 each, and otherwise the winner
            // goes ahead.
            if (state[slotA] == 5) {
                if (state[4379] == 2) {
                    // In mode 2 each game's final counters go to per-game slots at slot + 1 +
                    // games played.
                    state[slotA + 1 + state[4383]] = state[slotA];
                    state[slotB + 1 + state[4383]] = (byte) (state[slotB] - 1);
                }
                state[slotA] = 0;
                state[slotB] = 0;
                state[slotA - 5 + state[4384]]++;
                state[4383]++;
                flags[21] |= 0x400;
                if (playerSide != 0 && state[4386] == 1) {
                    flags[34]++;
                } else if (playerSide == 0 && state[4386] == 0) {
                    flags[42]++;
                }
            } else if (state[slotB] == 5) {
                state[slotA] = 3;
                state[slotB] = 3;
                flags[21] |= 0x200;
            } else {
                state[slotA] = 5;
                state[slotB] = 4;
                flags[21] |= 0x200;
            }
        } else if (state[slotA] == 3) {
            if (state[4379] == 2) {
                state[slotA + 1 + state[4383]] = (byte) (state[slotA] + 1);
                state[slotB + 1 + state[4383]] = state[slotB];
            }
            state[slotA] = 0;
            state[slotB] = 0;
            state[slotA - 5 + state[4384]]++;
            state[4383]++;
            flags[21] |= 0x400;
            if (playerSide != 0 && state[4386] == 1) {
                flags[34]++;
            } else if (playerSide == 0 && state[4386] == 0) {
                flags[42]++;
            }
        } else {
            state[slotA]++;
            flags[21] |= 0x200;
            if (state[slotA] == 3 && state[slotB] == 3) {
                flags[21] |= 0x100;
            }
        }
        if ((flags[21] & 0x400) != 0) {
            checkSetWon(slotA, slotB);
        }
        if (playerSide != 0) {
            startPlayer(4);
            return;
        }
        startPlayer(7);
    }

    /**
     * Builds images[3]: a prebuilt image when bit 0 of state[4363] is set, or else a 216x220 copy
     * of images[2] with the net post pasted on the side state[4388] picks.
     */
    private void buildCourtImage() {
        if ((state[4363] & 1) != 0) {
            releaseImage(3);
            loadImage(3, 0);
            return;
        }
        images[3] = null;
        System.gc();
        images[3] = Image.createImage(216, 220);
        Graphics courtGraphics;
        (courtGraphics = images[3].getGraphics()).setClip(0, 0, 216, 220);
        courtGraphics.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        if (state[4388] == 0) {
            // Drawing at a negative offset under a clip copies part of images[2]. Here its region
            // from x 216, y 46 lands at (8, 72); the other branch moves x 216, y 0 to (181, 72).
            courtGraphics.setClip(8, 72, 19, 46);
            courtGraphics.drawImage(images[2], -208, 26, Graphics.TOP | Graphics.LEFT);
        } else {
            courtGraphics.setClip(181, 72, 19, 43);
            courtGraphics.drawImage(images[2], -35, 72, Graphics.TOP | Graphics.LEFT);
        }
        courtGraphics.setClip(0, 0, 176, 220);
    }

    /**
     * slot - 6 is the sets-won counter, 4390 or 4402. Bit 0x800 shows the set, and 0x1000 ends the
     * match once 1, 2 or 3 sets are won for 1, 3 or 5 sets per match.
     */
    private static void awardSet(int slot) {
        state[slot - 6]++;
        flags[21] &= ~0x400;
        flags[21] |= 0x800;
        if (state[4382] == 1) {
            if (state[slot - 6] == 1) {
                flags[21] |= 0x1000;
            }
            return;
        }
        if (state[4382] == 3) {
            if (state[slot - 6] == 2) {
                flags[21] |= 0x1000;
            }
            return;
        }
        if (state[4382] == 5 && state[slot - 6] == 3) {
            flags[21] |= 0x1000;
        }
    }

    /**
     * During the serve swing, action 3, reaching frame 1 marks the hit as pending and blocks other
     * shots.
     */
    private static void markServeReady(int side) {
        int base;
        int stateBase;
        if (side == 0) {
            base = 43;
            stateBase = 4415;
        } else {
            base = 77;
            stateBase = 4427;
        }
        if (state[stateBase + 3] == 3 && state[stateBase + 5] == 1) {
            flags[base + 10] |= 0x2000001;
        }
    }

    /**
     * In the unmirrored frame the shot fails when flags[118] is not ahead of flags[115]. It also
     * fails when playerY is at least -401408 while bit 0x400 of flags[7] is set.
     */
    private static boolean isShotValid(int side) {
        int stateBase;
        if (side == 0) {
            stateBase = 4415;
        } else {
            stateBase = 4427;
        }
        int playerY = flags[44];
        int ballY = flags[115];
        int prevBallY = flags[118];
        if (state[stateBase + 2] == 1) {
            playerY = -playerY;
            ballY = -ballY;
            prevBallY = -prevBallY;
        }
        if (prevBallY - ballY <= 0) {
            return false;
        }
        if (playerY >= -401408 && (flags[7] & 0x400) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Turns the chosen shot and aim cell into ball velocity, curve and gravity. It aims within an
     * angle cone and a length limit, then checks the net clearance.
     */
    private void computeReturnPath(int side) {
        int base;
        int stateBase;
        int otherBase;
        if (side == 0) {
            base = 43;
            stateBase = 4415;
            otherBase = 77;
        } else {
            base = 77;
            stateBase = 4427;
            otherBase = 43;
        }
        int px = flags[114];
        int py = flags[115];
        int ox = flags[otherBase + 0];
        int oy = flags[otherBase + 1];
        // Spin shots lose a tenth of speed: 3686 is 0.9 of 4096.
        int power = computePower(side);
        int topSpin = 0;
        int sideSpin = 0;
        if ((flags[base + 10] & 0x200000) == 0) {
            if ((flags[base + 10] & 0x20) != 0) {
                topSpin = computeReturnSpin(side, true);
                power = fixedMul(power, 3686);
            }
            if ((flags[base + 10] & 0x40) != 0 || (flags[base + 10] & 0x400) != 0) {
                sideSpin = computeReturnSpin(side, false);
                power = fixedMul(power, 3686);
            }
        }
        int slot = state[stateBase + 11];
        // Slots run 1..9, and 10 - slot keeps them in that range. A 0 would index before
        // returnTargets.
        if (state[stateBase + 2] == 1) {
            slot = 10 - slot;
        }
        // The target is taken in the hitter's own frame, so the ball position is mirrored to match
        // below.
        int targetX = returnTargets[(slot - 1) * 2 + 0];
        int targetY = returnTargets[(slot - 1) * 2 + 1];
        if (state[stateBase + 2] == 1) {
            px = -px;
            py = -py;
            ox = -ox;
            oy = -oy;
        }
        int dxT = targetX - px;
        int dyT = targetY - py;
        int dist = sqrt(fixedMul(dxT, dxT) + fixedMul(dyT, dyT));
        int angle = arcTangent(fixedDivide(dyT, dist), dxT);
        int margin = computeAngleMargin(side);
        // Keep the shot angle within the allowed cone, relative to the opponent when flagged
        if ((flags[21] & 1) != 0) {
            int dx2 = ox - px;
            int dy2 = oy - py;
            // The cone is centred on the line toward the other player instead of straight down the
            // court, since the arc tangent minus 1024 is the offset from that direction.
            int offset = arcTangent(fixedDivide(dy2, sqrt(fixedMul(dx2, dx2) + fixedMul(dy2, dy2))), dx2) - 1024;
            if (angle < margin + offset) {
                angle = margin + offset;
            } else if (angle > 2048 - margin + offset) {
                angle = 2048 - margin + offset;
            }
        } else if (angle < margin) {
            angle = margin;
        } else if (angle > 2048 - margin) {
            angle = 2048 - margin;
        }
        int limit = computeMaxShotDistance(side);
        if (dist > limit) {
            dist = limit;
        }
        int retry = 0;
        int turn;
        int vx;
        int vy;
        int curveX;
        int curveY;
        // Simulate the flight to the net (y 0); if the ball passes it too low, retry once with
        // reduced power
        do {
            int adjust = 0;
            int spinMag;
            int flightTime;
            // Without sideways spin, flightTime is simply dist / power. Otherwise it comes from a
            // quadratic in flightTime squared, and the aim turns by the resulting drift angle,
            // mirrored when stateBase+1 is 2.
            if ((spinMag = fixedMul(sideSpin, sideSpin) >> 2) == 0) {
                flightTime = fixedDivide(dist, power);
            } else {
                int powerSq = fixedMul(power, power);
                int distSqNeg = -fixedMul(dist, dist);
                flightTime = sqrt(fixedDivide(-powerSq + sqrt(fixedMul(powerSq, powerSq) - (fixedMul(spinMag, distSqNeg) << 2)), spinMag << 1));
                int spinTerm = fixedMul(sideSpin, fixedMul(flightTime, flightTime)) >> 1;
                int rLift = fixedMul(power, flightTime);
                adjust = arcTangent(fixedDivide(spinTerm, sqrt(fixedMul(spinTerm, spinTerm) + fixedMul(rLift, rLift))), rLift);
                if (state[stateBase + 1] == 2) {
                    adjust = -adjust;
                }
            }
            turn = angle - adjust;
            flags[126] = -633 - topSpin;
            // startVz solves h0 + vz*t + g*t*t/2 = 0 for vz, so the ball reaches the ground at the
            // target after flightTime steps.
            int startVz = -fixedDivide(flags[116] + (fixedMul(flags[126], fixedMul(flightTime, flightTime)) >> 1), flightTime);
            vx = fixedMul(power, cosine(turn));
            vy = fixedMul(power, sine(turn));
            int turnPerp = turn + 1024;
            if (state[stateBase + 1] == 2) {
                curveX = -fixedMul(sideSpin, cosine(turnPerp));
                curveY = -fixedMul(sideSpin, sine(turnPerp));
            } else {
                curveX = fixedMul(sideSpin, cosine(turnPerp));
                curveY = fixedMul(sideSpin, sine(turnPerp));
            }
            flags[129] = startVz;
            int netDistance = -py;
            int travelY = 0;
            int height = flags[116];
            int stepY = vy;
            int vz = startVz;
            int prevTravelY;
            int prevHeight;
            // Steps the flight one tick at a time: stepY bends by curveY, and the vertical rate
            // changes by flags[126] each tick. The loop ends only once the summed stepY reaches
            // netDistance, so stepY must keep that sum rising in the unmirrored frame.
            do {
                prevTravelY = travelY;
                prevHeight = height;
                stepY += curveY;
                vz += flags[126];
                travelY += stepY;
                height += vz;
            } while (travelY < netDistance);
            int netHeight;
            // Linear interpolation between the last two steps gives the height where the summed
            // travel meets netDistance. The divisor is the final stepY, which is positive because
            // that step carried the sum past netDistance. Below 40960 the shot is redone once with
            // power times 2457 (about 0.6 of 4096). A second low result breaks out and keeps the
            // reduced power.
            if ((netHeight = fixedMul(fixedDivide(height - prevHeight, travelY - prevTravelY), netDistance - prevTravelY) + prevHeight) < 40960) {
                if (retry != 0) {
                    break;
                }
                retry = 1;
                vx = fixedMul(power = fixedMul(power, 2457), cosine(turn));
                vy = fixedMul(power, sine(turn));
            } else {
                retry = 0;
            }
        } while (retry != 0);
        if (state[stateBase + 2] == 1) {
            vx = -vx;
            vy = -vy;
            curveX = -curveX;
            curveY = -curveY;
            if ((turn += 2048) > 4096) {
                turn -= 4096;
            }
        }
        flags[120] = power;
        flags[121] = turn;
        flags[127] = vx;
        flags[128] = vy;
        flags[122] = topSpin;
        flags[123] = sideSpin;
        flags[124] = curveX;
        flags[125] = curveY;
    }

    /**
     * Serve version of computeReturnPath. The aim uses serveTargets and spin changes the heading
     * once, and one low net pass scales speed by 3276/4096 with no second check.
     */
    private void computeServePath(int side) {
        int base;
        int stateBase;
        if (side == 0) {
            base = 43;
            stateBase = 4415;
        } else {
            base = 77;
            stateBase = 4427;
        }
        int px = flags[114];
        int py = flags[115];
        int power = computeServePower(side);
        int topSpin = 0;
        int sideSpin = 0;
        if ((flags[base + 10] & 4) != 0) {
            topSpin = computeServeSpin(side, true);
        }
        if ((flags[base + 10] & 8) != 0) {
            sideSpin = computeServeSpin(side, false);
            power = fixedMul(power, 3686);
        }
        int slot = state[stateBase + 11];
        // On the left half, columns are swapped within each row, so cell 4 becomes 6 and 7 becomes
        // 9.
        if (state[4387] == 1) {
            if (slot % 3 == 1) {
                slot += 2;
            } else if (slot % 3 == 0) {
                slot -= 2;
            }
        }
        if (state[stateBase + 2] == 1) {
            slot = 10 - slot;
        }
        int targetX = serveTargets[(slot - 1) * 2 + 0];
        int targetY = serveTargets[(slot - 1) * 2 + 1];
        if (state[stateBase + 2] == 1) {
            px = -px;
            py = -py;
        }
        if (state[4387] == 1) {
            targetX = -targetX;
        }
        int dxT = targetX - px;
        int dyT = targetY - py;
        int dist = sqrt(fixedMul(dxT, dxT) + fixedMul(dyT, dyT));
        int angle = arcTangent(fixedDivide(dyT, dist), dxT);
        // The heading is turned by half the arc tangent of dist * sideSpin / power squared,
        // against the sideways drift.
        int curveAdj = arcTangent(fixedDivide(fixedMul(dist, sideSpin), fixedMul(power, power)), 1) >> 1;
        if (state[stateBase + 1] == 2) {
            curveAdj = -curveAdj;
        }
        int turn = angle - curveAdj;
        int flightTime = fixedDivide(dist, fixedMul(power, cosine(curveAdj)));
        flags[126] = -633 - topSpin;
        int startVz = fixedDivide(-flags[116] - (fixedMul(flags[126], fixedMul(flightTime, flightTime)) >> 1), flightTime);
        int vx = fixedMul(power, cosine(turn));
        int vy = fixedMul(power, sine(turn));
        int turnPerp = angle + 1024;
        if (state[stateBase + 1] == 2 && (turnPerp = angle - 1024) < 0) {
            turnPerp = 4096 + turnPerp;
        }
        int spinVx = fixedMul(sideSpin, cosine(turnPerp));
        int spinVy = fixedMul(sideSpin, sine(turnPerp));
        flags[129] = startVz;
        int netDistance = -py;
        int travelY = 0;
        int height = flags[116];
        int stepY = vy;
        int vz = startVz;
        int prevTravelY;
        int prevHeight;
        do {
            prevTravelY = travelY;
            prevHeight = height;
            stepY += spinVy;
            vz += flags[126];
            travelY += stepY;
            height += vz;
        } while (travelY < netDistance);
        int netHeight;
        // A serve passing the net too low gets its speed reduced
        if ((netHeight = fixedMul(fixedDivide(height - prevHeight, travelY - prevTravelY), netDistance - prevTravelY) + prevHeight) < 40960) {
            vx = fixedMul(power = fixedMul(power, 3276), cosine(turn));
            vy = fixedMul(power, sine(turn));
        }
        if (state[stateBase + 2] == 1) {
            vx = -vx;
            vy = -vy;
            spinVx = -spinVx;
            spinVy = -spinVy;
            if ((turn += 2048) > 4096) {
                turn -= 4096;
            }
        }
        flags[120] = power;
        flags[121] = turn;
        flags[127] = vx;
        flags[128] = vy;
        flags[122] = topSpin;
        flags[123] = sideSpin;
        flags[124] = spinVx;
        flags[125] = spinVy;
    }

    /**
     * A full redraw is needed after the screen was hidden, and keys held then are forgotten.
     */
    public final void showNotify() {
        flags[2] |= 0x80000;
        heldKeys = 0;
    }

    // Copies a slice of the first saved record; null if the store cannot be read
    private static byte[] loadRecordBytes(int offset, int length) {
        byte[] data = null;
        RecordStore store = null;
        try {
            // If the store is new or has no record 1, getRecord throws and null comes back. A
            // record shorter than offset + length fails in the copy after data exists, so a
            // zero-filled array is returned instead. Either way the store is closed.
            byte[] record = (store = RecordStore.openRecordStore("Tennis-VenusC3", true)).getRecord(1);
            data = new byte[length];
            System.arraycopy(record, offset, data, 0, length);
            System.gc();
            return data;
        } catch (Exception ex) {
            return data;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

  // Writes len bytes of data at recDoffset into the single 2048-byte save record
  private static void saveToStore(int recordOffset, byte[] data, int off, int len) {
    RecordStore rs = null;

    try {
      rs = RecordStore.openRecordStore("Tennis-VenusC3", true);
      int recordCount = rs.getNumRecords();
      byte[] record;

      if (recordCount == 1) {
        record = rs.getRecord(1);
        // recordOffset + len must stay within the record, or the copy throws and nothing is
        // written.
        System.arraycopy(data, off, record, recordOffset, len);
        rs.setRecord(1, record, 0, 2048);
      } else {
        record = new byte[2048];
        System.arraycopy(data, off, record, recordOffset, len);
        rs.addRecord(record, 0, 2048);
      }
    } catch (Exception ex) {
    } finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (Exception ex) {
      }

      System.gc();
    }
  }

  /**
   * Only zeroes the x speed; the y speed is left as it is.
   */
  private static void clearSideSpeed(int side) {
    int flagBase = side == 0 ? 43 : 77;

    // The x speed is cleared only on the first tick of the action, when the tick counter is 1.
    if (flags[flagBase + 9] == 1) {
      flags[flagBase + 7] = 0;
    }
  }

  // Steps the character's animation and switches to the queued action when one is set
  private static void advanceAnimation(int side) {
    int flagBase = side == 0 ? 43 : 77;
    int posBase = side == 0 ? 533 : 562;
    int stateBase = side == 0 ? 4415 : 4427;

    if (state[stateBase + 10] == 1) {
      // A loop length of 0 never matches after the increment, and the counter is reset below, so
      // such actions loop until another is queued.
      if (++state[stateBase + 9] == state[stateBase + 8]) {
        // Actions 1 and 2 go to 0, 15 goes to 16, 20 goes to 21, and all others go to 4.
        if (state[stateBase + 3] == 1) {
          state[stateBase + 4] = 0;
        } else if (state[stateBase + 3] == 2) {
          state[stateBase + 4] = 0;
        } else if (state[stateBase + 3] == 15) {
          state[stateBase + 4] = 16;
        } else if (state[stateBase + 3] == 20) {
          state[stateBase + 4] = 21;
        } else {
          state[stateBase + 4] = 4;
        }
      } else {
        state[stateBase + 5] = 0;
        flags[flagBase + 9] = 0;
        state[stateBase + 10] = 0;

        if (state[stateBase + 8] == 0) {
          state[stateBase + 9] = 0;
        }
      }
    }

    if (state[stateBase + 4] == -1) {
      return;
    }

    state[stateBase + 3] = state[stateBase + 4];
    state[stateBase + 4] = -1;
    state[stateBase + 5] = 0;
    // The tables hold 22 actions per facing, picked by the mirror flag at base + 2: 3 bytes and 4
    // frames each.
    int actionBase = state[stateBase + 2] * 3 * 22;
    state[stateBase + 6] = actionBytes[actionBase + state[stateBase + 3] * 3 + 0];
    state[stateBase + 7] = actionBytes[actionBase + state[stateBase + 3] * 3 + 1];
    state[stateBase + 8] = actionBytes[actionBase + state[stateBase + 3] * 3 + 2];
    int frameBase = state[stateBase + 2] * 4 * 22;

    for (int frame = 0; frame < state[stateBase + 6]; frame++) {
      positions[posBase + 8 + frame] = actionFrames[frameBase + state[stateBase + 3] * 4 + frame];
    }

    state[stateBase + 10] = 0;
    state[stateBase + 9] = 0;
    flags[flagBase + 9] = 0;
  }

  /**
   * A negative index or empty slot does nothing useful, since the exception is caught.
   */
  private static void stopPlayer(int index) {
    try {
      if (players[index] != null) {
        players[index].stop();
        players[index].close();
        players[index] = null;
        System.gc();
      }
    } catch (Exception ex) {
    }
  }

  private void startThread() {
    // The loader runs on loaderThread: AClosure hands the canvas to stepState, which runs
    // dispatchState for the code just set (11 boot, 13 new match).
    loaderThread = null;
    System.gc();
    loaderThread = new Thread(new AClosure(this));
    loaderThread.start();
  }

  /**
   * Star, bit 1024, toggles sound on any screen. Turning it back on restarts music only on the
   * title screen.
   */
  private void updateState(int code) {
    // Sound toggle key
    if ((flags[4] & 1024) != 0) {
      state[26] ^= 1;

      if (state[26] != 0) {
        stopPlayer(state[4357]);
      } else {
        if (state[4357] != -1) {
          if (code == 12) {
            startPlayer(state[4357]);
          }
        }
      }
    }

    switch (code) {
      // Code 1 saves the settings and setup slices, then ends the application.
      case 1:
        saveToStore(recordOffsets[1], state, 4360, 13);
        saveToStore(recordOffsets[4], state, 4372, 6);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        break;
      case 16:
        updateExhibitionResult();
        break;
      case 22:
        updateHelpScreen();
        break;
      case 10:
        startLoader();
        break;
      case 19:
        updatePauseMenu();
        break;
      case 17:
        updateTournamentResult();
        break;
      case 18:
        updatePauseScreen();
        break;
      case 12:
        updateTitleMenu();
        break;
      case 14:
        updateRally();
        break;
      case 15:
        updatePointOver();
        break;
      // Codes 3, 4 and 21 share the menu handler, which switches on the code again.
      case 3:
      case 4:
      case 21:
        updateMenuCursor();
        break;
      // 13 and 11 belong to the loader thread, so the game thread only redraws meanwhile.
      case 13:
      case 11:
        break;
    }
  }

  /**
   * Options rows 0..2 map shown choices 244..246 to stored settings 4364 (control), 4365
   * (character) and 4368 (language).
   */
  private void updateOptions() {
    int shownSlot = 0, savedSlot = 0, choiceCount = 0;

    if (state[49] == 0) {
      shownSlot = 244;
      savedSlot = 4364;
      choiceCount = 3;
    }

    if (state[49] == 1) {
      shownSlot = 245;
      savedSlot = 4365;
      choiceCount = 3;
    }

    if (state[49] == 2) {
      shownSlot = 246;
      savedSlot = 4368;
      choiceCount = 2;
    }

    // 2162720 is 0x210020: fire, key 5 or the left soft key confirm. On screen 21 any change is
    // saved and the texts and softkey image reload for the new language.
    if ((flags[4] & 2162720) != 0) {
      if (state[9 + state[8]] == 3) {
        state[4348] = 0;
      }

      if (state[9 + state[8]] == 21) {
        if (state[4450] != state[244] || state[4451] != state[245] ||
            state[4452] != state[246]) {
          state[4364] = (byte) (state[244] + 1);
          state[4365] = (byte) (state[245] + 1);
          state[4368] = (byte) (state[246] + 1);
          saveToStore(recordOffsets[1], state, 4360, 13);
          strings[4] = midlet.getAppProperty("Loading" + state[4368]);
          loadMessages();
          loadSoftkeyImage();
          createTournament();
          releaseImage(1);
        }

        flags[1] = (flags[1] | 8);
        state[5] = 0;
        state[4348] = 0;
        state[9 + state[8]] = 12;
      }
    }

    // The right soft key leaves screen 21 without saving.
    if ((flags[4] & 4194304) != 0) {
      if (state[9 + state[8]] == 21) {
        flags[1] = (flags[1] | 8);
        state[5] = 0;
        state[4348] = 0;
        state[9 + state[8]] = 12;
      }
    }

    // Left and right step the choice with wrap-around, and bit 4 asks for the values to be
    // redrawn.
    if ((flags[4] & 8338) != 0) {
      state[shownSlot]--;

      if (state[shownSlot] < 0) {
        state[shownSlot] = (byte) (choiceCount - 1);
      }

      flags[2] = (flags[2] | 4);
    }

    if ((flags[4] & 16968) != 0) {
      state[shownSlot]++;

      if (state[shownSlot] == choiceCount) {
        state[shownSlot] = 0;
      }

      flags[2] = (flags[2] | 4);
    }

    // The saved copy is 1-based, while the value shown on screen is 0-based.
    state[savedSlot] = (byte) (state[shownSlot] + 1);
  }

  /**
   * Setup screen, rows 1..5 storing to state[4373..4377]. Confirm copies the setup into the
   * settings, saves both and starts the match loader; the right soft key returns to the title.
   */
  private void updateSetup() {
    int savedSlot = 0;
    int choiceCount = 0;

    if ((flags[4] & 2162720) != 0) {
      state[4365] = state[4372];
      state[4366] = valueForType(state[4365]);
      state[4367] = state[4375];
      saveToStore(recordOffsets[1], state, 4360, 13);
      saveToStore(recordOffsets[4], state, 4372, 6);
      setSoftkeys(0, 0);
      flags[1] = (flags[1] | 8);
      state[5] = 0;
      state[4348] = 0;
      state[9 + state[8]] = 13;
      repaint();
      serviceRepaints();
      // The loader runs on loaderThread while the game thread keeps drawing the loading screen.
      startThread();
    } else if ((flags[4] & 4194304) != 0) {
      flags[1] = (flags[1] | 8);
      state[5] = 0;
      state[4348] = 0;
      state[9 + state[8]] = 12;
    } else {
      // state[49] runs 1..5 here, so shownSlot is 245..249, the slots drawSetupValues shows.
      savedSlot = 4372 + state[49];
      choiceCount = 0;
      int shownSlot = 244 + state[49];

      if (state[49] == 0) {
        choiceCount = 3;
      }

      if (state[49] == 1) {
        choiceCount = 3;
      }

      if (state[49] == 2) {
        choiceCount = 5;
      }

      if (state[49] == 4) {
        choiceCount = 3;
      }

      if (state[49] == 5) {
        choiceCount = 3;
      }

      if (state[49] == 3) {
        choiceCount = 3;
      }

      if ((flags[4] & 8338) != 0) {
        state[shownSlot]--;

        if (state[shownSlot] < 0) {
          state[shownSlot] = (byte) (choiceCount - 1);
        }

        flags[2] = (flags[2] | 4);
      }

      if ((flags[4] & 16968) != 0) {
        state[shownSlot]++;

        if (state[shownSlot] == choiceCount) {
          state[shownSlot] = 0;
        }

        flags[2] = (flags[2] | 4);
      }

      // Games and sets store their choice from the arrays, so index 1 gives 3 and 3. The others
      // store the 1-based choice.
      if (state[49] == 4) {
        state[savedSlot] = (byte) gamesPerSetChoices[state[shownSlot]];
      } else if (state[49] == 5) {
        state[savedSlot] = (byte) setsPerMatchChoices[state[shownSlot]];
      } else {
        state[savedSlot] = (byte) (state[shownSlot] + 1);
      }
    }
  }

  /**
   * Shared by options (3, 21) and setup (4). The entry frame seeds the shown choices from stored
   * values, and then each frame moves the cursor and passes keys to updateOptions or updateSetup.
   */
  private void updateMenuCursor() {
    if ((flags[1] & 8) != 0) {
      flags[1] = (flags[1] & -9);
      state[5] = 3;
      flags[2] = (flags[2] | 524295);
      flags[8] = 0;
      setSoftkeys(2, 5);
      state[244] = 0;
      state[245] = 0;
      state[246] = 0;
      state[247] = 0;
      state[248] = 0;
      state[249] = 0;
      state[250] = 0;

      // Setup starts with difficulty 3, games index 1 and sets index 1, so 3 games and 3 sets.
      if (state[9 + state[8]] == 4) {
        state[4372] = state[4365];
        state[4375] = state[4367];
        state[4374] = 3;
        state[248] = 1;
        state[249] = 1;
        state[244] = (byte) (state[4372] - 1);
        state[4373] = (byte) (state[245] + 1);
        state[246] = (byte) (state[4374] - 1);
        state[4376] = (byte) gamesPerSetChoices[state[248]];
        state[4377] = (byte) setsPerMatchChoices[state[249]];
        state[247] = (byte) (state[4375] - 1);
      } else if (state[9 + state[8]] == 21) {
        state[4348] = 0;
        state[244] = (byte) (state[4364] - 1);
        state[245] = (byte) (state[4365] - 1);
        state[246] = (byte) (state[4368] - 1);
        // Screen 21 keeps the entry choices, so updateOptions saves only when something changed.
        state[4450] = state[244];
        state[4451] = state[245];
        state[4452] = state[246];
      }
    }

    byte oldRow = state[49];
    int oldScreenY = flags[8];
    flags[12] = flags[9];
    flags[13] = flags[10];

    if (state[50] == 0) {
      if ((flags[4] & 4110) != 0) {
        flags[8] -= 6;

        if (flags[8] < 0) {
          flags[8] = 0;
        }
      }

      if ((flags[4] & 33664) != 0) {
        flags[8] += 6;

        if (flags[8] > positions[7]) {
          flags[8] = positions[7];
        }
      }
    }

    if (state[50] != 0) {
      if ((flags[4] & 4110) != 0) {
        if (state[9 + state[8]] == 4) {
          if (state[49] != 1) {
            state[49]--;
          }
        } else {
          if (state[49] != 0) {
            state[49]--;
          }
        }
      }

      if ((flags[4] & 33664) != 0) {
        // The cursor may reach state[50] itself: 0..2 on screen 21 with 2, and 1..5 on setup with
        // 5, one row per item.
        if (state[49] < state[50]) {
          state[49]++;
        }
      }

      int y = 0, linesPerRow = 0;

      if (state[9 + state[8]] == 3 || state[9 + state[8]] == 21) {
        linesPerRow = 2;
        // Rows are 44 pixels apart: options start at y 44, and setup row 1 at 22.
        y = 44 + state[49] * 22 * linesPerRow;
      } else if (state[9 + state[8]] == 4) {
        linesPerRow = 2;
        y = 22 + (state[49] - 1) * 22 * linesPerRow;
      }

      flags[9] = 0;
      flags[10] = y - flags[8];
      flags[11] = state[49];
      flags[14] = oldRow;

      if (state[9 + state[8]] == 3 || state[9 + state[8]] == 21) {
        updateOptions();
      }

      if (state[9 + state[8]] == 4) {
        updateSetup();
      }
    }

    // A scroll or a marker below y 40 asks for a full menu redraw.
    if (oldScreenY != flags[8] || flags[10] > 40) {
      flags[2] = (flags[2] | 1);
    }

    if ((flags[12] != flags[9] || flags[13] != flags[10])) {
      flags[2] = (flags[2] | 2);

      if ((flags[2] & 1) != 0) {
        flags[12] = flags[9];
        flags[13] = flags[10];
      }
    }
  }

  /**
   * Help screen. The entry frame loads pages. Up and down scroll lines, left and right change
   * page, the left soft key returns to the title, and the right one ends the application.
   */
  private void updateHelpScreen() {
    if ((flags[1] & 8) != 0) {
      loadHelpText();
      helpTopLine = 0;
      flags[1] = (flags[1] & -9);
      state[5] = 12;
      flags[2] = (flags[2] | 524295);
      setSoftkeys(5, 4);
    }

    if ((flags[4] & 4110) != 0) {
      if (helpTopLine > 0) {
        helpTopLine--;
      }
    } else if ((flags[4] & 33664) != 0) {
      if (helpTopLine + 9 < helpText[helpPage].length) {
        helpTopLine++;
      }
    } else if ((flags[4] & 8338) != 0) {
      if (helpPage > 0) {
        helpPage--;
        helpTopLine = 0;
      }
    } else if ((flags[4] & 16968) != 0) {
      if (helpPage < 2) {
        helpPage++;
        helpTopLine = 0;
      }
    } else if ((flags[4] & 2097152) != 0) {
      flags[1] = (flags[1] | 8);
      state[5] = 0;
      state[4348] = 0;
      state[9 + state[8]] = 12;
    } else if ((flags[4] & 4194304) != 0) {
      state[4371] = 0;
      state[9 + state[8]] = 1;
    }
  }

  // Shifts the ball trail history and projects the current ball position to screen space
  private static void projectBall() {
    // Each of six history entries takes three shorts (x, y, height), shifted down one entry before
    // the new projection.
    positions[610] = positions[607];
    positions[611] = positions[608];
    positions[612] = positions[609];
    positions[607] = positions[604];
    positions[608] = positions[605];
    positions[609] = positions[606];
    positions[604] = positions[601];
    positions[605] = positions[602];
    positions[606] = positions[603];
    positions[601] = positions[598];
    positions[602] = positions[599];
    positions[603] = positions[600];
    positions[598] = positions[595];
    positions[599] = positions[596];
    positions[600] = positions[597];
    positions[595] = positions[592];
    positions[596] = positions[593];
    positions[597] = positions[594];
    // The ball's y is 20.12 fixed point. Its whole part is split into a table row of 8 steps and
    // an offset within it, so 21 gives row 2 and offset 5.
    int row = (flags[115] >> 12) / 8;
    int col = (flags[115] >> 12) % 8;

    // The x scale is interpolated within the row, so court x shrinks toward the screen centre as y
    // grows.
    if (flags[115] >= 0) {
      positions[592] = (short) (fixedMul(flags[114],
                                xScale[row * 2 + 0] +
                                    fixedMul(col, xScale[row * 2 + 1])) >> 12);
      positions[593] =
          (short) (fixedMul(row * 8 << 12, screenYSteps[row * 2 + 0]) +
                   fixedMul(col << 12, screenYSteps[row * 2 + 1]) >> 12);
    }

    if (flags[115] < 0) {
      row *= -1;
      col *= -1;
      positions[592] = (short) (fixedMul(flags[114],
                                xScaleNeg[row * 2 + 0] +
                                    fixedMul(col, xScaleNeg[row * 2 + 1])) >> 12);
      positions[593] =
          (short) -(fixedMul(row * 8 << 12, screenYStepsNeg[row * 2 + 0]) +
                    fixedMul(col << 12, screenYStepsNeg[row * 2 + 1]) >> 12);
    }

    positions[594] = (short) (flags[116] >> 12);

    // -2 clears the trail and stays, and -3 clears it once and restarts it.
    if (state[4443] == -2) {
      state[4447] = -1;
      state[4446] = -1;
      state[4445] = -1;
      state[4444] = -1;
      state[4443] = -2;
    } else {
      if (state[4443] == -3) {
        state[4447] = -1;
        state[4446] = -1;
        state[4445] = -1;
        state[4444] = -1;
        state[4443] = -1;
      } else {
        state[4447] = state[4446];
        state[4446] = state[4445];
        state[4445] = state[4444];
        state[4444] = state[4443];
        state[4443] = state[4441];
      }
    }

    if (state[4441] != -1) {
      // The size frame grows with height in steps of 20480 from 40960, frames 0..4.
      if (flags[116] <= 40960) {
        state[4441] = 0;
      } else if (flags[116] <= 61440) {
        state[4441] = 1;
      } else if (flags[116] <= 81920) {
        state[4441] = 2;
      } else if (flags[116] <= 102400) {
        state[4441] = 3;
      } else {
        state[4441] = 4;
      }
    }

    // Inside the net band 0..40 of screen y and the post's x range, bit 16384 asks for the net
    // front to be drawn over the ball.
    if (state[4388] == 0) {
      if (0 <= positions[593] && positions[593] <= 40) {
        if (-102 <= positions[592] && positions[592] <= -71) {
          flags[2] = (flags[2] | 16384);
        }
      }
    } else {
      if (0 <= positions[593] && positions[593] <= 40) {
        if (70 <= positions[592] && positions[592] <= 101) {
          flags[2] = (flags[2] | 16384);
        }
      }
    }

    // Bit 4096 asks for the net strip over the ball near the net line.
    if (0 <= flags[115] && 0 <= positions[593] && positions[593] < 10) {
      flags[2] = (flags[2] | 4096);
    }
  }

  /**
   * Projects a player to screen like projectBall, keeping two older positions. For the mirrored
   * side it requests net overlays when that player stands behind the net post or net.
   */
  private static void projectPlayer(int side) {
    int posBase = side == 0 ? 533 : 562;
    int flagBase = side == 0 ? 43 : 77;
    int stateBase = side == 0 ? 4415 : 4427;
    positions[posBase + 4] = positions[posBase + 2];
    positions[posBase + 5] = positions[posBase + 3];
    positions[posBase + 2] = positions[posBase + 0];
    positions[posBase + 3] = positions[posBase + 1];
    int row = (flags[flagBase + 1] >> 12) / 8;
    int col = (flags[flagBase + 1] >> 12) % 8;

    if (flags[flagBase + 1] >= 0) {
      positions[posBase + 0] = (short) (fixedMul(flags[flagBase + 0],
                                   xScale[row * 2 + 0] +
                                       fixedMul(col, xScale[row * 2 + 1])) >> 12);
      positions[posBase + 1] =
          (short) (fixedMul(row * 8 << 12, screenYSteps[row * 2 + 0]) +
                   fixedMul(col << 12, screenYSteps[row * 2 + 1]) >> 12);
    }

    if (flags[flagBase + 1] < 0) {
      row *= -1;
      col *= -1;
      positions[posBase + 0] = (short) (fixedMul(flags[flagBase + 0],
                                   xScaleNeg[row * 2 + 0] +
                                       fixedMul(col, xScaleNeg[row * 2 + 1])) >>
                                   12);
      positions[posBase + 1] =
          (short) -(fixedMul(row * 8 << 12, screenYStepsNeg[row * 2 + 0]) +
                    fixedMul(col << 12, screenYStepsNeg[row * 2 + 1]) >> 12);
    }

    if (state[stateBase + 2] == 1) {
      int spriteX = (positions[posBase + 0] + positions[posBase + 6]);
      int spriteY = (positions[posBase + 1] + positions[posBase + 7]) + 24;

      if (state[4388] == 0) {
        if (spriteY <= 44) {
          if (spriteX <= -78) {
            flags[2] = (flags[2] | 8192);
          }
        }
      } else {
        if (spriteY <= 44) {
          if (78 <= spriteX + 22) {
            flags[2] = (flags[2] | 8192);
          }
        }
      }

      if (positions[posBase + 1] < 13) {
        flags[2] = (flags[2] | 2048);
      }
    }
  }

  /**
   * Stores icon rows for paint and turns the softkey bar on.
   */
  private static void setSoftkeys(int left, int right) {
    softkeyIcons[0] = left;
    softkeyIcons[1] = right;
    softkeysShown = true;
  }

  // Stores last score, best score and third value as big-endian ints in the save record
  private void saveScores() {
    // A null result skips the save, so scores are kept only when the slice can be read.
    byte[] data = loadRecordBytes(recordOffsets[2], 12);
    // The last result copies the running total flags[22]. The best score flags[18] is raised only
    // when beaten.
    flags[19] = flags[22];

    if (data != null) {
      data[4] = (byte) (((flags[19] & 0xff000000) >> 24));
      data[5] = (byte) (((flags[19] & 0xff0000) >> 16));
      data[6] = (byte) (((flags[19] & 0xff00) >> 8));
      data[7] = (byte) ((flags[19] & 0xff));

      if (flags[19] > flags[18]) {
        flags[18] = flags[19];
        data[0] = (byte) (((flags[18] & 0xff000000) >> 24));
        data[1] = (byte) (((flags[18] & 0xff0000) >> 16));
        data[2] = (byte) (((flags[18] & 0xff00) >> 8));
        data[3] = (byte) ((flags[18] & 0xff));
      }

      data[8] = (byte) (((flags[20] & 0xff000000) >> 24));
      data[9] = (byte) (((flags[20] & 0xff0000) >> 16));
      data[10] = (byte) (((flags[20] & 0xff00) >> 8));
      data[11] = (byte) ((flags[20] & 0xff));
      saveToStore(recordOffsets[2], data, 0, 12);
    }
  }

  // Unpacks length bytes of data into the array chosen by type, starting at element index
  private void readArrays(byte[] data, int type, int off, int index, int length) {
    // length must be a nonzero multiple of the element width, because each loop stops only when it
    // reaches exactly zero.
    switch (type) {
      // Type 4 skips a 2-byte header, then reads a length byte and that many UTF-8 bytes per
      // string.
      case 4: {
        off += 2;
        length -= 2;

        do {
          int size = data[off++];
          byte[] utf8 = new byte[size];
          System.arraycopy(data, off, utf8, 0, size);

          try {
            strings[index++] = new String(utf8, "UTF-8");
          } catch (Exception ex) {
          }

          off += size;
          length -= (size + 1);
        } while (length != 0);
        break;
      }
      case 0: {
        do {
          // Type 0 is bytes, 1 shorts, 2 three-byte ints and 3 four-byte ints, each big-endian
          // through getInt.
          state[index++] = (byte) getInt(1, data, off);
          off++;
        } while (--length != 0);
        break;
      }
      case 1: {
        do {
          positions[index++] = (short) getInt(2, data, off);
          off += 2;
          length -= 2;
        } while (length != 0);
        break;
      }
      case 2: {
        do {
          flags[index++] = getInt(3, data, off);
          off += 3;
          length -= 3;
        } while (length != 0);
        break;
      }
      case 3: {
        do {
          flags[index++] = getInt(4, data, off);
          off += 4;
          length -= 4;
        } while (length != 0);
        break;
      }
    }
  }
}
