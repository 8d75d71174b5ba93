/**
 * Keeps the game reference so the static routine can run on another thread.
 */
final class AClosure implements Runnable {

    private final a game;

    AClosure(a game) {
        this.game = game;
    }

    @Override
    public final void run() {
        // Hands the game instance to its static routine
        a.a(game);
    }
}
