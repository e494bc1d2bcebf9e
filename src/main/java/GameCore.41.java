import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable
{
    private static int[][] tileMap;
    private static Sprite[] bullets;

    // Draws an anti-aliased line whose alpha fades from str0 to str1, two blended pixels per step.
    private static void drawShadedLine(Graphics g, int x0, int y0, int x1, int y1, int argb, int str0, int str1)
    {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int adx = dx < 0 ? -dx : dx;
        int ady = dy < 0 ? -dy : dy;
        // The longer axis picks the stepping direction, so every step moves one whole pixel along
        // it and at most one pixel across it; otherwise a steep line would leave gaps.
        if (adx > ady)
        {
            // Swap the endpoints so x increases along the loop, and swap the strengths with them
            // so each strength stays at its own end.
            if (x1 < x0)
            {
                int t = x0;
                x0 = x1;
                x1 = t;
                t = y0;
                y0 = y1;
                y1 = t;
                t = str0;
                str0 = str1;
                str1 = t;
            }
            int xd = x1 - x0;
            int yd = y1 - y0;
            int yDelta = 0;
            if (xd != 0)
                yDelta = (yd << 16) / xd;
            int x = x0;
            int xEnd = x1;
            // y starts one step past y0, so the first column drawn already uses the advanced
            // position.
            int yFP = (y0 << 16) + 0 + yDelta;
            int strFP = 0;
            if (xd != 0)
                strFP = (((str1 - str0) << 16)) / xd;
            int[] rgbA = Renderer.obtainRgbBuffer((int[]) null);
            int str = str0 << 16;

            // The end is exclusive, so exactly xd columns are drawn.
            while (x < xEnd)
            {
                int y = yFP >> 16;
                // The low 16 bits are the fraction that splits the coverage: the upper pixel gets
                // 1-frac and the lower gets frac. For example, frac 0x4000 at strength 255 gives
                // alphas 190 and 63.
                int a = yFP & 0x0000FFFF;
                int a1 = 0xFFFF - a;
                a1 >>= 8;
                // Because str carries strength shifted up by 16, the mask keeps
                // (coverage*strength)>>8 as the alpha byte.
                a1 *= str;
                a1 &= 0xFF000000;
                rgbA[0] = a1;
                a1 = a >> 8;
                a1 *= str;
                a1 &= 0xFF000000;
                rgbA[1] = a1;
                for (int i = 0; i < 2; i++)
                {
                    // The colour bits come from argb and are ORed in after the alpha.
                    rgbA[i] |= argb;
                }
                // The pair is drawn as a column of pixels at rows y and y+1.
                drawTransformedRgb(g, rgbA, 0, 1, x, y, 1, 2, true, true, 0, -1, true);
                x++;
                yFP += yDelta;
                str += strFP;
            }
        }
        else
        {
            if (y1 < y0)
            {
                int t = x0;
                x0 = x1;
                x1 = t;
                t = y0;
                y0 = y1;
                y1 = t;
                t = str0;
                str0 = str1;
                str1 = t;
            }
            int xd = x1 - x0;
            int yd = y1 - y0;
            int xDelta = 0;
            if (yd != 0)
                xDelta = (xd << 16) / yd;
            int y = y0;
            int yEnd = y1;
            int xFP = (x0 << 16) + 0 + xDelta;
            int strFP = 0;
            if (yd != 0)
                strFP = (((str1 - str0) << 16)) / yd;
            int str = str0 << 16;
            int[] rgb = Renderer.rgbPair;

            while (y < yEnd)
            {
                int x = xFP >> 16;
                int a = xFP & 0x0000FFFF;
                int a1 = 0xFFFF - a;
                a1 >>= 8;
                a1 *= str;
                a1 &= 0xFF000000;
                rgb[0] = a1;
                a1 = a >> 8;
                a1 *= str;
                a1 &= 0xFF000000;
                rgb[1] = a1;
                for (int i = 0; i < 2; i++)
                {
                    rgb[i] |= argb;
                }
                // Here the pair sits side by side, covering columns x and x+1 of row y.
                drawTransformedRgb(g, rgb, 0, 2, x, y, 2, 1, true, true, 0, -1, true);
                y++;
                xFP += xDelta;
                str += strFP;
            }
        }
    }
}
