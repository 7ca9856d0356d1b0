import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a display, pauses its loop, and then
 * plays frames and keys through GameMain itself.
 */
class Play {
    static GameMain game;

    static GameMain start() throws Exception {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            for (int i = 0; i < 200 && (GameScreen.game == null || GameScreen.game.screenManager == null); i++) {
                Thread.sleep(50);
            }
            game = GameScreen.game;
            game.midlet.pauseApp();
            Thread.sleep(100);
        }
        return game;
    }

    /**
     * A new game from the title menu, through its first frames.
     */
    static MissionScreen newGame() throws Exception {
        start();
        game.screenManager.switchTo(game.screenManager.current, game.titleScreen, (byte) 1);
        game.titleScreen.cursorPos = 0;
        press(-5);
        frames(2);
        return game.mission;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.frame();
        }
    }

    static void press(int key) {
        game.keyPressed(key);
        game.frame();
    }

    static void release(int key) {
        game.keyReleased(key);
        game.frame();
    }

    /**
     * Holds an arrow for n frames.
     */
    static void walk(int key, int n) {
        game.keyPressed(key);
        frames(n);
        release(key);
        frames(8);
    }

    static byte state() {
        return game.screenManager.current.state;
    }
}
