/*
 * Walks the main menu as a player would, pressing keys through the emulator after one launch for
 * the whole class. Tests run in name order, and each one returns to the main menu on its first
 * item in state 1 so the next starts there; j07 starts stage 1 and so comes last. The splash order
 * is checked against the colours GameHost sampled during the launch, matched to one pixel of each
 * splash image.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The launch and the menus before a stage: each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends GameHost {
    /**
     * The running game's canvas, shared by every test in name order.
     */
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = launch();
    }

    /**
     * Samples x 150, y 150 of a game image, the same point GameHost sampled while the splashes
     * showed.
     */
    static int colourOf(byte imageId) {
        int[] pixel = new int[1];
        Image image = canvas.getImage(imageId);
        image.getRGB(pixel, 0, 1, 150, 150, 1, 1);
        return pixel[0];
    }

    @Test
    public void j01LaunchChecksTrialShowsSplashesThenMenu() throws Exception {
        // the billing stand-in reports the trial as over, so startApp returned before its flag
        assertEquals(false, get(game.class, "isMasTrialStarted"));
        // The canvas is what the display shows now.
        assertSame(canvas, Display.getDisplay(canvas.midlet).getCurrent());
        int splash = splashColours.indexOf(colourOf(MainCanvas.IMG_SPLASH));
        int logo = splashColours.indexOf(colourOf(MainCanvas.IMG_LOGO));
        int intro = splashColours.indexOf(colourOf(MainCanvas.IMG_INTRO_SPRITE));
        // Each image's colour must be found in the sampled sequence, in the order splash, logo,
        // intro.
        assertTrue(splashColours.toString(), 0 <= splash && splash < logo && logo < intro);
        assertEquals(1, canvas.menuScreen.state);
    }

    @Test
    public void j02MainMenuWrapsAndFirePicks() {
        MenuScreen menu = canvas.menuScreen;
        // The first four menuItems labels are the main menu entries.
        assertEquals(Arrays.asList("开始冒险", "帮助信息", "厂商信息", "退出游戏"), Arrays.asList(menu.textRes.menuItems).subList(0, 4));
        press(DOWN);
        assertEquals(1, menu.selectedIndex);
        // From index 1, two UP presses pass 0 and wrap to 3, and DOWN from 3 wraps back to 0.
        press(UP, 2);
        assertEquals(3, menu.selectedIndex);
        press(DOWN);
        assertEquals(0, menu.selectedIndex);
        // FIRE on item 0 opens state 2, and SOFT_RIGHT returns to state 1.
        press(FIRE);
        assertEquals(2, menu.state);
        press(SOFT_RIGHT);
        assertEquals(1, menu.state);
    }

    @Test
    public void j03HelpScrollsAndGoesBack() {
        MenuScreen menu = canvas.menuScreen;
        press(DOWN);
        press(FIRE);
        assertEquals(5, menu.state);
        press(DOWN, 2);
        press(UP);
        // Two DOWN and one UP leave helpOffset at 1, so drawing state 5 starts with helpTexts[1].
        assertEquals(1, menu.helpOffset);
        Recorder screen = new Recorder();
        menu.drawScreen(screen, 5, 0);
        assertEquals(menu.textRes.helpTexts[1], screen.strings.get(0));
        press(SOFT_RIGHT);
        assertEquals(1, menu.state);
        assertEquals(0, menu.helpOffset);
        // UP from item 1 puts the menu back on item 0 for the next test.
        press(UP);
    }

    @Test
    public void j04CreditsShownThenBack() {
        MenuScreen menu = canvas.menuScreen;
        press(DOWN, 2);
        press(FIRE);
        assertEquals(6, menu.state);
        Recorder screen = new Recorder();
        menu.drawScreen(screen, 6, 0);
        // The credits screen draws exactly the credits strings, in order.
        assertEquals(Arrays.asList(menu.textRes.credits), screen.strings);
        press(SOFT_RIGHT);
        assertEquals(1, menu.state);
        // Two UP presses go from item 2 back to item 0.
        press(UP, 2);
    }

    @Test
    public void j06CharacterSelectTogglesHeroes() {
        MenuScreen menu = canvas.menuScreen;
        // blinkState is the hero choice; RIGHT toggles it and UP toggles it back.
        boolean hero = MenuScreen.blinkState;
        press(FIRE);
        assertEquals(2, menu.state);
        press(RIGHT);
        assertNotEquals(hero, MenuScreen.blinkState);
        press(UP);
        assertEquals(hero, MenuScreen.blinkState);
        press(FIRE);
        // FIRE moves on to state 3, stage select, and each SOFT_RIGHT steps back one screen.
        assertEquals(3, menu.state);
        press(SOFT_RIGHT);
        assertEquals(2, menu.state);
        press(SOFT_RIGHT);
        assertEquals(1, menu.state);
    }

    @Test
    public void j07StageSelectOffersReachedStagesAndStartsTheChosenOne() {
        MenuScreen menu = canvas.menuScreen;
        press(FIRE, 2);
        assertEquals(3, menu.state);
        // nothing is saved yet, so stage 1 is the only choice and the rest are locked
        press(DOWN);
        // With only stage 1 reached, DOWN stays on option 1.
        assertEquals(1, menu.optionIndex);
        Recorder screen = new Recorder();
        menu.drawScreen(screen, 3, 0);
        // The first stage is named and the other four draw the same locked label.
        assertEquals(Arrays.asList("末日降临", "锁 住", "锁 住", "锁 住", "锁 住"), screen.strings);
        press(FIRE);
        waitFor("stage 1 starts", () -> canvas.levelScreen != null);
        assertEquals(1, GameCanvas.stage);
        assertFalse(MenuScreen.exitRequested);
    }
}
