/*
 * Plays all four stages from a fresh launch, clearing each by zeroing its wave flags and walking
 * right, then checks the saved furthest stage, the victory screen and quitting. A second test
 * saves progress, quits, launches again and expects stage select to offer the saved stages.
 * GameHost keeps the record store folder between launches, which lets the second launch read what
 * the first wrote.
 */
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Clearing stages, the record store that keeps the furthest one, and a second launch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressJobsTest extends GameHost {

    @Test
    public void j10ClearingEachStageSavesItAndStage4EndsInVictory() throws Exception {
        MainCanvas canvas = launch();
        GameCanvas level = playStage1();
        for (int stage = 1; stage <= 4; stage++) {
            // no waves, so that the hero walks straight to the last column
            Arrays.fill(level.tileMap.tileFlags, (byte) 0);
            canvas.keyPressed(RIGHT);
            // With no waves, roundWon is set once the hero reaches the end of the map.
            waitFor("stage " + stage + " is cleared", () -> level.roundWon);
            // the text blinks two frames on, two off
            Recorder screen = new Recorder();
            for (int frame = 0; frame < 4; frame++) {
                level.render(screen);
            }
            assertTrue(screen.strings.contains("胜 利"));
            if (stage < 4) {
                int next = stage + 1;
                waitFor("stage " + next + " loads", () -> GameCanvas.stage == next && level.tileMap != null && level.tileMap.levelId == next);
                waitFor("walked in", () -> !level.starting);
                // After stage n is won and n + 1 loaded, a fresh read of the store holds n in
                // intFields[1].
                assertEquals(stage, new RecordStorage().intFields[1]);
            }
            canvas.keyReleased(RIGHT);
        }
        waitFor("victory screen", () -> canvas.menuScreen != null && canvas.menuScreen.state == 8);
        Recorder screen = new Recorder();
        for (int frame = 0; frame < 8; frame++) {
            canvas.menuScreen.paint(screen);
        }
        assertTrue(screen.strings.contains("胜 利"));
        // 2.5 s outlasts the victory screen's 30-update fire delay, so FIRE returns to the main
        // menu, and UP then FIRE on the wrapped last item quits.
        sleep(2500);
        press(FIRE);
        assertEquals(1, canvas.menuScreen.state);
        press(UP);
        press(FIRE);
        waitFor("the game ends", () -> !running());
    }

    @Test
    public void j14SavedStagesAreSelectableAfterARestart() throws Exception {
        MainCanvas canvas = launch();
        // After this save and a quit, the next launch offers stages 1 to 3, three names then two
        // locked labels, and UP from option 1 wraps to 3, which FIRE starts.
        canvas.saveProgress(2, 1);
        press(UP);
        press(FIRE);
        waitFor("the game ends", () -> !running());

        canvas = launch();
        MenuScreen menu = canvas.menuScreen;
        press(FIRE, 2);
        press(UP);
        assertEquals(3, menu.optionIndex);
        Recorder screen = new Recorder();
        menu.drawScreen(screen, 3, 0);
        assertEquals(Arrays.asList("末日降临", "激流城堡", "阴冷之城", "锁 住", "锁 住"), screen.strings);
        press(FIRE);
        waitFor("the chosen stage starts", () -> MainCanvas.instance.levelScreen != null);
        assertEquals(3, GameCanvas.stage);
    }
}
