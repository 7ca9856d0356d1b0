/*
 * Gives the game canvas to the display and starts or stops its loop as the platform starts, pauses
 * or destroys the application; the canvas is created only on the first start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application: shows the game canvas and runs its loop while the application is active.
 */
public class GameMidlet extends MIDlet {
    GameMain game;

    protected void startApp() {
        // The canvas is kept across pause and resume, so the game state survives a pause.
        if (game == null) {
            game = new GameMain(this);
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() {
        game.stop();
    }

    protected void destroyApp(boolean unconditional) {
        game.stop();
    }

    /**
     * Ends the application, as the title menu's exit asks.
     */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
