/*
 * Checks the helpers used by the screens, each against a known input: Sprite scaling and clipped
 * drawing, the TextResources digit strip and how drawNumber places digits by anchor, and
 * RecordStorage text slots that survive a close and reset once the store is deleted. The game is
 * launched once so the image ids and the record store belong to a running game. Results are read
 * back as pixels, or through a Recorder that logs clips and image positions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The drawing and storage helpers that the game keeps beside its screens. */
public class HelperJobsTest extends GameHost {
    /**
     * Four opaque colours that make each pixel's source traceable; as a 2x2 image they fill the
     * rows in order.
     */
    static final int[] FOUR = {0xFF112233, 0xFF445566, 0xFF778899, 0xFFAABBCC};

    @BeforeClass
    public static void start() throws Exception {
        launch();
    }

    /**
     * Reads the whole image as ARGB, row by row, width pixels per row.
     */
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void j15ScaledSpriteNumberStripAndTextSlots() throws Exception {
        // a 2x2 sprite drawn at 4x4, clipped to its unscaled cell (5 wide, 2 high)
        Sprite sprite = new Sprite(MainCanvas.IMG_GO, 1, 1, false);
        sprite.setImage(Image.createRGBImage(FOUR, 2, 2, false));
        Image screen = Image.createImage(6, 4);
        sprite.drawClipped(screen.getGraphics(), 0, 0, 4, 4);
        int[] drawn = pixels(screen);
        assertEquals(FOUR[0], drawn[0]);
        // Index 6 + 1 is x 1, y 1 of the 6-wide screen, still inside the scaled first pixel; x 2
        // of row 0 shows the second source pixel, and row 2 lies outside the 2-high clip, so it
        // keeps the white of a new mutable image.
        assertEquals(FOUR[0], drawn[6 + 1]);
        assertEquals(FOUR[1], drawn[2]);
        assertEquals(0xFFFFFFFF, drawn[2 * 6]);

        TextResources text = new TextResources(128, 128);
        text.loadDigitImage(MainCanvas.IMG_E2);
        Recorder numbers = new Recorder();
        // 305 has three digits, and with a RIGHT anchor at x 100 the first image lands at 100 - 48
        // - 45 = 7.
        text.drawNumber(numbers, 305, 100, 0, Graphics.RIGHT, 1);
        assertArrayEquals(new int[] {100 - 3 * 16 - 3 * 15, 0}, numbers.images.get(0));

        RecordStorage store = new RecordStorage();
        // Slot 1 is written and the store closed; a new RecordStorage reads it back as "abc", with
        // slot 0 at "0".
        store.setText(1, "abc");
        store.close();
        store = new RecordStorage();
        assertArrayEquals(new String[] {"0", "abc"}, (String[]) get(store, "textSlots"));
        store.close();
        // After the store is deleted, a new RecordStorage finds both slots at "0" again.
        RecordStorage.deleteStore("mightswo");
        assertArrayEquals(new String[] {"0", "0"}, (String[]) get(new RecordStorage(), "textSlots"));
    }

    @Test
    public void scalePixelsTakesTheNearestSourcePixel() {
        // Scaling 2x2 to 4x4 turns each source pixel into a 2x2 block, as the expected rows a a b
        // b and c c d d show.
        Image scaled = new Sprite(MainCanvas.IMG_GO, 1, 1, false).scalePixels(Image.createRGBImage(FOUR, 2, 2, false), 4, 4);
        int a = FOUR[0], b = FOUR[1], c = FOUR[2], d = FOUR[3];
        assertArrayEquals(new int[] {a, a, b, b, a, a, b, b, c, c, d, d, c, c, d, d}, pixels(scaled));
    }

    @Test
    public void drawNumberPlacesItsDigitsByAnchorAndRefusesOthers() {
        TextResources text = new TextResources(128, 128);
        try {
            // Without loadDigitImage the call throws NullPointerException, so the strip must be
            // loaded before drawing.
            text.drawNumber(new Recorder(), 7, 0, 0, Graphics.LEFT, 0);
            assertTrue("no digit strip loaded", false);
        } catch (NullPointerException expected) {
        }
        text.loadDigitImage(MainCanvas.IMG_E2);
        Recorder numbers = new Recorder();
        text.drawNumber(numbers, 0, 100, 0, Graphics.LEFT, 1);
        text.drawNumber(numbers, 42, 100, 0, Graphics.HCENTER, 1);
        // Clips are 15 wide and 40 high; 0 with LEFT clips at x 100, and for 42 centred a later
        // clip starts at 100 - 16 and an image lands at 100 - 16 - 4 * 15 = 24.
        assertArrayEquals(new int[] {100, 0, 15, 40}, numbers.clips.get(0));
        assertArrayEquals(new int[] {100 - 16, 0, 15, 40}, numbers.clips.get(2));
        assertArrayEquals(new int[] {100 - 16 - 4 * 15, 0}, numbers.images.get(1));
        assertArrayEquals(new int[] {100, 0, 15, 40}, numbers.clips.get(4));
        try {
            // TOP is refused with IllegalArgumentException.
            text.drawNumber(numbers, 1, 0, 0, Graphics.TOP, 0);
            assertTrue("TOP is no anchor for numbers", false);
        } catch (IllegalArgumentException expected) {
        }
    }
}
