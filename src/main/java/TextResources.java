/*
 * Holds the display strings as public arrays that other classes index directly, and draws numbers
 * from a horizontal strip of ten digit glyphs. loadDigitImage must succeed before drawNumber,
 * which throws NullPointerException while digitImage is null. drawNumber splits the value into
 * decimal digits, shifts the start x for the anchor, and copies each glyph through
 * drawImageClipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextResources {

    public String[] pauseLabels = {" ", " ", "暂  停"};
    public String[][] resultMessages = {{"Level", "Completed"}, {"You", "Lost"}, {"Last level", "Completed", "", "You win"}};
    public String[] levelNames = {"末日降临", "激流城堡", "阴冷之城", "血色沙滩", "锁 住"};
    public String[] menuItems = {"开始冒险", "帮助信息", "厂商信息", "退出游戏", "声音", "开", "关", " ", " ", " "};
    public String[] pauseMenuItems = {"继续游戏", "帮  助", "回主菜单", "退  出"};
    public String[] lifeLabels = {"生命"};
    public String[] helpTexts = {"当魔界再度跨入这", "个世界的时候，即", "将到来的，将是漆", "黑的，充满恐惧的", "天空。当魔剑再次", "的出现，这所有的", "一切即将再次重新", "谱写。", "2/上键-向上移动", "8/下键-向下移动", "4/左键-向左移动", "6/右键-向右移动", "5/键-攻  击", "游戏过程中", "右软键暂停", "左软键弹出主菜单", "左软键确认", "右软键返回", "", "", "", "", "", ""};
    public String[] credits = {"GAMECO", "示例游戏公司", "示例标语", "www.gameco.example", "客服电话：", "000-00000000", "support@", "gameco.example", "内容提供：示例工作室"};
    public String[] charSelectLabels = {"Choose Character"};
    public int rowHeight = 13;
    public int labelHeight = 12;
    public int digitSpacing;
    public int digitWidth;
    private static byte maxDigits = 6;
    private Image digitImage;

    public TextResources(int width, int height) {
        digitSpacing = 7;
        digitWidth = 16;
    }

    /**
     * A failed load is printed and leaves digitImage as it was.
     */
    public void loadDigitImage(byte imageId) {
        try {
            digitImage = MainCanvas.instance.getImage(imageId);
            System.gc();
        } catch (Exception ex) {
            System.out.println("ERROR: chargement des Images");
            ex.printStackTrace();
        }
    }

    /**
     * The anchor must be one of Graphics LEFT, HCENTER or RIGHT. Glyph width is the
     * image width / 10, e.g. 70 px gives 7.
     */
    public void drawNumber(final Graphics graphics, int digits, int x, final int y, final int anchor, final int spacing) {
        if (graphics == null || digitImage == null) {
            throw new NullPointerException();
        }
        if (anchor != Graphics.LEFT && anchor != Graphics.HCENTER && anchor != Graphics.RIGHT) {
            throw new IllegalArgumentException();
        }
        int count = 0;
        final int[] digitValues = new int[10];
        // A do-while, so 0 still yields one digit; 407 gives digitValues {7, 0, 4} with count 3,
        // drawn from the end so they read 4, 0, 7.
        do {
            digitValues[count++] = digits % 10;
            digits /= 10;
        } while (digits > 0);
        final int glyphWidth = digitImage.getWidth() / 10;
        final int glyphHeight = digitImage.getHeight();
        switch (anchor) {
            case Graphics.HCENTER: {
                // HCENTER moves x back by half the total width: 3 digits of 7 px with spacing 1
                // shift it by 12.
                x -= count * (glyphWidth + spacing) / 2;
                break;
            }
            case Graphics.RIGHT: {
                x -= count * (glyphWidth + spacing);
                break;
            }
        }
        for (int i = count - 1; i >= 0; --i) {
            drawImageClipped(graphics, x, y, digitImage, digitValues[i] * glyphWidth, 0, glyphWidth, glyphHeight);
            x += spacing + glyphWidth;
        }
    }

    /**
     * Clipping to the glyph box and drawing the image offset by srcX, srcY makes only that source
     * region appear at x, y; the clip is then reset to 128x128.
     */
    public void drawImageClipped(final Graphics graphics, int x, int y, final Image image, final int srcX, final int srcY, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, 128, 128);
    }
}
