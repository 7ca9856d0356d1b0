import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The start: the MIDlet shows the title, and a new game enters the field.
 */
public class StartTest {
    @Test
    public void titleThenNewGame() throws Exception {
        GameMain game = Play.start();
        assertSame(game.titleScreen, game.screenManager.current);
        assertEquals(1, Play.state());
        MissionScreen field = Play.newGame();
        assertSame(field, game.screenManager.current);
        assertEquals(0, field.state);
        assertEquals(GameData.start[1], GameScreen.units[0].tileX);
        assertNotNull(MissionScreen.worldState.mapView);
    }
}
