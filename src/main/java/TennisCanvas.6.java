import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Main game canvas: ball and player physics, stroke selection, fixed-point math helpers,
// the frame loop and painting.
public final class TennisCanvas extends Canvas implements Runnable, PlayerListener {
	private static final int[] layoutTable;
	private static final byte[] byteTable;
	private static final short[] shortConstants;
	private static byte lastKey;
	private static final int[] angleTable;
	private static final int[] cosTable;
	private static final int[] cosTableNeg;
	private static final int[] hitTable;
	private static final int[] angleTable2;
	private static int lastEvent;
	private static int counter;
	private static int[] arrowLevels;
	private static byte mode;
	private static final int[] colorTable;
	private static final int[] offsetTable;
	private static final int[] sizeTable;
	private boolean paused;
	private static boolean actionPending;
	private static Font font;
	private static Graphics graphics;
	private int activeState = 0;
	private static int currentKeys;
	private static Random random;
	private static int[] resourceIds;
	private static String[] strings;
	private static byte[] state;
	private static short[] shortTable;
	private static int[] flags;
	private static long[] longBuffer;

	private void showExhibition() {
		if (state[4379] == 1) {
			state[4415] = state[4365];
			state[4416] = state[4366];
			state[4417] = state[4367];
			state[4427] = state[4373];
			state[4428] = lookupPlayerTrait(state[4373]);
			state[4380] = state[4367];
			state[4440] = (byte) (9 - state[4374]);
			state[4381] = state[4376];
			state[4382] = state[4377];
			counter++;
			byte diffData[] = extractResource(loadResource("diffexhibition.dat", state[4415] - 1, 2), 4, 2);
			counter++;
			readArrays(diffData, 1, 0, 546, 32);
			counter++;
			diffData = extractResource(loadResource("diffexhibition.dat", state[4427] - 1, 2), state[4374] - 1, 2);
			readArrays(diffData, 1, 0, 575, 32);
			byte exhibitionData[] = readResource("exhibition.dat");
			counter++;
			byte data[] = extractResource(exhibitionData, state[4415] - 1, 2);
			readArrays(data, 3, 0, 54, 80);
			counter++;
			data = extractResource(exhibitionData, state[4427] - 1, 2);
			readArrays(data, 3, 0, 88, 80);
			counter++;
			data = loadResource("court.dat", state[4380] - 1, 2);
			readArrays(data, 3, 0, 23, 16);
			counter++;
			// Pushes state 16 onto the state stack, where state[8] is the top index.
			state[9 + ++state[8]] = 16;
			return;
		}
		if (state[4379] == 2) {
			counter++;
			try {
				byte record[] = loadRecordBytes(resourceIds[5], 18);
				state[4415] = record[0];
				state[4416] = record[1];
				// The record holds two bytes per state[4385] value, starting at byte 2.
				state[4427] = record[2 + (state[4385] - 1) * 2];
				counter++;
				state[4428] = record[3 + (state[4385] - 1) * 2];
				state[4380] = record[12];
				state[4440] = record[13 + (state[4385] - 1)];
				counter++;
				byte data[] = extractResource(loadResource("diffexhibition.dat", state[4415] - 1, 2), 4, 2);
				readArrays(data, 1, 0, 546, 32);
				counter++;
				data = extractResource(loadResource("diffexhibition.dat", state[4427] - 1, 2), state[4374] - 1, 2);
				readArrays(data, 1, 0, 575, 32);
				byte exhibitionData[] = readResource("exhibition.dat");
				counter++;
				data = extractResource(exhibitionData, state[4415] - 1, 2);
				readArrays(data, 3, 0, 54, 80);
				counter++;
				data = extractResource(exhibitionData, state[4427] - 1, 2);
				readArrays(data, 3, 0, 88, 80);
				counter++;
				data = loadResource("court.dat", state[4380] - 1, 2);
				readArrays(data, 3, 0, 23, 16);
				counter++;
				releaseImage(5);
				loadImage(5, state[4427] - 1);
				counter++;
				state[4381] = 2;
				state[4382] = 1;
				state[9 + ++state[8]] = 17;
			} catch (Exception exception) {
				// On failure only the message is kept, and no state is pushed.
				strings[0] = exception.getMessage();
			}
		}
	}

	// Reverse lookup in the sine table; angles are 12-bit (4096 = full turn).
	private static int arcTangent(int value, int sign) {
		int clamped;
		if ((clamped = value >> 0) < -4096)
			clamped = -4096;
		// Index 72 is angle 1024 (8 + 1024/16); the scan walks the falling half of the table from
		// there.
		int index = 72;
		for (; shortTable[index] > clamped; index++);
		index--;
		// Fraction in 1/16 steps between the two bracketing entries, added to (index - 8) * 16 to
		// rebuild a 12-bit angle.
		int fraction = (clamped - shortTable[index] << 4) / (shortTable[index + 1] - shortTable[index]);
		int angle = fraction + (index - 8 << 4);
		if (sign >= 0)
			angle = 6144 - angle & 0xfff;
		return angle;
	}

	private static int cosine(int angle) {
		// Adding 1024 (a quarter turn) and masking turns sine into cosine.
		return sine(angle + 1024 & 0xfff);
	}

	private static int fixedDivide(int dividend, int divisor) {
		// Result is in 12-bit fixed point (4096 = 1.0); widening to long keeps the shifted
		// dividend from overflowing. fixedDivide(8192, 409600) gives 81, i.e. 81.92 truncated.
		return (int) (((long) dividend << 12) / divisor);
	}

	// Interpolates between the 16-step entries of the sine table.
	private static int sine(int angle) {
		// The angle must already be in 0..4095; at 4095 the next entry read is shortTable[264].
		// Example: 1030 reads entries 72 and 73 and adds 6/16 of their difference.
		int base = shortTable[8 + (angle >> 4) + 0];
		int value = base + ((angle & 0xf) * (shortTable[8 + (angle >> 4) + 1] - base) >> 4);
		return value << 0;
	}

	// Fixed-point square root by Newton iteration.
	private static int sqrt(int n) {
		long value = n;
		// Starting at n itself, in 12-bit fixed point, keeps the first estimate at or above the
		// root, so the estimates only fall.
		long estimate = value << 12;
		if (n == 0)
			return 0;
		long previous;
		do {
			previous = estimate;
		} while ((estimate = estimate + (value << 12) / previous >> 1) < previous);
		return (int) previous;
	}

	private void updateBall(boolean flag) {
		// The old position is saved first, then velocity gains acceleration, then position gains
		// velocity.
		flags[117] = flags[114];
		flags[118] = flags[115];
		flags[119] = flags[116];
		flags[127] += flags[124];
		flags[128] += flags[125];
		flags[114] += flags[127];
		flags[115] += flags[128];
		flags[129] += flags[126];
		flags[116] += flags[129];
		reflectBall(flag);
		advanceBall(flag);
		adjustBallPath(flag);
		// Limits are integer units in 12-bit fixed point: 868352 = 212 << 12, -983040 = -240 <<
		// 12, 458752 = 112 << 12. Multiplying by 2048 halves a value.
		if (flags[115] >= 868352) {
			flags[115] = 868352;
			flags[127] = fixedMultiply(flags[127], 2048);
			flags[125] = 0;
			flags[128] = -fixedMultiply(flags[128], 2048);
			flags[125] = -fixedMultiply(flags[125], 2048);
			state[4443] = -2;
			state[4414] = 2;
			state[4359] = 1;
		}
		if (flags[115] <= -983040) {
			flags[115] = -983040;
			flags[127] = fixedMultiply(flags[124], 2048);
			flags[124] = 0;
			flags[128] = -fixedMultiply(flags[128], 2048);
			flags[125] = -fixedMultiply(flags[125], 2048);
			state[4443] = -2;
			state[4414] = 2;
			state[4359] = 1;
		}
		int side = 1;
		if (flags[114] < 0)
			side = -1;
		if (side * flags[114] >= 458752) {
			flags[114] = (side * 112) << 12;
			flags[124] = 0;
			flags[127] = 0;
			flags[125] = 0;
			flags[128] = 0;
			state[4443] = -2;
			state[4414] = 2;
			state[4359] = 1;
		}
		// Ends the point only when the current state on the stack is 14; that state is then
		// popped.
		if (flag && (state[4414] >= 2 || state[4414] < 0) && state[9 + state[8]] == 14) {
			flags[1] = flags[1] | 0x1000;
			flags[1] = flags[1] | 8;
			state[8]--;
		}
	}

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
		// 409600 is 100 << 12, so fixedDivide(8192, 409600) is 8192/100 per stat point, with the
		// stat shifted into fixed point.
		speed = 4096 + fixedMultiply(fixedDivide(8192, 409600), shortTable[statsBase + 25] << 12);
		int acceleration;
		acceleration = 256 + fixedMultiply(fixedDivide(896, 409600), shortTable[statsBase + 26] << 12);
		// Speed can grow by at most acceleration per frame.
		int maxSpeed = flags[flagBase + 6] + acceleration;
		int brakeFactor;
		brakeFactor = 256 + fixedMultiply(fixedDivide(speed >> 1, 409600), shortTable[statsBase + 27] << 12);
		int braking = fixedMultiply(brakeFactor, flags[26]);
		if (state[stateBase + 2] == 1)
			if ((facing += 2048) >= 4096)
				facing -= 4096;
		// Each direction bit selects a heading; turning while moving sets the braking bit 0x100.
		if ((shortTable[statsBase + 12] & 1) != 0) {
			direction = 1024;
			if (flags[flagBase + 6] != 0 && facing != 1024 && facing != 512 && facing != 1536)
				shortTable[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 5)
				state[stateBase + 4] = 5;
		} else if ((shortTable[statsBase + 12] & 2) != 0) {
			direction = 3072;
			if (flags[flagBase + 6] != 0 && facing != 3072 && facing != 2560 && facing != 3584)
				shortTable[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 5)
				state[stateBase + 4] = 5;
		} else if ((shortTable[statsBase + 12] & 4) != 0) {
			direction = 2048;
			if (flags[flagBase + 6] != 0 && facing != 2048 && facing != 1536 && facing != 2560)
				shortTable[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 7)
				state[stateBase + 4] = 7;
		} else if ((shortTable[statsBase + 12] & 8) != 0) {
			direction = 0;
			if (flags[flagBase + 6] != 0 && facing != 0 && facing != 512 && facing != 3584)
				shortTable[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 9)
				state[stateBase + 4] = 9;
		} else if ((shortTable[statsBase + 12] & 0x10) != 0) {
			direction = 1536;
			if (flags[flagBase + 6] != 0 && facing != 1536 && facing != 1024 && facing != 2048)
				shortTable[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 7)
				state[stateBase + 4] = 7;
		} else if ((shortTable[statsBase + 12] & 0x20) != 0) {
			direction = 512;
			if (flags[flagBase + 6] != 0 && facing != 512 && facing != 0 && facing != 1024)
				shortTable[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 9)
				state[stateBase + 4] = 9;
		} else if ((shortTable[statsBase + 12] & 0x40) != 0) {
			direction = 2560;
			if (flags[flagBase + 6] != 0 && facing != 2560 && facing != 2048 && facing != 3072)
				shortTable[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 7)
				state[stateBase + 4] = 7;
		} else if ((shortTable[statsBase + 12] & 0x80) != 0) {
			direction = 3584;
			if (flags[flagBase + 6] != 0 && facing != 3584 && facing != 3072 && facing != 4096)
				shortTable[statsBase + 12] |= 0x100;
			else if (state[stateBase + 3] != 9)
				state[stateBase + 4] = 9;
		} else if (flags[flagBase + 6] != 0 && (shortTable[statsBase + 12] & 0x100) == 0)
			shortTable[statsBase + 12] |= 0x100;
		else
			speed = 0;
		if ((shortTable[statsBase + 12] & 0x100) != 0) {
			if (facing != 1024 && facing != 3072) {
				if (facing != 0 && facing != 512 && facing != 3584) {
					// An animation request goes into stateBase + 4 only when it differs from the
					// one in stateBase + 3.
					if (state[stateBase + 3] != 8)
						state[stateBase + 4] = 8;
				} else if (state[stateBase + 3] != 10)
					state[stateBase + 4] = 10;
			} else if (state[stateBase + 3] != 6)
				state[stateBase + 4] = 6;
			// While braking, speed falls by braking each frame along the old facing and stops at
			// 0.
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
		flags[flagBase + 7] = fixedMultiply(flags[flagBase + 6], cosine(flags[flagBase + 4]));
		flags[flagBase + 8] = fixedMultiply(flags[flagBase + 6], sine(flags[flagBase + 4]));
	}

	private void resetPoint() {
		if ((flags[21] & 0x200) != 0) {
			if (state[4387] == 0)
				state[4387] = 1;
			else
				state[4387] = 0;
		} else {
			if ((flags[21] & 0x400) != 0) {
				state[4387] = 0;
				// -257 clears bit 0x100.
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
			if (state[4383] % 2 == 1) {
				state[4388] ^= 1;
				buildCourtImage();
			}
		}
		state[4414] = 0;
		flags[17] = 0;
		flags[21] |= 1;
		// -191 clears bits 0x02..0x20 and 0x80, and -3585 clears 0x200..0x800. This must happen
		// before bit 8 or 0x10 is set below.
		flags[21] &= -191;
		flags[21] &= -3585;
		if (state[4386] == 0)
			flags[21] |= 8;
		else
			flags[21] |= 0x10;
		state[5] = 15;
		resetRound();
	}

	public final void paint(Graphics g) {
		// The first paint only captures the Graphics and sets the font; nothing is drawn that
		// time.
		if (graphics == null) {
			graphics = g;
			loadFont();
			graphics.setFont(font);
			return;
		}
		placeGraphicsAt(shortTable[2], shortTable[3]);
		try {
			paintState();
		} catch (Throwable throwable) {
		}
		graphics.setColor(0);
		moveGraphicsTo(0, 0);
		graphics.setClip(0, 0, shortTable[0], shortTable[1]);
		// Black out the borders around the 176x220 play area.
		if (shortTable[2] > 0) {
			graphics.fillRect(0, 0, shortTable[2], shortTable[1]);
			graphics.fillRect(176 + shortTable[2], 0, shortTable[2], shortTable[1]);
		}
		if (shortTable[3] > 0) {
			graphics.fillRect(0, 0, shortTable[0], shortTable[3]);
			graphics.fillRect(0, 220 + shortTable[3], shortTable[0], shortTable[1] - 220);
		}
		if (actionPending)
			drawOverlay();
		// This frame's flags[2] bits are kept in flags[3], then cleared for the next frame.
		flags[3] = flags[2];
		flags[2] = 0;
	}

	public final void playerUpdate(Player player, String s, Object obj) {
		// Restarts playback at end of media only while state 12 is current.
		if ("endOfMedia".equals(s))
			if (state[9 + state[8]] == 12)
				try {
					startPlayer(state[4357]);
				} catch (Exception exception) {
				}
	}

	private static void updateServeTiming() {
		int targetY;
		int ballY;
		int previousY;
		int velocityY;

		targetY = flags[44];
		ballY = flags[115];
		previousY = flags[118];
		velocityY = flags[128];
		if (state[4417] == 1) {
			targetY = -targetY;
			ballY = -ballY;
			previousY = -previousY;
			velocityY = -velocityY;
		}
		// Acts only while the ball moves toward the target and has not yet passed it. velocityY <
		// 0 makes the loop end.
		if (previousY - ballY > 0 && ballY >= targetY && velocityY < 0) {
			int steps = 0;
			do {
				ballY += velocityY;
				steps++;
			} while (ballY > targetY);
			// flags[75] is set once, and only when the target is under 5 frames away.
			if (steps < 5 && flags[75] == 0)
				flags[75] = flags[74] + steps - 2;
			return;
		}
	}

	private static void selectStrokeType() {
		// The first matching bit wins, and 5 is used when none match.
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

	private static void chooseShotType() {
		int playerX = flags[43];
		int opponentX = flags[77];
		int opponentY = flags[78];

		int roll;
		// roll is 0..409599, so flags[57] and flags[58] act as percentages in 12-bit fixed point.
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
				// 401408 = 98 << 12 and 524288 = 128 << 12. Between the two, no special stroke is
				// chosen and the default applies.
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

	private static int computeRacketY(int player) {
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
			result = 963 - (fixedMultiply(fixedDivide(120, 100), shortTable[statsBase + 22]));
		// If both bit groups are set, the second formula wins; with neither, 0 is returned.
		if ((flags[flagBase + 10] & 0x100e00) != 0)
			result = 868 - (fixedMultiply(fixedDivide(-77, 100), shortTable[statsBase + 22]));
		return result;
	}

	private static int computeRacketX(int player) {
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
			result = 917504 + (fixedMultiply(fixedDivide(286720, 100), shortTable[statsBase + 23]));
		if ((flags[flagBase + 10] & 0x100e00) != 0)
			result = 921600 + (fixedMultiply(fixedDivide(-299008, 100), shortTable[statsBase + 23]));
		return result;
	}

	private static int computeSpeed(int player, boolean flag) {
		int statsBase;

		if (player == 0)
			statsBase = 533;
		else
			statsBase = 562;
		int speed;
		if (flag)
			speed = 5 * shortTable[statsBase + 19];
		else
			speed = 5 * shortTable[statsBase + 20];
		return speed;
	}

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
			power = 38113 + fixedMultiply(fixedDivide(19057, 100), shortTable[statsBase + 16]);
		else if ((flags[flagBase + 10] & 0x1f0) != 0) {
			factor = fixedDivide(10334, 100);
			if ((flags[flagBase + 10] & 0x400000) != 0) {
				if (state[stateBase + 1] == 1)
					power = 27779 + fixedMultiply(factor, shortTable[statsBase + 14]);
				else
					power = 27779 + fixedMultiply(factor, shortTable[statsBase + 15]);
			} else if (state[stateBase + 1] == 1)
				power = 27779 + fixedMultiply(factor, shortTable[statsBase + 15]);
			else
				power = 27779 + fixedMultiply(factor, shortTable[statsBase + 14]);
			// Multipliers in 12-bit fixed point: 3891 ≈ 0.95, 3276 ≈ 0.8, 2457 ≈ 0.6, 3072 = 0.75.
			if ((flags[flagBase + 10] & 0x20) != 0)
				power = fixedMultiply(power, 3891);
			if ((flags[flagBase + 10] & 0x40) != 0)
				power = fixedMultiply(power, 3276);
			if ((flags[flagBase + 10] & 0x80) != 0)
				power = fixedMultiply(power, 2457);
			else if ((flags[flagBase + 10] & 0x100) != 0)
				power = fixedMultiply(power, 2457);
			else if ((flags[flagBase + 10] & 0x1000000) != 0)
				power = fixedMultiply(power, 3072);
		} else if ((flags[flagBase + 10] & 0x100e00) != 0) {
			power = flags[120];
			if ((flags[flagBase + 10] & 0x400) != 0)
				power = fixedMultiply(power, 3276);
			if ((flags[flagBase + 10] & 0x800) != 0)
				power = fixedMultiply(power, 2457);
			else if ((flags[flagBase + 10] & 0x100000) != 0)
				power = fixedMultiply(power, 2457);
			else if ((flags[flagBase + 10] & 0x1000000) != 0)
				power = fixedMultiply(power, 3072);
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

	public final void run() {
		long frameEnd;
		while (!paused) {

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
			longBuffer[0] = frameStart;
			flags[1] &= -17;
			currentKeys = getKeyMask();
			// Keys newly pressed this frame, plus held keys that repeat.
			flags[4] = (currentKeys ^ flags[6]) & currentKeys;
			// Held keys inside mask 62430 also count as pressed, so they repeat every frame.
			flags[4] |= (currentKeys & flags[6]) & 62430;
			flags[6] = currentKeys;
			flags[5] = 0;
			if ((flags[6] & 0x200000) != 0)
				activeState = clearBit(activeState, 21);
			else if ((flags[6] & 0x400000) != 0)
				activeState = clearBit(activeState, 22);
			computeDirectionFlags();
			if (state[9 + state[8]] != 14 && state[9 + state[8]] != 15) {
				updateMovement(2, 0, 8338, 16968);
				updateMovement(3, 1, 4110, 33664);
			}
			// A handler that sets bit 4 of flags[1] gets another pass in the same frame. Input is
			// cleared after the first pass, so keys act only once.
			do {
				flags[1] &= -5;
				shortTable[6] = 0;
				handleCommand(state[9 + state[8]]);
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

	private void saveGame() {
		// Record layout: byte 0 is state[4379], bytes 1..31 are state[4383..4413], then
		// flags[21..39] as big-endian ints, 32 + 19 * 4 = 108 bytes.
		byte data[] = new byte[32 + 19 * 4];
		data[0] = state[4379];
		System.arraycopy(state, 4383, data, 1, 31);
		for (int j = 0; j < 19; j++) {
			data[32 + j * 4 + 0] = (byte) ((flags[21 + j] & 0xff000000) >> 24);
			data[32 + j * 4 + 1] = (byte) ((flags[21 + j] & 0xff0000) >> 16);
			data[32 + j * 4 + 2] = (byte) ((flags[21 + j] & 0xff00) >> 8);
			data[32 + j * 4 + 3] = (byte) ((flags[21 + j] & 0xff) >> 0);
		}
		state[9 + state[8]] = 14;
		saveToStore(resourceIds[3], data, 0, 108);
		// state[5] is written as 0 in the stored copy and put back afterwards.
		byte savedValue = state[5];
		state[5] = 0;
		saveToStore(resourceIds[0], state, 5, 247);
		state[5] = savedValue;
		System.gc();
	}

	private static void clampCamera() {
		int shiftX = 0;
		int shiftY = 0;
		shortTable[620] = shortTable[618];
		shortTable[621] = shortTable[619];
		// Keeps shortTable[592] + shortTable[616] within 25..151. Example: a sum of 160 gives a
		// shift of -9.
		if (25 > shortTable[592] + shortTable[616])
			shiftX = 25 - (shortTable[592] + shortTable[616]);
		if (shortTable[592] + shortTable[616] > 151)
			shiftX = 151 - (shortTable[592] + shortTable[616]);
		if (0 > -shortTable[593] + shortTable[617])
			shiftY = 0 - (-shortTable[593] + shortTable[617]);
		if (-shortTable[593] + shortTable[617] > 48400)
			shiftY = 48400 - (-shortTable[593] + shortTable[617]);
		if (shiftX != 0) {
			shortTable[616] += shiftX;
			// shortTable[616] stays in 64..104, and any part of the shift clamped away is taken
			// back out of shiftX. shortTable[613] then ends up in 0..40.
			if (shortTable[616] < 64) {
				shiftX -= shortTable[616] - 64;
				shortTable[616] = 64;
			}
			if (shortTable[616] > 104) {
				shiftX -= shortTable[616] - 104;
				shortTable[616] = 104;
			}
			shortTable[613] = (short) (104 - shortTable[616]);
		}
		if (shiftY != 0) {
			shortTable[617] += shiftY;
			// Same for the vertical axis: shortTable[617] stays in 37..109, so shortTable[615] is
			// 0..72.
			if (shortTable[617] < 37) {
				shiftY -= shortTable[617] - 37;
				shortTable[617] = 37;
			}
			if (shortTable[617] > 109) {
				shiftY -= shortTable[617] - 109;
				shortTable[617] = 109;
			}
			shortTable[615] = (short) (109 - shortTable[617]);
		}
		shortTable[622] = (short) shiftX;
		shortTable[623] = (short) shiftY;
		// Any scroll sets bit 0x80000 of flags[2], carried into flags[3] by the next paint.
		if (shortTable[622] != 0 || shortTable[623] != 0)
			flags[2] |= 0x80000;
	}
}
