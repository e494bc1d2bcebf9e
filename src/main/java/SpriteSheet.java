import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Sprite sheet: frames, animations, palettes and the text of the two font sheets.
 *
 * STAND-IN FOR THE RENDERER. The art of the game is missing, so this class paints every frame as a
 * blank placeholder (nothing is drawn, or a background box filled with one colour), while the frame,
 * animation and palette data it reads still
 * give the sizes, offsets, counts and timings that layout, touch areas and animation need. Text is
 * measured and drawn with a MIDP Font in the colour of the current palette instead of glyph frames.
 *
 * A module is a palette: loadModule(i, ...) builds palette i, which setPaletteIndex(i) selects.
 *
 * Sheet record format (one record of a pack, little-endian; s16 = signed 16 bit):
 * <pre>
 *   u8  fontSize      MIDP Font size of the text drawn with this sheet
 *                     (Font.SIZE_SMALL 8, Font.SIZE_MEDIUM 0, Font.SIZE_LARGE 16)
 *   u8  lineSpacing   extra pixels between two text lines
 *   u16 paletteCount
 *       per palette:  u32 colour 0x00RRGGBB (the text colour of that palette)
 *   u16 frameCount
 *       per frame:    u16 width, u16 height,
 *                     s16 offsetX, s16 offsetY   top-left of the frame box from the draw point
 *                     u32 fill          0: blank; else 0xFF000000 | colour: the box is filled
 *                                       (a background that covers what was drawn before)
 *                     u8  layerCount
 *                     per layer: s16 x, s16 y    offset of the frame's layer (module placement)
 *                     u8  boxCount (0 or 1)
 *                     per box: s16 left, top, right, bottom   the frame's hit box (a part of it that
 *                                       a game looks for, such as the photo game's target)
 *   u16 animationCount
 *       per animation: u16 length
 *                     per animation frame: u16 frame id, u8 duration (40-ms units, 0 = hold),
 *                                          s16 offsetX, s16 offsetY
 * </pre>
 *
 * Transform flags: bit 0 mirrors horizontally, bit 1 vertically, bit 2 then turns the result a
 * quarter turn clockwise.
 */
final class SpriteSheet {

    /** Size of the last measured or drawn text. */
    static int textWidth;
    static int textHeight;

    /** Shared ARGB buffer of the effects: 100 rows of the 640-pixel screen. */
    static int[] pixelBuffer = new int[640 * 100];

    /** Output buffer of the effects, kept apart from pixelBuffer. */
    private static int[] workPixels;

    /** Line table of layoutText: [0] = line count, then start, end and width of each line. */
    private static short[] lineTable = new short[1 + 3 * 16];

    /** Draw digits in cells of one width (score counters). */
    boolean fixedWidth;
    /** Draw text highlighted (bold). */
    boolean highlight;

    private int fontSize;
    private int spacing;
    private int[] colors;
    /** Per frame: width, height, offsetX, offsetY, then x and y of each layer. */
    private short[][] frames;
    /** Per frame: 0, or 0xFF000000 | the colour its box is filled with. */
    private int[] fills;
    /** Per frame: null, or the left, top, right and bottom of its hit box. */
    private short[][] boxes;
    /** Per animation: frame id, duration, offsetX and offsetY of each animation frame. */
    private short[][] anims;
    private int palette;
    private int loadedModules;
    private int sharedModules;

    private byte[] data;
    private int pos;

    // ---------------------------------------------------------------- loading

    void load(byte[] data, int offset) {
        this.data = data;
        pos = offset;
        fontSize = u8();
        spacing = u8();
        colors = new int[u16()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = u16() | u16() << 16;
        }
        frames = new short[u16()][];
        fills = new int[frames.length];
        boxes = new short[frames.length][];
        for (int i = 0; i < frames.length; i++) {
            int w = u16(), h = u16(), x = s16(), y = s16();
            fills[i] = u16() | u16() << 16;
            int layers = u8();
            short[] f = frames[i] = new short[4 + 2 * layers];
            f[0] = (short) w;
            f[1] = (short) h;
            f[2] = (short) x;
            f[3] = (short) y;
            for (int j = 4; j < f.length; j++) {
                f[j] = (short) s16();
            }
            if (u8() > 0) {
                boxes[i] = new short[] {(short) s16(), (short) s16(), (short) s16(), (short) s16()};
            }
        }
        anims = new short[u16()][];
        for (int i = 0; i < anims.length; i++) {
            short[] a = anims[i] = new short[4 * u16()];
            for (int j = 0; j < a.length; j += 4) {
                a[j] = (short) u16();
                a[j + 1] = (short) u8();
                a[j + 2] = (short) s16();
                a[j + 3] = (short) s16();
            }
        }
        this.data = null;
    }

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int u16() {
        return u8() | u8() << 8;
    }

    private int s16() {
        return (short) u16();
    }

    // The stand-in builds no images from the record, so it holds no raw data to keep or free.
    void setKeepData(boolean keep) {
    }

    void setAutoRelease(boolean release) {
    }

    /** Builds module (palette) module; from, to and extra are the whole range (0, -1, -1). */
    void loadModule(int module, int from, int to, int extra) {
        loadedModules |= 1 << module;
    }

    void loadModuleShared(int module, int from, int to, boolean flag) {
        sharedModules |= 1 << module;
    }

    void unloadModule(int module, int extra) {
        loadedModules &= ~(1 << module);
        sharedModules &= ~(1 << module);
    }

    boolean isModuleLoaded(int module) {
        return (loadedModules & 1 << module) != 0;
    }

    boolean isModuleShared(int module) {
        return (sharedModules & 1 << module) != 0;
    }

    void release() {
        frames = null;
        anims = null;
        loadedModules = 0;
        sharedModules = 0;
    }

    // The parts (pack "/8") and the variant choose the level's art, which is a blank placeholder.
    void setPart(int part, byte[] data) {
    }

    void setVariant(int variant) {
    }

    // The char map picks glyph frames; the MIDP Font draws the characters themselves.
    void setCharMap(short[] map) {
    }

    // ---------------------------------------------------------------- palette

    void setPaletteIndex(int palette) {
        this.palette = palette;
    }

    int getPaletteIndex() {
        return palette;
    }

    // ---------------------------------------------------------------- frames

    /** Blank placeholder: the art is missing, so only a background frame paints, its box in one colour. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int unused1, int unused2) {
        if (fills[frame] != 0) {
            int[] box = new int[4];
            int color = g.getColor();
            getFrameBounds(box, frame, x, y, flags);
            g.setColor(fills[frame]);
            g.fillRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
            g.setColor(color);
        }
    }

    /** Blank placeholder: the art is missing, so nothing is painted. */
    void drawFrameScaled(Graphics g, int frame, int x, int y, int flags, int percent) {
    }

    void drawSequenceFrame(Graphics g, int anim, int index, int x, int y, int flags, int unused1, int unused2) {
        // The sequence offset is mirrored and turned with the frame, as getAnimationBounds does.
        int ox = getSequenceOffsetX(anim, index), oy = getSequenceOffsetY(anim, index);
        int[] at = new int[4];
        transform(at, ox, oy, ox, oy, x, y, flags);
        drawFrame(g, getFrameId(anim, index), at[0], at[1], flags, unused1, unused2);
    }

    int getFrameCount() {
        return frames.length;
    }

    int getFrameWidth(int frame) {
        return frames[frame][0];
    }

    int getFrameHeight(int frame) {
        return frames[frame][1];
    }

    int getFrameOffsetX(int frame) {
        return frames[frame][2];
    }

    int getFrameOffsetY(int frame) {
        return frames[frame][3];
    }

    int layerOffsetX(int frame, int layer) {
        return frames[frame][4 + 2 * layer];
    }

    int layerOffsetY(int frame, int layer) {
        return frames[frame][5 + 2 * layer];
    }

    /** out = {left, top, right, bottom} of the frame drawn at (x, y) with flags. */
    void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
        bounds(out, frame, 0, 0, x, y, flags);
    }

    /** out = {x, y, width, height} of the frame relative to its draw point. */
    void getFrameRect(int frame, int flags, int[] out, int unused) {
        bounds(out, frame, 0, 0, 0, 0, flags);
        out[2] -= out[0];
        out[3] -= out[1];
    }

    /**
     * {left, top, right, bottom} of the frame's hit box where it has one, else of the frame, relative
     * to its draw point, in a new array if out is null.
     */
    int[] getFrameBox(int frame, int[] out, int flags, int unused) {
        if (out == null) {
            out = new int[4];
        }
        bounds(out, frame, 0, 0, 0, 0, flags);
        if (boxes[frame] != null) {
            short[] h = boxes[frame];
            transform(out, h[0], h[1], h[2], h[3], 0, 0, flags);
        }
        return out;
    }

    void getAnimationBounds(int[] out, int anim, int index, int x, int y, int flags) {
        bounds(out, getFrameId(anim, index), getSequenceOffsetX(anim, index), getSequenceOffsetY(anim, index), x, y, flags);
    }

    private void bounds(int[] out, int frame, int dx, int dy, int x, int y, int flags) {
        short[] f = frames[frame];
        transform(out, dx + f[2], dy + f[3], dx + f[2] + f[0], dy + f[3] + f[1], x, y, flags);
    }

    /** out = the box {l, t, r, b} mirrored and turned by flags, then moved to (x, y). */
    private static void transform(int[] out, int l, int t, int r, int b, int x, int y, int flags) {
        int k;
        if ((flags & 1) != 0) {
            k = l; l = -r; r = -k;
        }
        if ((flags & 2) != 0) {
            k = t; t = -b; b = -k;
        }
        if ((flags & 4) != 0) {
            k = l; l = -b; b = r; r = -t; t = k;
        }
        out[0] = x + l;
        out[1] = y + t;
        out[2] = x + r;
        out[3] = y + b;
    }

    // ---------------------------------------------------------------- animations

    int getSequenceCount() {
        return anims.length;
    }

    int getSequenceLength(int anim) {
        return anims[anim].length >> 2;
    }

    int getFrameId(int anim, int index) {
        return anims[anim][index << 2];
    }

    int getFrameDuration(int anim, int index) {
        return anims[anim][(index << 2) + 1];
    }

    int getSequenceOffsetX(int anim, int index) {
        return anims[anim][(index << 2) + 2];
    }

    int getSequenceOffsetY(int anim, int index) {
        return anims[anim][(index << 2) + 3];
    }

    // ---------------------------------------------------------------- text

    private Font font() {
        return Font.getFont(Font.FACE_SYSTEM, highlight ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSize);
    }

    int lineHeight() {
        return font().getHeight();
    }

    int getSpacing() {
        return spacing;
    }

    /** Draws s (lines split at '\n') in the current palette; sets textWidth and textHeight. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawSubstring(g, s, x, y, anchor, 0, s.length());
    }

    void drawSubstring(Graphics g, String s, int x, int y, int anchor, int start, int length) {
        Font f = font();
        int end = start + length;
        measureLines(f, s, start, end);
        y = top(y, anchor, textHeight);
        int color = g.getColor();
        Font oldFont = g.getFont();
        g.setColor(colors[palette]);
        g.setFont(f);
        for (int i = start, lineStart = start; i <= end; i++) {
            if (i == end || s.charAt(i) == '\n') {
                drawLine(g, f, s, lineStart, i, x, y, anchor, width(f, s, lineStart, i));
                y += f.getHeight() + spacing;
                lineStart = i + 1;
            }
        }
        g.setColor(color);
        g.setFont(oldFont);
    }

    /** Sets textWidth and textHeight to the size of s (lines split at '\n'); lines is not used. */
    void measureString(String s, short[] lines) {
        measureLines(font(), s, 0, s.length());
    }

    private void measureLines(Font f, String s, int start, int end) {
        int n = 1, w = 0;
        for (int i = start, lineStart = start; i <= end; i++) {
            if (i == end || s.charAt(i) == '\n') {
                int lw = width(f, s, lineStart, i);
                if (lw > w) {
                    w = lw;
                }
                if (i < end) {
                    n++;
                }
                lineStart = i + 1;
            }
        }
        textWidth = w;
        textHeight = n * f.getHeight() + (n - 1) * spacing;
    }

    /**
     * Word-wraps s to maxWidth (breaking at spaces and at '\n') into the shared line table:
     * [0] = line count, then start, end (exclusive) and pixel width of each line. flag is not used.
     */
    short[] layoutText(String s, int maxWidth, boolean flag) {
        Font f = font();
        int len = s.length();
        int n = 0;
        int start = 0;
        do {
            int end = start;
            int i = start;
            while (i < len && s.charAt(i) != '\n') {
                int j = i;
                while (j < len && s.charAt(j) != ' ' && s.charAt(j) != '\n') {
                    j++;
                }
                // a word that does not fit goes to the next line, unless the line is empty
                if (end > start && width(f, s, start, j) > maxWidth) {
                    break;
                }
                end = j;
                i = j;
                while (i < len && s.charAt(i) == ' ') {
                    i++;
                }
            }
            if (lineTable.length < 4 + 3 * n) {
                short[] t = new short[lineTable.length * 2];
                System.arraycopy(lineTable, 0, t, 0, lineTable.length);
                lineTable = t;
            }
            lineTable[1 + 3 * n] = (short) start;
            lineTable[2 + 3 * n] = (short) end;
            lineTable[3 + 3 * n] = (short) width(f, s, start, end);
            n++;
            start = i < len && s.charAt(i) != '\n' ? i : i + 1;
        } while (start <= len);
        lineTable[0] = (short) n;
        return lineTable;
    }

    /** s with a '\n' at each line break of layoutText(s, maxWidth). */
    String wrapText(String s, int maxWidth) {
        short[] t = layoutText(s, maxWidth, false);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < t[0]; i++) {
            if (i > 0) {
                b.append('\n');
            }
            b.append(s.substring(t[1 + 3 * i], t[2 + 3 * i]));
        }
        return b.toString();
    }

    /**
     * Draws lines [firstLine, firstLine + lineCount) of a layoutText table of s; the vertical
     * anchor places the block, the horizontal one each line. Only the first maxChars characters
     * of those lines are drawn (-1 = all).
     */
    void drawWrappedString(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int maxChars) {
        Font f = font();
        int last = firstLine + lineCount;
        if (last > lines[0]) {
            last = lines[0];
        }
        int n = last - firstLine;
        y = top(y, anchor, n * f.getHeight() + (n - 1) * spacing);
        int color = g.getColor();
        Font oldFont = g.getFont();
        g.setColor(colors[palette]);
        g.setFont(f);
        for (int i = firstLine; i < last; i++) {
            int start = lines[1 + 3 * i];
            int end = lines[2 + 3 * i];
            if (maxChars >= 0) {
                if (end - start > maxChars) {
                    end = start + maxChars;
                }
                maxChars -= end - start;
            }
            drawLine(g, f, s, start, end, x, y, anchor, lines[3 + 3 * i]);
            y += f.getHeight() + spacing;
        }
        g.setColor(color);
        g.setFont(oldFont);
    }

    /** Number of characters in lines [firstLine, firstLine + lineCount) of a layoutText table. */
    static int measureRows(short[] lines, int firstLine, int lineCount) {
        int last = firstLine + lineCount;
        if (last > lines[0]) {
            last = lines[0];
        }
        int chars = 0;
        for (int i = firstLine; i < last; i++) {
            chars += lines[2 + 3 * i] - lines[1 + 3 * i];
        }
        return chars;
    }

    private static int top(int y, int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (height >> 1);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        return y;
    }

    /** Draws s[start, end) as one line whose full width is lineWidth, anchored horizontally. */
    private void drawLine(Graphics g, Font f, String s, int start, int end, int x, int y, int anchor, int lineWidth) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= lineWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= lineWidth;
        }
        if (!fixedWidth) {
            g.drawSubstring(s, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            int w = advance(f, c);
            g.drawChar(c, x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
            x += w;
        }
    }

    private int width(Font f, String s, int start, int end) {
        if (!fixedWidth) {
            return f.substringWidth(s, start, end - start);
        }
        int w = 0;
        for (int i = start; i < end; i++) {
            w += advance(f, s.charAt(i));
        }
        return w;
    }

    /** Width of c; with fixedWidth every digit takes the width of the widest digit. */
    private int advance(Font f, char c) {
        if (!fixedWidth || c < '0' || c > '9') {
            return f.charWidth(c);
        }
        int cell = 0;
        for (char d = '0'; d <= '9'; d++) {
            if (f.charWidth(d) > cell) {
                cell = f.charWidth(d);
            }
        }
        return cell;
    }

    // ---------------------------------------------------------------- RGB buffers of the effects

    /** The shared ARGB buffer; inUse is not used (callers pass null). */
    static int[] getPixelBuffer(int[] inUse) {
        return pixelBuffer;
    }

    /** An output buffer of at least w * h pixels (and 100 screen rows), never src. */
    static int[] workBuffer(int[] src, int w, int h) {
        if (workPixels == null || workPixels.length < w * h) {
            workPixels = new int[w * h > 640 * 100 ? w * h : 640 * 100];
        }
        return workPixels;
    }

    /**
     * rgb (w x h after the transform; the source is h x w when bit 2 is set) mirrored and turned
     * by the transform flags, in a new array.
     */
    static int[] transformRgb(int[] rgb, int w, int h, int transform) {
        int sw = w, sh = h;
        if ((transform & 4) != 0) {
            sw = h;
            sh = w;
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = x, sy = y;
                if ((transform & 4) != 0) {
                    sx = y;
                    sy = sh - 1 - x;
                }
                if ((transform & 1) != 0) {
                    sx = sw - 1 - sx;
                }
                if ((transform & 2) != 0) {
                    sy = sh - 1 - sy;
                }
                out[y * w + x] = rgb[sy * sw + sx];
            }
        }
        return out;
    }
}
