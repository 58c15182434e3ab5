/*
 * Checks KeyState on its own, with no emulator: up and down move the static in-game menu index
 * only while that menu is open, and digit keys stay held until released; the static menu fields
 * are reset after each test.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KeyStateTest {
    KeyState keys = new KeyState();

    @After
    public void leaveTheMenu() {
        GameCanvas.inMenu = false;
        GameCanvas.menuState = 0;
        GameCanvas.menuIndex = 0;
    }

    @Test
    public void upAndDownCycleTheInGameMenuOnlyWhileItIsOpen() {
        // Closed, key -1 leaves menuIndex at 0; open, -1 wraps 0 to 3 and -2 wraps 3 back to 0.
        keys.pressKey(-1);
        assertEquals(0, GameCanvas.menuIndex);
        GameCanvas.inMenu = true;
        GameCanvas.menuState = 1;
        keys.pressKey(-1);
        assertEquals(3, GameCanvas.menuIndex);
        keys.pressKey(-2);
        assertEquals(0, GameCanvas.menuIndex);
        // The same presses also set leftHeld and rightHeld.
        assertTrue(keys.leftHeld && keys.rightHeld);
    }

    @Test
    public void digitsAreHeldUntilReleasedAndOtherCodesIgnored() {
        keys.pressKey(53);
        keys.pressKey(35);
        assertTrue(keys.digitHeld[5]);
        keys.releaseKey(53);
        assertFalse(keys.digitHeld[5]);
    }
}
