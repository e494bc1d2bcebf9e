import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for an outside ad/promotion service (the promotion portal of state 40 and its menu
 * entries). It is not part of the game. This stand-in answers as an empty portal: it has nothing
 * to show, offers no feature and sells nothing. It takes the raw pointer events as the portal
 * does, and ignores them.
 */
final class PromoPortal {

    private PromoPortal() {
    }

    static void init(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    /** -1: the portal's menu entry is hidden. */
    static int getOption() {
        return -1;
    }

    static boolean isFeatureAvailable() {
        return false;
    }

    static void launchFeature() {
    }

    /** Draws the portal's icon; there is none, so nothing is drawn and nothing is hit. */
    static boolean drawIconAt(Graphics g, Image icon, int x, int y, int anchor) {
        return false;
    }

    static void showMessage(String text, int type) {
    }

    /**
     * Passes one key to the portal; true means the portal is finished and the game leaves it.
     * With nothing to show it is finished at once.
     */
    static boolean open(int key) {
        return true;
    }

    static void draw(Graphics g) {
    }

    static void setActive(boolean active) {
    }

    static void handlePress(int x, int y) {
    }

    static void handleRelease(int x, int y) {
    }

    static void handleDrag(int x, int y) {
    }
}
