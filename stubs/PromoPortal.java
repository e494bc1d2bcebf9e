import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for an outside ad/promotion service (the promotion portal of state 40 and its menu
 * entries). It is not part of the game and does no network work. This stand-in answers as a portal
 * that is there but has nothing of its own to show: its menu entry (66) shows with the portal's
 * icon, and opening it shows an empty page that the back key leaves. It offers no device feature
 * and sells nothing; taps on its page do nothing.
 */
final class PromoPortal {

    /** The content key of the back key, as the game hands it to open. */
    private static final int BACK = 26;

    private static int width;
    private static int height;

    private PromoPortal() {
    }

    static void init(MIDlet midlet, Canvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    /** 0: the portal's entry shows under its first text (the menu handles -1 and 0 to 2). */
    static int getOption() {
        return 0;
    }

    static boolean isFeatureAvailable() {
        return false;
    }

    static void launchFeature() {
    }

    /** Draws the portal's icon at (x, y); true: the portal has an icon to show. */
    static boolean drawIconAt(Graphics g, Image icon, int x, int y, int anchor) {
        if (icon == null) {
            return false;
        }
        g.drawImage(icon, x, y, anchor);
        return true;
    }

    static void showMessage(String text, int type) {
    }

    /** Passes one key to the open page; true means the portal is finished and the game leaves it. */
    static boolean open(int key) {
        return key == BACK;
    }

    /** The empty page: the whole screen in one colour. */
    static void draw(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
    }

    static void setActive(boolean on) {
    }

    static void handlePress(int x, int y) {
    }

    static void handleRelease(int x, int y) {
    }

    static void handleDrag(int x, int y) {
    }
}
