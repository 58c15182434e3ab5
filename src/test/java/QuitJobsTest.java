/*
 * Two tests launch the game through GameHost, press keys to reach a quit option, and wait until
 * the MIDlet stops running; name-ascending order runs the main-menu quit before the in-game one.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertTrue;

/** Leaving the game from either menu ends the MIDlet in its host. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitJobsTest extends GameHost {

    @Test
    public void j05QuitFromTheMainMenu() throws Exception {
        launch();
        press(UP);
        press(FIRE);
        assertTrue(MenuScreen.quitRequested);
        waitFor("the MIDlet is destroyed", () -> !running());
    }

    @Test
    public void j13QuitFromTheInGameMenu() throws Exception {
        launch();
        // Reaching a stage first lets SOFT_LEFT open the in-game menu.
        playStage1();
        press(SOFT_LEFT);
        press(UP);
        press(SOFT_LEFT);
        waitFor("the MIDlet is destroyed", () -> !running());
    }
}
