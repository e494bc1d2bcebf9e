import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs in their plainest working form, in the format GameCore reads
 * (openLevel / selectSection / loadResource / loadCompressedResource, all little-endian):
 * u16 record count, u16 section count (1), u16 first id (0), u32 offsets[count + 1], then the
 * records; a record is a header byte (below 127: stored raw) and its payload. The art and the
 * sounds of the game are missing, so sheets are blank placeholders (SpriteSheet's format: the
 * frame boxes that the screens' layouts imply, background boxes filled with one colour, and
 * counts), images are blank PNGs, sounds are silent WAVs, and the text packs hold no strings, so
 * the code's own "ID:n" fallback shows.
 *
 * Run: java tools/MakePacks.java src/main/resources
 */
public class MakePacks {

    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        // sounds: format byte 0 = audio/x-wav
        byte[][] sounds = new byte[40][];
        for (int i = 0; i < sounds.length; i++) sounds[i] = silentWav();
        pack("0", records(sounds, 0));
        // math tables: 0 the quarter sine (angles 0..64 of a 256-step circle, 1.0 = 16384),
        // 1 the square roots 16 * sqrt(i), i = 0..255
        int[] sin = new int[65];
        for (int i = 0; i <= 64; i++) sin[i] = (int) Math.round(Math.sin(i * Math.PI / 128) * 16384);
        int[] sqrt = new int[256];
        for (int i = 0; i < 256; i++) sqrt[i] = (int) Math.round(16 * Math.sqrt(i));
        pack("1", raw(intArray(sin), intArray(sqrt)));
        // fonts: two font sheets and the character map (empty: the MIDP font draws the characters)
        pack("3", raw(sheet(8, 128, 64), sheet(0, 128, 64), shortArray(new short[0])));
        // splash images and the two button sheets: the widget sheet's list arrows (0-3), list rows
        // (8/9), menu and popup buttons (12/13), soft keys (14-19, 28-33, 40/41) and page arrows
        // (4, 34-37); the large popup buttons (16/17)
        pack("4", raw(sheet(1, 128, 64), sheet(1, 128, 64),
                sheet(1, 128, 64, new int[][] {{0, 3, 40, 30, -20, -15, 0}, {8, 9, 400, 40, -200, -20, 0},
                    {12, 13, 200, 44, -100, -22, 0}, {14, 19, 44, 44, -22, -22, 0}, {28, 33, 44, 44, -22, -22, 0},
                    {40, 41, 44, 44, -22, -22, 0}, {4, 4, 30, 30, -15, -15, 0}, {34, 37, 30, 30, -15, -15, 0}}, null),
                sheet(1, 128, 64, new int[][] {{16, 17, 300, 44, -150, -22, 0}}, null)));
        // splash bitmap and portal icon
        pack("5", raw(png(640, 360), png(64, 64)));
        // level tables: the loader reads 4 (short[][] shape table) and 9 (short[][][] level
        // scripts) on the way to the menu; the level records themselves are missing and left empty
        byte[][] tables = new byte[11][];
        tables[4] = new byte[] {0x25, 0};
        tables[9] = new byte[] {0x35, 0};
        pack("6", raw(tables));
        // sprite sheets
        byte[][] sheets = new byte[87][];
        for (int i = 0; i < sheets.length; i++) sheets[i] = sheet(0, 128, 64);
        // help page icons (0); lock mark, anims 33/34 centred on their point (1); help and entry
        // pictures (2); the menu header's logo (3), emblem (4) and background, filled black (5)
        sheets[0] = sheet(0, 128, 64, new int[][] {{0, 5, 64, 64, 0, 0, 0}}, null);
        sheets[1] = sheet(0, 128, 64, new int[][] {{33, 34, 30, 30, 0, 0, 0}}, new int[][] {{33, 33, 0, -15, -15}, {34, 34, 0, -15, -15}});
        sheets[2] = sheet(0, 128, 64, new int[][] {{7, 7, 74, 74, -37, -37, 0}, {61, 61, 74, 74, -37, -37, 0}}, null);
        sheets[3] = sheet(0, 128, 64, new int[][] {{0, 0, 180, 100, 0, 0, 0}}, null);
        sheets[4] = sheet(0, 128, 64, new int[][] {{2, 2, 108, 108, 0, 0, 0}}, null);
        sheets[5] = sheet(0, 128, 64, new int[][] {{6, 6, 640, 135, 0, 0, 0xFF000000}}, null);
        pack("10", records(sheets, 0));
        // text of the one language pack (EN): string blocks with no strings
        byte[][] blocks = new byte[16][];
        for (int i = 0; i < blocks.length; i++) blocks[i] = stringBlock(i);
        pack("EN", records(blocks, 0));
    }

    // ------------------------------------------------------------------ packs

    static byte[][] raw(byte[]... payloads) {
        return records(payloads, 0);
    }

    /** Each payload behind a header byte: below 127 means stored raw, and the value is kept. */
    static byte[][] records(byte[][] payloads, int header) {
        byte[][] out = new byte[payloads.length][];
        for (int i = 0; i < payloads.length; i++) {
            // a missing payload is an empty record, with no header byte
            if (payloads[i] == null) {
                out[i] = new byte[0];
                continue;
            }
            out[i] = new byte[payloads[i].length + 1];
            out[i][0] = (byte) header;
            System.arraycopy(payloads[i], 0, out[i], 1, payloads[i].length);
        }
        return out;
    }

    static void pack(String name, byte[][] records) throws IOException {
        Le o = new Le();
        o.u16(records.length);
        o.u16(1);
        o.u16(0);
        int off = 6 + 4 * (records.length + 1);
        for (byte[] r : records) {
            o.u32(off);
            off += r.length;
        }
        o.u32(off);
        for (byte[] r : records) o.bytes(r);
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(o.toByteArray());
        }
    }

    // ------------------------------------------------------------------ records

    /** A SpriteSheet record: font size, spacing, palettes, blank 0x0 frames and one-frame animations. */
    static byte[] sheet(int fontSize, int frameCount, int animationCount) {
        return sheet(fontSize, frameCount, animationCount, new int[0][], null);
    }

    /**
     * A SpriteSheet record whose frames first..last have the box {first, last, width, height,
     * offsetX, offsetY, fill} that their screens' layout implies (fill 0: blank, else 0xFF000000 |
     * colour); anim i shows frame i unless anims holds {anim, frame, duration, offsetX, offsetY, ...}.
     */
    static byte[] sheet(int fontSize, int frameCount, int animationCount, int[][] boxes, int[][] anims) {
        int[][] frames = new int[frameCount][5];
        for (int[] b : boxes)
            for (int f = b[0]; f <= b[1]; f++) System.arraycopy(b, 2, frames[f], 0, 5);
        int[][] sequences = new int[animationCount][];
        for (int i = 0; i < animationCount; i++) sequences[i] = new int[] {i, 0, 0, 0};
        if (anims != null)
            for (int[] a : anims) sequences[a[0]] = java.util.Arrays.copyOfRange(a, 1, a.length);
        Le o = new Le();
        o.u8(fontSize);
        o.u8(0);
        o.u16(8);
        for (int i = 0; i < 8; i++) o.u32(0xFFFFFF);
        o.u16(frameCount);
        for (int[] f : frames) {
            o.u16(f[0]);
            o.u16(f[1]);
            o.u16(f[2]);
            o.u16(f[3]);
            o.u32(f[4]);
            o.u8(0);
        }
        o.u16(animationCount);
        for (int[] a : sequences) {
            o.u16(a.length / 4);
            for (int j = 0; j < a.length; j += 4) {
                o.u16(a[j]);
                o.u8(a[j + 1]);
                o.u16(a[j + 2]);
                o.u16(a[j + 3]);
            }
        }
        return o.toByteArray();
    }

    /** Typed array read by loadResource: type 2 (int), u16 size, 4-byte values. */
    static byte[] intArray(int[] v) {
        Le o = new Le();
        o.u8(0x2A);
        o.u16(v.length);
        for (int x : v) o.u32(x);
        return o.toByteArray();
    }

    /** Typed array: type 1 (short), u16 size, 2-byte values. */
    static byte[] shortArray(short[] v) {
        Le o = new Le();
        o.u8(0x19);
        o.u16(v.length);
        for (short x : v) o.u16(x);
        return o.toByteArray();
    }

    /** A string block: its number, a count of 0 strings. */
    static byte[] stringBlock(int block) {
        Le o = new Le();
        o.u8(block);
        o.u32(0);
        return o.toByteArray();
    }

    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", b);
        return b.toByteArray();
    }

    /** 0.1 s of silence, 8 kHz 8-bit mono PCM. */
    static byte[] silentWav() {
        int n = 800;
        Le o = new Le();
        o.bytes("RIFF".getBytes());
        o.u32(36 + n);
        o.bytes("WAVEfmt ".getBytes());
        o.u32(16);
        o.u16(1);
        o.u16(1);
        o.u32(8000);
        o.u32(8000);
        o.u16(1);
        o.u16(8);
        o.bytes("data".getBytes());
        o.u32(n);
        for (int i = 0; i < n; i++) o.u8(128);
        return o.toByteArray();
    }

    static final class Le extends ByteArrayOutputStream {
        void u8(int v) { write(v); }
        void u16(int v) { write(v); write(v >> 8); }
        void u32(int v) { u16(v); u16(v >> 16); }
        void bytes(byte[] b) { write(b, 0, b.length); }
    }
}
