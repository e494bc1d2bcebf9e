/*
 * Keeps the game canvas's shared static state and the helpers behind its screen effects,
 * solid-colour area fills, pixel blending and saving data to the record store. initEffects must
 * run before any effect is enabled, updated or drawn, because every effect path reads effectParams
 * and the buffer size fields it sets up. Each frame, updateEffects advances the fade and flash
 * levels by the elapsed time and may point graphics at the off-screen buffer. applyFade and
 * applyLighting then read that buffer back in row chunks, change the pixels in place and draw them
 * to the real screen. setTintColor must run before drawTiledRegion, which stamps the tile image it
 * builds.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏主画布类
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static int[][] tileMap;

    private static int menuIndex2;

    private static int cursorX4;

    private static Sprite[] bullets;

    private static int blockLimit;

    private static int activeCount;

    private static int pendingRelease;

    private static Animator arrowUp;

    private static Animator[] attackBars;

    private static byte difficultyByte;

    // 图形上下文
    /** 主图形上下文引用（可指向离屏缓冲） */
    public static Graphics graphics = null;

    /** 当前绘图使用的缓冲图形上下文 */
    private static Graphics bufferGraphics = null;

    /** 屏幕逻辑宽度（像素），初始为 640 */
    static int screenWidth = 640;

    /** 屏幕逻辑高度（像素），初始为 360 */
    static int screenHeight = 360;

    private static InputStream resourceStream;

    /**
     * Opened by openRecordStore and released by closeRecordStore; saveRecord uses it only between
     * those two calls.
     */
    private static RecordStore recordStore;

    // 颜色与瓦片纹理
    /** 上一次设置的平铺颜色值 */
    private static int currentColor;

    /** 临时颜色缓冲区（用于创建瓦片图像） */
    private static int[] colorBuffer;

    /** 瓦片平铺图像（用于区域填充） */
    private static Image tileImage;

    // 屏幕效果
    /** 是否启用离屏缓冲（屏幕效果） */
    private static boolean offscreenEnabled;

    /** 屏幕效果系统是否已初始化 */
    private static boolean effectsReady;

    /** 当前激活的效果位标志 */
    static int activeEffects;

    /** 效果参数数组 [效果ID][参数...] */
    static int[][] effectParams;

    /** 离屏缓冲图像 */
    private static Image offscreenImage;

    /** 离屏缓冲图形上下文（私有） */
    private static Graphics bufferGraphics2;

    /** 已启用的效果 0~4 的位掩码 */
    private static int resetCounter;

    /** 非零时改用离屏缓冲绘制（由效果 1 设置） */
    private static int drawCounter;

    // 效果作用区域
    /** 效果区域 X 坐标 */
    private static int bufferWidth;

    /** 效果区域 Y 坐标 */
    private static int bufferX;

    /** 效果区域宽度 */
    private static int boxWidth;

    /** 效果区域高度 */
    private static int boxHeight;

    /** 累计时间 */
    private static int frameTime;

    /**
     * 将数据写入指定名称的记录存储的第一条记录
     */
    private static void saveRecord(String name, byte[] data) {
        // A null array throws here, before any record store is opened.
        int length = data.length;

        try {
            openRecordStore(name);
            // Only record ID 1 is ever written: it is overwritten when the store already holds a
            // record, and otherwise added as the first record.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException e) {
        }

        // Runs after a RecordStoreException as well, since the catch swallows it, so the store is
        // closed whether or not the write worked.
        closeRecordStore();
    }

    /**
     * 设置平铺颜色（生成单色 32x32 瓦片）
     * @param color 颜色值 ARGB
     */
    public static void setTintColor(int color) {
        // The 32x32 image is rebuilt only when the colour changes or no image exists yet, so
        // repeated calls with the same colour cost nothing.
        if (color != currentColor || tileImage == null) {
            currentColor = color;
            // Reuses the renderer's shared pixel array when one exists, which overwrites its first
            // 1024 entries; that array must hold at least 1024 ints.
            if ((colorBuffer = Renderer.sharedPixels) == null) {
                colorBuffer = new int[1024];
            }

            int i = 1024;

            while (i > 0) {
                colorBuffer[--i] = color;
            }

            // processAlpha is true, so the top byte of color sets the tile's transparency.
            tileImage = Image.createRGBImage(colorBuffer, 32, 32, true);
        }
    }

    //瓦片填充
    public static void drawTiledRegion(Graphics g, int x, int y, int width, int height) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // Intersects the requested rectangle with the current clip. Example: x=10, width=100 with
        // clip x 0..64 gives startX=10, endX=64, w=54.
        int startX = x > cx ? x : cx;
        int startY = y > cy ? y : cy;
        int endX = (x + width < cx + cw) ? x + width : cx + cw;
        int endY = (y + height < cy + ch) ? y + height : cy + ch;
        int w = endX - startX;
        int h = endY - startY;

        if (w <= 0 || h <= 0) return; // 区域无效，跳过

        // Narrowing the clip lets the last 32-pixel tile in each row and column overhang the area
        // and still be trimmed to it.
        setClipRegion(g, startX, startY, w, h, true, screenHeight);

        endX = startX + w;
        endY = startY + h;
        for (x = startX; x < endX; x += 32) {
            for (y = startY; y < endY; y += 32) {
                // Anchor 20 is Graphics.TOP|LEFT, so each tile's top-left corner sits on the grid
                // point.
                drawImageSafe(g, tileImage, x, y, 20, true);
            }
        }

        // Puts back the clip saved at entry so later drawing is not confined to this area.
        setClipRegion(g, cx, cy, cw, ch, true, screenHeight);
    }
    /**
     * 绘制矩形边框（ARGB 颜色）
     */
    static void drawBorder(Graphics g, int x, int y, int w, int h, int argb) {
        // The alpha byte is passed apart from the 24-bit colour, and the same value is used for
        // both ends of every edge.
        int alpha = argb >>> 24;
        int color = argb & 0xFFFFFF;

        // Top, left, right (drawn bottom to top) and bottom (drawn right to left) edges, with
        // start points shifted as written.
        drawShadedLine(g, x + 1, y, x + w, y, color, alpha, alpha);
        drawShadedLine(g, x, y, x, y + h, color, alpha, alpha);
        drawShadedLine(g, x + w, y + h, x + w, y, color, alpha, alpha);
        drawShadedLine(g, x + w + 1, y + h, x, y + h, color, alpha, alpha);
    }

    /**
     * 加法混合（各分量限幅），结果顺序写入目标数组
     */
    private static final void blendAdditive(int[] src, int srcPos, int srcOffset, int srcRowStep,
                                            int[] dst, int rowStart, int rowStep, int rowEnd,
                                            int lastCol, int srcColStep) {
        // Output is written densely from index 0 while the source is walked with its own column
        // and row steps, so dst holds (lastCol+1) pixels per row, packed row after row.
        int dstIndex = 0;
        // The loop stops only when row equals rowEnd exactly, so rowEnd must be reachable from
        // rowStart by whole steps of rowStep.
        for (int row = rowStart; row != rowEnd; row += rowStep) {
            int srcIndex = srcPos + srcOffset;
            for (int col = lastCol; col >= 0; --col) {
                int srcPixel = src[srcIndex];
                int dstPixel = dst[dstIndex];
                int sr = srcPixel & 0xFF0000;
                int sg = srcPixel & 0x00FF00;
                int sb = srcPixel & 0x0000FF;
                int dr = dstPixel & 0xFF0000;
                int dg = dstPixel & 0x00FF00;
                int db = dstPixel & 0x0000FF;
                // Channels stay masked in place, so each sum can be compared with its channel
                // maximum without shifting. Example: red 0xC00000 + 0x800000 = 0x1400000, which is
                // clamped to 0xFF0000.
                int r = sr + dr;
                if (r > 0xFF0000) r = 0xFF0000;
                int g = sg + dg;
                if (g > 0x00FF00) g = 0x00FF00;
                int b = sb + db;
                if (b > 0x0000FF) b = 0x0000FF;
                // The result is always fully opaque, whatever the alpha of either input.
                dst[dstIndex] = 0xFF000000 | r | g | b;
                srcIndex += srcColStep;
                ++dstIndex;
            }
            srcPos += srcRowStep;
        }
    }

    /**
     * 乘法混合，结果顺序写入目标数组
     */
    private static final void blendMultiply(int[] src, int srcPos, int srcOffset, int srcRowStep,
                                            int[] dst, int rowStart, int rowStep, int rowEnd,
                                            int lastCol, int srcColStep) {
        int dstIndex = 0;
        for (int row = rowStart; row != rowEnd; row += rowStep) {
            int srcIndex = srcPos + srcOffset;
            for (int col = lastCol; col >= 0; --col) {
                int srcPixel = src[srcIndex];
                int dstPixel = dst[dstIndex];

                // 提取分量并乘积
                int sr = (srcPixel >> 16) & 0xFF;
                int sg = (srcPixel >> 8) & 0xFF;
                int sb = srcPixel & 0xFF;

                int dr = (dstPixel >> 16) & 0xFF;
                int dg = (dstPixel >> 8) & 0xFF;
                int db = dstPixel & 0xFF;

                int r, g, b;

                // Each destination channel is raised by src/64 of itself: src 64 doubles it (100
                // becomes 200), src 128 triples it (100 gives 300, clamped to 255), and src 0
                // leaves it unchanged.
                r = (sr * dr >> 6) + dr;
                if (r > 255) r = 255;
                g = (sg * dg >> 6) + dg;
                if (g > 255) g = 255;
                b = (sb * db >> 6) + db;
                if (b > 255) b = 255;

                dst[dstIndex] = 0xFF000000 | (r << 16) | (g << 8) | b;

                srcIndex += srcColStep;
                ++dstIndex;
            }
            srcPos += srcRowStep;
        }
    }

    /**
     * 将输入颜色的红色分量复制到绿色和蓝色分量
     */
    static final int duplicateGreen(int argb) {
        // The red byte is copied into both the green and blue bytes; alpha and red are kept as
        // they are.
        int gVal = (argb >> 16) & 0xFF & 0xFF;
        return (argb & 0xFFFF0000) | (gVal << 8) | gVal;
    }

    /**
     * 启用离屏缓冲时，从离屏缓冲读取指定区域的像素到数组
     */
    private static final void applyOverlay(int[] pixels, int unused,
                                           int regionX, int srcOffset,
                                           int destX, int boxW, int boxH) {
        // Without the off-screen buffer nothing is copied, and the array keeps whatever it held
        // before.
        if (offscreenEnabled) {
            copyImageRgb(offscreenImage, pixels, 0, regionX, srcOffset, destX, boxW, boxH);
        }
    }

    /**
     * 将像素数组绘制到图形上下文
     */
    private static final void drawPixels(Graphics g, int[] pixels, int unused,
                                         int regionWidth, int destX, int destY,
                                         int regionHeight, int opWidth, boolean opMode) {
        // Always draws with alpha processing on, starting at array offset 0.
        drawTransformedRgb(g, pixels, 0, regionWidth, destX, destY, regionHeight, opWidth,
                opMode, true, 0, -1, true);
    }

    /** 初始化屏幕效果系统 */
    private static void initEffects() {
        activeEffects = 0;
        frameTime = 0;
        bufferWidth = 0;
        bufferX = 0;
        // By default the effect area covers the whole logical screen from 0,0.
        boxWidth = screenWidth;
        boxHeight = screenHeight;

        // Only slots 0, 1, 7, 8, 9, 10 and 11 get arrays; the other slots stay null and must not
        // be read.
        effectParams = new int[13][];

        effectParams[0] = new int[5];
        setEffectDefaults(0);

        effectParams[1] = new int[6];
        setEffectDefaults(1);

        effectParams[7] = new int[3];
        setEffectDefaults(7);

        effectParams[8] = new int[6];
        setEffectDefaults(8);

        effectParams[9] = new int[20];
        setEffectDefaults(9);

        effectParams[10] = new int[2];
        setEffectDefaults(10);

        effectParams[11] = new int[3];
        setEffectDefaults(11);

        // The off-screen image is as large as the screen and exists only when offscreenEnabled is
        // already set when this runs.
        if (offscreenEnabled) {
            offscreenImage = Image.createImage(screenWidth, screenHeight);
            bufferGraphics2 = offscreenImage.getGraphics();
        }

        resetCounter = 0;
        effectsReady = true;
    }

    /**
     * 为指定效果设置默认参数（私有）
     */
    private static void setEffectDefaults(int effectId) {
        // Fields not set here keep the zero they got when the array was allocated. For effect 0,
        // index 4 is the speed at which the level changes per unit of frameDelta.
        switch (effectId) {
            case 0: // 淡入淡出
                effectParams[0][4] = 250; // 速度
                break;
            case 1:
                effectParams[1][3] = 250; // 速度
                break;
            case 7:
                effectParams[7][1] = -1;
                effectParams[7][0] = -1;
                effectParams[7][2] = 0;
                break;
            case 8:
                effectParams[8][1] = 0;
                effectParams[8][2] = 40;
                effectParams[8][3] = 0x00FFFFFF;
                effectParams[8][4] = 0;
                effectParams[8][5] = 8;
                effectParams[8][0] = -1;
                break;
            case 9:
                effectParams[9][0] = 0xAC;
                effectParams[9][1] = 0x68;
                effectParams[9][2] = 2;
                effectParams[9][3] = 0;
                effectParams[9][4] = 0;
                effectParams[9][5] = 0;
                effectParams[9][6] = 256;
                effectParams[9][7] = 512;
                effectParams[9][8] = 4;
                effectParams[9][9] = 4;
                effectParams[9][10] = 0x00000010;
                effectParams[9][11] = 0x00000070;
                effectParams[9][12] = 0x00000040;
                effectParams[9][13] = 0x00000048;
                effectParams[9][14] = 0x00000003;
                break;
            case 10:
                effectParams[10][1] = 255;
                effectParams[10][0] = -1;
                break;
            case 11:
                effectParams[11][1] = 100;
                effectParams[11][2] = -1;
                effectParams[11][0] = -1;
                break;
        }
    }

    /** 释放所有效果资源 */
    private static void releaseEffects() {
        // After this, effectParams is null, so any effect call needs initEffects to run again
        // first.
        offscreenImage = null;
        bufferGraphics2 = null;
        for (int i = 0; i < 13; i++) {
            effectParams[i] = null;
        }
        effectParams = null;
        effectsReady = false;
    }

    /**
     * 启用指定效果
     * @param effectId 效果 ID
     * @param forceReset 未使用
     */
    static final void enableEffect(int effectId, boolean forceReset) {
        // The effect's bit is set first, so it can be cleared again by the next check.
        activeEffects |= 1 << effectId;
        // When there is no off-screen buffer, enabling any effect whose bit is in 0x27f (effects 0
        // to 6 and 9) clears all of those bits, including the one just set.
        if (!offscreenEnabled && ((1 << effectId) & 0x27f) != 0) {
            activeEffects &= ~0x27f;
        }
        // Effects 0 to 4 are also recorded in resetCounter, which updateEffects checks when it
        // chooses the drawing target.
        if (((1 << effectId) & 0x1f) != 0) {
            resetCounter |= 1 << effectId;
        }
    }

    /**
     * 禁用指定效果（效果 0 未结束时先转入淡出阶段）
     * @param effectId 效果 ID
     * @param immediate 未使用
     */
    static final void disableEffect(int effectId, boolean immediate) {
        // Effect 0 is not switched off at once: phase 0 or 1 is moved to phase 2 (fading out), and
        // its bit is cleared only once the phase is 3.
        if (effectId == 0 && effectParams[0][3] != 3) {
            if (effectParams[0][3] < 2) effectParams[0][3] = 2;
        } else {
            activeEffects &= ~(1 << effectId);
            if (((1 << effectId) & 0x1f) != 0) {
                resetCounter &= ~(1 << effectId);
            }
        }
    }

    /**
     * 更新所有激活效果
     */
    private static void updateEffects(int frameDelta) {
        // 效果 0：淡入淡出
        if ((activeEffects & 0x01) != 0) {
            int fadeLevel = effectParams[0][2];
            // Phases of effect 0: 0 rising to the target in index 1, 1 target reached, 2 falling
            // to zero, 3 finished. Levels are scaled by 1024, so full strength 128<<10 = 131072 at
            // speed 250 and frameDelta 50 takes ceil(131072/12500) = 11 updates.
            if (effectParams[0][3] == 0) {
                if (fadeLevel < effectParams[0][1]) {
                    fadeLevel += effectParams[0][4] * frameDelta;
                    if (fadeLevel >= effectParams[0][1]) {
                        fadeLevel = effectParams[0][1];
                        effectParams[0][3] = 1;
                    }
                    effectParams[0][2] = fadeLevel;
                }
            } else if (effectParams[0][3] == 2 && fadeLevel > 0) {
                fadeLevel -= effectParams[0][4] * frameDelta;
                if (fadeLevel <= 0) {
                    fadeLevel = 0;
                    effectParams[0][3] = 3;
                    // The phase is set to 3 before this call, so disableEffect now clears effect
                    // 0's bit instead of restarting the fade-out.
                    disableEffect(0, false);
                }
                effectParams[0][2] = fadeLevel;
            }
        }
        // 效果 1
        if ((activeEffects & 0x02) != 0) {
            // Index 5 is a countdown: a positive value drops by one per update, a negative one
            // stays, and either way drawCounter is set to 1, which sends drawing to the off-screen
            // buffer.
            if (effectParams[1][5] != 0) {
                if (effectParams[1][5] > 0) {
                    effectParams[1][5]--;
                }
                drawCounter = 1;
            }
            int flashLevel = effectParams[1][1];
            if (effectParams[1][2] == 0) {
                if (flashLevel < effectParams[1][0]) {
                    flashLevel += effectParams[1][3] * frameDelta;
                    if (flashLevel >= effectParams[1][0]) {
                        flashLevel = effectParams[1][0];
                        effectParams[1][2] = 1;
                        // Unlike effect 0, effect 1 switches itself off as soon as it reaches its
                        // target in index 0.
                        disableEffect(1, false);
                    }
                    effectParams[1][1] = flashLevel;
                }
            } else if (effectParams[1][2] == 2 && flashLevel > 0) {
                flashLevel -= effectParams[1][3] * frameDelta;
                if (flashLevel <= 0) {
                    flashLevel = 0;
                    effectParams[1][2] = 3;
                    disableEffect(1, false);
                }
                effectParams[1][1] = flashLevel;
            }
        }
        // 决定哪个图形上下文用于接下来的绘图
        if (drawCounter != 0 || resetCounter != 0) {
            if (offscreenEnabled) {
                graphics = bufferGraphics = bufferGraphics2;
            }
        }
        frameTime += frameDelta;
    }

    /**
     * 设置淡入淡出参数
     * @param startLevel 起始强度（0~128）
     * @param targetLevel 目标强度（0~128）
     * @param direction 处理方向（0=从上向下，1=从下向上）
     */
    private static void setEffectParams(int startLevel, int targetLevel, int direction) {
        effectParams[0][0] = direction;
        // Levels are clamped to 0..128, then shifted left by 10 so the per-frame speed can add
        // fine fractions. Example: 200 becomes 128, stored as 131072.
        effectParams[0][1] = (targetLevel < 0 ? 0 : targetLevel > 128 ? 128 : targetLevel) << 10;
        effectParams[0][2] = (startLevel < 0 ? 0 : startLevel > 128 ? 128 : startLevel) << 10;
        // Restarts the fade in phase 0 (rising), whatever phase it was in before.
        effectParams[0][3] = 0;
    }

    /**
     * 应用淡入淡出效果（分块读取像素并逐像素渐变后绘制）
     * @param g 屏幕图形上下文
     */
    private static void applyFade(Graphics g) {
        if ((activeEffects & 0x01) == 0) return;
        int[] pixels = Renderer.getPixelBuffer((int[]) null);
        if (pixels == null) return;

        int regionX = bufferWidth;
        int srcOffset = bufferX;
        int boxW = boxWidth;
        int boxH = boxHeight;
        int direction = effectParams[0][0];
        int fadeLevel = effectParams[0][2];
        // Drops the 10-bit scaling, so alpha is 0..128, and the blend below uses alpha/128.
        int alpha = fadeLevel >> 10;

        // Number of whole effect-width rows the shared buffer can hold; boxWidth must be above
        // zero.
        int rows = pixels.length / boxW;  // 可一次处理的行数
        int totalRows = 0;                // 已处理的总行数
        boolean done = false;
        int lastColor = 0;                // 上一块末尾的颜色，供后续块使用

        if (direction == 0) {  // 从上向下
            // Full chunks hold rows-1 rows, and the last chunk is cut to the rows that remain.
            int i = rows - 1;
            while (!done) {
                if (boxH - totalRows < rows) {
                    done = true;
                    i = boxH - totalRows;
                }
                applyOverlay(pixels, 0, boxW, regionX, srcOffset + totalRows, boxW, i);

                // The first chunk seeds the running colour with its own first pixel, so the
                // top-left pixel is left unchanged.
                if (totalRows == 0) lastColor = pixels[0];

                // 就地渐变：每个像素向前一像素的结果靠拢
                int targetColor = lastColor;
                int alphaLevel = alpha;
                int[] buf = pixels;
                int len = boxW * i;

                int rt = targetColor & 0x00FF00FF;
                int gt = targetColor & 0x0000FF00;

                for (int idx = 0; idx < len; idx++) {
                    int src = buf[idx];
                    int rs = src & 0x00FF00FF;
                    int gs = src & 0x0000FF00;

                    // Red and blue are handled together in one masked word. Each output moves
                    // toward the previous output by alpha/128: with alpha 64, a source of 0x40
                    // after a result of 0x80 gives 0x60.
                    rt = (rs + ((rt - rs) * alphaLevel >> 7)) & 0x00FF00FF;
                    gt = (gs + ((gt - gs) * alphaLevel >> 7)) & 0x0000FF00;

                    buf[idx] = 0xFF000000 | rt | gt;
                }
                // Carried into the next chunk, so the smoothing runs on across chunk edges without
                // a seam.
                lastColor = rt | gt;

                drawPixels(g, pixels, 0, boxW, regionX, srcOffset + totalRows, boxW, i, false);
                totalRows += i;
            }
        } else if (direction == 1) {  // 从下向上
            // The bottom-up pass starts with the lowest chunk of rows-1 rows and steps upward.
            int startY = boxH - (rows - 1);
            int i = rows - 1;
            while (!done) {
                // Once the start would fall above the area, the chunk is cut so it ends at row 0,
                // and this becomes the last pass.
                if (startY < 0) {
                    i = (rows - 1) + startY;
                    startY = 0;
                    done = true;
                }
                applyOverlay(pixels, 0, boxW, regionX, srcOffset + startY, boxW, i);

                // Only the first (lowest) chunk seeds the running colour, from its last pixel, so
                // the smoothing spreads from the bottom-right corner.
                if (startY == boxH - (rows - 1)) {
                    lastColor = pixels[(boxW * i) - 1];
                }

                // 就地渐变（逆序）
                int targetColor = lastColor;
                int alphaLevel = alpha;
                int[] buf = pixels;
                int len = boxW * i;

                int rt = targetColor & 0x00FF00FF;
                int gt = targetColor & 0x0000FF00;

                // Walks backward, so each pixel is blended toward the one after it in memory.
                for (int idx = len - 1; idx >= 0; idx--) {
                    int src = buf[idx];
                    int rs = src & 0x00FF00FF;
                    int gs = src & 0x0000FF00;

                    rt = (rs + ((rt - rs) * alphaLevel >> 7)) & 0x00FF00FF;
                    gt = (gs + ((gt - gs) * alphaLevel >> 7)) & 0x0000FF00;

                    buf[idx] = 0xFF000000 | rt | gt;
                }
                lastColor = rt | gt;

                drawPixels(g, pixels, 0, boxW, regionX, srcOffset + startY, boxW, i, false);
                startY -= i;
            }
        }
    }

    /**
     * 应用照明效果（按颜色提高亮度）
     * @param g 图形上下文
     * @param color 照明颜色
     */
    private static void applyLighting(Graphics g, int color) {
        // Runs only while bit 4 (effect 4) is set. Unlike applyFade, a null pixel buffer is not
        // checked here.
        if ((activeEffects & 0x10) == 0) return;
        int[] pixels = Renderer.getPixelBuffer((int[]) null);
        int regionX = bufferWidth;
        int srcOffset = bufferX;
        int boxW = boxWidth;
        int boxH = boxHeight;
        int rows = pixels.length / boxW;

        int startY = 0;
        boolean done = false;
        while (!done) {
            int i;
            // Chunks are at most rows-1 rows; the last one takes exactly the rows that remain.
            if ((i = boxH - startY) > rows) i = rows - 1;
            else done = true;
            applyOverlay(pixels, 0, boxW, regionX, srcOffset + startY, boxW, i);

            // 就地提亮
            int lightColor = color;
            int[] buf = pixels;
            int len = boxW * i;

            int rlight = (lightColor >> 16) & 0xFF;
            int glight = (lightColor >> 8) & 0xFF;
            int blight = lightColor & 0xFF;

            for (int idx = len; --idx >= 0; ) {
                int src = buf[idx];
                int rs = (src >> 16) & 0xFF;
                int gs = (src >> 8) & 0xFF;
                int bs = src & 0xFF;

                int rd, gd, bd;
                // Each channel is raised by the light channel/64 of itself. Example: light red 32
                // with source red 100 gives 100 + 50 = 150; light red 255 on 200 gives 996,
                // clamped to 255.
                if ((rd = rs + ((rlight * rs) >> 6)) > 255) rd = 255;
                if ((gd = gs + ((glight * gs) >> 6)) > 255) gd = 255;
                if ((bd = bs + ((blight * bs) >> 6)) > 255) bd = 255;

                buf[idx] = 0xFF000000 | (rd << 16) | (gd << 8) | bd;
            }

            // Each chunk is drawn back to the same area it was read from, offset by startY.
            drawPixels(g, pixels, 0, boxW, regionX, srcOffset + startY, boxW, i, false);
            startY += i;
        }
    }

}
