/*
 * Tests launch the host once, then check that RecordStorage values survive a flush and a reload,
 * and that TileMap takes its size, tiles, flags and viewport drawing from a level file.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The record store behind saved progress, and the level files the maps are read from. */
public class StorageAndMapTest extends GameHost {

    /**
     * Runs once for the class, so every test shares one launched host.
     */
    @BeforeClass
    public static void start() throws Exception {
        launch();
    }

    @Test
    public void eachIntAndTextSlotKeepsItsOwnRecord() throws Exception {
        RecordStorage store = new RecordStorage();
        store.setInt(1, 3);
        store.setInt(3, 12);
        store.setText(0, "x");
        store.flush();
        // A fresh instance reads the store back, so the assertions show that the flush persisted
        // the values.
        RecordStorage again = new RecordStorage();
        // Unset int slots read 0, while slots 1 and 3 keep what was written.
        assertArrayEquals(new int[] {0, 3, 0, 12}, again.intFields);
        // The untouched text slot reads back as "0".
        assertArrayEquals(new String[] {"x", "0"}, (String[]) get(again, "textSlots"));
    }

    @Test
    public void levelFileGivesTheMapAndItsStageSpawnFlags() {
        TileMap map = new TileMap(5, 5, 0, 2, 24, 24, 0, null, null);
        assertEquals(48, map.mapWidth);
        assertEquals(48 * map.mapHeight, map.tileData.length);
        assertEquals(3, map.tileFlags[12]);
        assertEquals(68, map.tileFlags[17]);
        assertEquals(4, map.tileFlags[43]);
        assertEquals(100, map.tileFlags[46]);
        assertEquals(0, map.tileFlags[47]);
    }

    @Test
    public void viewportSplitsTheScrollIntoAColumnAndAPixelOffset() {
        GameCanvas.stage = 1;
        TileMap map = new TileMap(5, 5, 0, 1, 24, 24, 0, null, null);
        map.tileData[2] = 7;
        map.scrollByX(50);
        Recorder screen = new Recorder();
        map.paintViewport(screen, 0, 0);
        // A 50 px scroll over 24 px tiles gives column 2 and offset 2 (50 = 2*24 + 2), so the clip
        // starts at -2.
        assertArrayEquals(new int[] {-2, 0, 24, 24}, screen.clips.get(1));
        // tile 7 is column 2, row 1 of the sheet
        assertArrayEquals(new int[] {-48 - 2, -24}, screen.images.get(0));
        // Expects 35 drawn images, 7 by 5 tiles.
        assertEquals(7 * 5, screen.images.size());
    }
}
