/**
 * Keeps the game reference so the static routine can run on another thread.
 */
final class AClosure implements Runnable {

    private final TennisCanvas game;

    AClosure(TennisCanvas game) {
        this.game = game;
    }

    @Override
    public final void run() {
        // Hands the game instance to its static routine
        TennisCanvas.stepState(game);
    }
}
