import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class TennisCanvas extends Canvas implements Runnable, PlayerListener {

    private static final int[] angleTable;
    private static final byte[] actionBytes;
    private static byte currentMode;
    private static final int[] angleTable2;
    private static final int[] fieldTable;
    private static final int[] scoreTable;
    private static int count;
    private static int lastEvent;
    private static int counter;
    private static final int[] breakpoints;
    private static boolean fallbackMode;
    private boolean paused;
    private static boolean actionPending;
    private Thread gameThread;
    private static Font font;
    private static Graphics graphics;
    private static Image[] images;
    private int activeState = 0;
    private static Random random;
    private static byte[] state;
    private static short[] positions;
    private static int[] flags;

    private static int getBallOffset(int side, boolean wide) {
        int base;
        if (side == 0) {
            base = 533;
        } else {
            base = 562;
        }
        int offset;
        if (wide) {
            offset = 6 * positions[base + 19];
        } else {
            offset = 6 * positions[base + 20];
        }
        return offset;
    }

    private static int computeAimAngle(int side) {
        int base;
        if (side == 0) {
            base = 533;
        } else {
            base = 562;
        }
        int angle;
        // The last flags[129], written by either path method and cleared by resetRound, lowers the
        // result by its magnitude.
        return angle = 38113 + fixedMultiply(fixedDivide(19057, 100), positions[base + 16]) - (flags[129] >= 0 ? flags[129] : -flags[129]);
    }

    private static void moveGraphicsTo(int targetX, int targetY) {
        // translate is relative, so subtracting the current translation sets an absolute origin.
        graphics.translate(targetX - graphics.getTranslateX(), targetY - graphics.getTranslateY());
    }

    private static void classifyHitZone(int side) {
        int base;
        if (side == 0) {
            base = 43;
        } else {
            base = 77;
        }
        // Order decides when several bits are set: 0x200000 beats all, then 0x212, 0x24, 0x448 and
        // 0x100980. With none of them set, state[4442] keeps its old value.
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

    private static void resetRound() {
        int first = 4417;
        int second = 4429;
        // The side numbered by state[4389] gets mirror flag 1 (state[4417] or state[4429]), and
        // the other gets 0.
        if (state[4389] == 1) {
            first = 4429;
            second = 4417;
        }
        state[first] = 0;
        state[second] = 1;
        int flagBase;
        int posBase;
        int stateBase;
        int otherFlagBase;
        int otherPosBase;
        int otherStateBase;
        // Side layouts: flags from 43 or 77, positions from 533 or 562, state from 4415 or 4427.
        // stateBase+2 is the mirror flag read by the path and validity methods.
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
        // Positions are written for one end, then flipped when state[4386] differs from
        // state[4389]. flags[115] flips with them, so it stays equal to the server's y.
        if (state[4386] != state[4389]) {
            flags[flagBase + 0] = -flags[flagBase + 0];
            flags[flagBase + 1] = -flags[flagBase + 1];
            flags[otherFlagBase + 0] = -flags[otherFlagBase + 0];
            flags[otherFlagBase + 1] = -flags[otherFlagBase + 1];
            flags[115] = -flags[115];
        }
        // state[4387] mirrors only the x values, after the end flip, so both flips can combine.
        if (state[4387] == 1) {
            flags[flagBase + 0] = -flags[flagBase + 0];
            flags[otherFlagBase + 0] = -flags[otherFlagBase + 0];
        }
        // Runs after both flips, so flags[114] lands 12288 to one side of the server's final x.
        // Which side depends on stateBase+1 and on whether the ends were swapped.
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
        positions[616] = 88;
        positions[617] = 109;
        // With the values just set, these come to 16 and 0.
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

    private static void decideOpponentShot() {
        int dx = flags[78];
        int dy = flags[44];
        int roll;
        // The roll is folded to 0..409599, so the thresholds in flags[93..99] are chances out of
        // 409600; 40960 would be 10%. Negating cannot overflow because the remainder is always
        // above -409600.
        if ((roll = random.nextInt() % 409600) < 0) {
            roll = -roll;
        }
        // Coordinates are negated for the mirrored side so the thresholds below only describe one
        // end.
        if (state[4429] == 1) {
            dx = -dx;
            dy = -dy;
        }
        if (dx >= -401408 && state[4414] == 0) {
            if (dy <= 401408) {
                if (roll <= flags[98]) {
                    flags[87] |= 0x800;
                    return;
                }
            } else if (dy >= 524288 && roll <= flags[99]) {
                flags[87] |= 0x100000;
                return;
            }
            if (roll > flags[94]) {
                flags[87] |= 0x200;
                return;
            }
            flags[87] |= 0x400;
        } else {
            if (dy <= 401408) {
                if (roll <= flags[95]) {
                    flags[87] |= 0x80;
                    return;
                }
            } else if (dy >= 524288 && roll <= flags[96]) {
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
     * Calls recordHit and advances state[4384] when the counter at slot-5+state[4384] equals the
     * target in state[4381]. Only targets 1, 2, 3 and 6 are recognised; any other value does
     * nothing.
     */
    private void checkRallyChain(int slot, int otherSlot) {
        if (state[4381] == 1) {
            if (state[slot - 5 + state[4384]] == 1) {
                recordHit(slot);
                state[4384]++;
            }
            return;
        }
        if (state[4381] == 3) {
            if (state[slot - 5 + state[4384]] == 3) {
                recordHit(slot);
                state[4384]++;
            }
            return;
        }
        if (state[4381] == 6) {
            if (state[slot - 5 + state[4384]] == 6) {
                recordHit(slot);
                state[4384]++;
            }
            return;
        }
        if (state[4381] == 2 && state[slot - 5 + state[4384]] == 2) {
            recordHit(slot);
            state[4384]++;
        }
    }

    private static void placeGraphicsAt(int targetX, int targetY) {
        graphics.translate(targetX - graphics.getTranslateX(), targetY - graphics.getTranslateY());
    }

    /**
     * Bit 0x20 of flags[7] forces the default 0x200 or 0x10. The two early returns leave flags[53]
     * untouched when neither bit 1 nor bit 0x800 is set.
     */
    private static void classifyPlayerShot() {
        int dx = flags[44];
        if (state[4417] == 1) {
            dx = -dx;
        }
        if (dx >= -401408) {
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
            if ((flags[7] & 0x80) != 0) {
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

    private static void chooseReturnShot() {
        int dx = flags[44];
        int dy = flags[78];
        int roll;
        // Same 0..409599 roll as decideOpponentShot, tested against flags[59..65]. Results go to
        // flags[53] instead of flags[87].
        if ((roll = random.nextInt() % 409600) < 0) {
            roll = -roll;
        }
        if (state[4417] == 1) {
            dx = -dx;
            dy = -dy;
        }
        if (dx >= -401408 && state[4414] == 0) {
            if (dy <= 401408) {
                if (roll <= flags[64]) {
                    flags[53] |= 0x800;
                    return;
                }
            } else if (dy >= 524288 && roll <= flags[65]) {
                flags[53] |= 0x100000;
                return;
            }
            if (roll > flags[60]) {
                flags[53] |= 0x200;
                return;
            }
            flags[53] |= 0x400;
        } else {
            if (dy <= 401408) {
                if (roll <= flags[61]) {
                    flags[53] |= 0x80;
                    return;
                }
            } else if (dy >= 524288 && roll <= flags[62]) {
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

    private void updateRallyState() {
        // Bit 0x40 of flags[21] skips scoring entirely. playerSide 0 swaps the pairs, so the point
        // goes to 4408 instead of 4396.
        int playerSide = 1;
        if ((flags[21] & 0x40) != 0) {
            return;
        }
        if ((flags[21] & 0x80) != 0) {
            if (state[4386] == 0) {
                playerSide = 0;
            }
        } else if ((flags[21] & 0x20) != 0) {
            if (flags[115] > 0 && state[4389] == 0 || flags[115] < 0 && state[4389] == 1) {
                playerSide = 0;
            }
        } else if (state[4414] < 0) {
            if ((flags[21] & 8) != 0 && state[4389] == 0 || (flags[21] & 0x10) != 0 && state[4389] == 1) {
                playerSide = 0;
            }
        } else if (state[4414] >= 2) {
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
        int slotA = 4396;
        int slotB = 4408;
        if (playerSide == 0) {
            slotA = 4408;
            slotB = 4396;
        }
        // 0x100 marks deuce: advantage has to be won before the game
        if ((flags[21] & 0x100) != 0) {
            // Inside deuce, 5 means advantage. A point for the side already on 5 wins the game. A
            // point against it drops both back to 3. Otherwise the winner goes to 5 and the loser
            // to 4. The stored history records the loser's 4 as 3.
            if (state[slotA] == 5) {
                if (state[4379] == 2) {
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
            // Both reaching 3 routes every later point through the advantage rules above.
            if (state[slotA] == 3 && state[slotB] == 3) {
                flags[21] |= 0x100;
            }
        }
        if ((flags[21] & 0x400) != 0) {
            checkRallyChain(slotA, slotB);
        }
        if (playerSide != 0) {
            startPlayer(4);
            return;
        }
        startPlayer(7);
    }

    private void buildCourtImage() {
        if ((state[4363] & 1) != 0) {
            releaseImage(3);
            loadImage(3, 0);
            return;
        }
        // Dropping the old image and collecting first lets its memory be reclaimed before the new
        // 216x220 image is created.
        images[3] = null;
        System.gc();
        images[3] = Image.createImage(216, 220);
        Graphics courtGraphics;
        (courtGraphics = images[3].getGraphics()).setClip(0, 0, 216, 220);
        courtGraphics.drawImage(images[2], 0, 0, 20);
        if (state[4388] == 0) {
            // Drawing at a negative offset under a clip copies part of images[2]. Here its region
            // from x 216, y 46 lands at (8, 72); the other branch moves x 216, y 0 to (181, 72).
            // Anchor 20 is TOP | LEFT.
            courtGraphics.setClip(8, 72, 19, 46);
            courtGraphics.drawImage(images[2], -208, 26, 20);
        } else {
            courtGraphics.setClip(181, 72, 19, 43);
            courtGraphics.drawImage(images[2], -35, 72, 20);
        }
        courtGraphics.setClip(0, 0, 176, 220);
    }

    /**
     * Counts one more at slot-6 and swaps flag 0x400 for 0x800. It sets 0x1000 once that count is
     * a majority of state[4382]: 1 of 1, 2 of 3 or 3 of 5. Other values of state[4382] never set
     * 0x1000.
     */
    private static void recordHit(int slot) {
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
     * fails when dx is at least -401408 while bit 0x400 of flags[7] is set.
     */
    private static boolean isShotValid(int side) {
        int stateBase;
        if (side == 0) {
            stateBase = 4415;
        } else {
            stateBase = 4427;
        }
        int dx = flags[44];
        int dy = flags[115];
        int target = flags[118];
        if (state[stateBase + 2] == 1) {
            dx = -dx;
            dy = -dy;
            target = -target;
        }
        if (target - dy <= 0) {
            return false;
        }
        if (dx >= -401408 && (flags[7] & 0x400) != 0) {
            return false;
        }
        return true;
    }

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
        int power = computePower(side);
        int spinX = 0;
        int spinY = 0;
        if ((flags[base + 10] & 0x200000) == 0) {
            if ((flags[base + 10] & 0x20) != 0) {
                spinX = computeSpeed(side, true);
                // 3686 is about 0.9 of 4096, so each spin option costs power. Both options
                // together apply the cut twice.
                power = fixedMultiply(power, 3686);
            }
            if ((flags[base + 10] & 0x40) != 0 || (flags[base + 10] & 0x400) != 0) {
                spinY = computeSpeed(side, false);
                power = fixedMultiply(power, 3686);
            }
        }
        int pad1 = 0;
        int pad2 = 0;
        int pad3 = 0;
        int slot = state[stateBase + 11];
        // Slots run 1..9, and 10 - slot keeps them in that range. A 0 would index before
        // angleTable2.
        if (state[stateBase + 2] == 1) {
            slot = 10 - slot;
        }
        int targetX = angleTable2[(slot - 1) * 2 + 0];
        int targetY = angleTable2[(slot - 1) * 2 + 1];
        // Everything below is computed in the unmirrored frame and turned back at the end.
        if (state[stateBase + 2] == 1) {
            px = -px;
            py = -py;
            ox = -ox;
            oy = -oy;
        }
        int dxT = targetX - px;
        int dyT = targetY - py;
        int distSq;
        int dist = sqrt(distSq = fixedMultiply(dxT, dxT) + fixedMultiply(dyT, dyT));
        int angle = arcTangent(fixedDivide(dyT, dist), dxT);
        int margin = computeRacketY(side);
        // Keep the shot angle within the allowed cone, relative to the opponent when flagged
        if ((flags[21] & 1) != 0) {
            int dx2 = ox - px;
            int dy2 = oy - py;
            int distSq2;
            int angle2;
            // offset is the angle toward the other player minus a quarter turn (1024 of 4096).
            // That centres the allowed band, 2048 - 2*margin wide, on the opponent's direction.
            int offset = (angle2 = arcTangent(fixedDivide(dy2, sqrt(distSq2 = fixedMultiply(dx2, dx2) + fixedMultiply(dy2, dy2))), dx2)) - 1024;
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
        int limit = computeRacketX(side);
        if (dist > limit) {
            dist = limit;
        }
        int retry = 0;
        int turn;
        int vx;
        int vy;
        int curveX;
        int curveY;
        // Simulate the flight; if the ball lands too low, retry once with reduced power
        do {
            int adjust = 0;
            int spinMag;
            int lift;
            // Without sideways spin, lift is simply dist / power. Otherwise it comes from a
            // quadratic in lift squared, and the aim turns by the resulting drift angle, mirrored
            // when stateBase+1 is 2.
            if ((spinMag = fixedMultiply(spinY, spinY) >> 2) == 0) {
                lift = fixedDivide(dist, power);
            } else {
                int powerSq = fixedMultiply(power, power);
                int distSqNeg = -fixedMultiply(dist, dist);
                int inner;
                lift = sqrt(inner = fixedDivide(-powerSq + sqrt(fixedMultiply(powerSq, powerSq) - (fixedMultiply(spinMag, distSqNeg) << 2)), spinMag << 1));
                int spinTerm = fixedMultiply(spinY, fixedMultiply(lift, lift)) >> 1;
                int rLift = fixedMultiply(power, lift);
                adjust = arcTangent(fixedDivide(spinTerm, sqrt(fixedMultiply(spinTerm, spinTerm) + fixedMultiply(rLift, rLift))), rLift);
                if (state[stateBase + 1] == 2) {
                    adjust = -adjust;
                }
            }
            turn = angle - adjust;
            flags[126] = -633 - spinX;
            int ballAccel = -fixedDivide(flags[116] + (fixedMultiply(flags[126], fixedMultiply(lift, lift)) >> 1), lift);
            vx = fixedMultiply(power, cosine(turn));
            vy = fixedMultiply(power, sine(turn));
            int turnOpp = turn + 1024;
            if (state[stateBase + 1] == 2) {
                curveX = -fixedMultiply(spinY, cosine(turnOpp));
                curveY = -fixedMultiply(spinY, sine(turnOpp));
            } else {
                curveX = fixedMultiply(spinY, cosine(turnOpp));
                curveY = fixedMultiply(spinY, sine(turnOpp));
            }
            flags[129] = ballAccel;
            int floorY = -py;
            int sumY = 0;
            int posY = flags[116];
            int velY = vy;
            int accY = ballAccel;
            int prevSumY;
            int prevPosY;
            // Steps the flight one tick at a time: velY bends by curveY, and the vertical rate
            // changes by flags[126] each tick. The loop ends only once the summed velY reaches
            // floorY, so velY must keep that sum rising in the unmirrored frame.
            do {
                prevSumY = sumY;
                prevPosY = posY;
                velY += curveY;
                accY += flags[126];
                sumY += velY;
                posY += accY;
            } while (sumY < floorY);
            int slope;
            int landY;
            // Linear interpolation between the last two steps gives the height where the summed
            // travel meets floorY. The divisor is the final velY, which is positive because that
            // step carried the sum past floorY. Below 40960 the shot is redone once with power
            // times 2457 (about 0.6 of 4096). A second low result breaks out and keeps the reduced
            // power.
            if ((landY = fixedMultiply(slope = fixedDivide(posY - prevPosY, sumY - prevSumY), floorY - prevSumY) + prevPosY) < 40960) {
                if (retry != 0) {
                    break;
                }
                retry = 1;
                vx = fixedMultiply(power = fixedMultiply(power, 2457), cosine(turn));
                vy = fixedMultiply(power, sine(turn));
            } else {
                retry = 0;
            }
        } while (retry != 0);
        // Undoes the mirror: velocities and curve change sign, and turn moves half a turn (2048),
        // wrapped when above 4096.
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
        flags[122] = spinX;
        flags[123] = spinY;
        flags[124] = curveX;
        flags[125] = curveY;
    }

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
        int aim = computeAimAngle(side);
        int spinX = 0;
        int spinY = 0;
        if ((flags[base + 10] & 4) != 0) {
            spinX = getBallOffset(side, true);
        }
        if ((flags[base + 10] & 8) != 0) {
            spinY = getBallOffset(side, false);
            aim = fixedMultiply(aim, 3686);
        }
        int pad1 = 0;
        int pad2 = 0;
        int pad3 = 0;
        int slot = state[stateBase + 11];
        if (state[4387] == 1) {
            // Swaps the outer columns of the 1..9 slots: for example, 4 becomes 6 and 9 becomes 7,
            // while 2, 5 and 8 stay. targetX is negated further down to match.
            if (slot % 3 == 1) {
                slot += 2;
            } else if (slot % 3 == 0) {
                slot -= 2;
            }
        }
        if (state[stateBase + 2] == 1) {
            slot = 10 - slot;
        }
        int targetX = fieldTable[(slot - 1) * 2 + 0];
        int targetY = fieldTable[(slot - 1) * 2 + 1];
        if (state[stateBase + 2] == 1) {
            px = -px;
            py = -py;
        }
        if (state[4387] == 1) {
            targetX = -targetX;
        }
        int dxT = targetX - px;
        int dyT = targetY - py;
        int distSq;
        int dist = sqrt(distSq = fixedMultiply(dxT, dxT) + fixedMultiply(dyT, dyT));
        int angle = arcTangent(fixedDivide(dyT, dist), dxT);
        int curveAdj = arcTangent(fixedDivide(fixedMultiply(dist, spinY), fixedMultiply(aim, aim)), 1) >> 1;
        if (state[stateBase + 1] == 2) {
            curveAdj = -curveAdj;
        }
        int turn = angle - curveAdj;
        int reach = fixedDivide(dist, fixedMultiply(aim, cosine(curveAdj)));
        flags[126] = -633 - spinX;
        int ballAccel = fixedDivide(-flags[116] - (fixedMultiply(flags[126], fixedMultiply(reach, reach)) >> 1), reach);
        int vx = fixedMultiply(aim, cosine(turn));
        int vy = fixedMultiply(aim, sine(turn));
        int turnOpp = angle + 1024;
        if (state[stateBase + 1] == 2 && (turnOpp = angle - 1024) < 0) {
            turnOpp = 4096 + turnOpp;
        }
        int spinVx = fixedMultiply(spinY, cosine(turnOpp));
        int spinVy = fixedMultiply(spinY, sine(turnOpp));
        flags[129] = ballAccel;
        int floorY = -py;
        int sumY = 0;
        int posY = flags[116];
        int velY = vy;
        int accY = ballAccel;
        int pad4 = 0;
        int pad5 = 0;
        int prevSumY;
        int prevPosY;
        do {
            prevSumY = sumY;
            prevPosY = posY;
            velY += spinVy;
            accY += flags[126];
            sumY += velY;
            posY += accY;
        } while (sumY < floorY);
        int slope;
        int landY;
        // A serve landing too low gets its speed reduced
        if ((landY = fixedMultiply(slope = fixedDivide(posY - prevPosY, sumY - prevSumY), floorY - prevSumY) + prevPosY) < 40960) {
            // 3276 is about 0.8 of 4096. Unlike a return, a serve is not checked a second time.
            vx = fixedMultiply(aim = fixedMultiply(aim, 3276), cosine(turn));
            vy = fixedMultiply(aim, sine(turn));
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
        flags[120] = aim;
        flags[121] = turn;
        flags[127] = vx;
        flags[128] = vy;
        flags[122] = spinX;
        flags[123] = spinY;
        flags[124] = spinVx;
        flags[125] = spinVy;
    }

    public final void showNotify() {
        flags[2] |= 0x80000;
        activeState = 0;
    }

    // Copies a slice of the first saved record; null if the store cannot be read
    private static byte[] loadRecordBytes(int offset, int length) {
        byte[] data = null;
        try {
            RecordStore store;
            // If the store is new or has no record 1, getRecord throws and null comes back. A
            // record shorter than offset + length fails in the copy after data exists, so a
            // zero-filled array is returned instead.
            byte[] record = (store = RecordStore.openRecordStore("Tennis-VenusC3", true)).getRecord(1);
            data = new byte[length];
            System.arraycopy(record, offset, data, 0, length);
            store.closeRecordStore();
            System.gc();
            return data;
        } catch (Exception ex) {
            return data;
        }
    }
}
