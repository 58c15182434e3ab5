import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game in MicroEmulator's headless device, as a phone would, and presses its keys.
 * The record store is kept on disk in a folder of this test run, so a second launch finds it.
 */
class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Colours seen at one point of the screen while the last launch ran its splash screens. */
    static List<Integer> splashColours = new ArrayList<Integer>();

    static MainCanvas launch() throws Exception {
        if (System.getProperty("game.home") == null) {
            File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
            System.setProperty("game.home", home.getPath());
            System.setProperty("user.home", home.getPath());
        }
        MainCanvas previous = MainCanvas.instance;
        splashColours.clear();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "game"});
        long end = System.currentTimeMillis() + 20000;
        int[] pixel = new int[1];
        while (MainCanvas.instance == previous || MainCanvas.instance.menuScreen == null) {
            assertTrue("the game reaches its main menu", System.currentTimeMillis() < end);
            Image screen = screen();
            if (screen != null) {
                screen.getRGB(pixel, 0, 1, 150, 150, 1, 1);
                if (splashColours.isEmpty() || splashColours.get(splashColours.size() - 1) != pixel[0]) {
                    splashColours.add(pixel[0]);
                }
            }
            sleep(5);
        }
        return MainCanvas.instance;
    }

    /** What the emulator's screen shows now. */
    static Image screen() {
        return ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    }

    /** How many pixels of this part of the screen are red. */
    static int redPixels(int x, int y, int width, int height) {
        int[] pixels = new int[width * height];
        screen().getRGB(pixels, 0, width, x, y, width, height);
        int red = 0;
        for (int pixel : pixels) {
            if ((pixel & 0xffffff) == 0xff0000) {
                red++;
            }
        }
        return red;
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof game;
    }

    /** Holds the key for longer than the game's 65 ms tick, then lets it go. */
    static void press(int key) {
        MainCanvas.instance.keyPressed(key);
        sleep(200);
        MainCanvas.instance.keyReleased(key);
        sleep(100);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    /** From the main menu: hero 1 and stage 1, until the hero has walked in. */
    static GameCanvas playStage1() {
        MainCanvas canvas = MainCanvas.instance;
        waitFor("main menu", () -> canvas.menuScreen != null && canvas.menuScreen.state == 1);
        MenuScreen.blinkState = false;
        press(FIRE, 3);
        waitFor("stage 1 is played", () -> canvas.levelScreen != null && !canvas.levelScreen.starting);
        return canvas.levelScreen;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private field of an object, or a static one of a class. */
    static Object get(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * A Graphics that keeps the strings drawn on it, a two-tone label once, and where images land.
     */
    static class Recorder extends Graphics {
        List<String> strings = new ArrayList<String>();
        List<int[]> images = new ArrayList<int[]>();
        List<int[]> clips = new ArrayList<int[]>();
        private String last;

        public void drawString(String text, int x, int y, int anchor) {
            String key = text + "@" + x + "," + y;
            if (!key.equals(last)) {
                strings.add(text);
            }
            last = key;
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            images.add(new int[] {x, y});
        }

        public void setClip(int x, int y, int width, int height) {
            clips.add(new int[] {x, y, width, height});
        }

        public void drawRegion(Image image, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor) {
        }

        public void setColor(int rgb) {
        }

        public void setColor(int red, int green, int blue) {
        }

        public void setFont(javax.microedition.lcdui.Font font) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }
    }
}
