/*
 * Plays stage 1 through key presses in the emulator, in name order, reusing the stage a test
 * leaves running and starting a new one from the main menu when there is none. It checks the HUD
 * and the camera, the first wave and a hit on it, a loss on time, pausing, and the in-game menu.
 * The game thread keeps ticking meanwhile, so changes are waited for with timeouts instead of
 * counted ticks.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A stage of play, started from the menus as a player would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest extends GameHost {
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = launch();
    }

    static GameCanvas level() {
        // After j11 loses the stage, levelScreen is null, so j12 starts stage 1 again from the
        // main menu.
        return canvas.levelScreen != null ? canvas.levelScreen : playStage1();
    }

    @Test
    public void j08StageLoadsHeroWalksInAndMovesWithTheCamera() {
        GameCanvas level = level();
        // Stage 1's map is 48 columns wide, and playerX past 30 shows the walk-in has moved the
        // hero.
        assertEquals(48, level.tileMap.mapWidth);
        assertTrue(level.playerX > 30);
        Recorder screen = new Recorder();
        level.render(screen);
        assertTrue(screen.strings.contains("末日降临"));
        // The HUD text holds the stage name, the health, and the time left divided by 10.
        assertTrue(screen.strings.contains(String.valueOf(level.health)));
        assertTrue(screen.strings.contains(String.valueOf(level.timeLeft / 10)));
        waitFor("the health shows in red inside the HUD", () -> redPixels(47, 7, 30, 12) > 0);
        int x = level.playerX, y = level.playerY, time = level.timeLeft;
        canvas.keyPressed(RIGHT);
        // RIGHT is held until scrollX moves, so the camera has followed before the key is let go.
        waitFor("camera follows", () -> level.scrollX > 0);
        canvas.keyReleased(RIGHT);
        assertTrue(level.playerX > x);
        press(DOWN);
        assertTrue(level.playerY > y);
        // One DOWN press moves the hero down, and the clock has run meanwhile.
        assertTrue(level.timeLeft < time);
    }

    @Test
    public void j09WaveSpawnsAndHero1FightsIt() throws Exception {
        GameCanvas level = level();
        canvas.keyPressed(RIGHT);
        waitFor("first wave at column 16", () -> level.waveActive);
        canvas.keyReleased(RIGHT);
        // Walking right reaches column 16, where the wave starts and that column's flag reads 0.
        assertEquals(0, level.tileMap.tileFlags[16]);
        assertEquals(5, get(level, "unitCount"));
        int[] health = (int[]) get(level, "unitHealth");
        int[] state = (int[]) get(level, "unitState");
        int[] x = (int[]) get(level, "unitX");
        // Each check faces every unit in state 2, 3 or 5 and fires, and stops once any of the five
        // units has no health left.
        waitFor("a unit is struck down", () -> {
            for (int i = 0; i < 5; i++) {
                if (state[i] == 2 || state[i] == 3 || state[i] == 5) {
                    press(x[i] < level.playerX ? LEFT : RIGHT);
                    press(FIRE);
                }
                if (health[i] <= 0) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void j11LosingShowsTheLossThenStageSelect() {
        GameCanvas level = level();
        // With the clock at 1 it runs out within a tick; the loss is shown, the stage dropped, and
        // state 7 draws the loss text, then FIRE goes to stage select and two SOFT_RIGHT presses
        // return to the main menu.
        level.timeLeft = 1;
        waitFor("the loss screen", () -> canvas.menuScreen != null && canvas.menuScreen.state == 7);
        assertTrue(level.deathShown);
        assertNull(canvas.levelScreen);
        Recorder screen = new Recorder();
        canvas.menuScreen.drawScreen(screen, 7, 0);
        assertTrue(screen.strings.contains("你 输 了"));
        press(FIRE);
        assertEquals(3, canvas.menuScreen.state);
        press(SOFT_RIGHT, 2);
    }

    @Test
    public void j12PauseFreezesPlayAndResumes() {
        GameCanvas level = level();
        // Waits until the stage name has been shown for 30 frames before pausing.
        waitFor("stage name shown", () -> GameCanvas.introFrames >= 30);
        press(SOFT_RIGHT);
        assertTrue(GameCanvas.inMenu);
        Recorder screen = new Recorder();
        level.render(screen);
        assertTrue(screen.strings.contains("暂  停"));
        int time = level.timeLeft;
        // While paused, 300 ms, more than four 65 ms ticks, leave the clock unchanged.
        sleep(300);
        assertEquals(time, level.timeLeft);
        press(SOFT_RIGHT);
        assertFalse(GameCanvas.inMenu);
        waitFor("play goes on", () -> level.timeLeft < time);
        // showNotify pauses play as well.
        canvas.showNotify();
        assertTrue(GameCanvas.inMenu);
        press(SOFT_RIGHT);
        assertFalse(GameCanvas.inMenu);
    }

    @Test
    public void j13InGameMenuResumesHelpsAndLeaves() {
        GameCanvas level = level();
        press(SOFT_LEFT);
        assertTrue(GameCanvas.inMenu);
        Recorder screen = new Recorder();
        level.render(screen);
        // The open menu draws every pauseMenuItems label; UP wraps from 0 to 3, DOWN returns to 0,
        // and SOFT_LEFT on item 0 resumes.
        assertTrue(screen.strings.containsAll(java.util.Arrays.asList(canvas.textRes.pauseMenuItems)));
        press(UP);
        assertEquals(3, GameCanvas.menuIndex);
        press(DOWN);
        assertEquals(0, GameCanvas.menuIndex);
        press(SOFT_LEFT);
        assertFalse(GameCanvas.inMenu);

        // Item 1 opens help, whose offset counts DOWN presses, and SOFT_RIGHT leaves help for the
        // menu.
        press(SOFT_LEFT);
        press(DOWN);
        press(SOFT_LEFT);
        assertTrue(level.inHelp);
        press(DOWN, 2);
        assertEquals(2, level.helpOffset);
        press(SOFT_RIGHT);
        assertFalse(level.inHelp);
        assertTrue(GameCanvas.inMenu);

        // Two DOWN presses from item 1 reach item 3, which leaves the stage for the main menu.
        press(DOWN, 2);
        press(SOFT_LEFT);
        waitFor("back on the main menu", () -> canvas.levelScreen == null && canvas.menuScreen != null);
        assertEquals(1, canvas.menuScreen.state);
    }
}
