/*
 * Runs a numbered menu state machine for a 176x208 screen: update reads and clears the held-key
 * flags of a KeyState once per call and moves between states, and paint draws the current state
 * through drawBackground and drawScreen. While transitioning or fadingOut is set, update only
 * advances transitionTick by 32 until it reaches 256, then applies returnState and returnMode;
 * paint meanwhile passes transitionTick to drawScreen as a horizontal shift. update returns false
 * after setting quitRequested or exitRequested, and true otherwise. Each of update and paint also
 * spins on the other's flag (drawing, busy) before working.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu state machine. update and paint are synchronized, so they exclude each other; the busy
 * and drawing flags they set are read under the same lock.
 */
public class MenuScreen {

    Timer repaintTimer;
    RepaintTask repaintTask;
    /**
     * Static toggle flipped by any direction key in state 2; drawScreen uses it to pick one of two
     * cursor rows there.
     */
    public static boolean blinkState = false;
    public int mode;
    /**
     * Current screen number, read by update, drawScreen and paint: 1 main list, 2 two-sprite
     * choice, 3 level list, 4 toggle label, 5 scrolling help, 6 credits, 7 and 8 timed messages, 9
     * a one-update entry into 8.
     */
    public int state;
    public static boolean quitRequested;
    /**
     * Highest unlocked level row: in state 3 rows above it show levelNames[4], and optionIndex
     * cycles within 1..menuMax+1, never above 4.
     */
    private int menuMax;
    int selectedIndex;
    /**
     * Target state copied into state when a transition reaches transitionTick 256; returnMode
     * plays the same role for mode.
     */
    int returnState;
    boolean transitioning;


    boolean fadingOut;
    /**
     * Runs 0, 32, ... 224 during a transition, so a transition lasts eight updates; most state
     * changes reset it to 0.
     */
    int transitionTick;
    /**
     * Counts updates in states 4 to 6 and 8 (and some paints in state 7); states 1 and 9 reset it
     * to 0.
     */
    int stateTimer;
    /**
     * paint returns early until the constructor sets this, after the sprites exist.
     */
    private boolean ready;
    int screenWidth;
    int screenHeight;
    KeyState input;
    TextResources textRes;
    Sprite cursor;
    Sprite[] titleSprites;
    /**
     * Incremented once per full paint; its low bits drive the blinking in states 7 and 8.
     */
    int frame;
    /**
     * Static, true for the duration of update; paint busy-waits while it is set.
     */
    static boolean busy;
    /**
     * True while paint draws; update busy-waits on it.
     */
    boolean drawing;
    int[] stateCounts;
    int[] stateLimits;
    private static final int baseOffset = 0;

    /**
     * First help line shown in state 5, kept within 0..15 by update.
     */
    byte helpOffset ;
    /**
     * Flipped by the right soft key in state 4; chooses whether menuItems[6] or menuItems[7] is
     * drawn on the second line.
     */
    public boolean flashState ;
    byte selectedOption ;
    public int returnMode ;
    /**
     * One-based level row in state 3; drawScreen puts the cursor at row optionIndex - 1.
     */
    public int optionIndex ;
    public static boolean exitRequested ;
    int[] xOffsets;
    int[] yOffsets;

    /**
     * Sets the menu to state 1 with the first item selected; the cursor and both title sprites
     * come from MainCanvas image ids, and ready is raised only after they are built.
     */
    public MenuScreen(int width, int height, int menuMax, KeyState keyState, TextResources res) {

        helpOffset = 0;
        flashState = false;
        selectedOption = 0;
        returnMode = 1;
        mode = 1;
        optionIndex = 1;

        repaintTimer =  new Timer();
        repaintTask = new RepaintTask(this);
        xOffsets = new int[] {
                31,
                166,
                135,
                191,
                81,
                213
        };
        yOffsets = new int[] {
                11,
                0,
                11,
                -5,
                10,
                0
        };

        this.state = 1;
        quitRequested = false;
        this.selectedIndex = 0;
        this.returnState = 1;
        this.transitioning = false;

        this.fadingOut = false;
        this.stateTimer = 0;
        this.ready = false;
        this.titleSprites = new Sprite[2];
        this.frame = 0;
        busy = false;
        this.drawing = false;
        this.stateCounts = new int[6];
        this.stateLimits = new int[6];
        this.screenWidth = width;
        this.screenHeight = height;
        this.menuMax = menuMax;
        this.input = keyState;
        this.textRes = res;
        this.cursor = new Sprite(MainCanvas.IMG_GO, 1, 1, true);
        this.titleSprites[0] = new Sprite(MainCanvas.IMG_MEN1, 1, 1, true);
        this.titleSprites[1] = new Sprite(MainCanvas.IMG_WOMEN1, 1, 1, true);
        this.ready = true;
        exitRequested = false;
    }

    /**
     * Runs one menu tick; returns false only when the quit row is chosen in state 1 or fire is
     * pressed in state 3.
     */
    public synchronized boolean update() {
        while (this.drawing) {}
        MenuScreen.busy = true;
        // Digit keys map by keypad row and column: top row 1-3 counts as left, bottom row 7-9 as
        // right, left column 1,4,7 as up, right column 3,6,9 as down, so 1 means both left and up
        // and 5 means fire.
        final boolean keyLeft = this.input.leftHeld | this.input.digitHeld[1] | this.input.digitHeld[2] | this.input.digitHeld[3];
        final boolean keyRight = this.input.rightHeld | this.input.digitHeld[7] | this.input.digitHeld[8] | this.input.digitHeld[9];
        final boolean keyUp = this.input.upHeld | this.input.digitHeld[1] | this.input.digitHeld[4] | this.input.digitHeld[7];
        final boolean keyDown = this.input.downHeld | this.input.digitHeld[3] | this.input.digitHeld[6] | this.input.digitHeld[9];
        final boolean keyFire = this.input.fireHeld | this.input.digitHeld[5];
        final boolean softKeyRightHeld = this.input.softKeyRightHeld;
        // Every flag is cleared after sampling so one press is acted on by a single update.
        for (int i = 0; i < 10; ++i) {
            this.input.digitHeld[i] = false;
        }
        this.input.leftHeld = false;
        this.input.rightHeld = false;
        this.input.upHeld = false;
        this.input.downHeld = false;
        this.input.fireHeld = false;
        this.input.softKeyRightHeld = false;
        // Input sampled on this tick is discarded while a transition runs; no state logic
        // executes.
        if (this.transitioning || this.fadingOut) {
            this.transitionTick += 32;
            if (this.transitionTick >= 256) {
                this.transitioning = false;
                this.fadingOut = false;
                this.transitionTick = 0;
                this.state = this.returnState;
                this.mode = this.returnMode;
            }
            MenuScreen.busy = false;
            return true;
        }
        switch (this.state) {
            case 1: {
                this.stateTimer = 0;
                // Left from row 0 wraps to 3 and right from row 3 wraps to 0.
                if (keyLeft && --this.selectedIndex == -1) {
                    this.selectedIndex = 3;
                }
                if (keyRight && ++this.selectedIndex == 4) {
                    this.selectedIndex = 0;
                }
                if (keyFire) {
                    // Row 0 leads to state 2 and rows 1..3 to states 5..7.
                    if (this.selectedIndex == 0) {
                        this.state = 2;
                    } else {
                        this.state = 4 + this.selectedIndex;
                    }
                    // For row 3 state is already 7 when false is returned, with quitRequested set
                    // for the caller.
                    if (this.selectedIndex == 3) {
                        MenuScreen.quitRequested = true;
                        MenuScreen.busy = false;
                        return false;
                    }
                    this.transitionTick = 0;
                    break;
                }
                break;
            }
            case 2: {
                if (keyFire) {
                    this.state = 3;
                    this.transitionTick = 0;
                }
                // Any direction flips between the two choices, so up and down both move the cursor
                // to the other row.
                if (keyUp || keyDown || keyLeft || keyRight) {
                    MenuScreen.blinkState = !MenuScreen.blinkState;
                }
                // Checked after fire, so fire and soft key pressed on the same update end in state
                // 1.
                if (softKeyRightHeld) {
                    this.state = 1;
                    this.transitionTick = 0;
                    break;
                }
                break;
            }
            case 3: {
                if (softKeyRightHeld) {
                    this.state = 2;
                    this.transitionTick = 0;
                }
                // Fire wins even if the soft key was also pressed: state may already be 2, but
                // update still returns false with exitRequested set.
                if (keyFire) {
                    MenuScreen.exitRequested = true;
                    MainCanvas.instance.repaint();
                    MenuScreen.busy = false;
                    return false;
                }
                // Left below row 1 wraps to the last allowed row: with menuMax 2 and optionIndex 1
                // it becomes 3; with menuMax 5 it would be 6 and is capped at 4. With menuMax 0
                // left is ignored.
                if (keyLeft && this.menuMax > 0 && --this.optionIndex == 0) {
                    this.optionIndex = this.menuMax + 1;
                    if (this.optionIndex > 4) {
                        this.optionIndex = 4;
                    }
                }
                // Right past the last allowed row wraps to 1: menuMax 2, optionIndex 3 gives 4,
                // which exceeds 3 and resets to 1; the second check caps larger menuMax values at
                // 4.
                if (keyRight) {
                    if (++this.optionIndex > this.menuMax + 1) {
                        this.optionIndex = 1;
                    }
                    if (this.optionIndex > 4) {
                        this.optionIndex = 1;
                    }
                    break;
                }
                break;
            }
            case 4:
            case 5:
            case 6: {
                // In state 4 the right soft key both flips flashState here and, below, returns to
                // state 1 on the same update.
                if (this.state == 4 && softKeyRightHeld) {
                    this.flashState = !this.flashState;
                }
                // helpOffset stays within 0..15, so drawScreen reads helpTexts up to index 15+8 =
                // 23, its last entry.
                if (this.state == 5 && keyRight && this.helpOffset <= 14) {
                    ++this.helpOffset;
                }
                if (this.state == 5 && keyLeft && this.helpOffset > 0) {
                    --this.helpOffset;
                }
                // selectedOption is held within 0..3.
                if (this.state == 6 && keyRight && this.selectedOption <= 2) {
                    ++this.selectedOption;
                }
                if (this.state == 6 && keyLeft && this.selectedOption > 0) {
                    --this.selectedOption;
                }
                ++this.stateTimer;
                // Only state 6 times out, after 665 updates; states 4 and 5 leave only through the
                // soft key.
                if (softKeyRightHeld || (this.stateTimer >= 665 && this.state == 6)) {
                    this.state = 1;
                    this.transitionTick = 0;
                    // Resetting helpOffset makes the help text reopen at its first line.
                    this.helpOffset = 0;
                    break;
                }
                break;
            }
            case 7: {
                if (keyFire) {
                    this.state = 3;
                    break;
                }
                break;
            }
            case 8: {
                ++this.stateTimer;
                // Fire is ignored for the first 30 updates; after 665 updates the screen returns
                // to state 1 regardless.
                if ((keyFire && this.stateTimer > 30) || this.stateTimer >= 665) {
                    this.state = 1;
                    break;
                }
                break;
            }
            case 9: {
                // Resets the timer so state 8 counts from zero.
                this.stateTimer = 0;
                this.state = 8;
                break;
            }
        }
        MenuScreen.busy = false;
        return true;
    }

    /**
     * Draws the content of one state; offsetX shifts only the cursor, in states 1 and 3.
     */
    void drawScreen(final Graphics graphics, final int screen, final int offsetX) {
        final boolean blink = (this.frame >> 1) % 4 == 3;
        switch (screen) {
            case 1: {
                for (int i = 0; i <= 3; ++i) {
                    final int cursorX = 26;
                    // Items sit 20 px apart from y 25, and the cursor is drawn at x 6 + offsetX
                    // beside the selected one.
                    final int itemY = 25 + i * 20;
                    this.drawLabel(graphics, this.textRes.menuItems[i], 64, itemY);
                    if (i == this.selectedIndex) {
                        this.cursor.drawAt(graphics, cursorX + offsetX - 20, itemY);
                    }
                }
                break;
            }
            case 2: {
                this.titleSprites[0].drawAt(graphics, 45, 10);
                this.titleSprites[1].drawAt(graphics, 50, 70);
                if (!MenuScreen.blinkState) {
                    this.cursor.drawAt(graphics, 10, 20);
                    break;
                }
                this.cursor.drawAt(graphics, 10, 80);
                break;
            }
            case 3: {
                for (int j = 0; j < 5; ++j) {
                    // Five rows 27 px apart starting at y 20; the cursor is drawn one pixel lower
                    // than its row text.
                    final int rowY = 0 + j * 27;
                    final int rowPad = 0;
                    // Rows beyond menuMax show levelNames[4] in place of their own name.
                    if (j <= this.menuMax) {
                        this.drawLabel(graphics, this.textRes.levelNames[j], 64, rowY + rowPad + this.baseOffset + 20);
                    } else {
                        this.drawLabel(graphics, this.textRes.levelNames[4], 64, rowY + rowPad + this.baseOffset + 20);
                    }
                    if (j == this.optionIndex - 1) {
                        this.cursor.drawAt(graphics, 0 + offsetX, rowY + rowPad + 1 + this.baseOffset + 20);
                    }
                }
                break;
            }
            case 4: {
                this.drawLabel(graphics, this.textRes.menuItems[5], 88, 45);
                if (this.flashState) {
                    this.drawLabel(graphics, this.textRes.menuItems[6], 88, 68);
                    break;
                }
                this.drawLabel(graphics, this.textRes.menuItems[7], 88, 68);
                break;
            }
            case 5: {
                for (int k = this.helpOffset; k < this.helpOffset + 9; ++k) {
                    // Subtracting helpOffset * 16 keeps the first visible line at y 15: helpOffset
                    // 3, k 3 gives 15 + 48 - 48 = 15, and nine lines follow 16 px apart.
                    this.drawLabel(graphics, this.textRes.helpTexts[k], 64, 15 + k * 16 - this.helpOffset * 16);
                }
                break;
            }
            case 6:
            case 8: {
                if (screen == 8) {
                    // For the first 60 updates the message blinks with bit 2 of frame (frames 0-3
                    // shown, 4-7 hidden); afterwards it stays on.
                    if (this.stateTimer > 60 || (this.frame >> 2 & 0x1) == 0x0) {
                        graphics.setColor(16777215);
                        graphics.drawString("胜 利", 64, 63, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    break;
                } else {
                    // Credits lines are stacked 13 px apart from y 4.
                    for (int l = 0; l < this.textRes.credits.length; ++l) {
                        this.drawLabel(graphics, this.textRes.credits[l], 64, 4 + l * 13);
                    }
                    break;
                }
            }
            case 7: {
                // Because || short-circuits, stateTimer advances only on frames where bit 1 of
                // frame is set; once it passes 10 the message is drawn every frame.
                if ((this.frame >> 1 & 0x1) == 0x0 || ++this.stateTimer > 10) {
                    graphics.setColor(16777215);
                    graphics.drawString("你 输 了", 64, 64, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Clears the whole 176x208 area to black before the overlay hook draws.
     */
    void drawBackground(final Graphics graphics, final int variant) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        this.drawOverlay(graphics);

    }

    /**
     * The clip ends at the full 176x208 screen.
     */
    void drawLabel(final Graphics graphics, final String text, final int x, final int y) {
        // two-tone text: upper half and lower half drawn in different colours
        graphics.setClip(0, y, 176, 8);

        graphics.setColor(255, 180, 21);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, y + 8, 176, 8);
        graphics.setColor(217, 128, 0);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the whole image through DirectGraphics with the given manipulation at x, y.
     */
    public void drawImageRegion(final DirectGraphics directGraphics, final Image image, final int x, final int y, final int width, final int height, final int anchor, final int manipulation) {
        directGraphics.drawImage(image, x, y, anchor, manipulation);
    }

    public void drawOverlay(final Graphics graphics) {
    }

    /**
     * Draws one frame; the font is set even before ready so later text uses the small system font.
     */
    public synchronized void paint(final Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (!this.ready) {
            return;
        }
        // Waits until update has finished before reading state.
        while (MenuScreen.busy) {}
        this.drawing = true;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // During a transition only the background and the shifted content are drawn, without
        // soft-key labels.
        if (this.transitioning || this.fadingOut) {
            this.drawBackground(graphics, 0);
            this.drawScreen(graphics, this.state, this.transitionTick);
        } else {
            this.drawBackground(graphics, 0);
            this.drawScreen(graphics, this.state, 0);
            graphics.setColor(16777215);
            // The soft-key labels go at the bottom corners.
            graphics.drawString(this.textRes.menuItems[8], 0, 190, Graphics.TOP | Graphics.LEFT);
            // A right-hand soft-key label appears only in states 2, 3 and 4.
            if (this.state == 2 || this.state == 3) {

                graphics.setColor(16777215);
                graphics.drawString(this.textRes.menuItems[9], 176, 190, Graphics.TOP | Graphics.RIGHT);
            }
            if (this.state == 4) {
                graphics.setColor(16777215);
                graphics.drawString(this.textRes.menuItems[10], 176, 190, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // frame counts only full paints done after ready.
        ++this.frame;
        this.drawing = false;
    }
    /**
     * Each run asks MainCanvas.instance to repaint.
     */
    static class RepaintTask extends TimerTask {
        private final MenuScreen owner;

        RepaintTask(final MenuScreen owner) {
            this.owner = owner;
        }

        public void run() {
            MainCanvas.instance.repaint();
        }
    }
}
