/*
 * Draws the game screen onto a Canvas and keeps the game's state in static fields that every
 * caller shares. paintFrame has two modes. While an operation is pending, it shows either
 * drawFrame's output or a black screen. Otherwise it draws scroll arrows, a progress dialog and a
 * drag-target marker, then sets redraw flags. resetState reallocates the fixed-capacity entity
 * pools and zeroes their counts. loadShapeTable builds frameData from resource 4. Coordinates are
 * hard-coded for a 640x360 screen, so 320 and 180 are the horizontal and vertical centres.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements BuildFlags, MoveSink, Runnable {
    public static Renderer renderer;
    private static int cameraY2;
    private static int[][] tables;
    static int currentLevel2;
    private static boolean needsRedraw3;
    private static boolean dirty2;
    private static boolean confirmed2;
    private static int[] topBounds;
    private static int[] bottomBounds;
    private static boolean operationQueued;
    private static boolean operationDone;
    private static boolean operationPending;
    private static int[] slotData;
    private static int[] timerData;
    private static int[] targetData;
    private static int[] counters;
    private static Entity activeDialog;
    private static Entity[] units;
    /**
     * Count of slots used in units; each pool below is paired with its own count, and resetState
     * zeroes both together.
     */
    private static int actorCount;
    private static Entity[] allSprites;
    private static int popupCount;
    private static boolean[] cellRevealed;
    private static short[][] frameData;
    private static Entity[] effectItems;
    private static Entity[] dispatchCommand;
    private static int effectCount;
    private static int fxCount;
    private static Entity[] enemies;
    private static int coinCount;
    private static Entity[] itemSprites;
    private static int hitCount2;
    private static Entity[] buildings;
    private static int coinCount2;
    private static Entity[] bullets;
    private static int barCount;
    private static Entity[] actors;
    private static int actorCount2;
    private static boolean isLocked;
    private static int bonusCount;
    /**
     * Horizontal view offset; paintFrame compares it, plus viewWidth, against getButtonLeft and
     * getButtonRight to decide which horizontal arrows show.
     */
    static int cameraX5;
    static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    private static int hudRight;
    private static Entity[] bulletList;
    private static int cueCount;
    private static int cameraX4;
    private static int cameraY3;
    private static int controlMode;
    private static Sprite activeWidget;
    private static Sprite arrowLeft;
    private static Sprite arrowRight;
    private static Sprite arrowUp;
    private static Sprite arrowDown;
    static int cameraMode;
    static int cameraParam;
    public static int cameraValue;
    private static Sprite scriptIcon;
    private static boolean buttonHeld;
    private static int dialogChoice;
    private static int progress;
    private static int progressMax;
    private static int progressMin;
    private static boolean conditionFlag;
    private static Sprite bannerSprite;
    private static int dragFlag;
    private static int delay;
    public static SpriteSheet[] sprites;
    public static boolean needsRedraw;
    public static Graphics graphics = null;
    /**
     * These defaults match the 640 and 360 literals paintFrame uses directly, so changing them
     * alone does not move the arrows or the dialog.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    static final int tileSize;

    private static void paintFrame() {
        // In the pending mode all three redraw flags end false; the other mode sets dirty2 and
        // confirmed2 true.
        if (operationPending) {
            if (hasEntry(4)) {
                drawFrame();
            } else {
                graphics.setColor(0);
                fillRect(graphics, 0, 0, 640, 360);
            }
            needsRedraw3 = false;
            dirty2 = false;
            confirmed2 = false;
        } else {

            clipRect(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
            graphics.setColor(0);
            strokeRect(graphics, 0, 0, 0, 0);
            // Any level value other than -1 blanks the screen and returns early, so nothing below
            // is drawn and the three flags keep their previous values.
            if (currentLevel2 != -1) {
                graphics.setColor(0);
                fillRect(graphics, 0, 0, screenWidth, screenHeight);
                return;
            }
            if (peekCurrentId() != 23 && cameraMode == 0) {
                needsRedraw = true;
                Entity.refresh();
            }
            // Scroll arrows: each one is drawn while the view can still move that way
            if ((peekCurrentId() == 17 || peekCurrentId() == 22) && !isScriptRunning() && !hasActiveSlot() && controlMode != 2 && !buttonHeld) {
                // The size of arrowLeft's frame 15 positions all four arrows. For example, if k is
                // 40, the left margin's vertical offset is 180 - 20 = 160, which centres the arrow
                // vertically.
                int i = arrowLeft.sheet.getFrameWidth(15);
                int k = arrowLeft.sheet.getFrameHeight(15);
                // When the view cannot move further left, setArea is called with an empty
                // rectangle for the same (5, -3) pair instead of drawing.
                if (cameraX5 > getButtonLeft()) {
                    renderer.setMargins(0, 7, 180 - (k >> 1), 14, 180 - (k >> 1) - 24 - 18 - 18);
                    renderer.drawButton(graphics, arrowLeft.sheet, arrowLeft.sheet.getFrameAnchor(arrowLeft.frame, 0), arrowLeft.sheet.getFrameAnchor(arrowLeft.frame, 1), arrowLeft.x, arrowLeft.y, 5, -3, 0, 0);
                    renderer.clearMargins();
                } else {
                    renderer.setArea(0, 0, 0, 0, 5, -3, 0);
                }
                // The view's right edge is cameraX5 + viewWidth; the right arrow stays while that
                // edge is still short of getButtonRight.
                if (cameraX5 + viewWidth < getButtonRight()) {
                    renderer.setMargins(0, 14, 180 - (k >> 1), 7, 180 - (k >> 1) - 24 - 18 - 18);
                    renderer.drawTransformedButton(graphics, arrowRight.sheet, arrowRight.sheet.getFrameAnchor(arrowRight.frame, 0), arrowRight.sheet.getFrameAnchor(arrowRight.frame, 1), 1, arrowRight.x, arrowRight.y, 5, -4, 0, 0);
                    renderer.clearMargins();
                } else {
                    renderer.setArea(0, 0, 0, 0, 5, -4, 0);
                }
                if (scrollY > getButtonTop()) {
                    renderer.setMargins(0, 320 - (i >> 1) - (i + 14), 7, 320 - (i >> 1) - (i + 14), 21);
                    renderer.drawTransformedButton(graphics, arrowUp.sheet, arrowUp.sheet.getFrameAnchor(arrowUp.frame, 0), arrowUp.sheet.getFrameAnchor(arrowUp.frame, 1), 6, arrowUp.x, arrowUp.y, 5, -1, 0, 0);
                    renderer.clearMargins();
                } else {
                    renderer.setArea(0, 0, 0, 0, 5, -1, 0);
                }
                // This mirrors the up arrow: the bottom edge is scrollY + viewHeight, and the
                // empty setArea uses id -2.
                if (scrollY + viewHeight < getButtonBottom()) {
                    renderer.setMargins(0, 320 - (i >> 1) - (i + 14 + 15), 14, 320 - (i >> 1) - (i + 14 + 15), 14);
                    renderer.drawTransformedButton(graphics, arrowDown.sheet, arrowDown.sheet.getFrameAnchor(arrowDown.frame, 0), arrowDown.sheet.getFrameAnchor(arrowDown.frame, 1), 5, arrowDown.x, arrowDown.y, 5, -2, 0, 0);
                    renderer.clearMargins();
                } else {
                    renderer.setArea(0, 0, 0, 0, 5, -2, 0);
                }
            }
            if (isTimerActive()) {
                switch (dialogChoice) {
                    case 0:
                        // j1 is half the filled width, from 0 up to 320. With progressMin 0,
                        // progressMax 100 and progress 50, j1 is 50*320/100 = 160. If progress is
                        // at or below progressMin, j1 stays 0.
                        int j1 = 0;
                        if (progress > progressMin) {
                            j1 = (progress - progressMin) * 320 / (progressMax - progressMin);
                        }
                        renderer.setArea(0, 0, 640, 360, -1, -1, -1);
                        renderer.setMargins(0, 14, 14, 14, 14);
                        renderer.drawButton(graphics, sprites[9], 133, 133, 320, 135, 22, 53, 0, 0);
                        renderer.clearMargins();
                        // The fill piece is painted at 320 - j1 and mirrored at 320 + j1, so the
                        // bar grows outward from the centre. At j1 = 0 only one copy is drawn, at
                        // the centre.
                        sprites[9].paint(graphics, 132, 320 - j1, 135, 0, 0, 0);
                        if (j1 != 0) {
                            sprites[9].paint(graphics, 132, 320 + j1, 135, 0, 0, 0);
                        }
                        int k1 = sprites[1].getFrameWidth(33);
                        int l1 = sprites[1].getFrameHeight(33);
                        // The halved width and height of frame 33 centre the icon on the dialog
                        // point (320, 135).
                        sprites[1].paint(graphics, 33, 320 - (k1 >> 1), 135 - (l1 >> 1), 0, 0, 0);
                        break;

                    case 1:
                        sprites[9].paint(graphics, 133, 320, 135, 0, 0, 0);
                        sprites[9].paint(graphics, 132, 320, 135, 0, 0, 0);
                        if (conditionFlag) {
                            sprites[9].paint(graphics, 134, 320, 135, 0, 0, 0);
                        }
                        bannerSprite.x = 320;
                        bannerSprite.y = 135;
                        bannerSprite.paint();
                        break;
                }
            }
            if (hasTarget()) {
                switch (dragFlag) {
                    case 0:
                        int l2 = activeWidget.sheet.getFrameWidth(activeWidget.getFrame()) / 2;
                        int k3 = activeWidget.sheet.getFrameHeight(activeWidget.getFrame()) / 2;
                        // Frame 8 is shown once delay passes 1500, and frame 9 before that.
                        if (delay > 1500) {
                            // Adding half a tile then shifting right by 8 turns values with 8
                            // fractional bits into pixels. For example, cameraX4 2560 and tileSize
                            // 512 give (2560 + 256) >> 8 = 11, and then half the widget's width is
                            // added.
                            sprites[10].paint(graphics, 8, ((cameraX4 + (tileSize >> 1)) >> 8) + l2, ((cameraY3 + (tileSize >> 1)) >> 8) + k3, 0, 0, 0);
                        } else {
                            sprites[10].paint(graphics, 9, ((cameraX4 + (tileSize >> 1)) >> 8) + l2, ((cameraY3 + (tileSize >> 1)) >> 8) + k3, 0, 0, 0);
                        }
                        break;
                }
            }
            // Only a cameraY2 of 4 leaves needsRedraw3 false after a normal frame.
            if (cameraY2 == 4) {
                needsRedraw3 = false;
            } else {
                needsRedraw3 = true;
            }
            dirty2 = true;
            confirmed2 = true;
        }
    }

    /**
     * Every pool is replaced by a new array, so references held to the old arrays no longer see
     * later additions.
     */
    private static void resetState()
    {
        activeDialog = null;
        units = new Entity[50];
        actorCount = 0;
        effectItems = new Entity[50];
        effectCount = 0;
        dispatchCommand = new Entity[50];
        fxCount = 0;
        allSprites = new Entity[20];
        popupCount = 0;
        counters = new int[4];
        // This gives counters the values 0, 500, 1000 and 1500.
        for(int i = 0; i < counters.length; i++)
        {
            counters[i] = 500 * i;
        }

        // 81 flags, one per cell; all start unrevealed.
        cellRevealed = new boolean[81];
        for(int j = 0; j < cellRevealed.length; j++)
        {
            cellRevealed[j] = false;
        }

        bonusCount = 0;
        enemies = new Entity[5];
        coinCount = 0;
        actors = new Entity[20];
        actorCount2 = 0;
        isLocked = false;
        itemSprites = new Entity[5];
        hitCount2 = 0;
        buildings = new Entity[5];
        coinCount2 = 0;
        bullets = new Entity[5];
        barCount = 0;
        // bulletList is sized at 10, while most of the small pools above hold 5.
        bulletList = new Entity[10];
        cueCount = 0;
        hudRight = 0;
    }

    /**
     * The resource must be a short[][] in which each row has at least four entries. Only the first
     * four are copied into fresh arrays, so later edits to frameData do not touch the resource's
     * rows.
     */
    private static void loadShapeTable() {
        short aword0[][] = (short[][]) loadResource(4);
        frameData = new short[aword0.length][];
        for (int i = 0; i < frameData.length; i++) {
            frameData[i] = new short[4];
            frameData[i][0] = aword0[i][0];
            frameData[i][1] = aword0[i][1];
            frameData[i][2] = aword0[i][2];
            frameData[i][3] = aword0[i][3];
        }

    }

}
