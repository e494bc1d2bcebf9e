/*
 * Renders images through per-pixel effects chosen by bits in effectFlags, and fills gradients.
 * applyEffects may first transform the pixel array, then takes a work buffer and runs at most one
 * effect: scaling (drawn directly in strips), uniform alpha, gray conversion, a colored light
 * band, or blending with pixels read back from the screen through applyBlend. The size and alpha
 * need of each result go back to the caller through the static fields outWidth, outHeight and
 * processAlpha, which must be read after the call. fillGradient draws one solid line per row or
 * column through the static Graphics g, while fillGradientStrips builds ARGB strips in the shared
 * default buffer and blits them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state used by the methods shown is static, so every call shares the same effect settings and
 * output fields.
 */
public final class GameCore extends Canvas implements MoveSink, BuildFlags, Runnable {

    private static int[][] intTables;

    private static Element[] elements;

    private static String currentText;

    /** Graphics used by the gradient helpers. */
    public static Graphics g = null;

    private static byte[][] byteTables;

    // === Effect dispatch ===

    /** Active effect bits. */
    static int effectFlags;

    /** Current effect parameters [type][params]. */
    static int[][] effectParams;

    /** Whether the last processed pixels need alpha handling when drawn. */
    static boolean processAlpha;

    /** Effect width/height after processing. */
    static int outWidth, outHeight;

    /** Apply visual effects to an image. */
    static final int[] applyEffects(Graphics g, int[] rgbData, int x, int y,
                         int imgW, int imgH, int transform, boolean painted, boolean clipped) {
        // The output fields are reset to the input first, so the early returns and effects that
        // leave them alone report the untouched size.
        processAlpha = painted;
        outWidth = imgW;
        outHeight = imgH;
        int[] result = rgbData;

        // When any bit of 0x1D80 is set, the pixels go through ImageBuffer.transform before any
        // effect, so every effect below sees the transformed image.
        if ((effectFlags & 0x1D80) != 0) {
            if ((transform & 4) != 0) {
                // transposing transform swaps the dimensions
                outWidth = imgH;
                outHeight = imgW;
                // imgW and imgH are swapped too, so the transform and all later loops walk the
                // transposed layout; e.g. a 10x4 image becomes 4 wide and 10 high.
                imgW = outWidth;
                imgH = outHeight;
            }
            result = ImageBuffer.transform(result, imgW, imgH, transform);
        }

        // Each effect writes into this work buffer; its length also limits how many rows the
        // scaling path can hold per strip.
        int[] scaledResult = ImageBuffer.workBuffer(result, imgW, imgH);

        if ((effectFlags & 0x800) != 0) {
            int t = effectParams[11][0];
            // Column 0 picks the pixel mode: 1 ignores source alpha, 2 scales by source alpha, and
            // any other value follows clipped.
            boolean useAlpha = t == 1 ? false : t == 2 ? true : clipped;
            // At 100 percent with cutoff -1 nothing would change, so the (possibly transformed)
            // pixels are returned without drawing.
            if (effectParams[11][1] == 100 && effectParams[11][2] == -1) return result;
            int percent = effectParams[11][1];
            int cutoff = effectParams[11][2];
            int srcLength = result.length;
            int outIndex = 0;
            // The +1 keeps at least one column and row; e.g. imgW 40 at 50 percent gives dw 21.
            int dw = imgW * percent / 100 + 1;
            int dh = imgH * percent / 100 + 1;
            if (dw > 0) {
                // Rows are produced in strips of rowsPerStrip rows, each drawn as soon as it
                // fills; e.g. a 4096-entry buffer with dw 21 holds 195 rows.
                int rowsPerStrip = scaledResult.length / dw;
                int rowsLeft = rowsPerStrip;
                int stripY = y;
                // The steps are 8.8 fixed point, because srcX and srcY are turned into indices
                // with >> 8.
                int stepX = fixedDiv(imgW << 8, dw << 8);
                int stepY = fixedDiv(imgH << 8, dh << 8);
                // A negative cutoff copies pixels unchanged; alpha is rewritten only in the
                // branches below.
                if (cutoff < 0) {
                    // fill strips from the bottom up, reading the source backwards
                    int fullStrip = rowsPerStrip * dw;
                    int lastColumn = (dw - 1) * stepX;
                    // The bottom remainder is drawn first so that every later strip is full; e.g.
                    // dh 11 with rowsPerStrip 4 gives 3 bottom rows, then strips of 4.
                    int stripRows = dh - dh / rowsPerStrip * rowsPerStrip;
                    // When dh divides evenly, the bottom strip is a full one.
                    if (stripRows == 0) stripRows = rowsPerStrip;
                    int drawRows = stripRows;
                    int bufIndex = stripRows * dw;
                    int drawY = y + dh - stripRows;
                    int row = dh;
                    int srcY = dh * stepY;
                    while (--row >= 0) {
                        // srcY is lowered before use, so the first row read is row dh-1 scaled;
                        // the row offset is also kept in 8.8, and lastColumn starts the read at
                        // the right end.
                        int srcX = (((srcY -= stepY) >> 8) * imgW << 8) + lastColumn;
                        int col = dw;
                        while (--col >= 0) {
                            // bufIndex runs backwards, so a strip's last row fills first and the
                            // finished strip lies top-down from index 0.
                            bufIndex--;
                            scaledResult[bufIndex] = result[srcX >> 8];
                            srcX -= stepX;
                        }
                        if (--stripRows == 0) {
                            drawRgb(g, scaledResult, 0, dw, x, drawY, dw, drawRows, painted);
                            drawRows = rowsPerStrip;
                            // After each draw the buffer is refilled from its end with a full
                            // strip placed rowsPerStrip rows higher.
                            drawY -= rowsPerStrip;
                            stripRows = rowsPerStrip;
                            bufIndex = fullStrip;
                        }
                    }
                } else {
                    if (!useAlpha && !painted) {
                        // In this branch cutoff becomes a fixed alpha byte for every pixel and
                        // replaces the source alpha.
                        int alphaBits = cutoff << 24;
                        int row = 0;
                        int srcY = 0;
                        while (row < dh) {
                            int rowStart = (srcY >> 8) * imgW;
                            int col = 0;
                            int srcX = 0;
                            while (col < dw) {
                                int srcIndex;
                                // Indices at or past the source length become 0, which is fully
                                // transparent.
                                if ((srcIndex = rowStart + (srcX >> 8)) < srcLength) scaledResult[outIndex++] = alphaBits | result[srcIndex] & 0x00FFFFFF;
                                else scaledResult[outIndex++] = 0;
                                col++; srcX += stepX;
                            }
                            if (--rowsLeft == 0) {
                                // Strips here are always drawn with alpha, because the rewritten
                                // pixels carry it.
                                drawRgb(g, scaledResult, 0, dw, x, stripY, dw, rowsPerStrip, true);
                                stripY += rowsPerStrip; rowsLeft = rowsPerStrip; outIndex = 0;
                            }
                            row++; srcY += stepY;
                        }
                    } else if (!useAlpha && painted) {
                        int alphaBits = cutoff << 24;
                        int row = 0;
                        int srcY = 0;
                        while (row < dh) {
                            int rowStart = (srcY >> 8) * imgW;
                            int col = 0;
                            int srcX = 0;
                            while (col < dw) {
                                int srcIndex;
                                if ((srcIndex = rowStart + (srcX >> 8)) < srcLength) {
                                    int pixel;
                                    // magenta is the transparent color key
                                    if ((pixel = result[srcIndex] & 0x00FFFFFF) != 0xFF00FF) scaledResult[outIndex++] = alphaBits | pixel;
                                    else scaledResult[outIndex++] = 0;
                                }
                                else scaledResult[outIndex++] = 0;
                                col++; srcX += stepX;
                            }
                            if (--rowsLeft == 0) {
                                drawRgb(g, scaledResult, 0, dw, x, stripY, dw, rowsPerStrip, true);
                                stripY += rowsPerStrip; rowsLeft = rowsPerStrip; outIndex = 0;
                            }
                            row++; srcY += stepY;
                        }
                    } else {
                        int row = 0;
                        int srcY = 0;
                        while (row < dh) {
                            int rowStart = (srcY >> 8) * imgW;
                            int col = 0;
                            int srcX = 0;
                            while (col < dw) {
                                int srcIndex;
                                if ((srcIndex = rowStart + (srcX >> 8)) < srcLength) {
                                    // Here cutoff scales the source alpha instead; e.g. source
                                    // alpha 200 with cutoff 128 gives 200*128>>8 = 100.
                                    int alphaBits = ((result[srcIndex] >>> 24) * cutoff >> 8 & 0xFF) << 24;
                                    scaledResult[outIndex++] = alphaBits | result[srcIndex] & 0x00FFFFFF;
                                }
                                else scaledResult[outIndex++] = 0;
                                col++; srcX += stepX;
                            }
                            if (--rowsLeft == 0) {
                                drawRgb(g, scaledResult, 0, dw, x, stripY, dw, rowsPerStrip, true);
                                stripY += rowsPerStrip; rowsLeft = rowsPerStrip; outIndex = 0;
                            }
                            row++; srcY += stepY;
                        }
                    }
                    // A partly filled last strip is drawn with only the rows written so far.
                    if (rowsLeft != rowsPerStrip)
                        drawRgb(g, scaledResult, 0, dw, x, stripY, dw, rowsPerStrip - rowsLeft, true);
                }
            }
            // Scaling draws its own output, so null tells the caller there is nothing left to
            // draw.
            return null;
        }

        if ((effectFlags & 0x400) != 0) {
            int t = effectParams[10][0];
            boolean useAlpha = t == 1 ? false : t == 2 ? true : clipped;
            int alpha = effectParams[10][1];
            int area = imgW * imgH;
            int[] dst = scaledResult, src = result;
            // The level is clamped to 0..255; e.g. 300 becomes 255 and -5 becomes 0.
            int level = (alpha < 0 ? 0 : alpha > 255 ? 255 : alpha) & 0xFF;

            if (useAlpha) {
                // Pixels are walked from the last index down; imgW*imgH entries are written, so
                // dst must be at least that long.
                while (area > 0) {
                    area--;
                    int srcAlpha = src[area] >>> 24;
                    // Source alpha is scaled by level/256, so level 255 keeps slightly less than
                    // full alpha: 255*255>>8 = 254.
                    dst[area] = src[area] & 0x00FFFFFF | (srcAlpha * level >> 8 & 0xFF) << 24;
                }
            } else if (painted) {
                int bits2 = level << 24;
                while (area > 0) {
                    area--;
                    // Color-keyed magenta pixels become fully transparent instead of taking the
                    // level.
                    if ((src[area] & 0x00FFFFFF) != 0xFF00FF) dst[area] = src[area] & 0x00FFFFFF | bits2;
                    else dst[area] = 0;
                }
            } else {
                int bits2 = level << 24;
                while (area > 0) { area--; dst[area] = src[area] & 0x00FFFFFF | bits2; }
            }
            // Every branch gives per-pixel alpha, so the caller must draw the result with alpha.
            processAlpha = true;
            return dst;
        }

        if ((effectFlags & 0x80) != 0) {
            int t = effectParams[7][0];
            boolean useAlpha = t == 1 ? false : t == 2 ? true : clipped;
            // radius is only the pixel count, used as a countdown index.
            int mode = effectParams[7][2], alpha = effectParams[7][1], radius = imgW * imgH;
            int[] dst = scaledResult, src = result;
            // A negative alpha keeps each pixel's alpha byte and red, and reworks only green and
            // blue.
            if (alpha < 0) {
                if (mode <= 0) {
                    // A mode at or below 0 copies red into green and blue, which gives a gray
                    // based on the red channel.
                    while (radius != 0) { radius--; int c = src[radius]; int gray = c >> 16 & 0xFF; dst[radius] = c & 0xFFFF0000 | gray << 8 | gray; }
                } else if (mode < 255) {
                    // Between 1 and 254, green and blue move from red toward their own values by
                    // mode/256; e.g. red 200, green 100, mode 128 gives 200 + (-100*128>>8) = 150.
                    while (radius != 0) { radius--; int c = src[radius]; int r = c >> 16 & 0xFF; dst[radius] = c & 0xFFFF0000; dst[radius] |= (r + (((c >> 8 & 0xFF) - r) * mode >> 8) & 0xFF) << 8; dst[radius] |= r + (((c & 0xFF) - r) * mode >> 8) & 0xFF; }
                } else dst = src;
            } else {
                // With an alpha given, the output always carries alpha, either scaled from the
                // source or set to the fixed value.
                processAlpha = true;
                if (useAlpha) {
                    // Gray is again taken from red only.
                    while (radius != 0) { radius--; int c = src[radius]; int gray = c >> 16 & 0xFF; dst[radius] = ((src[radius] >>> 24) * alpha >> 8 & 0xFF) << 24 | gray << 16 | gray << 8 | gray; }
                } else if (painted) {
                    int bits2 = alpha << 24;
                    while (radius != 0) { radius--; int c = src[radius]; if ((c & 0x00FF00FF) != 0xFF00FF) { int r = c >> 16 & 0xFF; dst[radius] = bits2 | r << 16 | r << 8 | r; } else dst[radius] = 0; }
                } else {
                    int bits2 = alpha << 24;
                    while (radius != 0) { radius--; int c = src[radius]; int r = c >> 16 & 0xFF; dst[radius] = bits2 | r << 16 | r << 8 | r; }
                }
            }
            return dst;
        }

        if ((effectFlags & 0x100) != 0) {
            int t = effectParams[8][0];
            boolean useAlpha = t == 1 ? false : t == 2 ? true : clipped;
            // maxAlpha is the peak band level for shift; e.g. shift 8 gives 255.
            int bandX = effectParams[8][1], bandW = effectParams[8][2], color = effectParams[8][3] & 0xFFFFFF, shift = effectParams[8][5], maxAlpha = (1 << shift) - 1;
            int index = 0;
            // When param 4 is set, bandX is read as a screen-space center and turned into a left
            // edge relative to the image; e.g. bandX 50, x 30, bandW 20 gives 10.
            if (effectParams[8][4] != 0) bandX = bandX - x - (bandW >> 1);
            // The image is drawn first; the returned buffer holds only the colored band to draw
            // over it.
            drawRgb(g, result, 0, imgW, x, y, imgW, imgH, true);
            if (!useAlpha) {
                for (int row = 0; row < imgH; row++) {
                    for (int col = 0; col < imgW; col++) {
                        int level = 0;
                        // Only pixels strictly inside the band with nonzero source alpha get
                        // light; all others get alpha 0.
                        if (col > bandX && col < bandX + bandW && (result[index] & 0xFF000000) != 0) {
                            int dist = col - (bandX + (bandW >> 1)); if (dist < 0) dist = -dist;
                            // The level falls linearly away from the band center; e.g. bandW 20,
                            // shift 8, distance 5 gives 255 - (1280-1)/10 = 128.
                            level = maxAlpha - ((dist << shift) - 1) / (bandW >> 1);
                        }
                        scaledResult[index] = (level & 0xFF) << 24 | color;
                        index++;
                    }
                }
            } else {
                for (int row = 0; row < imgH; row++) {
                    for (int col = 0; col < imgW; col++) {
                        int level = 0;
                        if (col > bandX && col < bandX + bandW && (result[index] & 0xFF000000) != 0) {
                            int dist = col - (bandX + (bandW >> 1)); if (dist < 0) dist = -dist;
                            // Same falloff without the -1; the result is then scaled by the source
                            // alpha.
                            level = maxAlpha - (dist << shift) / (bandW >> 1);
                        }
                        int srcAlpha = result[index] >>> 24;
                        scaledResult[index] = (srcAlpha * level >> 8 & 0xFF) << 24 | color;
                        index++;
                    }
                }
            }
            processAlpha = true;
            return scaledResult;
        }

        // Bits 32 and 64 both lead to applyBlend, which receives both flags and applies each blend
        // that is set.
        if ((effectFlags & 32) != 0) return applyBlend(g, result, scaledResult, x, y, imgW, imgH, transform, (effectFlags & 32) != 0, (effectFlags & 64) != 0, true);
        if ((effectFlags & 64) != 0) return applyBlend(g, result, scaledResult, x, y, imgW, imgH, transform, (effectFlags & 32) != 0, (effectFlags & 64) != 0, true);
        // When no effect bit matches, null is returned and the output fields keep the possibly
        // transformed size.
        return null;
    }

    /** Blend the image with the pixels read back from its target area. */
    private static int[] applyBlend(Graphics g, int[] dest, int[] overlay,
                       int x, int y, int overlayW, int overlayH,
                       int transform, boolean destAlpha, boolean overlayAlpha, boolean clip) {
        int dx = 0, dy2 = 0, fullW = overlayW, fullH = overlayH;
        // The current clip limits which screen pixels can be read back.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();

        // Transpose if transform swaps axes
        if ((transform & 4) != 0) { fullW = fullH; fullH = overlayW; }

        int visibleW = fullW, visibleH = fullH;
        // The visible area is cut to the clip on each side; a left or top overhang records the
        // skipped amount in dx or dy2.
        if (y + visibleH > clipH + clipY) visibleH = clipH + clipY - y;
        if (x + visibleW > clipW + clipX) visibleW = clipW + clipX - x;
        if (x < clipX) { dx = clipX - x; visibleW = fullW - dx; x = 0; }
        if (y < clipY) { dy2 = clipY - y; visibleH = fullH - dy2; y = 0; }

        // When nothing is visible, nothing is blended and dest is returned unchanged.
        if (fullW <= 0 || visibleW <= 0 || fullH <= 0 || visibleH <= 0) return dest;

        // The visible screen area is read into overlay, packed at visibleW entries per row.
        readScreenRgb(overlay, 0, visibleW, x, y, visibleW, visibleH);

        if (visibleW != fullW || visibleH != fullH) {
            // Rows are spread out to full width at offset dx, dy2; copying from the last row up
            // works because each target index is at or after its source, so no unread row is
            // overwritten.
            for (int row = visibleH - 1; row >= 0; row--)
                System.arraycopy(overlay, row * visibleW, overlay, dx + (row + dy2) * fullW, visibleW);
        }

        // Resolve coordinate system and blend
        if ((transform & 4) != 0) { // swapped axes
            int startRow = 0, endRow = fullH, rowStep = 1;
            if ((transform & 1) != 0) { startRow = fullH - 1; endRow = -1; rowStep = -1; }
            // In transposed layout a destination column maps to a source row fullH long, so
            // columns step by fullH, starting from the last column unless bit 2 is set.
            int lastCol = fullW - 1, colStep = -fullH, startCol = (fullW - 1) * fullH;
            if ((transform & 2) != 0) { colStep = fullH; startCol = 0; }
            int srcRowStep = rowStep, srcStart = startRow;
            // Both blends get the same walk parameters; when both flags are set they run on the
            // same buffers, primary first.
            if (destAlpha) blendPrimary(dest, srcStart, startCol, srcRowStep, overlay, startRow, rowStep, endRow, lastCol, colStep);
            if (overlayAlpha) blendSecondary(dest, srcStart, startCol, srcRowStep, overlay, startRow, rowStep, endRow, lastCol, colStep);
        } else { // normal axes
            int startRow = 0, endRow = fullH, rowStep = 1;
            if ((transform & 2) != 0) { startRow = fullH - 1; endRow = -1; rowStep = -1; }
            int lastCol = fullW - 1, colStep = 1, startCol = 0;
            if ((transform & 1) != 0) { colStep = -1; startCol = fullW - 1; }
            // Without transposing, source rows are overlayW long, so the row step and start are
            // scaled by it.
            int srcRowStep = rowStep * overlayW, srcStart = startRow * overlayW;
            if (destAlpha) blendPrimary(dest, srcStart, startCol, srcRowStep, overlay, startRow, rowStep, endRow, lastCol, colStep);
            if (overlayAlpha) blendSecondary(dest, srcStart, startCol, srcRowStep, overlay, startRow, rowStep, endRow, lastCol, colStep);
        }

        // Store output metadata for caller
        outWidth = fullW; outHeight = fullH;
        // The blended overlay holds finished screen pixels, so it is drawn without alpha handling.
        processAlpha = false;
        return overlay;
    }

    /** Draw a gradient rectangle using two colors and a direction. */
    public static void fillGradient(int x, int y, int w, int h, int color1, int color2, int direction) {
        int c1r = (color1 >> 16) & 0xFF, c1g = (color1 >> 8) & 0xFF, c1b = color1 & 0xFF;
        int c2r = (color2 >> 16) & 0xFF, c2g = (color2 >> 8) & 0xFF, c2b = color2 & 0xFF;
        int dr = c2r - c1r, dg = c2g - c1g, db = c2b - c1b;
        // Channels are kept in 16.16 fixed point in ni, nj and oi, so fractional steps add up
        // across lines.
        int rx = x + w - 1, ry = y + h - 1, ni = c1r << 16, nj = c1g << 16, oi = c1b << 16;

        // Only directions 4, 8, 16 and 32 draw; any other value draws nothing.
        if (direction == 4) { // right to left
            // The step count is w-1, so the last line lands on color2; e.g. w 11 with red going
            // from 0 to 200 adds 20 per column.
            int step = rx - x; int sr = (dr << 16) / step, sg = (dg << 16) / step, sb = (db << 16) / step;
            for (int col = rx; col >= x; col--) {
                // Alpha is forced opaque, so color1's own alpha byte is dropped.
                g.setColor(0xFF000000 | ((ni >> 16) << 16) | ((nj >> 16) << 8) | (oi >> 16));
                drawLine(g, col, y, col, ry); ni += sr; nj += sg; oi += sb;
            }
        } else if (direction == 8) { // left to right
            int step = rx - x; int sr = (dr << 16) / step, sg = (dg << 16) / step, sb = (db << 16) / step;
            for (int col = x; col <= rx; col++) {
                g.setColor(0xFF000000 | ((ni >> 16) << 16) | ((nj >> 16) << 8) | (oi >> 16));
                drawLine(g, col, y, col, ry); ni += sr; nj += sg; oi += sb;
            }
        } else if (direction == 16) { // bottom to top
            int step = ry - y; int sr = (dr << 16) / step, sg = (dg << 16) / step, sb = (db << 16) / step;
            for (int row = ry; row >= y; row--) {
                g.setColor(0xFF000000 | ((ni >> 16) << 16) | ((nj >> 16) << 8) | (oi >> 16));
                drawLine(g, x, row, rx, row); ni += sr; nj += sg; oi += sb;
            }
        } else if (direction == 32) { // top to bottom
            int step = ry - y; int sr = (dr << 16) / step, sg = (dg << 16) / step, sb = (db << 16) / step;
            for (int row = y; row <= ry; row++) {
                g.setColor(0xFF000000 | ((ni >> 16) << 16) | ((nj >> 16) << 8) | (oi >> 16));
                drawLine(g, x, row, rx, row); ni += sr; nj += sg; oi += sb;
            }
        }
    }

    /** Draw a gradient with alpha by building RGB strips. */
    private static void fillGradientStrips(int x, int y, int width, int height, int color1, int color2, int direction) {
        // For horizontal directions each strip line is width long and 90 lines are drawn; for
        // vertical ones the gradient spans 90 pixels and width columns are drawn.
        int stripLength = width;
        int remaining = 90;
        if (direction == 16 || direction == 32) { stripLength = 90; remaining = width; }
        // Directions 4 and 16 run from color2 toward 0 (transparent black) by moving the given
        // color into color2.
        if (direction == 4 || direction == 16) { int first = color1; color1 = 0; color2 = first; }

        int[] dst = ImageBuffer.defaultBuffer((int[]) null);
        // stripRows is how many lines fit in the shared buffer, capped at remaining; e.g. 4096
        // entries and width 100 give 40.
        int stripRows = remaining < dst.length / stripLength ? remaining : dst.length / stripLength;

        int a1 = color1 >>> 24, r1 = color1 >> 16 & 0xFF, g1 = color1 >> 8 & 0xFF, b1 = color1 & 0xFF;
        int a2 = color2 >>> 24, r2 = color2 >> 16 & 0xFF, g2 = color2 >> 8 & 0xFF, b2 = color2 & 0xFF;
        // The length is lowered by one for the step sizes so the last entry reaches color2, then
        // restored for the loop.
        stripLength--;
        int stepA = (a2 - a1 << 16) / stripLength;
        int stepR = (r2 - r1 << 16) / stripLength;
        int stepG = (g2 - g1 << 16) / stripLength;
        int stepB = (b2 - b1 << 16) / stripLength;
        stripLength++;
        int accA = a1 << 16, accR = r1 << 16, accG = g1 << 16, accB = b1 << 16;

        // horizontal gradients are written column by column
        int step, wrap;
        if (direction != 4 && direction != 8) { step = 1; wrap = 0; }
        else { step = width; wrap = -(width * stripRows) + 1; }

        int index = 0;
        for (int i = 0; i < stripLength; i++) {
            int n = stripRows;
            while (--n >= 0) {
                dst[index] = color1;
                index += step;
            }
            accA += stepA; accR += stepR; accG += stepG; accB += stepB;
            // The channels are packed back from 16.16 accumulators; << 8 for alpha and >> 8 for
            // green put their integer parts in the right byte.
            color1 = accA << 8 & 0xFF000000 | accR & 0xFF0000 | accB >> 16 & 0xFF | accG >> 8 & 0xFF00;
            index += wrap;
        }

        if (direction != 4 && direction != 8) {
            if (direction == 16 || direction == 32) {
                for (; remaining > 0; remaining -= stripRows) {
                    // Vertical gradients are drawn as 90-row blocks stripRows columns wide, moving
                    // right until width columns are done.
                    drawRgbBlock(g, dst, 0, stripRows, x, y, stripRows < remaining ? stripRows : remaining, 90, true, true, 0, -1, true);
                    x += stripRows;
                }
            }
        } else {
            for (; remaining > 0; remaining -= stripRows) {
                // Horizontal gradients are drawn as width-wide blocks of up to stripRows rows,
                // moving down until 90 rows are done.
                drawRgbBlock(g, dst, 0, width, 0, y, width, stripRows < remaining ? stripRows : remaining, true, true, 0, -1, true);
                y += stripRows;
            }
        }
    }
}
