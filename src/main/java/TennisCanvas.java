import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class TennisCanvas extends Canvas implements Runnable,
        PlayerListener {

    private static final int[] frameTable = { 2, 131, 4, 4, 42, 132, 4, 3, 10,
            131, 4, 4, 50, 132, 4, 3, 18, 131, 4, 4, 58, 132, 4, 3, 25, 130, 6,
            6, 65, 131, 6, 5, 33, 130, 6, 6, 73, 131, 6, 5 };

    private static final int[] angleTable = { 0, 8, 80, 8, 80, 0, 40, 8, 64,
            -8 };

    private static final byte[] actionBytes = { 1, 1, 0, 2, 4, 2, 1, 1, 0, 4, 1,
            1, 4, 4, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4,
            1, 1, 1, 1, 0, 3, 1, 1, 4, 1, 1, 4, 1, 1, 2, 10, 1, 1, 1, 0, 3, 1,
            1, 4, 1, 1, 4, 1, 1, 2, 10, 1, 1, 1, 0, 2, 4, 2, 1, 1, 0, 4, 1, 1,
            4, 4, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4, 1,
            1, 1, 1, 0, 3, 1, 1, 4, 1, 1, 4, 1, 1, 2, 10, 1, 1, 1, 0, 3, 1, 1,
            4, 1, 1, 4, 1, 1, 2, 10, 1 };

    private static final short[] shortTable = { 512, Short.MAX_VALUE,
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

    private static final int[] angleTable2 = { -208896, 577536, 0, 577536,
            208896, 577536, -208896, 372736, 0, 372736, 208896, 372736, -208896,
            167936, 0, 167936, 208896, 167936 };

    private static final int[] fieldTable = { -180224, 290816, -110592, 290816,
            -40960, 290816, -180224, 258048, -110592, 258048, -40960, 258048,
            -180224, 225280, -110592, 225280, -40960, 225280 };

    private static final int[] cosTable = { 4096, -9, 4022, 0, 4022, -4, 3986,
            -4, 3949, -4, 3913, -4, 3876, 0, 3876, -4, 3840, -4, 3803, -4,
            3766, 0, 3766, -4, 3730, -4, 3693, -4, 3657, 0, 3657, -4, 3620, 0,
            3620, -4, 3584, -4, 3547, -4, 3510, 0, 3510, -4, 3474, 0, 3474, -4,
            3437, 0, 3437, -4, 3401, 0, 3401, -4, 3364, 0, 3364, -4, 3328, 0 };

    private static final int[] cosTableNeg = { 4096, 4, 4132, 0, 4132, 4, 4169,
            4, 4205, 4, 4242, 4, 4278, 4, 4315, 4, 4352, 4, 4388, 0, 4388, 4,
            4425, 4, 4461, 4, 4498, 4, 4534, 4, 4571, 4, 4608, 4, 4644, 4, 4681,
            9, 4754, 4, 4790, 4, 4827, 4, 4864, 4, 4900, 4, 4937, 9, 5010, 4,
            5046, 9, 5120, 4, 5156, 4, 5193, 4, 5229, 0 };

    private static final int[] bounceTable = { 0, 1536, 1536, 1536, 1536,
            1536, 1536, 1536, 1536, 1536, 1536, 2048, 1621, 1536, 1609, 1536,
            1600, 1536, 1592, 2048, 1638, 1536, 1629, 2048, 1664, 1536, 1654,
            2048, 1682, 1536, 1672, 2048, 1696, 2048, 1716, 2048, 1735, 2048,
            1751, 2048, 1766, 2048, 1779, 2560, 1815, 2048, 1825, 2048, 1834,
            2048, 1843, 2560, 1870, 2560, 1896, 2560, 1920, 2048, 1924, 2560,
            1945, 0 };

    private static final int[] breakpoints = { 0, 1536, 1536, 1536, 1536,
            1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1024,
            1472, 1536, 1479, 1024, 1433, 1536, 1442, 1024, 1408, 1536, 1417,
            1024, 1389, 1536, 1399, 1024, 1376, 1536, 1385, 1024, 1365, 1536,
            1374, 1024, 1356, 1024, 1340, 1024, 1326, 1024, 1313, 1024, 1301,
            1536, 1310, 1024, 1299, 1024, 1289, 1024, 1280, 1024, 1271, 1024,
            1262, 0 };

    private static final int[] ballTable = { 0, 15, 30, 40, 78, 100 };

    private static final int[] hitTable = { 1, 3, 6 };

    private static final int[] scoreTable2 = { 1, 3, 5 };

    private static int[] arrowLevels = { 0, 0 };

    private static final short[] defaultScale = { 1, 1, 1, 1, 1, 1, 1, 1 };

    static {
        short[] timeLimits = { 14000, 14000, 14000, 14000, 18000, 18000,
                18000, 18000 };
        String[] scoreLabels = { "0", "15", "30", "40", "-", "Adv" };
    }

    private static int count = 0;

    private static int lastEvent = 0;

    private int activeState = 0;

    private boolean paused;

    private static int counter = 0;

    private static final String mimeTypes[] = { "audio/x-wav", "audio/midi",
            "audio/mpeg", "appliaction/x-smaf" };

    private static String strings[];

    private static long longBuffer[];

    private static int flags[];

    private static short positions[];

    private static byte state[];

    private static int resourceIds[];

    private static boolean actionPending = false;

    private static Player players[];

    private static Font font;

    private static Graphics graphics;

    private static String helpText[][] = new String[3][];

    private Thread workerThread;

    private Thread gameThread = null;

    private static Image images[] = new Image[8];

    private static Image backgroundImage = null;

    private static Tennis midlet;

    private static byte mode = 0;

    private static byte subMode = 0;

    private static boolean fallbackMode = false;

    public TennisCanvas(Tennis midlet) {
        workerThread = null;
        paused = false;
        TennisCanvas.midlet = midlet;
        setFullScreenMode(true);
    }

    private void dispatchState() {
        requestScreen(0, 0);
        counter = 0;
        // The current state code is read at index 9 plus state[8].
        switch (state[9 + state[8]]) {
        case 11:
            loadSaveGame();
            return;

        case 13:
            initGame();
            break;

        default:
            break;
        }
    }

    private static void loadFont() {
        // In MIDP Font constants these are face system, style plain and size small.
        font = Font.getFont(0, 0, 8);
    }

    public final void startGame() {
        try {
            // A second call only resumes play: it sets bit 2 and clears bit 64 of flags[1], drops
            // held keys and unpauses. The arrays and the single game thread are kept.
            if (gameThread != null) {
                flags[1] |= 2;
                flags[1] &= -65;
                currentKeys = 0;
                flags[4] = 0;
                paused = false;
                return;
            }
            strings = new String[98];
            longBuffer = new long[4];
            flags = new int[133];
            positions = new short[626];
            state = new byte[4454];
            resourceIds = new int[6];
            players = new Player[8];
            random = new Random();
            state[26] = 0;
            state[4356] = -1;
            state[4355] = -1;
            state[4357] = -1;
            resourceIds[0] = 0;
            // These are cumulative offsets: 0, 247, 260, 272, 380 and 386.
            resourceIds[1] = resourceIds[0] + 247;
            resourceIds[2] = resourceIds[1] + 13;
            resourceIds[3] = resourceIds[2] + 12;
            resourceIds[4] = resourceIds[3] + 108;
            resourceIds[5] = resourceIds[4] + 6;
            positions[0] = (short) getWidth();
            positions[1] = (short) getHeight();
            // This centres a 176x220 area. For example, a width of 240 gives an offset of 32; on a
            // smaller screen the offset is negative.
            positions[2] = (short) ((positions[0] - 176) >> 1);
            positions[3] = (short) ((positions[1] - 220) >> 1);
            loadFont();
            // The height is stored as a byte, so a font taller than 127 would wrap.
            state[27] = (byte) font.getHeight();
            byte byteRecord[];
            if ((byteRecord = loadRecordBytes(resourceIds[1], 13)) != null) {
                fallbackMode = false;
                state[4368] = byteRecord[8];
            } else {
                fallbackMode = true;
                createDefaultSettings();
            }
            flags[1] |= 0xa;
            state[4] = 4;
            counter = 0;
            state[5] = 0;
            state[4348] = 0;
            state[9 + state[8]] = 10;
            strings[4] = midlet.getAppProperty((new StringBuffer()).append(
                    "Loading").append(state[4368]).toString());
            strings[5] = " ";
            strings[0] = "";
            positions[5] = 88;
        } catch (Exception exception) {
        }
        // Any exception thrown during setup is swallowed, and the thread is still started.
        gameThread = new Thread(this);
        gameThread.start();
    }

    static void stepState(TennisCanvas game) {
        game.dispatchState();
    }

    /**
     * Advances side 1 by one frame. positions[574] is cleared so that the direction bits are
     * rebuilt each frame.
     */
    private void advanceFrame() {
        // Save previous-frame snapshots
        flags[79] = flags[77];
        flags[80] = flags[78];
        positions[591] = positions[574];
        positions[574] = 0;

        if (state[4430] == 0 || state[4430] == 2 || state[4430] == 1) {
            updateServe();
        }

        if (4 <= state[4430]) {
            updatePhase();
        }

        stepPosition(1);
        advanceAnimation(1);
        updateTimers(1);

        if ((flags[87] & 1) != 0) {
            updateSideState(1);
            // The schedule in flags[109] is cleared only once updateSideState has ended the swing.
            if ((flags[87] & 1) == 0) {
                flags[109] = 0;
            }
        }

        // The frame is counted last, so every step above sees the same frame number.
        flags[108]++;
    }

    private void updatePhase() {
        chooseShot();

        // States 16 and 21 skip movement and shots and only reset the animation.
        if (state[4430] != 16 && state[4430] != 21) {
            // Move player when in states 4-10
            if (4 <= state[4430] && state[4430] <= 10) {
                updatePlayerMovement(1);
            }

            // Scheduled frame reached for side 1
            if (flags[108] == flags[109]) {
                decideOpponentShot();
                checkPointEnd(1);
                chooseAiMove();
                flags[87] |= 1;
            }

            if ((flags[87] & 1) != 0) {
                checkSwing(1);
            }
            return;
        }

        resetAnimFlag(1);
    }

    private void chooseShot() {
        int useFirst;

        // markPositionSide is used when the flags[21] bit for this side (8 when state[4429] is 0,
        // otherwise 16) is set. markReturnSide is used when it is not.
        if (state[4429] == 0) {
            if ((flags[21] & 8) != 0) {
                useFirst = 0;
            } else {
                useFirst = 1;
            }
        } else {
            if ((flags[21] & 16) != 0) {
                useFirst = 0;
            } else {
                useFirst = 1;
            }
        }

        if (useFirst != 0) {
            markReturnSide();
        } else {
            markPositionSide();
        }

        // Bit 0x100 is ignored in this comparison. A changed bit set is held back, and the
        // previous bits stay in force until frame flags[108] + state[4440]. For example, a delay
        // of 3 and a change at frame 50 take effect at frame 53. If the bits return to the old
        // value first, the schedule is cleared.
        if ((positions[574] & ~0x100) != (positions[591] & ~0x100)) {
            if (flags[110] != flags[108]) {
                if (flags[110] == 0) {
                    flags[110] = flags[108] + state[4440];
                }
                positions[574] = (short) (positions[591] & ~0x100);
                return;
            }
            flags[110] = 0;
        } else {
            flags[110] = 0;
        }
    }

    private static void markReturnSide() {
        int targetX = flags[77];
        int targetY = flags[78];
        int ballX = flags[114];
        int ballY = flags[115];
        int ballHeight = flags[116];
        int ySpeed = flags[118];
        int xVel = flags[127];
        int yVel = flags[128];
        int gravity0 = flags[126];
        int gravity1 = flags[129];

        // Mirror coordinates when state[4429] == 1
        if (state[4429] == 1) {
            targetX = -targetX;
            targetY = -targetY;
            ballX = -ballX;
            ballY = -ballY;
            ySpeed = -ySpeed;
            xVel = -xVel;
            yVel = -yVel;
        }

        // This runs only when ySpeed exceeds ballY, ballY is at or beyond targetY, and yVel is
        // non-zero. The loop steps the ball until it reaches targetY.
        if (ySpeed - ballY > 0 && ballY >= targetY && yVel != 0) {
            int simStep = 0;
            int hitY = 0;
            int simX2 = ballX;
            int simY2 = ballY;

            // Each step adds gravity0 to the vertical speed before moving. hitY keeps the first y
            // where the height drops below zero, and 0 means none was found.
            do {
                gravity1 += gravity0;
                simX2 += xVel;
                simY2 += yVel;
                ballHeight += gravity1;
                simStep++;

                if (ballHeight < 0 && hitY == 0) {
                    hitY = simY2;
                }
            } while (simY2 > targetY);

            // The dead zone is 49152 either side of targetX. A bounce more than 196608 short of
            // the target sets 1, 16 or 32. A height above 139264 sets 2, 64 or 128. Otherwise an
            // off-centre ball sets only 4 or 8.
            if (hitY != 0 && targetY < hitY - 196608) {
                if (simX2 < targetX - 49152) {
                    positions[574] |= 16;
                } else if (simX2 > targetX + 49152) {
                    positions[574] |= 32;
                } else {
                    positions[574] |= 1;
                }
            } else if (ballHeight > 139264) {
                if (simX2 < targetX - 49152) {
                    positions[574] |= 64;
                } else if (simX2 > targetX + 49152) {
                    positions[574] |= 128;
                } else {
                    positions[574] |= 2;
                }
            } else if (simX2 < targetX - 49152) {
                positions[574] |= 4;
            } else if (simX2 > targetX + 49152) {
                positions[574] |= 8;
            }

            // The swing is scheduled only for a ball arriving within four steps, two frames before
            // it arrives. For example, simStep 4 at frame 100 gives frame 102.
            if (simStep < 5 && flags[109] == 0) {
                flags[109] = flags[108] + simStep - 2;
            }

            flags[111] = 0;
            flags[112] = 0;
        }
    }

    private static void markPositionSide() {
        int targetX = flags[77];
        int targetY = flags[78];
        int ballX = flags[43];
        int ballY = flags[44];

        // Java's % keeps the sign, giving -409599..409599, so negating yields 0..409599. A roll at
        // or below flags[88] then occurs with a chance of about flags[88]/409600.
        int jitter = random.nextInt() % 409600;
        if (jitter < 0) {
            jitter = -jitter;
        }

        if (state[4429] == 1) {
            targetX = -targetX;
            targetY = -targetY;
            ballX = -ballX;
            ballY = -ballY;
        }

        // flags[112] == 0 means no depth has been picked yet. The -flags[89] depth is used only
        // when the roll succeeds and ballY exceeds 401408; every other case uses -flags[90].
        if (flags[112] == 0) {
            if (jitter <= flags[88]) {
                if (ballY <= 401408) {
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

        // centerX follows half the ball's x only while the depth is above -401408. Otherwise it
        // keeps the current flags[111].
        if (flags[112] > -401408) {
            flags[111] = ballX >> 1;
        }

        int centerX = flags[111];
        int limitY = flags[112];

        // The dead zone is 20480 around (centerX, limitY). Left and right bits are swapped
        // compared with markReturnSide, so a target left of centre sets 32 here, not 16.
        if (targetY < limitY - 20480) {
            if (targetX < centerX - 20480) {
                positions[574] |= 32;
            } else if (targetX > centerX + 20480) {
                positions[574] |= 16;
            } else {
                positions[574] |= 1;
            }
            return;
        }

        if (targetY > limitY + 20480) {
            if (targetX < centerX - 20480) {
                positions[574] |= 128;
            } else if (targetX > centerX + 20480) {
                positions[574] |= 64;
            } else {
                positions[574] |= 2;
            }
            return;
        }

        if (targetX < centerX - 20480) {
            positions[574] |= 8;
        } else if (targetX > centerX + 20480) {
            positions[574] |= 4;
        }
    }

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
            flags[2] |= 65536;
        }

        if (state[4430] == 2) {
            // Once the ball drops below height 20480 it is pinned there, both vertical terms are
            // zeroed and the swing flags are cleared. The early return skips this frame's
            // scheduled shot.
            if (flags[116] < 20480) {
                flags[126] = 0;
                flags[129] = 0;
                flags[116] = 20480;
                state[4441] = -1;
                state[4431] = 0;
                flags[87] = 0;
                return;
            }

            if (flags[108] == flags[109]) {
                checkPointEnd(1);
                chooseAiMove();
                flags[109] = 0;
            }
        }
    }

    private static void updateServeAim() {
        if (flags[108] == 1) {
            int aim;
            // The offset magnitude is 0..94207. Its sign is chosen by side, then flipped again
            // when the roll is at or below flags[102].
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
            // When less than 12288 remains, the subtract below undoes this add in the same frame,
            // so flags[77] settles within 12288 of flags[111] and does not oscillate. For example,
            // a gap of 5000 becomes -7288 after the add and 5000 again after the subtract.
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

        // The ball sits 12288 to one side of the server. state[4428] picks the side, and side 1
        // mirrors it.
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

    private static void chooseServeTarget() {
        int roll;
        roll = random.nextInt() % 409600;
        if (roll < 0) {
            roll = -roll;
        }

        // This splits a roll of 0..409599 three ways. For example, flags[105] = 100000 and
        // flags[106] = 150000 give bit 4 up to 100000, bit 8 up to 250000, and bit 2 above that.
        if (roll <= flags[105]) {
            flags[87] |= 4;
        } else if (flags[105] < roll && roll <= flags[105] + flags[106]) {
            flags[87] |= 8;
        } else {
            flags[87] |= 2;
        }

        state[4431] = 2;
        state[4441] = 0;
        // With a change of -633 per step, the upward speed of 10440 turns negative after 17 steps.
        flags[129] = 10440;
        flags[126] = -633;
        // & 255 keeps the value non-negative, so the shot is scheduled 10 to 18 frames from now.
        flags[109] = flags[108] + 10 + (random.nextInt() & 255) % 9;
    }

    /**
     * This mirrors advanceFrame for side 0. Each flags index here is 34 below its side-1 twin
     * (43/77, 53/87, 74/108, 75/109), and each state index is 12 below (4418/4430). Keep the two
     * methods in step.
     */
    private void advancePlayerTurn() {
        flags[45] = flags[43];
        flags[46] = flags[44];
        positions[545] = 0;

        if (state[4418] == 0 || state[4418] == 2) {
            updateServeInput();
        }

        if (4 <= state[4418]) {
            mapKeysToFlags();
        }

        stepPosition(0);
        advanceAnimation(0);
        updateTimers(0);

        if ((flags[53] & 1) != 0) {
            updateSideState(0);
            if ((flags[53] & 1) == 0) {
                flags[75] = 0;
            }
        }

        flags[74]++;
    }

    /**
     * Key bits in flags[7] map to direction bits in positions[545]. The second mapping swaps each
     * pair (1 with 2, 4 with 8, 16 with 128, 32 with 64).
     */
    private void mapKeysToFlags() {
        if (state[4417] == 0) {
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

        if (state[4418] != 16 && state[4418] != 21) {
            if (4 <= state[4418] && state[4418] <= 10) {
                updatePlayerMovement(0);
            }

            if (state[4364] == 1) {
                updateServeTiming();
                if (flags[74] == flags[75]) {
                    chooseReturnShot();
                    checkPointEnd(0);
                    chooseShotType();
                    // Bit 0 marks the swing as active for checkSwing. Bit 25 (33554432) blocks a
                    // second shot until flags[53] is cleared.
                    flags[53] |= 33554433;
                }
            } else if (state[4364] == 2) {
                // In mode 2 only key 32 fires a shot. Any mode other than 1 or 2 accepts any key
                // in 3105 (1, 32, 1024, 2048). Mode 1 fires automatically at the scheduled frame.
                if ((flags[7] & 32) != 0 && (flags[53] & 33554432) == 0
                        && isShotValid(0)) {
                    chooseReturnShot();
                    checkPointEnd(0);
                    selectStrokeType();
                    flags[53] |= 33554433;
                }
            } else if ((flags[7] & 3105) != 0 && (flags[53] & 33554432) == 0
                    && isShotValid(0)) {
                classifyPlayerShot();
                checkPointEnd(0);
                selectStrokeType();
                flags[53] |= 33554433;
            }

            if ((flags[53] & 1) != 0) {
                checkSwing(0);
            }
            return;
        }

        resetAnimFlag(0);
    }

    private void updateServeInput() {
        if (state[4418] == 0) {
            // 8338 and 16968 are the key groups moveHorizontal reads for left and right.
            if ((flags[4] & 8338) != 0 || (flags[4] & 16968) != 0) {
                moveHorizontal();
            }

            if (state[4364] == 1) {
                // The toss waits until none of keys 4096, 8192, 16384 or 32768 is held. While any
                // of them is held, the server moves instead.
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
                        selectStrokeType();
                    }
                } else {
                    moveHorizontal();
                }
            } else if ((flags[7] & 1057) != 0) {
                queueShot();
            }
        }

        if (state[4418] == 2) {
            // This matches updateServe for side 1, except that it sets state[4419] to 1 instead of
            // 0.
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
                    checkPointEnd(0);
                    flags[75] = 0;
                }
            } else if ((flags[7] & 1022) != 0) {
                checkPointEnd(0);
                selectStrokeType();
            }
        }

        if (state[4418] == 0) {
            flags[2] |= 65536;
        }
    }

    private static void moveHorizontal() {
        if ((flags[4] & 8338) != 0) {
            flags[43] -= 8192;
        }
        if ((flags[4] & 16968) != 0) {
            flags[43] += 8192;
        }

        int lo;
        int hi;
        // The server is kept on its current half, 16384 to 204800 from the centre. An x of exactly
        // 0 counts as the negative half and snaps to -16384.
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

        // Several keys pressed at once set several type bits. The toss starts only if at least one
        // of them matched.
        if (shot) {
            state[4419] = 2;
            state[4441] = 0;
            flags[129] = 10440;
            flags[126] = -633;
        }
    }

    private void startPlayer(int i) {
        try {
            // Sound plays only while state[26] is 0. The previous player is stopped first.
            if (state[26] == 0) {
                stopPlayer(state[4357]);
                loadSound(i);
                players[i].addPlayerListener(this);
                players[i].prefetch();
                players[i].start();
            }
        } catch (Exception e) {
        }
        // The index is recorded even when sound is off or starting failed, so the next call stops
        // this index. The value -1 set in startGame means none.
        state[4357] = (byte) i;
    }

    private void updateTimers(int i) {
        int flagBase;
        int stateBase;

        if (i == 0) {
            flagBase = 43;
            stateBase = 4415;
        } else {
            flagBase = 77;
            stateBase = 4427;
        }

        // state[stateBase + 7] must be non-zero, or the modulo throws ArithmeticException. Each
        // full period of the counter advances state[stateBase + 5]; a counter of zero does not.
        if (flags[flagBase + 9] != 0
                && flags[flagBase + 9] % state[stateBase + 7] == 0) {
            state[stateBase + 5]++;
        }

        // This is raised on the last tick of the last step. With period 4 and limit 3, steps
        // advance at ticks 4 and 8 and the flag is set at tick 11.
        if (state[stateBase + 5] == state[stateBase + 6] - 1
                && flags[flagBase + 9] % state[stateBase + 7] == state[stateBase + 7] - 1) {
            state[stateBase + 10] = 1;
        }

        markServeReady(i);

        // The counter is incremented after the checks, so the first call sees 0.
        flags[flagBase + 9]++;
    }

    private static int currentKeys = 0;

    private static Random random;
}
