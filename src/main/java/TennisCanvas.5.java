import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class TennisCanvas extends Canvas
  implements Runnable, PlayerListener{

  private static final int[] constInts;
  private static final byte[] constBytes;
  private static final short[] constShorts;
  private static byte selectedByte;
  private static final int[] primaryInts;
  private static final int[] secondaryInts;
  private static final int[] tertiaryInts;
  private static final int[] extraInts;
  private static final int[] spareInts;
  private static int sharedInt;
  private static final int[] lookupInts;
  private static boolean sharedFlag;
  private static Font font;
  private static Graphics graphics;
  private static String[][] helpText;
  private static Image[] images;
  private static Image softkeyImg;

  // button scan bitmap
  private int activeState = 0;

  private static Player[] players;
  private static final String[] mimeTypes =  { "audio/x-wav", "audio/midi", "audio/mpeg", "appliaction/x-smaf" };
  // index into mimeTypes for each sound
  private static final short[] defaultScale =  { 1, 1, 1, 1, 1, 1, 1, 1 };
  private static String[] strings;
  private static byte[] state;
  private static short[] positions;
  private static int[] flags;

  // Soft key codes
  private static final int KEY_SOFT1 = -6;
  private static final int KEY_SOFT2 = -7;

  /**********************************************************************
  * Collision Detection
  */
  /**
  * Checks if the player's racket can reach the ball and executes the hit.
  * Player 0 uses the slot at flags[43], player 1 the slot at flags[77].
  */
  private void checkHit(int player)
  {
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

    // True only when the player's y line lies strictly between this step's and the previous step's
    // ball y.
    if (ballY < posY && posY < prevBallY) {
      // The reach window is 49152 either side of posX. A non-zero steer drops the limit on the
      // side the swing points to.
      if ((((steer == 0) && ((posX - 49152) <= ballX) && (ballX <= (posX + 49152))) ||
          ((steer < 0) && ((posX - 49152) <= ballX)) ||
          ((steer > 0) && (ballX <= (posX + 49152)))) &&
          (flags[116] < 139264)) {
        // At 2 or more it returns at once, leaving bit 0 of flags[base + 10] set.
        if (state[4414] < 2) {
          flags[115] = posY;
          flags[2] |= 256;

          // When mirrored, the 256 bit set just above is swapped for 512; -257 is ~256.
          if (state[stateBase + 2] == 1) {
            flags[115] = -flags[115];
            flags[2] &= -257;
            flags[2] |= 512;
          }

          state[4359] = 1;
          computeReturnPath(player);
          // Bit 0 moves to bit 1 (or, while state[4414] is 0, sets it to 2 and returns before the
          // swap below), and bit 1 moves to bit 2.
          if ((flags[21] & 0x1) != 0) {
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

          // Bits 8 and 16 of flags[21] alternate on every hit.
          if ((flags[21] & 0x8) != 0) {
            flags[21] &= -9;
            flags[21] |= 16;
          } else {
            flags[21] &= -17;
            flags[21] |= 8;
          }

          state[4443] = -3;
          state[4414] = 0;
          flags[otherBase + 10] = 0;
          classifyHitZone(player);
          sleepMillis(1L);

          if ((flags[base + 10] & 0x200000) != 0) {
            startPlayer(1);
          }
        } else {
          return;
        }
      } else {
        // Plain assignment clears every other bit in the player's word.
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
  private void hitBall(int player)
  {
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
    classifyHitZone(player);
    sleepMillis(1L);
  }

  /**
  * Intercepts the ball where its path crosses the receiving player's y-line
  * and, if that point lies within reach, redirects it with a small hop.
  */
  private static void adjustBallPath(boolean do_it)
  {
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

    // The direction test keeps the ball's motion consistent with the side it crosses from. A
    // crossing implies ballY != prevY, so the divide below has a non-zero divisor.
    boolean crossing =
        ((prevY > posY && posY > ballY && dy < 0) || (prevY < posY && posY < ballY && dy > 0));

    if (crossing && ((flags[base + 10] & 0x1) == 0) && ((ballX != prevX) || (ballY != prevY))) {
      int crossX = prevX + fixedMultiply(fixedDivide(ballX - prevX, ballY - prevY), posY - prevY);

      if ((posX - 12288 < crossX) && (crossX < (posX + 12288)) && (flags[116] <= 98304)) {
        int newX = crossX;
        // Puts the ball 8192 back on the side it came from.
        int newY = posY + ((dy < 0) ? 8192 : -8192);
        if ((flags[21] & 0x8) != 0) {
          newX  = -newX;
          newY  = -newY;
        }
        flags[114] = newX;
        flags[115] = newY;
        flags[127] = fixedMultiply(flags[127], 409);
        flags[128] = -fixedMultiply(flags[128], 409);
        flags[124]  = 0;
        flags[125] = 0;
        state[4443] = -2;

        if (do_it) {
          state[4414] = 2;
        }

        state[4359] = 1;
      }
    }
  }

  /**********************************************************************
  * Physics / Ball Movement
  */
  private static void addPoint()
  {
    // The first call sets bit 64 of flags[21]; a second call while bit 64 or 128 is set adds to
    // one side's counters and moves 64 to 128.
    if (state[9 + state[8]] == 14) {
      flags[1] |= 8;
      state[8]--;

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
    // Does nothing while the ball is above the ground.
    if (flags[116] > 0) {
      return;
    }
    int ballX = flags[114];
    int ballY = flags[115];
    int prevX = flags[117];
    int prevY = flags[118];

    // This uses bit 16 of flags[21] for mirroring, not bit 8 as in adjustBallPath.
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

    // A zero height change would divide by zero, so the current point is used as the landing
    // point.
    if (dz == 0) {
      landX   = ballX;
      landY   = ballY;
    } else {
      // Linear interpolation to height 0: prev + (delta / dz) * -prevZ.
      landX = prevX + fixedMultiply(fixedDivide(dx, dz), toGround);
      landY = prevY + fixedMultiply(fixedDivide(dy, dz), toGround);
    }

    // A score change happens only if the previous height was non-zero, so a ball lying on the
    // ground is not counted again.
    if (flags[119] != 0) {
      flags[2] |= 1024;
      state[4359] = 1;

      if (liveBall) {
        if (ballY < 0) {
          if ((flags[21] & 0x1) != 0) {
            addPoint();
          } else {
            state[4414] = -1;
          }
        }
        else if (state[4414] != 0 || isInBounds(ballX, ballY)) {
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
          addPoint();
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
    // Ground contact scales velocities by the factors in flags[23..25] and reverses z.
    flags[124] = fixedMultiply(flags[124], flags[25]);
    flags[125] = fixedMultiply(flags[125], flags[25]);
    flags[127] = fixedMultiply(flags[127], flags[24]);
    flags[128] = fixedMultiply(flags[128], flags[24]);
    flags[129] = -fixedMultiply(flags[129], flags[23]);
  }

  /**
  * Handles the ball crossing the net line (y = 0).
  * Interpolates the crossing height; if it is low enough the ball is
  * bounced back with reduced velocity. Adjusts score and player state flags
  * when liveBall is set.
  */
  private void reflectBall(boolean liveBall)
  {
    int ballX = flags[114];
    int ballY = flags[115];
    int prevX = flags[117];
    int prevY = flags[118];
    int velX = flags[127];
    int velY = flags[128];

    // Mirroring on a negative y velocity means only a crossing from negative to positive y must be
    // handled here. Line 401 restores the original sign.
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

    // At or above this crossing height the ball clears the net and nothing changes.
    if ((crossZ = flags[119] + fixedMultiply(fixedDivide(dz, dy), toNet)) >= 40960) {
      return;
    }
    int crossX = ballX + fixedMultiply(fixedDivide(ballX - prevX, dy), toNet);
    int newY = -8192;
    int newPrevX = crossX;
    int newPrevY = -8192;
    int newVelX;
    int newVelY;

    // Between 36864 and 40960 the ball keeps its direction with scaled speed and a fixed upward z
    // velocity. Lower crossings reverse the y velocity.
    if (crossZ > 36864) {
      newVelX = fixedMultiply(velX, 1228);
      newVelY = fixedMultiply(velY, 1228);
      flags[129] = 6144;
    }
    else {
      newVelX = fixedMultiply(velX, 819);
      newVelY = -fixedMultiply(velY, 819);
      flags[129] = fixedMultiply(flags[129], 819);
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

    if (((flags[21] & 0x1) != 0) && liveBall) {
      addPoint();
    }

    // -2097153 is ~0x200000; flags[53] and flags[87] are the base + 10 words of both players.
    if (liveBall && ((flags[53] & 0x200000) != 0)) {
      flags[53] &= -2097153;
    }

    if (liveBall && ((flags[87] & 0x200000) != 0)) {
      flags[87] &= -2097153;
    }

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

    // Requires the ball to be moving toward negative y in mirrored coordinates, so ballY falls
    // each step and the loop ends.
    if ((prevY > ballY) && (velY < 0)) {
      int steps = 0;

      for (; ballY > posY; steps++) {
        ballX += velX;
        ballY += velY;
        // Gravity applies only to z; z is never mirrored.
        velZ  -= 633;
        ballZ += velZ;
      }

      // A swing is picked only when the ball arrives in under 3 steps and neither bit 0x1000000
      // nor bit 0x200000 is already set.
      if ((steps < 3) && ((flags[base + 10] & 0x1000000) == 0) && ((flags[base + 10] & 0x200000) == 0)) {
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
              // -4194305 is ~0x400000, so the side bit flips to 0x800000. Line 506 does the
              // reverse.
              flags[base + 10] &= -4194305;
              flags[base + 10] |= 8388608;
            }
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

          if ((flags[base + 10] & 0x1000000) != 0) {
            // -1025 is ~0x400; -97 is ~0x60.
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
    int base;    int positionBase;   int stateBase;
    int steer;

    if (player == 0) {
      base = 43;     positionBase = 533;  stateBase = 4415;
    } else {
      base = 77;     positionBase = 562;  stateBase = 4427;
    }
    // The shift binds looser than the minus, so this is (value - 14) << 12; a table value of 14
    // gives exactly 12288.
    steer = 12288+fixedMultiply(234, (positions[positionBase + 28]-14 << 12));

    if (!forward)
      steer = -steer;

    if (state[stateBase + 2] == 1) {
      steer = -steer;
    }

    flags[base + 7] = steer;
  }

  /**
  * Sets the button bit for the pressed key in activeState and
  * ORs the result into flags[5].
  */
  public final synchronized void keyPressed(int i) {
    switch (i) {
      case KEY_SOFT2:
        activeState = setBit(activeState, 22);
        break;
      case KEY_SOFT1:
        activeState = setBit(activeState, 21);
        break;
      default:
        int gameKey = getKeyCode(i);
        switch (gameKey) {
          case UP:
            activeState = setBit(activeState, 12);
            break;
          case LEFT:
            activeState = setBit(activeState, 13);
            break;
          case RIGHT:
            activeState = setBit(activeState, 14);
            break;
          case DOWN:
            activeState = setBit(activeState, 15);
            break;
          case FIRE:
            activeState = setBit(activeState, 16);
            break;
          case KEY_POUND:
            activeState = setBit(activeState, 11);
            break;
          case KEY_STAR:
             activeState = setBit(activeState, 10);
             break;
          case KEY_NUM6:
            activeState = setBit(activeState, 6);
            break;
          case KEY_NUM8:
            activeState = setBit(activeState, 8);
            break;
          case KEY_NUM0:
          case KEY_NUM1:
          case KEY_NUM2:
          case KEY_NUM3:
          case KEY_NUM4:
          case KEY_NUM5:
          case KEY_NUM7:
          case KEY_NUM9:
            // Digit key codes start at 48, so KEY_NUM0 maps to bit 0 and KEY_NUM9 to bit 9.
            activeState = setBit(activeState, 0 + (gameKey - 48));
            break;
        } break;
    }
    // Presses accumulate in flags[5]; key releases never clear it.
    flags[5] |= activeState;
  }

  /**
  * Clears the button bit for the released key in activeState.
  */
  public final synchronized void keyReleased(int i) {
     switch (i) {
      case KEY_SOFT2:
        activeState = clearBit(activeState, 22);
        break;
      case KEY_SOFT1:
        activeState = clearBit(activeState, 21);
        break;
      default:
        int gameKey = getKeyCode(i);
        switch (gameKey) {
          case UP:
            activeState = clearBit(activeState, 12);
            break;
          case LEFT:
            activeState = clearBit(activeState, 13);
            break;
          case RIGHT:
            activeState = clearBit(activeState, 14);
            break;
          case DOWN:
            activeState = clearBit(activeState, 15);
            break;
          case FIRE:
            activeState = clearBit(activeState, 16);
            break;
          case KEY_POUND:
             activeState = clearBit(activeState, 11);
             break;
          case KEY_STAR:
            activeState = clearBit(activeState, 10);
            break;
          case KEY_NUM6:
            activeState = clearBit(activeState, 6);
            break;
          case KEY_NUM8:
            activeState = clearBit(activeState, 8);
            break;
          case KEY_NUM0:
          case KEY_NUM1:
          case KEY_NUM2:
          case KEY_NUM3:
          case KEY_NUM4:
          case KEY_NUM5:
          case KEY_NUM7:
          case KEY_NUM9:
            activeState = clearBit(activeState, 0 + (gameKey - 48));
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
    int dir = 0;
    int v = 0;
    
    if ((flags[4] & low) != 0) {
      dir--;
    }
    if ((flags[4] & high) != 0) {
      dir++;
    }
    // The counter only grows while it is zero or has the same sign as dir (bit 7 is the byte's
    // sign bit); reversing direction leaves v at 0, which zeroes both counter and velocity.
    if (dir != 0 && (state[counterIndex] == 0 || ((state[counterIndex] ^ dir) & 0x80) == 0)) {
      state[counterIndex] += dir;
      v = state[counterIndex];
      if (dir < 0) {
        v = -v;
      }
      // Caps the magnitude at 17 and undoes this call's step, so the counter stays at 17 while the
      // key is held.
      if (v > 17) {
        v = 17;
        state[counterIndex] -= dir;
      }
    }
    if (v < 2) {
      state[velocityIndex] = (byte) v;
    }
    // Velocity is (v >> 3) squared. Holding for 1 call gives 1, 2 to 7 calls give 0, 8 to 15 give
    // 1, and 16 or more give 4 (17 >> 3 = 2, squared).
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
  * @param _name is the file name relative to /res/
  * @return the file contents (or null on error)
  */
  private static byte[] readResource(String _name)
  {
    DataInputStream dis = null;
    byte[] block = new byte[2048]; // 2KB

    try {
      // The resource path is absolute, so the class used to look it up does not matter. A missing
      // resource makes read throw, which is caught and yields null.
      dis = new DataInputStream(_name.getClass().getResourceAsStream("/res/" + _name));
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
        // Page and language are concatenated as digits; page 1 with language 2 opens
        // "/res/help12.bin". helpText needs at least 3 rows allocated beforehand.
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

      // A missing or unreadable page becomes an empty array, never null.
      helpText[page] = new String[vec.size()];

      for (int line =  0;  line < vec.size();  line++) {
        helpText[page][line] = (String) vec.elementAt(line);
      }
    }
  }

  /**
  * Loads one image from res/images.dat.
  * @param imageIx is the index of the image in the images array
  * @param offset is passed to extractResource to pick the image data
  */
  private void loadImage(int imageIx, int offset) {
    byte[] ar = extractResource(loadResource("images.dat", imageIx, 4), offset, 4);

    // load image if necessary
    if (images[imageIx] == null){
      try {
        images[imageIx] = Image.createImage(ar, 0, ar.length);
      } catch (Throwable t) { }
    }
    System.gc();
  }

  /**
  * Creates the player for a sound from snd.dat; if loading fails the slot stays null.
  */
  private void loadSound(int ix){
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(loadResource("snd.dat", ix, 2));
      // defaultScale holds indexes into mimeTypes; every entry is 1, so all sounds use
      // "audio/midi". ix must be below 8.
      players[ix] = Manager.createPlayer(bais, mimeTypes[defaultScale[ix]]);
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
    // z starts at 1, so the first line goes to strings[6].
    int z =  1;

    try {
      dis = new DataInputStream("".getClass().getResourceAsStream("/res/msg" + state[4368] + ".bin"));

      // reads until the end of the stream throws
      while (((ln = dis.readUTF()) != null)) {
        // Running past the end of strings throws and stops loading silently, keeping the lines
        // already stored.
        strings[5 + z++] = ln.trim();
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
      softkeyImg = Image.createImage("/res/Softkey" + state[4368] + ".png");
    }
    catch (Exception e) {
    }
  }
}
