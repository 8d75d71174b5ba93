import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tournament (title item 2), the kept scores (record bytes 260..271) and the saved match
 * (272..379). Menus and result screens are driven with the game's keys; a point's winner is set
 * through the state arrays on the pause screen, so that the point ends on the next rally frame.
 */
public class TournamentTest {

    /** First run: Options OK, then the title's second item (Tournament). Returns in the rally. */
    private static Phone newTournament() throws Throwable {
        Phone p = Phone.title();
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        p.waitCode(14, 20000);
        return p;
    }

    /**
     * From a rally: pauses, lets edit change the state, makes the point end on the next frame
     * with the given winner, resumes and waits out the between-points screen.
     */
    static void point(Phone p, boolean humanWins, Runnable edit) throws Throwable {
        // Code 14 is the rally, 18 the pause screen and 15 the between-points screen.
        p.waitCode(14, 20000);
        p.frames(2);
        p.key(Phone.SOFT1);
        p.waitCode(18, 5000);
        byte[] s = p.state();
        int[] f = p.flags();
        if (edit != null) {
            edit.run();
        }
        // awardPoint: with state[4414] >= 2 and neither serve bit 8 nor 0x10 the point
        // goes to the human; with 0x10 (and state[4389] 0) it goes to the CPU.
        f[21] = (f[21] & ~0xf8) | (humanWins ? 0 : 0x10);
        s[4389] = 0;
        s[4414] = 2;
        p.key(Phone.SOFT2);
        p.waitCode(15, 5000);
        long end = System.currentTimeMillis() + 10000;
        // FIRE repeats until the screen changes. There is no assert on a timeout, so the caller's
        // next wait fails instead.
        while (p.code() == 15 && System.currentTimeMillis() < end) {
            p.key(Phone.FIRE);
        }
    }

    /** Gives the winner game point one game short of the set, so the next point ends the match. */
    private static void match(Phone p, final boolean humanWins) throws Throwable {
        final byte[] s = p.state();
        point(p, humanWins, new Runnable() {
            public void run() {
                // The current set's games entry is s[4384] past the side's base index. It is set
                // one below s[4381], and the points are 3 to 0, so the next point wins both the
                // game and the set.
                s[(humanWins ? 4391 : 4403) + s[4384]] = (byte) (s[4381] - 1);
                s[humanWins ? 4396 : 4408] = 3;
                s[humanWins ? 4408 : 4396] = 0;
            }
        });
        p.waitCode(17, 5000);
        p.frames(2);
    }

    /**
     * Each won round shows the result (code 17) with the points; FIRE leads to the next round
     * against the record's next opponent; after round 3 the number goes up and round 1 of a new
     * tournament starts.
     */
    @Test
    public void winningThreeRoundsStartsTheNextTournament() throws Throwable {
        Phone p = newTournament();
        int opponent = p.state()[4427];
        int court = p.state()[4380];
        int total = 0;
        for (int round = 1; round <= 3; round++) {
            assertEquals(round, p.state()[4385]);
            // The opponent cycles through 1..3 from the first one. With opponent 3, round 1
            // expects (3-1)%3+1 = 3, round 2 expects 1 and round 3 expects 2.
            assertEquals((opponent + round - 2) % 3 + 1, p.state()[4427]);
            assertEquals(court, p.state()[4380]);
            assertEquals(2, p.state()[4381]);
            assertEquals(1, p.state()[4382]);
            match(p, true);
            assertEquals(8, p.state()[5]);
            assertTrue(p.flags()[22] > total);
            total = p.flags()[22];
            p.key(Phone.FIRE);
            p.waitCode(14, 20000);
        }
        assertEquals(2, p.flags()[20]);
        assertEquals(1, p.state()[4385]);
        // The points total carries into the new tournament.
        assertEquals(total, p.flags()[22]);
        p.stop();
    }

    /**
     * A loss saves the last score and the best; "try again" restarts at round 1 with the total at
     * 0; a lower score leaves the best alone; the three values are back after a restart.
     */
    @Test
    public void lossKeepsScoresAndBestOnlyRises() throws Throwable {
        Phone p = newTournament();
        match(p, true);
        int won = p.flags()[22];
        p.key(Phone.FIRE);
        match(p, false);
        assertEquals(won, p.flags()[19]);
        assertEquals(won, p.flags()[18]);
        p.key(Phone.DOWN);
        // DOWN moves the loss screen's cursor to item 2.
        assertEquals(2, p.positions()[625]);
        p.key(Phone.FIRE); // TRY AGAIN
        p.waitCode(14, 20000);
        assertEquals(1, p.state()[4385]);
        assertEquals(0, p.flags()[22]);
        match(p, false);
        // The second loss at 0 points stores 0 as the last score, while the best stays unchanged.
        assertEquals(0, p.flags()[19]);
        assertEquals(won, p.flags()[18]);
        p.key(Phone.FIRE); // MAIN MENU
        p.waitCode(12, 10000);
        p.frames(2);
        p.key(Phone.SOFT1);
        assertTrue(p.destroyed());

        p = Phone.start();
        p.waitCode(12, 20000);
        assertEquals(won, p.flags()[18]);
        assertEquals(0, p.flags()[19]);
        // Losses do not raise the tournament number.
        assertEquals(1, p.flags()[20]);
        p.stop();
    }

    /**
     * Save and quit from the pause screen at deuce in round 2: the next start is back in that
     * rally with its score, round, points, statistics and deuce; MAIN MENU clears the save.
     */
    @Test
    public void pauseSaveResumesTheMatchAtDeuce() throws Throwable {
        Phone p = newTournament();
        match(p, true);
        p.key(Phone.FIRE);
        p.waitCode(14, 20000);
        p.key(Phone.SOFT1);
        p.waitCode(18, 5000);
        byte[] s = p.state();
        int[] f = p.flags();
        s[4391] = 1;
        s[4396] = 3;
        s[4408] = 3;
        f[21] |= 0x100;
        // Marker value, expected again after the restart.
        f[28] = 7;
        byte[] saved = new byte[31];
        // Copies bytes 4383..4413, which must come back unchanged. The copy stops just before
        // 4414, which ends the point.
        System.arraycopy(s, 4383, saved, 0, 31);
        int points = f[22];
        p.key(Phone.SOFT1); // save and quit
        assertTrue(p.destroyed());

        p = Phone.start();
        p.waitCode(14, 20000);
        s = p.state();
        f = p.flags();
        byte[] now = new byte[31];
        System.arraycopy(s, 4383, now, 0, 31);
        assertArrayEquals(saved, now);
        assertEquals(2, s[4379]);
        assertEquals(points, f[22]);
        assertEquals(7, f[28]);
        // From deuce the point gives advantage, not the game.
        point(p, true, null);
        p.waitCode(14, 20000);
        assertEquals(5, s[4396]);
        assertEquals(4, s[4408]);
        // The games are still 1, so no game was awarded from deuce.
        assertEquals(1, s[4391]);

        p.key(Phone.SOFT2);
        p.waitCode(19, 5000);
        p.key(Phone.DOWN);
        p.key(Phone.FIRE); // MAIN MENU
        p.waitCode(12, 10000);
        // MAIN MENU clears this byte. The next start then reaches the title instead of the rally.
        assertEquals(0, s[4371]);
        p = Phone.start();
        p.waitCode(12, 20000);
        p.stop();
    }

    /** Save and quit from the in-game menu between points: the next start begins the next point. */
    @Test
    public void menuSaveBetweenPointsResumesAtTheNextPoint() throws Throwable {
        Phone p = newTournament();
        byte[] s = p.state();
        p.frames(2);
        p.key(Phone.SOFT1);
        p.waitCode(18, 5000);
        p.flags()[21] &= ~0xf8;
        s[4414] = 2; // the point ends, for the human, as soon as play resumes
        p.key(Phone.SOFT2);
        p.waitCode(15, 5000);
        p.frames(2);
        p.key(Phone.SOFT2);
        p.waitCode(19, 5000);
        p.key(Phone.FIRE); // SAVE & EXIT
        assertTrue(p.destroyed());

        p = Phone.start();
        p.waitCode(14, 20000);
        s = p.state();
        // The human took that point before the save: 1 to 0.
        assertEquals(1, s[4396]);
        assertEquals(0, s[4408]);
        assertEquals(1, s[4387]);
        assertEquals(2, s[4371]);
        p.stop();
    }
}
