/*
 * Builds a MenuScreen of its own for each test, with a chosen reached stage and starting state,
 * and drives it through update with key flags set by hand. It checks the wrap of stage select, the
 * loading text, the help scroll limits, the credits timeout and the victory screen's delay, while
 * the launched game stays on its own menu.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The limits of each menu screen, on a menu of its own while the launched game waits. */
public class MenuScreenRulesTest extends GameHost {
    KeyState keys = new KeyState();

    @BeforeClass
    public static void start() throws Exception {
        launch();
    }

    MenuScreen menu(int reached, int state) {
        // reached is the furthest stage saved; the screen uses the running game's text resources.
        MenuScreen menu = new MenuScreen(176, 208, reached, keys, MainCanvas.instance.textRes);
        menu.state = state;
        return menu;
    }

    @Test
    public void stageSelectWrapsWithinTheReachedStagesAndFourAtMost() {
        MenuScreen menu = menu(0, 3);
        keys.leftHeld = true;
        menu.update();
        keys.rightHeld = true;
        menu.update();
        assertEquals(1, menu.optionIndex);
        menu = menu(2, 3);
        keys.leftHeld = true;
        menu.update();
        // With 2 reached, left from option 1 wraps to 3 and right wraps back to 1; with 5 reached
        // the top is 4, so four is the most ever offered.
        assertEquals(3, menu.optionIndex);
        keys.rightHeld = true;
        menu.update();
        assertEquals(1, menu.optionIndex);
        menu = menu(5, 3);
        keys.leftHeld = true;
        menu.update();
        assertEquals(4, menu.optionIndex);
        keys.rightHeld = true;
        menu.update();
        assertEquals(1, menu.optionIndex);
    }

    @Test
    public void fireOnStageSelectShowsTheLoadingText() {
        MenuScreen menu = menu(0, 3);
        keys.fireHeld = true;
        // update returns false and sets exitRequested, and the canvas's next paint shows the
        // loading text; the flag is cleared afterwards so the running game carries on.
        assertFalse(menu.update());
        assertTrue(MenuScreen.exitRequested);
        Recorder screen = new Recorder();
        MainCanvas.instance.paint(screen);
        MenuScreen.exitRequested = false;
        assertTrue(screen.strings.contains("正在加载……"));
    }

    @Test
    public void helpScrollsFrom0To15() {
        MenuScreen menu = menu(0, 5);
        keys.leftHeld = true;
        menu.update();
        assertEquals(0, menu.helpOffset);
        for (int i = 0; i < 20; i++) {
            keys.rightHeld = true;
            menu.update();
        }
        // Left at 0 stays 0, and twenty steps right stop at 15.
        assertEquals(15, menu.helpOffset);
        menu.drawScreen(new Recorder(), 5, 0);
    }

    @Test
    public void creditsGoBackAfter665Updates() {
        MenuScreen menu = menu(0, 6);
        // The credits return to the main menu on the 665th update, not the 664th.
        for (int i = 0; i < 664; i++) {
            menu.update();
        }
        assertEquals(6, menu.state);
        menu.update();
        assertEquals(1, menu.state);
    }

    @Test
    public void victoryScreenIgnoresFireFor30UpdatesThenGoesBack() {
        MenuScreen menu = menu(3, 9);
        menu.update();
        // State 9 becomes 8 on its first update, fire is ignored for the next 30 updates, and the
        // 31st update with fire held returns to the main menu.
        assertEquals(8, menu.state);
        for (int i = 0; i < 30; i++) {
            keys.fireHeld = true;
            menu.update();
        }
        assertEquals(8, menu.state);
        keys.fireHeld = true;
        menu.update();
        assertEquals(1, menu.state);
    }
}
