import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class TennisCanvas extends Canvas implements Runnable, PlayerListener {
    private static final int[] intTable;
    private static final byte[] byteTable;
    private static final short[] shortTable;
    private static byte flagByte;
    private static final int[] primaryTable;
    private static final int[] secondaryTable;
    private static final int[] tertiaryTable;
    private static final int[] quaternaryTable;
    // Loading bar progress, 0..20
    private static int loadProgress;
    private static int[] intBuffer;
    private static byte lastMenuSelection;
    private boolean stopRequested;
    private static Graphics graphics;
    private static Image[] images;
    private static Image extraImage;
    private int heldKeys = 0;
    private static Tennis midlet;
    private static Player[] players;
    private static Random random;
    private static int[] recordIds;
    // Packed game state: bytes, shorts and ints addressed by fixed slots
    private static byte[] byteState;
    private static short[] shortState;
    private static int[] intState;

    private void updateRally() {
        if ((intState[1] & 8) != 0) {
            intState[1] &= ~8;
            intState[2] |= 0x80000;
            intState[17] = 0;
            byteState[5] = 5;
            loadImageSet(6, 7);
            intState[1] |= 0x400;
            intState[110] = 0;
        }
        byteState[4358] = 0;
        byteState[4359] = 0;
        // Runs byteState[4362] sub-steps per frame, counting in byteState[4358]. Setting
        // byteState[4359] nonzero ends the frame early. The body always runs at least once, even
        // when byteState[4362] is 0 or less.
        do {
            intState[2] &= ~0x7800;
            updateBall(true);
            handlePlayerControl();
            animateSide(0);
            handleOpponentAi();
            animateSide(1);
            updateCamera();
            checkPointEnd();
            intState[17]++;
            // Mask 0xf3de clears bits 0, 5, 10 and 11, which are exactly the action bits set by
            // updateDirectionInput. An action therefore fires only on the first sub-step, while
            // the direction bits 2..512 stay held for the whole frame.
            intState[7] &= 0xf3de;
        } while (++byteState[4358] < byteState[4362] && byteState[4359] == 0);
        if ((intState[4] & 0x200000) != 0) {
            intState[1] |= 8;
            byteState[9 + byteState[8]] = 18;
            intState[2] |= 0x80000;
        }
        // Both checks can fire in the same frame; when they do, 19 overwrites the 18 written just
        // above.
        if ((intState[4] & 0x400000) != 0 && (intState[1] & 0x400) != 0) {
            intState[1] |= 8;
            byteState[9 + byteState[8]] = 19;
            intState[2] |= 0x80000;
        }
    }

    private void updatePointOver() {
        if ((intState[1] & 8) != 0) {
            resetPositions();
            intState[1] &= ~8;
            intState[1] |= 0x800;
            intState[1] &= ~0x1000;
            byteState[5] = 6;
            // 0xfdfffffe clears bits 0 and 25 of each player's flag word at base + 10 (43 + 10 and
            // 77 + 10).
            intState[53] &= 0xfdfffffe;
            intState[87] &= 0xfdfffffe;
            byteState[4419] = 4;
            byteState[4431] = 4;
            intState[17] = 0;
            if ((intState[21] & 0x1000) == 0) {
                intState[1] |= 0x400;
            }
            if ((byteState[4363] & 2) != 0) {
                delay(1L);
            }
        }
        byteState[4358] = 0;
        byteState[4359] = 0;
        do {
            updateBall(false);
            updatePlayerMotion(0);
            updatePlayerState(0);
            animateSide(0);
            updatePlayerMotion(1);
            updatePlayerState(1);
            animateSide(1);
            updateCamera();
            intState[17]++;
            intState[7] &= 0xf3de;
        } while (++byteState[4358] < byteState[4362] && byteState[4359] == 0);
        // intState[17] rises once per sub-step and once more per call. After 40 ticks the 0x8000
        // bit is raised, and the point ends on a 0x10020 key or after 100 ticks.
        if (intState[17] > 40) {
            intState[2] |= 0x8000;
            if ((intState[4] & 0x10020) != 0 || intState[17] > 100) {
                intState[1] |= 8;
                intState[1] &= ~0x800;
                if ((intState[21] & 0x1000) != 0) {
                    byteState[8]--;
                } else {
                    awardPoint();
                    byteState[8]++;
                }
            }
        }
        if ((intState[4] & 0x200000) != 0) {
            intState[1] |= 8;
            byteState[9 + byteState[8]] = 18;
        }
        if ((intState[4] & 0x400000) != 0 && (intState[1] & 0x400) != 0) {
            intState[1] |= 8;
            byteState[9 + byteState[8]] = 19;
        }
        intState[17]++;
    }

    private void updateMatchResult() {
        if ((intState[1] & 8) != 0) {
            intState[1] &= ~8;
            byteState[5] = 8;
            shortState[624] = 0;
            loadImageSet(2, 0);
            if (byteState[4390] == 1) {
                addMatchBonus();
            } else {
                applyMatchResult();
            }
            shortState[625] = 1;
            playSound(6);
        }
        if (byteState[4390] > 0) {
            if ((intState[4] & 0x100e) != 0) {
                shortState[624] -= 2;
                if (shortState[624] < 0) {
                    shortState[624] = 0;
                }
            }
            if ((intState[4] & 0x8380) != 0) {
                shortState[624] += 2;
                if (shortState[624] > 0) {
                    shortState[624] = 0;
                }
            }
            if ((intState[4] & 0x200000) != 0 || (intState[4] & 0x10020) != 0) {
                byteState[5] = 15;
                stopSound(byteState[4357]);
                releasePlayers(6, 1);
                // When byteState[4385] reaches 3, a new tournament is created, byteState[4385]
                // restarts at 1, and intState[20] goes up, held at 9999 so it stays four digits.
                if (byteState[4385] == 3) {
                    intState[20]++;
                    if (intState[20] > 9999) {
                        intState[20] = 9999;
                    }
                    createTournament();
                    byteState[4385] = 1;
                    byteState[49] = 1;
                    byteState[5] = 0;
                    intState[1] |= 8;
                    byteState[9 + byteState[8]] = 13;
                    startMatch();
                    return;
                }
                byteState[4385]++;
                byteState[8] = 0;
                byteState[9 + byteState[8]] = 13;
                startMatch();
            }
            return;
        }
        if ((intState[4] & 0x100e) != 0) {
            // These two tests together keep shortState[625] within 1..2. Stepping down from 1 or
            // up from 2 wraps to the other value.
            if (--shortState[625] < 0) {
                shortState[625] = 2;
            }
            if (shortState[625] < 1) {
                shortState[625] = 2;
            }
        }
        if ((intState[4] & 0x8380) != 0 && ++shortState[625] == 3) {
            shortState[625] = 1;
        }
        if ((intState[4] & 0x200000) != 0 || (intState[4] & 0x10020) != 0) {
            byteState[5] = 15;
            releasePlayers(6, 1);
            switch (shortState[625]) {
                case 0:
                    // The index is pre-incremented, so 4 goes into the next slot rather than
                    // replacing the current one.
                    byteState[9 + ++byteState[8]] = 4;
                    return;
                case 1:
                    loadProgress = 0;
                    byteState[5] = 0;
                    intState[1] |= 8;
                    byteState[9 + byteState[8]] = 12;
                    return;
                case 2:
                    intState[20] = 1;
                    intState[22] = 0;
                    byteState[4385] = 1;
                    byteState[49] = 1;
                    byteState[5] = 0;
                    intState[1] |= 8;
                    byteState[9 + byteState[8]] = 13;
                    startMatch();
                    break;
                default:
                    break;
            }
        }
    }

    private void updateTitleMenu() {
        if ((intState[1] & 8) != 0) {
            // Load resources while advancing the loading bar
            loadImageSet(0, 0);
            loadProgress++;
            // repaint with serviceRepaints draws the bar now, before the next blocking load. By
            // the end, progress has reached 11.
            repaint();
            serviceRepaints();
            loadResources(1, byteState[4368] - 1);
            loadProgress += 2;
            repaint();
            serviceRepaints();
            loadResources(6, 0);
            loadProgress += 2;
            repaint();
            serviceRepaints();
            loadProgress += 2;
            repaint();
            serviceRepaints();
            loadProgress += 2;
            repaint();
            serviceRepaints();
            playSound(5);
            loadProgress += 2;
            repaint();
            serviceRepaints();
            byteState[5] = 4;
            intState[1] &= ~8;
            byteState[4348] = 0;
            intState[2] |= 0x80007;
            byteState[49] = lastMenuSelection;
            byteState[50] = 4;
            loadImageSet(4, 0);
        }
        // Selection is held within 0..byteState[50] - 1. With byteState[50] set to 4, that matches
        // cases 0..3 below.
        if ((intState[4] & 0x100e) != 0 && byteState[49] != 0) {
            byteState[49]--;
        }
        if ((intState[4] & 0x8380) != 0 && byteState[49] != byteState[50] - 1) {
            byteState[49]++;
        }
        if ((intState[4] & 0x200000) != 0) {
            byteState[4371] = 0;
            saveRecord(recordIds[0], byteState, 5, 247);
            saveRecord(recordIds[1], byteState, 4360, 13);
            byteState[9 + byteState[8]] = 1;
        }
        if ((intState[4] & 0x10020) != 0) {
            loadProgress = 0;
            byteState[5] = 15;
            intState[2] |= 1;
            stopSound(byteState[4357]);
            lastMenuSelection = byteState[49];
            switch (byteState[49]) {
                case 0:
                    {
                        releasePlayers(5, 1);
                        loadProgress++;
                        byteState[4371] = byteState[4379] = 1;
                        byteState[49] = 1;
                        byteState[50] = 5;
                        byteState[5] = 0;
                        intState[1] |= 8;
                        byteState[9 + byteState[8]] = 4;
                        return;
                    }
                case 1:
                    {
                        loadImageSet(0, 0);
                        releasePlayers(5, 1);
                        byteState[4371] = byteState[4379] = 2;
                        byteState[4378] = byteState[4365];
                        byteState[4372] = byteState[4365];
                        intState[20] = 1;
                        byteState[4385] = 1;
                        intState[22] = 0;
                        byteState[49] = 1;
                        byteState[5] = 0;
                        intState[1] |= 8;
                        byteState[9 + byteState[8]] = 13;
                        repaint();
                        serviceRepaints();
                        startMatch();
                        return;
                    }
                case 2:
                    byteState[49] = 0;
                    byteState[50] = 2;
                    byteState[5] = 0;
                    intState[1] |= 8;
                    byteState[9 + byteState[8]] = 21;
                    return;
                case 3:
                    byteState[5] = 0;
                    intState[1] |= 8;
                    byteState[9 + byteState[8]] = 22;
                    break;
                default:
                    break;
            }
        }
    }

    private static int clearBit(int value, int bit) {
        return value & ~(1 << bit);
    }

    private int withBit(int value, int bit) {
        // Clearing before setting leaves the bit set regardless of its earlier state.
        return clearBit(value, bit) | 1 << bit;
    }

    // Applies velocity to a player and keeps the position inside the court bounds
    private static void movePlayer(int side) {
        int base;
        int flags;
        if (side == 0) {
            base = 43;
            flags = 4415;
        } else {
            base = 77;
            flags = 4427;
        }
        intState[base + 0] += intState[base + 7];
        intState[base + 1] += intState[base + 8];
        int x = intState[base + 0];
        int y = intState[base + 1];
        int limit = -65536;
        // Mirroring the far player before clamping and undoing it afterwards lets one set of
        // limits cover both ends. Example: a mirrored y of -10000 is above the limit and becomes
        // -65536.
        if (byteState[flags + 2] == 1) {
            x = -x;
            y = -y;
        }
        if (y > limit) {
            y = limit;
        }
        // This extra floor applies to side 1 only and is tested before the general -983040 floor.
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
        if (byteState[flags + 2] == 1) {
            x = -x;
            y = -y;
        }
        intState[base + 0] = x;
        intState[base + 1] = y;
    }

    // Follows the ball path to the player's depth and picks forehand or backhand
    private static void chooseReturnSide(int side) {
        int base;
        int flags;
        if (side == 0) {
            base = 43;
            flags = 4415;
        } else {
            base = 77;
            flags = 4427;
        }
        if ((intState[base + 10] & 0xe) != 0) {
            byteState[flags + 4] = 3;
            return;
        }
        int playerX = intState[base + 0];
        int playerY = intState[base + 1];
        int ballX = intState[114];
        int ballY = intState[115];
        int ballHeight = intState[118];
        int ballVx = intState[127];
        int ballVy = intState[128];
        // Negating every coordinate turns the far side into the near side, so one set of
        // comparisons serves both players.
        if (byteState[flags + 2] == 1) {
            playerX = -playerX;
            playerY = -playerY;
            ballX = -ballX;
            ballY = -ballY;
            ballHeight = -ballHeight;
            ballVx = -ballVx;
            ballVy = -ballVy;
        }
        // The ball must be higher than its y and moving with strictly negative vy in the mirrored
        // frame. That guarantees the loop below reaches playerY. With vy of 0 it would never end.
        if (ballHeight > ballY && ballVy <= 0 && ballVy != 0) {
            // Steps the ball path until it reaches the player's depth, carrying x along with it.
            for (; ballY > playerY; ballY += ballVy) {
                ballX += ballVx;
            }
            if (ballX >= playerX) {
                byteState[flags + 4] = 12;
                intState[base + 10] |= 0x400000;
            } else {
                byteState[flags + 4] = 17;
                intState[base + 10] |= 0x800000;
            }
            intState[base + 6] = 0;
            intState[base + 7] = 0;
            intState[base + 8] = 0;
            return;
        }
    }

    public final void requestStop() {
        stopRequested = true;
        intState[1] |= 2;
    }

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

    private static void releasePlayers(int first, int count) {
        // count must be at least 1. Each slot is nulled even when deallocate throws.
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
        // the wanted region show. Anchor 20 is TOP | LEFT.
        graphics.drawImage(image, x - srcX, y - srcY, 20);
        // Restores the full-screen clip taken from shortState[0] and shortState[1].
        graphics.setClip(0, 0, shortState[0], shortState[1]);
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
            // The glyph column is the low nibble and the row is the high nibble minus 2, so
            // character 0x20 sits at row 0. Example: 'A' (0x41) is read from srcX 8, srcY 18. text
            // must not be empty, since charAt(0) runs before the length test.
            drawImageRegion(images[0], x + index * 8, y, (ch & 0xf) * 8, (((ch & 0xf0) >> 4) - 2) * 9, 8, 9);
        } while (++index < length);
    }

    private static void drawLoadingBar() {
        if (byteState[5] != 0) {
            loadProgress++;
        }
        // Clamping first keeps the fill within the 136-pixel frame. Example: progress 10 fills 68
        // pixels.
        if (loadProgress >= 20) {
            loadProgress = 20;
        }
        int fill = 136 * loadProgress / 20;
        graphics.setColor(125, 200, 50);
        graphics.drawRect(20, 111, 136, 6);
        graphics.setColor(125, 177, 1);
        graphics.drawRect(20, 112, fill, 1);
        graphics.setColor(125, 253, 0);
        graphics.drawRect(20, 113, fill, 2);
        graphics.setColor(125, 177, 1);
        graphics.drawRect(20, 115, fill, 1);
    }

    private static void drawStripe(int y, int color) {
        graphics.setColor(color);
        graphics.drawRect(0, y, 175, 21);
    }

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
     * Picks the opponent's shot code into byteState[4438].
     */
    private static void chooseOpponentShot() {
        if (byteState[4430] == 2) {
            int roll;
            // The roll ends up in 0..409599. Remainder keeps the sign of nextInt, so a negative
            // result is flipped.
            if ((roll = random.nextInt() % 409600) < 0) {
                roll = -roll;
            }
            // The roll is compared against cumulative bands: first up to intState[103], then up to
            // intState[103] + intState[104], otherwise the last band.
            if (roll <= intState[103]) {
                if (byteState[4429] == 0) {
                    if (byteState[4387] == 1) {
                        byteState[4438] = 3;
                        return;
                    }
                    byteState[4438] = 1;
                } else {
                    if (byteState[4387] != 1) {
                        byteState[4438] = 9;
                        return;
                    }
                    byteState[4438] = 7;
                }
            } else if (intState[103] < roll && roll <= intState[103] + intState[104]) {
                if (byteState[4429] == 0) {
                    if (byteState[4387] == 1) {
                        byteState[4438] = 3;
                        return;
                    }
                    byteState[4438] = 1;
                } else {
                    if (byteState[4387] != 1) {
                        byteState[4438] = 7;
                        return;
                    }
                    byteState[4438] = 9;
                }
            } else {
                if (byteState[4429] == 0) {
                    byteState[4438] = 2;
                    return;
                }
                byteState[4438] = 8;
            }
            return;
        }
        int opponentX = intState[77];
        int playerX = intState[43];
        int playerY = intState[44];
        int roll;
        if ((roll = random.nextInt() % 409600) < 0) {
            roll = -roll;
        }
        if (byteState[4429] == 1) {
            opponentX = -opponentX;
            playerX = -playerX;
            playerY = -playerY;
        }
        int shot = 0;
        if (playerX < 0 && opponentX < playerX || playerX > 0 && opponentX < playerX) {
            if ((intState[87] & 0x80) != 0) {
                shot = 1;
            } else if ((intState[87] & 0x100) != 0) {
                shot = 7;
            } else {
                if (playerY <= 401408) {
                    if (roll <= intState[92]) {
                        shot = 1;
                    }
                } else if (playerY >= 524288 && roll <= intState[91]) {
                    shot = 7;
                }
                if (shot == 0) {
                    shot = 4;
                }
            }
        } else if ((intState[87] & 0x80) != 0) {
            shot = 3;
        } else if ((intState[87] & 0x100) != 0) {
            shot = 9;
        } else {
            if (playerY <= 401408) {
                if (roll <= intState[92]) {
                    shot = 3;
                }
            } else if (playerY >= 524288 && roll <= intState[91]) {
                shot = 9;
            }
            if (shot == 0) {
                shot = 6;
            }
        }
        if (byteState[4429] == 1) {
            // 10 - shot mirrors the code for the other end: 1 and 9 swap, 3 and 7 swap, 4 and 6
            // swap, and 2 and 8 swap.
            shot = 10 - shot;
        }
        byteState[4438] = (byte) shot;
    }

    // Fixed-point multiply with 12 fractional bits
    private static int fixedMul(int a, int b) {
        // The product is formed in a long so it cannot wrap before the shift. Example: 8192 (2.0)
        // times 6144 (1.5) gives 50331648, and shifting right by 12 gives 12288 (3.0).
        return (int) ((long) a * b >> 12);
    }

    public final int getKeyCode(int keyCode) {
        if (keyCode == 0) {
            return 0;
        }
        // Digit keys and '*' and '#' pass through unchanged, and other codes go through
        // getGameAction. Code 0 is answered first because getGameAction throws
        // IllegalArgumentException for codes the device does not define.
        switch (keyCode) {
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return keyCode;
            default:
                return getGameAction(keyCode);
        }
    }

    private int getActiveKeys() {
        return heldKeys | intState[5];
    }

    // Maps the pressed keys to one of nine direction bits plus action bits
    private static void updateDirectionInput() {
        intState[7] = 0;
        // 0x2092 and 0x4248 pick one of two rows and 0x100e and 0x8380 pick a column. That gives
        // nine cases: four corners (2, 8, 128, 512), four edges (16, 64, 4, 256) and none (0).
        if ((intState[4] & 0x2092) != 0) {
            if ((intState[4] & 0x100e) != 0) {
                intState[7] = 2;
            } else if ((intState[4] & 0x8380) != 0) {
                intState[7] = 128;
            } else {
                intState[7] = 16;
            }
        } else if ((intState[4] & 0x4248) != 0) {
            if ((intState[4] & 0x100e) != 0) {
                intState[7] = 8;
            } else if ((intState[4] & 0x8380) != 0) {
                intState[7] = 512;
            } else {
                intState[7] = 64;
            }
        } else if ((intState[4] & 0x100e) != 0) {
            intState[7] = 4;
        } else if ((intState[4] & 0x8380) != 0) {
            intState[7] = 256;
        }
        // At most one action bit is added. The priority order is 0x20, then 1, then 0x400, then
        // 0x800, because each branch returns.
        if ((intState[4] & 0x10020) != 0) {
            intState[7] |= 0x20;
            return;
        }
        if ((intState[4] & 1) != 0) {
            intState[7] |= 1;
            return;
        }
        if ((intState[4] & 0x400) != 0) {
            intState[7] |= 0x400;
            return;
        }
        if ((intState[4] & 0x800) != 0) {
            intState[7] |= 0x800;
        }
    }

    // Reads one entry of a resource pack; the header is a count followed by (offset, length) pairs
    private byte[] loadResourceEntry(String name, int index, int fieldSize) {
        // Offsets in the header count from the start of the file, so position tracks the bytes
        // consumed. Example with fieldSize 2 and index 1: after the count and entry 0, position is
        // 6. headerEnd is 10, so a start of 40 skips 30 bytes.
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
                    int headerEnd = position + fieldSize * 2;
                    data = new byte[start - headerEnd + 1];
                    // This scratch read only advances the stream to the entry's start; its
                    // contents are thrown away.
                    stream.read(data, 0, start - headerEnd);
                    delay(2L);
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

    private byte[] extractEntry(byte[] pack, int index, int fieldSize) {
        int position = 0;
        int start = 0;
        int length = 0;
        // The entry count is always 2 bytes, whatever fieldSize is. If index is not below the
        // count, start and length stay 0 and an empty array comes back.
        int entryCount = readValue(2, pack, 0);
        position += 2;
        for (int entry = 0; entry < entryCount; entry++) {
            if (index == entry) {
                start = readValue(fieldSize, pack, position);
                length = readValue(fieldSize, pack, position + fieldSize);
                break;
            }
            position += fieldSize * 2;
        }
        byte[] result = new byte[length];
        System.arraycopy(pack, start, result, 0, length);
        System.gc();
        return result;
    }

    private static byte valueForType(int type) {
        if (type == 2) {
            return 2;
        }
        return 1;
    }

    private static void addMatchBonus() {
        int won = 0;
        int lost = 0;
        for (int set = 0; set < byteState[4383]; set++) {
            // Only entries where the 4397 side is strictly ahead count toward either total.
            if (byteState[4397 + set] > byteState[4409 + set]) {
                won += byteState[4397 + set];
                lost += byteState[4409 + set];
            }
        }
        // The last term is (4 - byteState[4383]) * 5. Example: byteState[4383] is 2 with entries 6
        // against 3 and 6 against 4. That gives won 12 and lost 7, so 5 + 10 adds 15.
        intState[22] += won - lost + (2 - (byteState[4383] - 2)) * 5;
    }

    private static boolean isInsideCourt(int x, int y) {
        int maxY;
        int minX;
        int maxX;
        if ((intState[21] & 1) != 0) {
            maxY = 323584;
            if (byteState[4387] == 0) {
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
        // intState[21] bit 0 set, x covers only one half, chosen by byteState[4387].
        if (minX < x && x < maxX && 0 < y && y < maxY) {
            return true;
        }
        return false;
    }

    private void initDefaultSettings() {
        // Byte.parseByte throws NumberFormatException when the Language property is absent or not
        // a number.
        byteState[4368] = Byte.parseByte(midlet.getAppProperty("Language"));
        byteState[4364] = 1;
        byteState[4365] = 1;
        byteState[4366] = 1;
        byteState[4367] = 3;
        saveRecord(recordIds[1], byteState, 4360, 13);
        byteState[4372] = byteState[4365];
        byteState[4373] = 1;
        byteState[4374] = 3;
        byteState[4376] = 3;
        byteState[4377] = 3;
        byteState[4375] = 3;
        saveRecord(recordIds[4], byteState, 4372, 6);
        createTournament();
        byte[] bs = new byte[12];
        intState[20] = 1;
        // Stores intState[20] big-endian in bytes 8..11. Bytes 0..7 stay zero.
        bs[8] = (byte) ((intState[20] & ~0xffffff) >> 24);
        bs[9] = (byte) ((intState[20] & 0xff0000) >> 16);
        bs[10] = (byte) ((intState[20] & 0xff00) >> 8);
        bs[11] = (byte) (intState[20] & 0xff);
        saveRecord(recordIds[2], bs, 0, 12);
        System.gc();
    }

    private void createTournament() {
        byte[] bs = new byte[18];
        int type = Math.abs(random.nextInt()) % 3 + 1;
        bs[0] = byteState[4365];
        bs[1] = valueForType(bs[0]);
        // Types rotate through 1, 2, 3 across bs[2], bs[4] and bs[6]. Example: a start of 2 gives
        // 2, 3, 1. The odd bytes after each hold valueForType of that type.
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
            bs[13 + slot] = (byte) (9 - (Math.abs(random.nextInt()) % 5 + 1));
        }
        bs[12] = byteState[4367];
        saveRecord(recordIds[5], bs, 0, 18);
    }

    private void updatePlayer(int side) {
        int base;
        if (side == 0) {
            base = 43;
        } else {
            base = 77;
        }
        // The 0xe bits of the flag word at base + 10 select the swinging update, the same test
        // chooseReturnSide uses.
        if ((intState[base + 10] & 0xe) != 0) {
            updateSwingingPlayer(side);
            return;
        }
        updateGroundedPlayer(side);
    }
}
