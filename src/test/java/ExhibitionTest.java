import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * Exhibition: the setup screen (code 4), a match (codes 14/15), the pause score screen
 * (18), the in-game menu (19) and the exhibition result (16), through the real MIDlet; then the
 * scoring rules, driven through the game's own awardPoint and resetPoint.
 */
public class ExhibitionTest {

    // state[] slots of the match
    static final int GAMES_PLAYED = 4383, SET = 4384, SERVER = 4386, SERVE_SIDE = 4387,
            ENDS = 4388, SETS_YOU = 4390, GAMES_YOU = 4391, POINTS_YOU = 4396, SETS_CPU = 4402,
            GAMES_CPU = 4403, POINTS_CPU = 4408;

    private Phone phone;

    @After
    public void tearDown() throws Throwable {
        if (phone != null) {
            phone.stop();
        }
    }

    /** First run: Options OK, then the title; Exhibition (item 1) opens the setup, code 4. */
    private Phone toSetup() throws Throwable {
        phone = Phone.title();
        phone.key(Phone.FIRE);
        phone.waitCode(4, 5000);
        phone.frames(2);
        phone.state()[26] = 1; // sound off: the headless host has no MIDI line
        return phone;
    }

    /** Setup with 1 game per set, best of 1 set; OK starts the match. */
    private Phone toShortMatch() throws Throwable {
        toSetup();
        phone.keys(Phone.DOWN, 3);
        phone.key(Phone.LEFT); // games per set 3 -> 1
        phone.key(Phone.DOWN);
        phone.key(Phone.LEFT); // best of 3 -> 1
        phone.key(Phone.SOFT1);
        phone.waitCode(14, 20000);
        return phone;
    }

    /** LEFT or RIGHT toward where the coming ball crosses the human's line, or 0 when in reach. */
    private static int toward(int[] f) {
        // Ball x plus sideways speed times the y distance still to go, over the y speed. The long
        // cast is needed because 8192 * 900000 is about 7.4e9, which is past int range. Callers
        // only get here with f[128] < 0, so there is no division by zero.
        int x = f[114] + (int) ((long) f[127] * (f[44] - f[115]) / f[128]);
        // A dead zone of 16384 on either side of the human's x, so no key is held while the ball
        // is already in reach.
        return x < f[43] - 16384 ? Phone.LEFT : x > f[43] + 16384 ? Phone.RIGHT : 0;
    }

    /**
     * Plays until the code is {@code until}. With {@code move}, holds LEFT/RIGHT toward the spot
     * where the ball will cross the human's line (mode 1 swings by itself); FIRE serves and ends
     * the between-points pause.
     */
    private void play(boolean move, int until, long millis) throws Throwable {
        // The direction key currently held down, or 0 for none.
        int held = 0;
        long end = System.currentTimeMillis() + millis;
        for (int i = 0; phone.code() != until; i++) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("code " + phone.code() + ", wanted " + until);
            }
            int[] f = phone.flags();
            // Steers only in a rally (code 14) while the ball moves toward the human (negative y
            // speed) and is still beyond the human's line.
            int want = move && phone.code() == 14 && f[128] < 0 && f[115] > f[44] ? toward(f) : 0;
            // Keys change only when the wanted direction changes; the old one is released before
            // the new one is pressed, so at most one is ever down.
            if (want != held) {
                if (held != 0) {
                    phone.release(held);
                }
                if (want != 0) {
                    phone.press(want);
                }
                held = want;
            }
            // FIRE once every 20 polls, outside a rally or while the serve has not started, so a
            // pause ends or a serve begins without a key press on every poll.
            if ((phone.code() != 14 || phone.state()[4418] == 0) && i % 20 == 0) {
                phone.key(Phone.FIRE);
            }
            Thread.sleep(5);
        }
        // Nothing stays pressed into the next step of the test.
        if (held != 0) {
            phone.release(held);
        }
    }

    // ---------------------------------------------------------------- jobs through the MIDlet

    /** Job 1: rows, LEFT/RIGHT, OK into the match; Back to the title. */
    @Test
    public void setupChangesRowsAndStartsTheMatch() throws Throwable {
        toSetup();
        byte[] s = phone.state();
        assertEquals(1, s[49]); // the cursor starts on the opponent row
        assertEquals(1, s[4373]);
        assertEquals(3, s[4374]);
        assertEquals(3, s[4376]);
        assertEquals(3, s[4377]);
        phone.key(Phone.RIGHT);
        assertEquals(2, s[4373]); // opponent 2
        phone.key(Phone.DOWN);
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        assertEquals(1, s[4374]); // difficulty 3 -> 4 -> 5 -> wraps to 1
        phone.key(Phone.DOWN);
        phone.key(Phone.LEFT);
        // Only the court value read here is compared later, so the test holds whatever the number
        // of courts is.
        byte court = s[4375];
        phone.key(Phone.DOWN);
        phone.key(Phone.RIGHT);
        assertEquals(6, s[4376]); // games per set {1,3,6}
        phone.key(Phone.DOWN);
        phone.key(Phone.RIGHT);
        assertEquals(5, s[4377]); // best of {1,3,5}
        phone.key(Phone.DOWN);
        assertEquals(5, s[49]); // the last row
        phone.key(Phone.SOFT1);
        phone.waitCode(14, 20000);
        // The match has its own copies of the setup rows, checked against what was chosen above.
        assertEquals(2, s[4427]); // the opponent plays
        assertEquals(1, s[4374]);
        assertEquals(court, s[4380]);
        assertEquals(6, s[4381]);
        assertEquals(5, s[4382]);
        assertEquals(0, s[SERVER]); // the human serves first
        phone.stop();

        // No clearStore before this start, so the record store from the stopped run is read.
        phone = Phone.start(); // the setup was saved
        phone.waitCode(14, 20000); // and the match with it
        s = phone.state();
        assertEquals(2, s[4373]);
        assertEquals(1, s[4374]);
        assertEquals(6, s[4376]);
        assertEquals(5, s[4377]);
    }

    @Test
    public void setupBackGoesToTheTitle() throws Throwable {
        toSetup();
        phone.key(Phone.SOFT2);
        phone.waitCode(12, 5000);
    }

    /** Job 2 (priority): a whole match, 1 game, best of 1 set, from the serve to the result. */
    @Test
    public void wholeShortMatchIsPlayedToTheResult() throws Throwable {
        toShortMatch();
        byte[] s = phone.state();
        assertEquals(0, s[SERVER]);
        assertEquals(1, s[4381]);
        assertEquals(1, s[4382]);
        play(true, 16, 150000);
        phone.frames(5);
        assertEquals(7, s[5]); // the exhibition result screen
        assertEquals(1, s[SETS_YOU] + s[SETS_CPU]);
        assertEquals(1, s[GAMES_YOU] + s[GAMES_CPU]);
        assertEquals(1, s[GAMES_PLAYED]);
        assertTrue(phone.flags()[27] > 0); // the human served
        assertNotEquals(0, phone.flags()[21] & 0x1000); // match over
    }

    /**
     * Plays in control mode 2 or 3 until the human returns one of the CPU's balls: the toss with
     * serveKey, the serve swing with FIRE, then moving toward the ball and hitKey as it comes.
     * Returns the serve type and the return's shot type.
     */
    private int[] serveAndHit(int mode, int serveKey, int hitKey) throws Throwable {
        // An empty store makes the start go through Options (code 21), where the control mode is
        // chosen.
        Phone.clearStore();
        phone = Phone.start();
        phone.waitCode(21, 20000);
        // Four RIGHT steps end at 1, so this row wraps; mode - 1 steps from the first run's mode
        // give the wanted mode, and the assert below checks it.
        phone.keys(Phone.RIGHT, mode - 1); // Options row 1: control mode
        phone.key(Phone.SOFT1);
        phone.waitCode(12, 10000);
        phone.frames(3);
        phone.key(Phone.FIRE);
        phone.waitCode(4, 5000);
        phone.frames(2);
        phone.key(Phone.SOFT1);
        phone.waitCode(14, 20000);
        byte[] s = phone.state();
        int[] f = phone.flags();
        assertEquals(mode, s[4364]);
        // last holds the hitter bits (8 the human, 0x10 the CPU), and frame is the run loop's
        // frame counter f[0].
        int serve = 0, held = 0, last = f[21] & 0x18, frame = f[0];
        boolean swung = false;
        long end = System.currentTimeMillis() + 120000, seen = System.currentTimeMillis();
        for (int i = 0; System.currentTimeMillis() < end && phone.code() != 16; i++) {
            // Fails if no frame has been drawn for 3 seconds, rather than waiting out the
            // 120-second limit.
            if (f[0] != frame) {
                frame = f[0];
                seen = System.currentTimeMillis();
            }
            assertTrue("the run loop stopped", System.currentTimeMillis() - seen < 3000);
            int code = phone.code();
            // s[4418] >= 4 keeps the toss and the serve swing out of this; the rest matches
            // play().
            boolean coming = code == 14 && s[4418] >= 4 && f[128] < 0 && f[115] > f[44];
            int want = coming ? toward(f) : 0;
            // Within 6 frames' travel of the human's line. For a y speed of -20000 that is 120000.
            boolean near = coming && f[115] - f[44] < 6 * -f[128];
            // Once the ball is near, the steer is kept as it is, so the swing is not disturbed by
            // a key change.
            if (want != held && !near) {
                if (held != 0) {
                    phone.release(held);
                }
                if (want != 0) {
                    phone.press(want);
                }
                held = want;
            }
            // One hit key per approach: the flag is cleared only once the ball is no longer
            // coming.
            if (!coming) {
                swung = false;
            }
            if (code != 14 && i % 20 == 0) {
                phone.key(Phone.FIRE); // ends the between-points pause
            } else if (code == 14 && s[4418] == 0 && i % 20 == 0) {
                phone.key(serveKey); // the toss
            } else if (code == 14 && s[4418] == 2) {
                phone.key(Phone.FIRE); // the serve swing
            } else if (near && !swung) {
                phone.key(hitKey);
                swung = true;
            }
            if (code == 14 && s[4418] == 3) {
                // The serve type is read while s[4418] is 3, the state right after the serve
                // swing.
                serve = f[53] & 0xe;
            }
            int hitter = f[21] & 0x18;
            // A change from the CPU's hitter bit to the human's means the human returned the CPU's
            // shot.
            if (code == 14 && last == 0x10 && hitter == 8) { // the human hit the CPU's ball
                if (held != 0) {
                    phone.release(held);
                }
                // The return's shot-type bits are returned as they stand.
                return new int[] { serve, f[53] & 0x1001f0 };
            }
            last = hitter;
            Thread.sleep(5);
        }
        throw new AssertionError("no return by the human in mode " + mode + ", code " + phone.code());
    }

    /** Job 2 in control modes 2 and 3: the human serves and returns the CPU's ball. */
    @Test
    public void modesTwoAndThreeServeAndHit() throws Throwable {
        // mode 2: FIRE tosses a flat serve; FIRE swings, the shot type is chosen for the human
        int[] r = serveAndHit(2, Phone.FIRE, Phone.FIRE);
        assertEquals(2, r[0]);
        assertTrue(Integer.toHexString(r[1]), r[1] != 0);
        // mode 3: 0 tosses a slice serve; * at the baseline is the topspin shot
        r = serveAndHit(3, 48, Phone.STAR);
        assertEquals(8, r[0]);
        assertEquals(0x20, r[1]);
    }

    /** Job 3: the pause score screen; Back resumes, its left soft key saves and quits. */
    @Test
    public void pauseShowsTheScoreResumesAndSavesAndQuits() throws Throwable {
        toShortMatch();
        phone.key(Phone.SOFT1);
        phone.waitCode(18, 2000);
        phone.frames(2);
        assertEquals(9, phone.state()[5]);
        phone.key(Phone.STAR); // the sound state toggles on this screen
        assertEquals(0, phone.state()[26]);
        // Back to sound off, as toSetup left it, because the headless host has no MIDI line.
        phone.key(Phone.STAR);
        phone.key(Phone.SOFT2);
        phone.waitCode(14, 2000);
        phone.frames(2);
        assertEquals(5, phone.state()[5]);
        // between points: Back returns to code 15
        play(false, 15, 60000);
        phone.key(Phone.SOFT1);
        phone.waitCode(18, 2000);
        phone.key(Phone.SOFT2);
        phone.waitCode(15, 2000);
        phone.frames(2);
        assertEquals(6, phone.state()[5]);
        // The score is noted before save-and-quit, to be compared after the restart.
        byte you = phone.state()[POINTS_YOU], cpu = phone.state()[POINTS_CPU];
        phone.key(Phone.SOFT1);
        phone.waitCode(18, 2000);
        phone.key(Phone.SOFT1);
        assertTrue(phone.destroyed());
        phone.stop();

        phone = Phone.start(); // the saved match resumes
        phone.waitCode(14, 20000);
        assertEquals(you, phone.state()[POINTS_YOU]);
        assertEquals(cpu, phone.state()[POINTS_CPU]);
    }

    /** Job 4: the in-game menu; Back resumes, item 2 drops the match, item 1 saves and quits. */
    @Test
    public void inGameMenuResumesDropsOrSavesAndQuits() throws Throwable {
        toShortMatch();
        phone.key(Phone.SOFT2);
        phone.waitCode(19, 2000);
        phone.frames(2);
        assertEquals(10, phone.state()[5]);
        // Back resumes the rally.
        phone.key(Phone.SOFT2);
        phone.waitCode(14, 2000);
        phone.key(Phone.SOFT2);
        phone.waitCode(19, 2000);
        // The second item.
        phone.key(Phone.DOWN);
        assertEquals(1, phone.state()[49]);
        phone.key(Phone.FIRE);
        phone.waitCode(12, 5000);
        assertEquals(0, phone.state()[4371]); // no saved match

        phone.key(Phone.FIRE); // Exhibition again, straight to the match
        phone.waitCode(4, 5000);
        // The setup rows are kept, so OK alone starts the match.
        phone.key(Phone.SOFT1);
        phone.waitCode(14, 20000);
        phone.key(Phone.SOFT2);
        phone.waitCode(19, 2000);
        phone.key(Phone.FIRE); // item 1
        assertTrue(phone.destroyed());
        phone.stop();
        phone = Phone.start();
        phone.waitCode(14, 20000);
    }

    /** Job 5: the exhibition result; it scrolls, left soft key to the title. */
    @Test
    public void resultScrollsAndGoesToTheTitle() throws Throwable {
        toShortMatch();
        play(false, 16, 120000); // the human only serves: the CPU wins
        phone.frames(3);
        byte[] s = phone.state();
        assertEquals(7, s[5]);
        assertEquals(0, s[SETS_YOU]);
        assertEquals(1, s[SETS_CPU]);
        assertEquals(1, s[GAMES_CPU]);
        // Holding DOWN for 10 frames scrolls the result; positions[624] leaves 0.
        phone.press(Phone.DOWN);
        phone.frames(10);
        phone.release(Phone.DOWN);
        assertTrue(phone.positions()[624] > 0);
        phone.key(Phone.SOFT1);
        phone.waitCode(12, 5000);
    }

    @Test
    public void resultRightSoftKeyQuits() throws Throwable {
        toShortMatch();
        play(false, 16, 120000);
        phone.key(Phone.SOFT2);
        assertTrue(phone.destroyed());
        // Quitting from the result leaves no saved match.
        assertEquals(0, phone.state()[4371]);
    }

    // ---------------------------------------------------------------- scoring rules

    /** A running match with the run loop stopped, so the test alone moves the state. */
    private void stoppedMatch(int gamesPerSet, int bestOf) throws Throwable {
        toShortMatch();
        // requestStop is public, so getMethod finds it; the sleep gives the loop time to stop
        // before the test writes the state.
        phone.canvas.getClass().getMethod("requestStop").invoke(phone.canvas);
        Thread.sleep(100);
        byte[] s = phone.state();
        // toShortMatch set 1 and 1; these slots are overwritten after the start to get other match
        // lengths.
        s[4381] = (byte) gamesPerSet;
        s[4382] = (byte) bestOf;
    }

    private void call(String name) throws Throwable {
        // Private methods: unreflect after setAccessible, not Method.invoke, for the
        // accessor-class reason given in Phone.key.
        Method m = phone.canvas.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        MethodHandles.lookup().unreflect(m).invoke(phone.canvas);
    }

    private void call(String name, Class<?> type, Object arg) throws Throwable {
        Method m = phone.canvas.getClass().getDeclaredMethod(name, type);
        m.setAccessible(true);
        MethodHandles.lookup().unreflect(m).invoke(phone.canvas, arg);
    }

    /**
     * One point as the game ends it: the ball bounced twice (state[4414] = 2) after a hit by the
     * winner (bit 8 = the human hit last, 0x10 = the CPU), then updatePointOver's calls.
     */
    private void point(boolean human) throws Throwable {
        int[] f = phone.flags();
        // Only the deuce bit 0x100 survives from the old flags, so deuce carries over between
        // points.
        f[21] = (f[21] & 0x100) | 4 | (human ? 8 : 0x10);
        phone.state()[4414] = 2;
        call("awardPoint");
        // Once the match is over (0x1000), resetPoint is not called.
        if ((f[21] & 0x1000) == 0) {
            call("resetPoint");
        }
    }

    private void points(boolean human, int n) throws Throwable {
        for (int i = 0; i < n; i++) {
            point(human);
        }
    }

    @Test
    public void pointsGoFifteenThirtyFortyGame() throws Throwable {
        stoppedMatch(3, 3);
        byte[] s = phone.state();
        point(true);
        assertEquals(1, s[POINTS_YOU]);
        assertEquals(1, s[SERVE_SIDE]); // the serve changes court every point
        point(false);
        assertEquals(1, s[POINTS_CPU]);
        assertEquals(0, s[SERVE_SIDE]);
        points(true, 2);
        assertEquals(3, s[POINTS_YOU]);
        point(true);
        assertEquals(0, s[POINTS_YOU]);
        assertEquals(0, s[POINTS_CPU]);
        assertEquals(1, s[GAMES_YOU]);
        assertEquals(1, s[GAMES_PLAYED]);
    }

    @Test
    public void deuceAndAdvantage() throws Throwable {
        stoppedMatch(3, 3);
        byte[] s = phone.state();
        int[] f = phone.flags();
        points(true, 3);
        points(false, 3);
        assertEquals(3, s[POINTS_YOU]);
        assertEquals(3, s[POINTS_CPU]);
        assertNotEquals(0, f[21] & 0x100); // deuce
        point(true);
        assertEquals(5, s[POINTS_YOU]); // advantage
        assertEquals(4, s[POINTS_CPU]);
        point(false);
        assertEquals(3, s[POINTS_YOU]); // deuce again
        assertEquals(3, s[POINTS_CPU]);
        point(false);
        assertEquals(4, s[POINTS_YOU]);
        assertEquals(5, s[POINTS_CPU]);
        point(false);
        assertEquals(1, s[GAMES_CPU]);
        assertEquals(0, s[GAMES_YOU]);
        assertEquals(0, s[POINTS_YOU]);
        assertEquals(0, s[POINTS_CPU]);
        assertEquals(0, f[21] & 0x100); // the next game starts without deuce
        assertEquals(1, f[42]); // a break: the CPU won the human's service game
    }

    @Test
    public void serverChangesEachGameAndEndsAfterOddGames() throws Throwable {
        stoppedMatch(6, 3);
        byte[] s = phone.state();
        assertEquals(0, s[SERVER]);
        assertEquals(0, s[ENDS]);
        points(true, 4);
        assertEquals(1, s[SERVER]);
        assertEquals(0, s[SERVE_SIDE]);
        assertEquals(1, s[ENDS]); // after game 1
        points(false, 4);
        assertEquals(0, s[SERVER]);
        assertEquals(1, s[ENDS]); // not after game 2
        points(true, 4);
        assertEquals(1, s[SERVER]);
        assertEquals(0, s[ENDS]); // after game 3
    }

    @Test
    public void aFaultChangesNeitherEndsNorServeCourt() throws Throwable {
        stoppedMatch(6, 3);
        byte[] s = phone.state();
        int[] f = phone.flags();
        points(true, 4); // game 1: the ends have changed, the CPU serves
        assertEquals(1, s[ENDS]);
        f[21] = 0x1 | 0x10 | 0x40; // the CPU's first serve is a fault
        call("awardPoint");
        call("resetPoint");
        assertEquals(1, s[ENDS]);
        assertEquals(0, s[SERVE_SIDE]);
        assertEquals(1, s[SERVER]);
        assertNotEquals(0, f[21] & 0x40); // the second serve follows
        assertEquals(0, s[POINTS_YOU] + s[POINTS_CPU]);
    }

    @Test
    public void setIsWonAtTheGamesTargetAndTheMatchAtTheMajority() throws Throwable {
        stoppedMatch(3, 3);
        byte[] s = phone.state();
        int[] f = phone.flags();
        // Four straight points win a game, so this is 3 games to love.
        points(true, 4 * 3);
        assertEquals(3, s[GAMES_YOU]);
        assertEquals(1, s[SETS_YOU]);
        assertEquals(1, s[SET]);
        assertEquals(0, f[21] & 0x1000);
        points(false, 4 * 3);
        // Games are kept per set: the second set's CPU games are at GAMES_CPU + 1.
        assertEquals(3, s[GAMES_CPU + 1]);
        assertEquals(1, s[SETS_CPU]);
        assertEquals(2, s[SET]);
        assertEquals(0, f[21] & 0x1000);
        points(true, 4 * 2);
        assertEquals(0, f[21] & 0x1000);
        points(true, 4);
        assertEquals(2, s[SETS_YOU]);
        assertNotEquals(0, f[21] & 0x1000); // 2 of 3 sets
    }

    /**
     * Between points the ball goes on, and a back wall stops it: both walls halve the sideways
     * speed, drop the sideways curve and send the ball back at half speed.
     */
    @Test
    public void bothBackWallsBounceTheBallAlike() throws Throwable {
        stoppedMatch(1, 1);
        int[] f = phone.flags();
        for (int wall = 1; wall >= -1; wall -= 2) {
            // wall 1 is the far wall at positive y, and wall -1 is the near one.
            f[114] = 0;
            f[115] = wall > 0 ? 860000 : -975000;
            f[116] = 40960;
            f[126] = 0;
            f[129] = 0;
            f[124] = 400;
            f[125] = wall * -100;
            f[127] = 8192;
            f[128] = wall * 20000;
            call("updateBall", boolean.class, false);
            // The ball is set back onto the wall line.
            assertEquals(wall > 0 ? 868352 : -983040, f[115]);
            // The curve is added before halving: (8192 + 400) / 2 = 4296.
            assertEquals("wall " + wall, (8192 + 400) / 2, f[127]);
            assertEquals("wall " + wall, 0, f[124]);
            // The y curve is added, then the speed is reversed and halved. For wall 1: 20000 - 100
            // = 19900, which becomes -9950.
            assertEquals("wall " + wall, -wall * (20000 - 100) / 2, f[128]);
            // The y curve is reversed and halved too: -100 becomes 50 for wall 1.
            assertEquals("wall " + wall, wall * 50, f[125]);
        }
    }

    /** A ball too low for the net stops where its path crosses the net line and comes back. */
    @Test
    public void theNetStopsTheBallWhereItsPathCrossesIt() throws Throwable {
        stoppedMatch(1, 1);
        int[] f = phone.flags();
        f[117] = 0; // the last step, short of the net
        f[118] = -10000;
        f[119] = 20000;
        f[114] = 20000; // this step, past it at the same height
        f[115] = 10000;
        f[116] = 20000;
        f[127] = 20000;
        f[128] = 20000;
        call("reflectBall", boolean.class, false);
        assertEquals(10000, f[114]); // halfway, as the net is halfway in y
        assertEquals(-8192, f[115]);
        assertTrue(f[128] < 0);
    }

    /** A diving swing steered to one side reaches a ball beyond the reach window on that side. */
    @Test
    public void aDivingSwingReachesTheBallOnItsSide() throws Throwable {
        stoppedMatch(1, 1);
        int[] f = phone.flags();
        byte[] s = phone.state();
        assertEquals(0, s[4417]); // the human's coordinates are not mirrored
        s[4426] = 5; // aimed down the middle
        for (int side = 1; side >= -1; side -= 2) {
            // 70000 to the side of the human, beyond reach without the dive.
            f[114] = f[43] + side * 70000;
            f[115] = f[44] - 1000; // the ball has just passed the human's line
            f[118] = f[44] + 1000;
            f[116] = 40960;
            // The steer has the same sign as the ball's side.
            f[50] = side * 12288; // the steer
            f[53] = 0x1000011; // swinging, a diving flat shot
            // The bounce count and the hit flag are cleared for each side, so the second side's
            // hit is not the first side's left over.
            s[4414] = 0;
            s[4359] = 0;
            call("checkHit", int.class, 0);
            assertEquals("side " + side, 1, s[4359]); // hit
        }
    }
}
