/**
 * Switches between the screens and keeps the one GameMain ticks, paints and sends keys to.
 */
class ScreenManager {
    GameMain game;
    GameScreen current;

    ScreenManager(GameMain game) {
        this.game = game;
    }

    /**
     * Leaves from (it frees what it loaded), enters to, and puts it in state through changeState so
     * that the state's images load. from may be to itself, which reloads the screen.
     */
    public void switchTo(GameScreen from, GameScreen to, byte state) {
        if (from != null) {
            // The old screen is left before the new one enters. When from and to are the same
            // screen, it is freed and then loaded again.
            from.onLeave();
        }
        to.enter(game);
        // Passes the screen's current state as the old one together with the requested state.
        to.changeState(to.state, state);
        // Set last, so ticks, paints and keys reach the new screen only once it has entered.
        current = to;
    }
}
