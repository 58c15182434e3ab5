/*
 * Drives one GameCanvas directly, without key presses through the emulator, to check its rules:
 * waves spawned from a code byte, walkable tiles, the limits on player movement, melee and shot
 * hits, the enemy states, firing, and the stage advance. Each test gets a fresh canvas from
 * stage1, and the canvas's private unit arrays are read by reflection, so tests can place units,
 * set their states and timers, and read what the canvas did to them. The game is launched once for
 * the class so that MainCanvas.instance exists to be passed to each new canvas.
 */
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of play, on a stage of its own while the launched game waits on its main menu. */
public class GameCanvasRulesTest extends GameHost {
    /**
     * Rebuilt before every test, so changes to its tiles, units or player position never carry
     * over to the next test.
     */
    GameCanvas level;
    /**
     * Shared with the canvas; tests set its held flags directly instead of pressing keys.
     */
    KeyState keys = new KeyState();
    /**
     * These hold the array references themselves, not copies, so writes here move the canvas's
     * units and reads see its updates.
     */
    int[] unitX, unitY, unitState, unitHealth, unitTimer, unitVelocity;

    @BeforeClass
    public static void start() throws Exception {
        launch();
    }

    @Before
    public void stage1() throws Exception {
        level = new GameCanvas(1, 2, 128, 128, keys, new TextResources(128, 128), false, null, MainCanvas.instance);
        // Clearing starting lets updates act on play at once; the hero then stands at x 100, y 13,
        // the point that melee and shot distances below are measured from.
        level.starting = false;
        level.playerX = 100;
        level.playerY = 13;
        unitX = (int[]) get(level, "unitX");
        unitY = (int[]) get(level, "unitY");
        unitState = (int[]) get(level, "unitState");
        unitHealth = (int[]) get(level, "unitHealth");
        unitTimer = (int[]) get(level, "unitTimer");
        unitVelocity = (int[]) get(level, "unitVelocity");
    }

    @After
    public void hero1() {
        // blinkState picks the hero, and the hero 2 test sets it to true, so it is reset to keep
        // later tests on hero 1.
        MenuScreen.blinkState = false;
    }

    @Test
    public void spawnWaveTakesUnitTypesFromTheCodeNibbles() throws Exception {
        // equal nibbles: type 3 doubled, ten units zigzagging between the centre and a screen to the left
        level.spawnWave((byte) 0x33, 400);
        // Equal nibbles give ten units; the first stands at the spawn x 400 and the second at 400
        // - 128 - 48 - 24 = 200.
        assertEquals(10, get(level, "unitCount"));
        assertEquals(400, unitX[0]);
        assertEquals(400 - 128 - 48 - 24, unitX[1]);
        // A type 3 unit starts at y 22 with 8 health.
        assertEquals(42 - 20, unitY[0]);
        assertEquals(8, unitHealth[0]);
        // type 4 on the left, type 6 on the right
        level.spawnWave((byte) 0x64, 400);
        assertEquals(6, get(level, "unitCount"));
        // unitSide is 0 for the two type 4 units and 1 for the four type 6 units; the seventh
        // entry, past the six units, reads 0.
        assertArrayEquals(new int[] {0, 0, 1, 1, 1, 1, 0}, java.util.Arrays.copyOf((int[]) get(level, "unitSide"), 7));
        // Type 4 units carry 16 health and type 6 units 8.
        assertEquals(16, unitHealth[0]);
        assertEquals(8, unitHealth[2]);
        // two units or fewer stand together at the centre
        level.spawnWave((byte) 0x04, 400);
        // With 0x04 only two units spawn, both on one x, and spawning also sets waveActive.
        assertEquals(2, get(level, "unitCount"));
        assertEquals(unitX[0], unitX[1]);
        assertTrue(level.waveActive);
    }

    @Test
    public void walkableTilesAreBelowTheStageLimitInRow3Or4() {
        byte[] tiles = level.tileMap.tileData;
        // Rows lie rowStride bytes apart, so row 3 column 2 is at 3 * rowStride + 2; columns are
        // 24 px wide, as the x arguments 2 * 24 show.
        int row3 = 3 * level.tileMap.rowStride, row4 = 4 * level.tileMap.rowStride;
        tiles[row3 + 2] = 15;
        tiles[row4 + 2] = 16;
        // With 15 in row 3 and 16 in row 4 of column 2, y 17 is walkable, while y 18 and y -1 are
        // not.
        assertTrue(level.isWalkable(2 * 24, 17));
        assertFalse(level.isWalkable(2 * 24, 18));
        assertFalse(level.isWalkable(2 * 24, -1));
        tiles[row3 + 2] = 16;
        // Once row 3 also holds 16, even y 0 at x 71, the last pixel of column 2, is blocked.
        assertFalse(level.isWalkable(2 * 24 + 23, 0));
    }

    @Test
    public void movePlayerKeepsTheHeroInsideTheViewAndOffBlockedTiles() {
        level.playerY = 0;
        // The step up from y 0 is refused, yet movePlayer still returns true.
        assertTrue(level.movePlayer(0, -4));
        assertEquals(0, level.playerY);
        level.playerY = 44;
        // Steps down from y 44, left from x 15 and right from x 110 are all refused, though the
        // left step still turns the hero to face left.
        level.movePlayer(0, 4);
        assertEquals(44, level.playerY);
        level.playerX = 15;
        level.movePlayer(-7, 0);
        assertEquals(15, level.playerX);
        assertTrue(level.facingLeft);
        level.playerX = 110;
        level.movePlayer(7, 0);
        assertEquals(110, level.playerX);
        // a blocked target leaves both axes as they were
        level.playerX = 74;
        level.playerY = 40;
        level.tileMap.tileData[4 * level.tileMap.rowStride + 2] = 16;
        // The target 67, 44 lies on the blocked tile, so neither x nor y changes even though the
        // call returns true; the target 81, 44 is clear, and both axes move.
        assertTrue(level.movePlayer(-7, 4));
        assertEquals(74, level.playerX);
        assertEquals(40, level.playerY);
        level.movePlayer(7, 4);
        assertEquals(81, level.playerX);
        assertEquals(44, level.playerY);
    }

    @Test
    public void meleeHitsUnitsInFrontWithinOneSpriteWidth() {
        // two type 1 shooters, one just in front and one just behind
        level.spawnWave((byte) 0x01, 400);
        unitX[0] = 110;
        unitX[1] = 90;
        unitState[0] = unitState[1] = 2;
        // The hero faces right here, so the unit at 110 is 10 px in front and the one at 90
        // behind; the blow takes 8 of the front unit's 32 health, puts it in state 6 with velocity
        // 22, and leaves the unit behind at 32.
        level.checkAttacks();
        assertEquals(24, unitHealth[0]);
        assertEquals(6, unitState[0]);
        assertEquals(22, unitVelocity[0]);
        assertEquals(32, unitHealth[1]);
        // At x 125, 25 px ahead, the unit is more than one 24 px sprite width away and takes no
        // blow.
        unitX[0] = 125;
        level.checkAttacks();
        assertEquals(24, unitHealth[0]);
        // a type 3 unit falls to one blow
        level.spawnWave((byte) 0x03, 400);
        unitX[0] = 100;
        unitState[0] = 2;
        level.checkAttacks();
        // A type 3 unit has only 8 health, so one 8-point blow puts it straight into state 4, the
        // dying state the enemy test ends a wave with.
        assertEquals(4, unitState[0]);
    }

    @Test
    public void shotsHitEveryUnitOnTheFacingSideButTypes6And7() {
        level.spawnWave((byte) 0x03, 400);
        // Unit 1 is moved to x 60, behind the hero at 100, and keeps its 8 health; units in front
        // lose 2, enter state 1 and wait 21 ticks.
        unitX[1] = 60;
        for (int i = 0; i < 5; i++) {
            unitState[i] = 2;
        }
        level.triggerHits();
        assertEquals(6, unitHealth[0]);
        assertEquals(1, unitState[0]);
        assertEquals(21, unitTimer[0]);
        assertEquals(8, unitHealth[1]);
        level.spawnWave((byte) 0x64, 400);
        for (int i = 0; i < 6; i++) {
            unitState[i] = 2;
        }
        level.triggerHits();
        // In the 0x64 wave the type 4 unit at index 0 drops from 16 to 14, while the type 6 unit
        // at index 2 keeps 8.
        assertEquals(14, unitHealth[0]);
        assertEquals(8, unitHealth[2]);
    }

    @Test
    public void unitsWaitChaseAttackRetreatAndDie() throws Exception {
        level.spawnWave((byte) 0x01, 400);
        // Unit 0 waits in state 1 with one tick left and moves on to state 2; unit 1 strikes from
        // state 3 with timer 3, the hero's health falls to 97 with a 20-tick flash, and the unit
        // goes on to state 5.
        unitState[0] = 1;
        unitTimer[0] = 1;
        unitState[1] = 3;
        unitTimer[1] = 3;
        level.updateEnemies();
        assertEquals(2, unitState[0]);
        assertEquals(5, unitState[1]);
        assertEquals(97, level.health);
        assertEquals(20, level.flashTimer);
        // A recoiling unit in state 6 with velocity 1 is back in state 2 after one update.
        unitState[0] = 6;
        unitVelocity[0] = 1;
        unitState[1] = 0;
        level.updateEnemies();
        assertEquals(2, unitState[0]);
        // the last unit's death ends the wave
        set(level, "aliveCount", 1);
        unitState[0] = 4;
        unitTimer[0] = 5;
        // The loop updates until the dying unit ends the wave; whenever the unit shows state 7 its
        // velocity is set to 1, as in the recoil case, and it ends in state 0.
        while (level.waveActive) {
            level.updateEnemies();
            if (unitState[0] == 7) {
                unitVelocity[0] = 1;
            }
        }
        assertEquals(0, unitState[0]);
    }

    @Test
    public void aType7WaveFallsAndEndsWithoutASpriteSheet() {
        // The first six units each get a timer of 1 so they act on the first update, and each tick
        // is rendered into a Recorder, so drawing type 7 units must not need a sprite sheet; the
        // bound of 2 + 16 = 18 ticks covers the fall.
        level.spawnWave((byte) 0x07, 400);
        for (int i = 0; i < 6; i++) {
            unitTimer[i] = 1;
        }
        // the fall starts a screen height up and drops 8 px a tick, drawn each tick
        for (int tick = 0; tick < 2 + 128 / 8 && level.waveActive; tick++) {
            level.updateEnemies();
            level.render(new Recorder());
        }
        assertFalse(level.waveActive);
    }

    @Test
    public void hero2FiresAShotAtTheUnitsItFaces() throws Exception {
        // blinkState true selects hero 2, and stage1 runs again so the canvas is built with that
        // choice.
        MenuScreen.blinkState = true;
        stage1();
        level.spawnWave((byte) 0x03, 400);
        level.waveActive = false;
        keys.fireHeld = true;
        // the fire key starts the wind-up, and the shot leaves on its fourth tick
        for (int tick = 0; tick < 5; tick++) {
            level.update();
        }
        // Five updates cover the wind-up and the shot: one popup appears, and unit 0 drops from 8
        // to 6, the same 2 points a shot took in triggerHits.
        assertEquals(1, ((Vector<?>) get(level, "popups")).size());
        assertEquals(6, unitHealth[0]);
    }

    @Test
    public void stagesAdvanceAfterTheWalkOutAndWrapAfter4() {
        // stage is static; with 4 set and ending true, it holds at 4 through the first 22 updates
        // and reads 1 after the 23rd, with the tile map reloaded as level 1 and ending cleared.
        GameCanvas.stage = 4;
        level.ending = true;
        for (int tick = 0; tick < 23; tick++) {
            assertEquals(4, GameCanvas.stage);
            level.update();
        }
        assertEquals(1, GameCanvas.stage);
        assertEquals(1, level.tileMap.levelId);
        assertFalse(level.ending);
    }
}
