import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class TennisCanvas extends Canvas implements Runnable, PlayerListener {
  private Thread gameThread;
  private int activeState = 0;

  private static Tennis midlet;

  private static final int[] angleTable;
  // Per-character animation table: frame count, start and loop length, three bytes per action
  private static final byte[] actionBytes;
  // Per-character animation frames, four shorts per action
  private static final short[] shortTable;
  private static byte mode;
  private static final int[] fieldTable;
  private static final int[] hitTable;
  private static final int[] scoreTable;
  private static int count;
  private static int lastEvent;
  private static int counter;
  private static int[] arrowLevels;
  private static final int[] cosTableNeg;
  private static final int[] cosTable;
  private static final int[] bounceTable;
  private static final int[] breakpoints;
  private static boolean actionPending;

  private static String[][] helpText;

  private static Image[] images;
  private static Image backgroundImage;

  private static Player[] players;
  private static int[] resourceIds;
  private static String[] strings;
  private static byte[] state;
  private static short[] positions;
  private static int[] flags;

  // Writes len bytes of data at recDoffset into the single 2048-byte save record
  private static void saveToStore(int recDoffset, byte[] data, int off, int len) {
    RecordStore rs = null;

    try {
      rs = RecordStore.openRecordStore("Tennis-VenusC3", true);
      int nRec = rs.getNumRecords();
      byte[] d;

      // If exactly one record exists it is patched in place; otherwise a fresh zero-filled
      // 2048-byte record is added.
      if (nRec == 1) {
        d = rs.getRecord(1);
        // recDoffset + len must stay within the record, or the copy throws and nothing is written.
        System.arraycopy(data, off, d, recDoffset, len);
        rs.setRecord(1, d, 0, 2048);
      } else {
        d = new byte[2048];
        System.arraycopy(data, off, d, recDoffset, len);
        rs.addRecord(d, 0, 2048);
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

  private static void resetAnimFlag(int e) {
    int e3 = e == 0 ? 43 : 77;

    // The flag is cleared only while the animation-done marker is 1.
    if (flags[e3 + 9] == 1) {
      flags[e3 + 7] = 0;
    }
  }

  // Steps the character's animation and switches to the queued action when one is set
  private static void advanceAnimation(int e) {
    // 0 selects the first character's offsets. Any other value selects the second's.
    int e3 = e == 0 ? 43 : 77;
    int e2 = e == 0 ? 533 : 562;
    int e4 = e == 0 ? 4415 : 4427;

    if (state[e4 + 10] == 1) {
      // When the action's loop counter reaches its loop length, the follow-up is queued: actions 1
      // and 2 go back to 0, 15 to 16, 20 to 21, and every other action to 4.
      if (++state[e4 + 9] == state[e4 + 8]) {
        if (state[e4 + 3] == 1) {
          state[e4 + 4] = 0;
        } else if (state[e4 + 3] == 2) {
          state[e4 + 4] = 0;
        } else if (state[e4 + 3] == 15) {
          state[e4 + 4] = 16;
        } else if (state[e4 + 3] == 20) {
          state[e4 + 4] = 21;
        } else {
          state[e4 + 4] = 4;
        }
      } else {
        state[e4 + 5] = 0;
        flags[e3 + 9] = 0;
        state[e4 + 10] = 0;

        // A loop length of 0 never matches the counter, which goes 0 to 1 and is reset to 0 here,
        // so such an action repeats until another is queued.
        if (state[e4 + 8] == 0) {
          state[e4 + 9] = 0;
        }
      }
    }

    // -1 means no action is queued, so the current one keeps playing.
    if (state[e4 + 4] == -1) {
      return;
    }

    state[e4 + 3] = state[e4 + 4];
    state[e4 + 4] = -1;
    state[e4 + 5] = 0;
    // Each character has 22 actions of three bytes, so character 1, action 4 starts at 66 + 12 =
    // 78.
    int actionBase = state[e4 + 2] * 3 * 22;
    state[e4 + 6] = actionBytes[actionBase + state[e4 + 3] * 3 + 0];
    state[e4 + 7] = actionBytes[actionBase + state[e4 + 3] * 3 + 1];
    state[e4 + 8] = actionBytes[actionBase + state[e4 + 3] * 3 + 2];
    // Frames use four shorts per action, so character 1 has its frames from 88 onward.
    int frameBase = state[e4 + 2] * 4 * 22;

    // The frame count must not exceed 4, or frames of the next action are copied.
    for (int frame = 0; frame < state[e4 + 6]; frame++) {
      positions[e2 + 8 + frame] = shortTable[frameBase + state[e4 + 3] * 4 + frame];
    }

    state[e4 + 10] = 0;
    state[e4 + 9] = 0;
    flags[e3 + 9] = 0;
  }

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
    // Clearing the field first ends any running loop, because each loop only continues while it is
    // the thread stored here.
    gameThread = null;
    System.gc();
    gameThread = new Thread(new Runnable() {
      public void run() {
        while (gameThread == Thread.currentThread()) {
          try {
            if (state[4348] == 0) {
              if (state[0] == 1) {
                handleCommand(state[6]);
                handleCommand(state[5]);
              }
            }

            handleCommand(state[7]);
            handleCommand(state[6]);

            // Input bits are cleared every tick unless bit 65536 is held. On screens 18 and 4 they
            // are cleared only while state[4348] is 1.
            if (state[6] != 18 && state[6] != 4) {
              if ((flags[4] & 65536) == 0) {
                flags[4] = 0;
              }
            } else {
              if (state[4348] == 1) {
                flags[4] = 0;
              }
            }

            if ((flags[2] & 7) != 0) {
              repaint();
              serviceRepaints();
            }

            if ((flags[1] & 128) != 0) {
              flags[2] |= 7;
            }

            // The stored time is truncated to int, but the cast back keeps the low 32 bits of the
            // difference, so the elapsed time stays right across the truncation.
            int slept = (int) (System.currentTimeMillis() - (long) flags[25]);

            // Caps the frame rate at one update per 33 ms. Early ticks sleep 10 ms and skip the
            // update.
            if (state[30] == 1 && slept < 33) {
              try {
                Thread.sleep(10);
              } catch (Exception ex) {
              }

              continue;
            }

            // The timestamp is refreshed only on these screens, so elsewhere the elapsed time
            // keeps growing and the cap never applies.
            if (state[9 + state[8]] == 15 || state[9 + state[8]] == 16 ||
                state[9 + state[8]] == 17 || state[9 + state[8]] == 18 ||
                state[9 + state[8]] == 19 || state[9 + state[8]] == 22) {
              flags[25] = (int) System.currentTimeMillis();
            }

            handleCommand(state[1]);
          } catch (Exception ex) {
          }
        }
      }
    });
    gameThread.start();
  }

  private void handleCommand(int cmd) {
    // Sound toggle key
    if ((flags[4] & 1024) != 0) {
      // A nonzero state[26] means sound off. Sound is restarted only on screen 12, and only when a
      // player index is recorded, since -1 means none.
      state[26] ^= 1;

      if (state[26] != 0) {
        stopPlayer(state[4357]);
      } else {
        if (state[4357] != -1) {
          if (cmd == 12) {
            startPlayer(state[4357]);
          }
        }
      }
    }

    switch (cmd) {
      case 1:
        // Both settings slices are saved before the app is destroyed. Each includes state[4372].
        saveToStore(resourceIds[1], state, 4360, 13);
        saveToStore(resourceIds[4], state, 4372, 6);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        break;
      case 16:
        handleTitleInput();
        break;
      case 22:
        updateListMenu();
        break;
      case 10:
        handlePause();
        break;
      case 19:
        handleMenuInput();
        break;
      case 17:
        handleMenuInput2();
        break;
      case 18:
        handleGameInput();
        break;
      case 12:
        handleGameEvents();
        break;
      case 14:
        runPlayPhase();
        break;
      case 15:
        runMenuPhase();
        break;
      case 3:
      case 4:
      case 21:
        updateGameplay();
        break;
      case 13:
      case 11:
        break;
    }
  }

  private void updateSetupMenu() {
    int index = 0, index2 = 0, rangeLimit = 0;

    if (state[49] == 0) {
      index = 244;
      index2 = 4364;
      rangeLimit = 3;
    }

    if (state[49] == 1) {
      index = 245;
      index2 = 4365;
      rangeLimit = 3;
    }

    if (state[49] == 2) {
      index = 246;
      index2 = 4368;
      rangeLimit = 2;
    }

    if ((flags[4] & 2162720) != 0) {
      if (state[9 + state[8]] == 3) {
        state[4348] = 0;
      }

      if (state[9 + state[8]] == 21) {
        // Data is saved and resources are reloaded only when a choice differs from the values
        // captured on entering the screen.
        if (state[4450] != state[244] || state[4451] != state[245] ||
            state[4452] != state[246]) {
          state[4364] = (byte) (state[244] + 1);
          state[4365] = (byte) (state[245] + 1);
          state[4368] = (byte) (state[246] + 1);
          saveToStore(resourceIds[1], state, 4360, 13);
          strings[4] = midlet.getAppProperty("Loading" + state[4368]);
          loadMessages();
          loadSoftkeyImage();
          buildSetupData();
          releaseImage(1);
        }

        flags[1] = (flags[1] | 8);
        state[5] = 0;
        state[4348] = 0;
        state[9 + state[8]] = 12;
      }
    }

    if ((flags[4] & 4194304) != 0) {
      if (state[9 + state[8]] == 21) {
        flags[1] = (flags[1] | 8);
        state[5] = 0;
        state[4348] = 0;
        state[9 + state[8]] = 12;
      }
    }

    // Left wraps below zero to the last entry: with 3 entries, 0 becomes 2.
    if ((flags[4] & 8338) != 0) {
      state[index]--;

      if (state[index] < 0) {
        state[index] = (byte) (rangeLimit - 1);
      }

      flags[2] = (flags[2] | 4);
    }

    if ((flags[4] & 16968) != 0) {
      state[index]++;

      if (state[index] == rangeLimit) {
        state[index] = 0;
      }

      flags[2] = (flags[2] | 4);
    }

    // The saved copy is 1-based, while the index shown on screen is 0-based.
    state[index2] = (byte) (state[index] + 1);
  }

  private void updateOptionSelect() {
    int index = 0;
    int rangeLimit = 0;

    if ((flags[4] & 2162720) != 0) {
      state[4365] = state[4372];
      state[4366] = mapSide(state[4365]);
      state[4367] = state[4375];
      saveToStore(resourceIds[1], state, 4360, 13);
      saveToStore(resourceIds[4], state, 4372, 6);
      requestScreen(0, 0);
      flags[1] = (flags[1] | 8);
      state[5] = 0;
      state[4348] = 0;
      state[9 + state[8]] = 13;
      repaint();
      serviceRepaints();
      // This runs on the game thread. Replacing gameThread makes the current loop fail its
      // identity check and end after this tick, leaving the new thread as the only loop.
      startThread();
    } else if ((flags[4] & 4194304) != 0) {
      flags[1] = (flags[1] | 8);
      state[5] = 0;
      state[4348] = 0;
      state[9 + state[8]] = 12;
    } else {
      index = 4372 + (int) state[49];
      rangeLimit = 0;
      int index2 = 244 + (int) state[49];

      if (state[49] == 0) {
        rangeLimit = 3;
      }

      if (state[49] == 1) {
        rangeLimit = 3;
      }

      if (state[49] == 2) {
        rangeLimit = 5;
      }

      if (state[49] == 4) {
        rangeLimit = 3;
      }

      if (state[49] == 5) {
        rangeLimit = 3;
      }

      if (state[49] == 3) {
        rangeLimit = 3;
      }

      if ((flags[4] & 8338) != 0) {
        state[index2]--;

        if (state[index2] < 0) {
          state[index2] = (byte) (rangeLimit - 1);
        }

        flags[2] = (flags[2] | 4);
      }

      if ((flags[4] & 16968) != 0) {
        state[index2]++;

        if (state[index2] == rangeLimit) {
          state[index2] = 0;
        }

        flags[2] = (flags[2] | 4);
      }

      // Rows 4 and 5 store a table value instead of the 1-based index.
      if (state[49] == 4) {
        state[index] = (byte) hitTable[state[index2]];
      } else if (state[49] == 5) {
        state[index] = (byte) scoreTable[state[index2]];
      } else {
        state[index] = (byte) (state[index2] + 1);
      }
    }
  }

  private void updateGameplay() {
    if ((flags[1] & 8) != 0) {
      flags[1] = (flags[1] & -9);
      state[5] = 3;
      flags[2] = (flags[2] | 524295);
      flags[8] = 0;
      requestScreen(2, 5);
      state[244] = 0;
      state[245] = 0;
      state[246] = 0;
      state[247] = 0;
      state[248] = 0;
      state[249] = 0;
      state[250] = 0;

      if (state[9 + state[8]] == 4) {
        state[4372] = state[4365];
        state[4375] = state[4367];
        state[4374] = 3;
        state[248] = 1;
        state[249] = 1;
        state[244] = (byte) (state[4372] - 1);
        // state[245] was just cleared, so this always stores 1.
        state[4373] = (byte) (state[245] + 1);
        state[246] = (byte) (state[4374] - 1);
        state[4376] = (byte) hitTable[state[248]];
        state[4377] = (byte) scoreTable[state[249]];
        state[247] = (byte) (state[4375] - 1);
      } else if (state[9 + state[8]] == 21) {
        state[4348] = 0;
        state[244] = (byte) (state[4364] - 1);
        state[245] = (byte) (state[4365] - 1);
        state[246] = (byte) (state[4368] - 1);
        state[4450] = state[244];
        state[4451] = state[245];
        state[4452] = state[246];
      }
    }

    byte oldN = state[49];
    int oldScreenY = flags[8];
    flags[12] = flags[9];
    flags[13] = flags[10];

    // With no rows, up and down scroll 6 px, clamped between 0 and positions[7].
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
        // On screen 4 the cursor cannot go above row 1.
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
        if (state[49] < state[50]) {
          state[49]++;
        }
      }

      int y = 0, nl = 0;

      if (state[9 + state[8]] == 3 || state[9 + state[8]] == 21) {
        nl = 2;
        // Rows are 44 px apart from 44, so row 2 is drawn at 132. Screen 4 starts row 1 at 22.
        y = 44 + state[49] * 22 * nl;
      } else if (state[9 + state[8]] == 4) {
        nl = 2;
        y = 22 + (state[49] - 1) * 22 * nl;
      }

      flags[9] = 0;
      flags[10] = y - flags[8];
      flags[11] = state[49];
      flags[14] = (int) oldN;

      if (state[9 + state[8]] == 3 || state[9 + state[8]] == 21) {
        updateSetupMenu();
      }

      if (state[9 + state[8]] == 4) {
        updateOptionSelect();
      }
    }

    // Bit 1 requests a full redraw when the view scrolled or the cursor is below 40 px. Bit 2
    // marks only a cursor move.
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

  private void updateListMenu() {
    if ((flags[1] & 8) != 0) {
      loadHelpText();
      count = 0;
      flags[1] = (flags[1] & -9);
      state[5] = 12;
      flags[2] = (flags[2] | 524295);
      requestScreen(5, 4);
    }

    if ((flags[4] & 4110) != 0) {
      if (count > 0) {
        count--;
      }
    } else if ((flags[4] & 33664) != 0) {
      // Nine lines are visible, so scrolling stops when the last line is shown.
      if (count + 9 < helpText[lastEvent].length) {
        count++;
      }
    } else if ((flags[4] & 8338) != 0) {
      if (lastEvent > 0) {
        lastEvent--;
        count = 0;
      }
    } else if ((flags[4] & 16968) != 0) {
      if (lastEvent < 2) {
        lastEvent++;
        count = 0;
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
  private static void updateBallPosition() {
    // Six three-short history entries move back one slot, oldest first, so no entry is overwritten
    // before it is copied.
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
    // The angle is 20.12 fixed point. Its whole part is split into a table row of 8 steps and an
    // offset within it, so 21 gives row 2 and offset 5.
    int row = (flags[115] >> 12) / 8;
    int col = (flags[115] >> 12) % 8;

    if (flags[115] >= 0) {
      positions[592] = (short) (fixedMultiply(flags[114],
                                cosTable[row * 2 + 0] +
                                    fixedMultiply(col, cosTable[row * 2 + 1])) >> 12);
      positions[593] =
          (short) (fixedMultiply(row * 8 << 12, breakpoints[row * 2 + 0]) +
                   fixedMultiply(col << 12, breakpoints[row * 2 + 1]) >> 12);
    }

    // Java division truncates toward zero, so -21 gives row -2 and offset -5, which are negated to
    // index the mirrored tables.
    if (flags[115] < 0) {
      row *= -1;
      col *= -1;
      positions[592] = (short) (fixedMultiply(flags[114],
                                cosTableNeg[row * 2 + 0] +
                                    fixedMultiply(col, cosTableNeg[row * 2 + 1])) >> 12);
      positions[593] =
          (short) -(fixedMultiply(row * 8 << 12, bounceTable[row * 2 + 0]) +
                    fixedMultiply(col << 12, bounceTable[row * 2 + 1]) >> 12);
    }

    positions[594] = (short) (flags[116] >> 12);

    // -2 keeps the band history cleared on every call. -3 clears it once and then resumes tracking
    // from -1.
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
      // Height bands are five whole units wide from 10 up: 40960 is 10 << 12 and 102400 is 25 <<
      // 12.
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

    if (0 <= flags[115] && 0 <= positions[593] && positions[593] < 10) {
      flags[2] = (flags[2] | 4096);
    }
  }

  private static void updatePlayerPosition(int e) {
    int e2 = e == 0 ? 533 : 562;
    int e3 = e == 0 ? 43 : 77;
    int e4 = e == 0 ? 4415 : 4427;
    positions[e2 + 4] = positions[e2 + 2];
    positions[e2 + 5] = positions[e2 + 3];
    positions[e2 + 2] = positions[e2 + 0];
    positions[e2 + 3] = positions[e2 + 1];
    int row = (flags[e3 + 1] >> 12) / 8;
    int col = (flags[e3 + 1] >> 12) % 8;

    if (flags[e3 + 1] >= 0) {
      positions[e2 + 0] = (short) (fixedMultiply(flags[e3 + 0],
                                   cosTable[row * 2 + 0] +
                                       fixedMultiply(col, cosTable[row * 2 + 1])) >> 12);
      positions[e2 + 1] =
          (short) (fixedMultiply(row * 8 << 12, breakpoints[row * 2 + 0]) +
                   fixedMultiply(col << 12, breakpoints[row * 2 + 1]) >> 12);
    }

    if (flags[e3 + 1] < 0) {
      row *= -1;
      col *= -1;
      positions[e2 + 0] = (short) (fixedMultiply(flags[e3 + 0],
                                   cosTableNeg[row * 2 + 0] +
                                       fixedMultiply(col, cosTableNeg[row * 2 + 1])) >>
                                   12);
      positions[e2 + 1] =
          (short) -(fixedMultiply(row * 8 << 12, bounceTable[row * 2 + 0]) +
                    fixedMultiply(col << 12, bounceTable[row * 2 + 1]) >> 12);
    }

    // Boundary bits are set only for characters of type 1.
    if (state[e4 + 2] == 1) {
      int iy = (int) (positions[e2 + 0] + positions[e2 + 6]);
      int jy = (int) (positions[e2 + 1] + positions[e2 + 7]) + 24;

      if (state[4388] == 0) {
        if (jy <= 44) {
          if (iy <= -78) {
            flags[2] = (flags[2] | 8192);
          }
        }
      } else {
        if (jy <= 44) {
          if (78 <= iy + 22) {
            flags[2] = (flags[2] | 8192);
          }
        }
      }

      if (positions[e2 + 1] < 13) {
        flags[2] = (flags[2] | 2048);
      }
    }
  }

  private static void requestScreen(int b, int i) {
    arrowLevels[0] = b;
    arrowLevels[1] = i;
    actionPending = true;
  }

  // Stores last score, best score and third value as big-endian ints in the save record
  private void updateBallData() {
    // When no data comes back, nothing is saved.
    byte[] data = loadRecordBytes(resourceIds[2], 12);
    // Masking with 0 and then OR-ing is a plain copy.
    flags[19] = (flags[19] & 0) | flags[22];

    if (data != null) {
      // The byte cast keeps only the low eight bits, so sign extension from the shift does not
      // matter.
      data[4] = (byte) (((flags[19] & 0xff000000) >> 24));
      data[5] = (byte) (((flags[19] & 0xff0000) >> 16));
      data[6] = (byte) (((flags[19] & 0xff00) >> 8));
      data[7] = (byte) ((flags[19] & 0xff));

      // The best score is replaced only by a strictly higher one.
      if (flags[19] > flags[18]) {
        flags[18] = (flags[18] & 0) | flags[19];
        data[0] = (byte) (((flags[18] & 0xff000000) >> 24));
        data[1] = (byte) (((flags[18] & 0xff0000) >> 16));
        data[2] = (byte) (((flags[18] & 0xff00) >> 8));
        data[3] = (byte) ((flags[18] & 0xff));
      }

      data[8] = (byte) (((flags[20] & 0xff000000) >> 24));
      data[9] = (byte) (((flags[20] & 0xff0000) >> 16));
      data[10] = (byte) (((flags[20] & 0xff00) >> 8));
      data[11] = (byte) ((flags[20] & 0xff));
      saveToStore(resourceIds[2], data, 0, 12);
    }
  }

  // Unpacks j bytes of data into the array chosen by n, starting at element i
  private void readArrays(byte[] data, int n, int off, int i, int j) {
    // j must be a nonzero multiple of the element width, because each loop stops only when it
    // reaches exactly zero.
    switch (n) {
      case 4: {
        // Strings skip a two-byte header. Each string is a one-byte length followed by UTF-8
        // bytes.
        off += 2;
        j -= 2;

        do {
          int nb = data[off++];
          byte[] bt = new byte[nb];
          System.arraycopy(data, off, bt, 0, nb);

          try {
            strings[i++] = new String(bt, "UTF-8");
          } catch (Exception ex) {
          }

          off += nb;
          j -= (nb + 1);
        } while (j != 0);
        break;
      }
      case 0: {
        do {
          state[i++] = (byte) readInt(1, data, off);
          off++;
        } while (--j != 0);
        break;
      }
      case 1: {
        do {
          positions[i++] = (short) readInt(2, data, off);
          off += 2;
          j -= 2;
        } while (j != 0);
        break;
      }
      case 2: {
        do {
          flags[i++] = (int) readInt(3, data, off);
          off += 3;
          j -= 3;
        } while (j != 0);
        break;
      }
      case 3: {
        do {
          flags[i++] = (int) readInt(4, data, off);
          off += 4;
          j -= 4;
        } while (j != 0);
        break;
      }
    }
  }
}
