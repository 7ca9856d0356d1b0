/*
 * Builds the shared rendering state and then runs a fixed-rate loop that drives whichever screen
 * ScreenManager holds as current. The constructor points GameScreen.graphics at an off-screen
 * image and creates the sprite renderer and bank. It then loads the text and icon images and only
 * after that hands the title screen to ScreenManager, because screens draw and load through those
 * statics. run calls frame about every 40 ms on its own thread. frame, keyPressed and keyReleased
 * all synchronize on this canvas, so a key event never lands in the middle of a tick or paint.
 * paint only copies the finished buffer to the display.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game container: a full-screen 240x320 canvas with the game loop at 25 frames a second.
 * Each frame ticks the current screen and paints it into an off-screen buffer through
 * GameScreen.graphics, so what a screen does not repaint stays as it was.
 */
class GameMain extends Canvas implements Runnable {
    /**
     * The one Random shared by random and permutation.
     */
    static Random randomizer = new Random();
    GameMidlet midlet;
    MissionScreen mission;
    BattleScreen battleScreen;
    TitleScreen titleScreen;
    ScreenManager screenManager;
    WorldState world;
    int frameCount;
    boolean blackout;
    int lastKey;
    Image buffer;
    boolean running;

    /**
     * Makes the renderers, reads the text tables and the interface images, and enters the title.
     */
    GameMain(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        buffer = Image.createImage(240, 320);
        // Set before any screen is built or entered, so everything they draw lands in buffer.
        GameScreen.graphics = buffer.getGraphics();
        GameScreen.spriteRenderer = new SpriteRenderer();
        SpriteRenderer.cache = new SpriteBank();
        try {
            GameScreen.spriteFrames = SpriteRenderer.loadText("/bin/text.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sized before loadImages fills it; the ids array built below asks for every slot, with
        // slot i getting image i.
        GameScreen.iconImages = new Image[26];
        GameScreen.sceneImages = new Image[1];
        mission = new MissionScreen();
        battleScreen = new BattleScreen();
        titleScreen = new TitleScreen();
        world = MissionScreen.worldState;
        int[] ids = new int[GameScreen.iconImages.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        titleScreen.loadImages(GameScreen.iconImages, ids, "n");
        screenManager = new ScreenManager(this);
        screenManager.switchTo(null, titleScreen, (byte) 1);
    }

    /**
     * A whole number from lo to hi, both included.
     */
    static int random(int lo, int hi) {
        // Both ends are included because nextInt(n) returns 0 to n - 1. For example, random(0, 15)
        // calls nextInt(16) and gives 0 to 15. If hi is below lo the bound is not positive, and
        // java.util.Random throws IllegalArgumentException.
        return lo + randomizer.nextInt(hi - lo + 1);
    }

    /**
     * The numbers 1 to n in a random order.
     */
    static int[] permutation(int n) {
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i + 1;
        }
        // Fisher-Yates shuffle: each position from the end swaps with a random position at or
        // below it. For n = 3, i = 2 picks j from 0 to 2 and i = 1 picks j from 0 to 1, so every
        // order of 1, 2, 3 is equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = random(0, i);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        return order;
    }

    void start() {
        // The flag keeps a second start from spawning a second loop thread.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    void stop() {
        // The loop sees the flag only between frames, so the current frame still finishes; the
        // thread is not joined.
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            frame();
            try {
                // Sleeps for what is left of the 40 ms slot, and at least 1 ms. A frame taking 15
                // ms sleeps 25 ms; one taking 60 ms sleeps 1 ms, and the lost time is not made up.
                Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - begin)));
            } catch (InterruptedException e) {
                // An interrupt ends the loop thread at once.
                return;
            }
        }
    }

    /**
     * One frame: tick and paint the current screen, count the frame and the play time.
     */
    synchronized void frame() {
        screenManager.current.tick();
        screenManager.current.paint();
        GameScreen.playTime++;
        frameCount++;
        // Only asks for a later paint, which shows the buffer as this frame left it.
        repaint();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected synchronized void keyPressed(int keyCode) {
        lastKey = keyCode;
        screenManager.current.onKeyPressed(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        screenManager.current.onKeyReleased(keyCode);
    }
}
