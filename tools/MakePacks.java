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
        // (8/9), dialogue answer rows (10/11), menu and popup buttons (12/13), soft keys (14-19,
        // 28-33, 40/41) and page arrows (4, 34-37); the large popup buttons (16/17), the scenes'
        // choice rows (14/15) and arrows (0-3, 6-13), the dialogue's answer rows with an icon (24-29)
        pack("4", raw(sheet(1, 128, 64), sheet(1, 128, 64),
                sheet(1, 128, 64, new int[][] {{0, 3, 40, 30, -20, -15, 0}, {8, 9, 400, 40, -200, -20, 0},
                    {12, 13, 200, 44, -100, -22, 0}, {14, 19, 44, 44, -22, -22, 0}, {28, 33, 44, 44, -22, -22, 0},
                    {40, 41, 44, 44, -22, -22, 0}, {4, 4, 30, 30, -15, -15, 0}, {34, 37, 30, 30, -15, -15, 0},
                    {10, 11, 350, 44, -12, -22, 0}}, null),
                sheet(1, 128, 64, new int[][] {{16, 17, 300, 44, -150, -22, 0}, {14, 15, 300, 36, -150, -18, 0},
                    {0, 3, 30, 30, -15, -15, 0}, {6, 13, 30, 30, -15, -15, 0}, {24, 29, 350, 44, -12, -22, 0}}, null)));
        // splash bitmap and portal icon
        pack("5", raw(png(640, 360), png(64, 64)));
        levels();
        // sprite sheets
        byte[][] sheets = new byte[87][];
        for (int i = 0; i < sheets.length; i++) sheets[i] = sheet(0, 128, 64);
        // help page icons (0-5; 0 and 1 are also the dust scene's print and its area) and the item
        // list's icons (12-23); lock mark, anims 33/34 centred on their point (1); help and entry
        // pictures (2); the menu header's logo (3), emblem (4) and background, filled black (5)
        sheets[0] = sheet(0, 128, 64, new int[][] {{0, 0, 160, 100, 15, 15, 0xFF808080}, {1, 1, 400, 240, 0, 0, 0},
            {2, 5, 64, 64, 0, 0, 0}, {12, 23, 40, 40, 0, 0, 0}}, null);
        // map cursor of each command (anims 0/1, 3/4, 6/7, 8/9, 10/11, 25/26, 27/28 show frames 0,
        // 7, 12, 16, 39, 43, 48), the four selection corners (anims 12-15), the continue icon (33,
        // anim 20 centred), the speech-box tips (65/66), the crosshair (53, anims 29-31)
        int[][] cursor = {{0, 0, 40, 40, -20, -20, 0}, {7, 7, 40, 40, -20, -20, 0}, {12, 12, 40, 40, -20, -20, 0},
            {16, 16, 40, 40, -20, -20, 0}, {39, 39, 40, 40, -20, -20, 0}, {43, 43, 40, 40, -20, -20, 0},
            {48, 48, 40, 40, -20, -20, 0}, {29, 31, 40, 40, -20, -20, 0}, {53, 53, 40, 40, -20, -20, 0},
            {33, 34, 30, 30, 0, 0, 0}, {65, 66, 16, 18, 0, 0, 0}, {67, 67, 16, 16, 0, 0, 0}, {68, 68, 16, 16, 0, -16, 0},
            {69, 69, 16, 16, -16, 0, 0}, {70, 70, 16, 16, -16, -16, 0}};
        sheets[1] = sheet(0, 128, 64, cursor, new int[][] {{1, 0, 3, 0, 0}, {3, 7, 3, 0, 0}, {4, 7, 3, 0, 0}, {6, 12, 3, 0, 0}, {7, 12, 3, 0, 0},
            {8, 16, 3, 0, 0}, {9, 16, 3, 0, 0}, {10, 39, 3, 0, 0}, {11, 39, 3, 0, 0}, {25, 43, 3, 0, 0}, {26, 43, 3, 0, 0},
            {27, 48, 3, 0, 0}, {28, 48, 3, 0, 0}, {12, 67, 3, 0, 0}, {13, 68, 3, 0, 0}, {14, 69, 3, 0, 0}, {15, 70, 3, 0, 0},
            {20, 33, 3, -15, -15}, {33, 33, 3, -15, -15}, {34, 34, 3, -15, -15}});
        sheets[2] = sheet(0, 128, 64, new int[][] {{7, 7, 74, 74, -37, -37, 0}, {61, 61, 74, 74, -37, -37, 0}}, null);
        sheets[3] = sheet(0, 128, 64, new int[][] {{0, 0, 180, 100, 0, 0, 0}}, null);
        sheets[4] = sheet(0, 128, 64, new int[][] {{2, 2, 108, 108, 0, 0, 0}}, null);
        sheets[5] = sheet(0, 128, 64, new int[][] {{6, 6, 640, 135, 0, 0, 0xFF000000}}, null);
        // the play HUD: bottom bar (0), counter panels (17, 19; anims 3, 5), map scroll arrows
        // (14/15, anims 0 and 1), tooltip pieces (1-4, 6, 8) and pointers (9-12), extras icons
        // (23-42), gauge panel (48/49), challenge panel, marker and overlay (132-134), result icon (143)
        sheets[9] = sheet(0, 144, 64, new int[][] {{0, 0, 640, 56, -320, -56, 0xFF202020}, {17, 17, 120, 50, 0, 0, 0},
            {19, 19, 120, 50, 0, 0, 0}, {14, 15, 40, 40, 0, -20, 0}, {1, 4, 8, 12, 0, 0, 0xFF202020},
            {6, 6, 10, 12, 0, 0, 0xFF202020}, {8, 8, 10, 12, 0, 0, 0xFF202020}, {9, 9, 16, 10, 0, 0, 0}, {11, 11, 16, 10, 0, 0, 0},
            {10, 10, 16, 10, 0, -34, 0}, {12, 12, 16, 10, 0, -34, 0}, {23, 42, 40, 60, 0, 0, 0},
            {48, 48, 640, 60, -320, -60, 0xFF202020}, {49, 49, 640, 60, -320, -60, 0}, {133, 133, 320, 100, -160, -50, 0xFF202020},
            {132, 132, 8, 40, -4, -20, 0}, {134, 134, 320, 100, -160, -50, 0}, {143, 143, 32, 32, 0, 0, 0}},
            new int[][] {{0, 14, 3, 0, 0, 15, 3, 0, 0}, {1, 14, 3, 0, 0, 15, 3, 0, 0}, {3, 17, 3, 0, 0}, {5, 19, 3, 0, 0}});
        // drag badge and the map's neighbour arrows (8/9), tap hint (10); the map's locations:
        // open (0, focused 1), opening (12), marked (13, above it), confirmed open (15) or locked (16)
        sheets[10] = sheet(0, 128, 64, new int[][] {{8, 9, 24, 24, -12, -12, 0xFFE0E0E0}, {10, 10, 48, 48, -24, -24, 0},
            {0, 0, 40, 40, -20, -20, 0xFF30A030}, {1, 1, 40, 40, -20, -20, 0xFF80E080}, {12, 12, 40, 40, -20, -20, 0xFFFFFFFF},
            {13, 13, 16, 16, -8, -16, 0xFFE08000}, {15, 15, 16, 16, -8, -16, 0xFFFFFFFF}, {16, 16, 40, 40, -20, -20, 0xFFC03030}}, null);
        // the map's cursor (anim 0), a bar under the focused location
        sheets[37] = sheet(0, 128, 64, new int[][] {{0, 0, 48, 8, -24, 24, 0xFFFFD000}}, null);
        // the player, standing on its point (anims 0/1 stand, 2/3 walk, 6/7 turn left/right);
        // level 1's background
        sheets[24] = sheet(0, 128, 64, new int[][] {{0, 7, 40, 100, -20, -100, 0xFF3060C0}},
                new int[][] {{2, 2, 4, 0, 0, 2, 4, 0, 0}, {3, 3, 4, 0, 0, 3, 4, 0, 0},
                    {6, 6, 1, 0, 0, 6, 1, 0, 0, 6, 1, 0, 0, 6, 1, 0, 0, 6, 1, 0, 0},
                    {7, 7, 1, 0, 0, 7, 1, 0, 0, 7, 1, 0, 0, 7, 1, 0, 0, 7, 1, 0, 0}});
        // the camera's reticle (12) and the search cursor (13)
        sheets[12] = sheet(0, 128, 64, new int[][] {{0, 0, 100, 70, -50, -35, 0}}, null);
        sheets[13] = sheet(0, 128, 64, new int[][] {{0, 0, 60, 60, -30, -30, 0}}, null);
        // the colour rows' segments (46: anim 0 and 1 run four frames each) and the photo (50; its
        // hit box is the photo game's target)
        sheets[46] = sheet(0, 128, 64, new int[0][], new int[][] {{0, 0, 3, 0, 0, 1, 3, 0, 0, 2, 3, 0, 0, 3, 3, 0, 0},
            {1, 4, 3, 0, 0, 5, 3, 0, 0, 6, 3, 0, 0, 7, 3, 0, 0}});
        sheets[50] = sheet(0, 128, 64, new int[][] {{0, 0, 300, 200, 0, 0, 0xFF606060, 120, 70, 150, 90}, {1, 1, 90, 60, 0, 0, 0xFF909090}}, null);
        // the range's shooter (61) and target (62)
        sheets[61] = sheet(0, 128, 64, new int[][] {{2, 13, 180, 400, -90, -400, 0}}, null);
        sheets[62] = sheet(0, 128, 64, new int[][] {{0, 15, 60, 60, 0, 0, 0xFFC03030}}, null);
        // the item list's rows (3)
        sheets[6] = sheet(0, 128, 64, new int[][] {{3, 3, 150, 41, 0, 0, 0}}, null);
        // level 1's zoom picture (41, from its top left) and item A (42)
        sheets[41] = sheet(0, 128, 64, new int[][] {{0, 0, 300, 200, 0, 0, 0xFF806040}}, null);
        sheets[42] = sheet(0, 128, 64, new int[][] {{0, 0, 40, 40, -20, -20, 0xFFC0A000}}, null);
        // level 1's person, standing on its point
        sheets[25] = sheet(0, 128, 64, new int[][] {{0, 0, 40, 100, -20, -100, 0xFFC06030}}, null);
        sheets[40] = sheet(0, 128, 64, new int[][] {{0, 0, 1280, 360, 0, 0, 0xFF404040}}, null);
        // the lab's panels of types 2 and 3 (sheets 16, 17), standing on their point; anim 1, the
        // analysis, shows frame 1 for a second
        for (int k = 16; k < 18; k++)
            sheets[k] = sheet(0, 128, 64, new int[][] {{0, 0, 160, 240, -80, -240, 0xFF30A060}, {1, 1, 160, 240, -80, -240, 0xFF60E0A0}},
                    new int[][] {{1, 1, 25, 0, 0}});
        pack("10", records(sheets, 0));
        // text of the one language pack (EN): string blocks with no strings
        byte[][] blocks = new byte[16][];
        for (int i = 0; i < blocks.length; i++) blocks[i] = stringBlock(i);
        pack("EN", records(blocks, 0));
    }

    // ------------------------------------------------------------------ levels

    /** Levels 0..13: 0 and 7 open on the map (state 21), 2 and 9 on state 22, the others on 17. */
    static final int LEVELS = 14;

    /** Argument count (shorts) of each script command, as processScripts reads them. */
    static final int[] ARGS = new int[128];
    static {
        int[][] counts = {{2, 2}, {4, 1}, {5, 1}, {6, 2}, {7, 2}, {8, 2}, {9, 1}, {10, 2}, {11, 1}, {12, 2},
            {13, 1}, {14, 1}, {15, 1}, {16, 1}, {17, 2}, {18, 2}, {19, 2}, {20, 2}, {21, 2}, {22, 1}, {23, 1},
            {24, 4}, {26, 3}, {27, 2}, {28, 3}, {29, 1}, {30, 1}, {31, 1}, {32, 1}, {33, 2}, {35, 1}, {41, 2},
            {42, 2}, {43, 2}, {44, 2}, {45, 2}, {46, 2}, {47, 2}, {48, 1}, {49, 2}, {51, 1}, {52, 1}, {53, 1},
            {55, 2}, {57, 1}, {59, 3}, {61, 1}, {62, 1}, {64, 1}, {65, 1}, {68, 1}, {69, 1}, {70, 3}, {73, 1},
            {74, 2}, {75, 1}, {76, 3}, {77, 1}, {78, 1}, {79, 3}, {80, 2}, {81, 2}, {82, 1}, {83, 2}, {85, 1},
            {86, 1}, {87, 2}, {88, 2}, {89, 2}, {90, 2}, {91, 2}, {92, 1}, {93, 1}, {94, 2}, {96, 1}, {97, 1},
            {98, 1}, {99, 2}, {101, 1}, {104, 1}, {106, 1}, {110, 2}, {115, 1}, {116, 1}, {118, 2}, {119, 2},
            {120, 2}, {122, 1}, {123, 1}, {124, 1}};
        for (int[] c : counts) ARGS[c[0]] = c[1];
    }

    /**
     * The level packs: /6 the tables of the level load (its records 4 and 9 are read at the start),
     * /7 each level's definition (record 2n, parseRecords) and timelines (2n + 1, loadScript), /8
     * the two parts of sheet 24 and /DIA the dialogues that the scripts' command 55 names.
     */
    static void levels() throws IOException {
        byte[] argCounts = new byte[128];
        for (int i = 0; i < 128; i++) argCounts[i] = (byte) ARGS[i];
        // scripts of each level and the shared set 14
        short[][][] scripts = new short[LEVELS + 1][0][];
        // per level: entry and tap scripts (-1: none), name text (the first of the level's block)
        short[][] levelInfo = new short[LEVELS][];
        for (int i = 0; i < LEVELS; i++) levelInfo[i] = new short[] {-1, -1, (short) ((2 + i) << 10), 0};
        // per level: the hotspots' (value, mode, script) triples
        short[][][] tiles = new short[LEVELS][0][];
        // the level select's entries (rows 0-10 of mode 0, 11-21 of mode 1): (level, value) pairs,
        // the first level the one it starts; each starts its mode's first level, 1 or 13
        short[][][] cheats = new short[22][][];
        for (int i = 0; i < cheats.length; i++) cheats[i] = new short[][] {{(short) (i < 11 ? 1 : 13), 0}};
        // the evidence rows: name, texts of status 1/2/4/8, picture sheet and frame, popup anim,
        // category, script, photo sheet and frame, -, highlight (the status column is added by
        // the load): 0 the person's statement (its photo, sheet 50, is what the scenes of
        // types 1-5 show), 1 item A, 2 item B
        short[][] evidence = {{3079, 3080, -1, -1, -1, 2, 61, 7, 5, -1, 50, 0, 0, 0},
            {3081, 3082, -1, -1, -1, 2, 61, 7, 5, -1, -1, -1, 0, 0}, {3083, 3084, -1, -1, -1, 2, 61, 7, 5, -1, -1, -1, 0, 0}};
        // the tasks (name; status and counter are added by the load)
        short[][] tasks = {{3085}};
        // the inventory items, one per slot of the six: name, -, list icon frame, scene (-1 none)
        short[][] items = new short[6][];
        for (int k = 0; k < items.length; k++) items[k] = new short[] {(short) (3086 + k), 0, (short) k, -1};
        // level 1, hotspot rows 0-5 open scripts 0, 2-6: the person's (row 0) asks dialogue 0 (55);
        // when its answer B set evidence 0 to status 2 (47), the hotspot is turned off (18) and the
        // person hidden (76). Script 1 is never opened: its panel command (24) asks step 169 for
        // the person's portrait (type 1). Row 1 picks up item A (evidence 1 found, inventory item
        // 0, task 0 started, hotspot off, object hidden, popup); row 2 zooms on the desk (object
        // 20), where row 3 picks up item B; row 4 asks for an item from the list (item 0 ends task
        // 0); row 5 shows the found evidence of category 5 and unlocks the first entry. The first
        // action on an object closes the cinematic bars: each script starts by playing timeline 0,
        // which opens them, and waits for its end (6); item B's, in the zoom, where no timeline
        // runs, plays it last without waiting (7), so it runs back in play.
        scripts[1] = new short[][] {{6, 0, 0, 55, 0, 0, 36, 47, 0, 2, 39, 18, 0, 0, 76, 7, 0, -1, 40}, {24, 0, -1, 1, -1},
            {6, 0, 0, 10, 1, 1, 57, 0, 12, 0, 1, 18, 1, 0, 76, 10, 0, 0, 9, 1}, {6, 0, 0, 23, 20},
            {10, 2, 1, 57, 1, 18, 3, 0, 9, 2, 7, 0, 0}, {6, 0, 0, 2, 0, 1, 12, 0, 2}, {6, 0, 0, 68, 5, 110, 0, 0},
            {}, {}, {}, {}, {}, {}, {}, {}, {},
            // row 15, the range: the bars' timeline, the mark a retry returns to (105), a 20 s round
            // (96) that one target ends (97), the timed action (72); won (95): the results (102),
            // then either way the chapter end (106, no penalty)
            {6, 0, 0, 105, 96, 20000, 97, 1, 72, 36, 95, 39, 102, 40, 106, -1},
            // row 16, the lab (state 18): panel 0 holds type 2 (24), the text shows beside it (26)
            // until confirmed, then the panels slide out (25); row 17 opens it the same way, then
            // puts type 3 in panel 2 (27), analyses it with anim 1 played once (28), slides the
            // panels out (25) and shows a message (8); row 18, the story's end: the credits (127)
            {6, 0, 0, 24, 2, -1, -1, -1, 26, 3092, 2, 0, 25},
            {6, 0, 0, 24, 2, -1, -1, -1, 26, 3093, 2, 0, 27, 3, 2, 28, 3, 1, 1, 25, 8, 3094, -1}, {6, 0, 0, 127}};
        tiles[1] = new short[19][];
        tiles[1][15] = new short[] {0, 1, 16};
        for (int k = 16; k < 19; k++) tiles[1][k] = new short[] {0, 1, (short) (k + 1)};
        tiles[1][0] = new short[] {0, 1, 0};
        for (int k = 1; k < 6; k++) tiles[1][k] = new short[] {0, 1, (short) (k + 1)};
        // rows 6-14: the scenes' objects, each starting its scene type (31) with script 7 + type;
        // the script waits for the state change (4, bit 256) and goes on in play, where timeline 0
        // opens the bars that the action and the results closed
        for (int t = 0; t < 9; t++) {
            scripts[1][7 + t] = new short[] {31, (short) t, 4, 256, 7, 0, 0};
            tiles[1][6 + t] = new short[] {0, 1, (short) (7 + t)};
        }
        // levels 0 and 7, the maps of the two banks (state 21): hotspot 0 is the map's own place
        // (no script), hotspots 1-3 the locations, whose scripts lead (73) to the bank's levels
        // 1-3; the entry script (3) opens them (81, value 2 plays the opening) and marks level 2
        // (82). Levels 2 and 9 (state 22) have a hotspot whose script returns to the map.
        for (int m = 0; m < LEVELS; m += 7) {
            scripts[m] = new short[][] {{73, (short) (m + 1)}, {73, (short) (m + 2)}, {73, (short) (m + 3)},
                {81, (short) (m + 1), 2, 81, (short) (m + 2), 2, 81, (short) (m + 3), 2, 82, (short) (m + 2)}};
            tiles[m] = new short[][] {{}, {0, 1, 0}, {0, 1, 1}, {0, 1, 2}};
            levelInfo[m][0] = 3;
            scripts[m + 2] = new short[][] {{73, (short) m}};
            tiles[m + 2] = new short[][] {{0, 1, 0}};
        }
        // the map table (loadFrames, both banks), a row per level of the bank: its location's
        // unit (row 0: the map's own place, which stays locked), -, the cursor's anim, -, the
        // cursor's position, -, the look of the open location
        short[][] map = {{0, 0, 0, 0, 60, 180, 0, 0}, {1, 0, 0, 0, 160, 180, 0, 0}, {2, 0, 0, 0, 320, 180, 0, 0},
            {3, 0, 0, 0, 480, 180, 0, 0}};
        pack("6", raw(byteArray(argCounts), shorts3D(scripts), shorts2D(evidence), shorts2D(tasks),
                shorts2D(levelInfo), shorts2D(items), shorts3D(tiles), shorts2D(new short[0][]),
                shorts2D(new short[0][]), shorts3D(cheats), shorts2D(map)));
        byte[][] levels = new byte[2 * LEVELS][];
        for (int i = 0; i < LEVELS; i++) {
            levels[2 * i] = new byte[0];
            levels[2 * i + 1] = new byte[] {0, 0};
        }
        // every level: a room two screens wide with its walk area (the floor, 106 x 10 cells),
        // camera zone, background (id 3, one of level 1's scroll-buffer ids) and the player
        // (sheet 24); a new game starts on level 1
        for (int i = 0; i < LEVELS; i++) {
            Le room = new Le();
            walkArea(room, 1, 0, 240, 1280, 120);
            cameraZone(room, 2, 0, 0, 1280, 360);
            object(room, 3, 0, 0, 0, 40, 0);
            object(room, 4, 320, 320, 2, 24, 1);
            if (i % 7 == 0) {
                // the map's own place, shown by an object (sheet 42), and its three locations
                object(room, 9, 60, 180, 1, 42, 0);
                hotspot(room, 5, 40, 160, 40, 40, 0, 0, 0, 0, 0, 1);
                for (int k = 0; k < 3; k++) hotspot(room, 6 + k, 140 + 160 * k, 160, 40, 40, 0, 0, 0, 0, 0, 1);
            }
            if (i % 7 == 2) {
                // the way back to the map, an object (sheet 42) where its hotspot is
                object(room, 7, 320, 120, 1, 42, 0);
                hotspot(room, 5, 300, 100, 40, 40, 0, 0, 0, 0, 0, 1);
            }
            if (i == 1) {
                // the person (sheet 25) and its hotspot, reached from the floor in front of it;
                // item A (sheet 42) on the floor, the desk, its zoom picture (sheet 41, shown in
                // zoom 20) with item B, the door and the evidence board, acted on where they are
                object(room, 7, 520, 320, 2, 25, 0);
                hotspot(room, 5, 500, 220, 40, 100, 440, 300, 460, 320, 0, 3);
                object(room, 10, 150, 300, 1, 42, 0);
                hotspot(room, 11, 130, 280, 40, 40, 0, 0, 0, 0, 0, 1);
                hotspot(room, 12, 400, 150, 80, 60, 0, 0, 0, 0, 0, 1);
                object(room, 20, 400, 150, 3, 41, 0, 20, 0);
                hotspot(room, 21, 500, 230, 40, 40, 0, 0, 0, 0, 20, 1);
                hotspot(room, 14, 200, 160, 60, 80, 0, 0, 0, 0, 0, 1);
                hotspot(room, 15, 80, 100, 60, 60, 0, 0, 0, 0, 0, 1);
                // a row of the scenes' objects (types 0-8), the camera's subject (kind 8, the id
                // 0 that its scene looks for), the search's building (kind 11), and hidden
                // objects that load the scenes' sheets (12 camera, 13 search, 49 their dialogs)
                for (int t = 0; t < 9; t++) hotspot(room, 70 + t, 160 + 45 * t, 80, 40, 40, 0, 0, 0, 0, 0, 1);
                head(room, 8, 0, 400, 141);
                room.u8(0);
                room.u16(112);
                room.u16(78);
                room.u8(0);
                room.u8(10);
                room.u8(10);
                room.u8(5);
                head(room, 11, 13, 280, 140);
                room.u8(0);
                room.u16(80);
                room.u16(80);
                room.u8(0);
                room.u8(1);
                object(room, 16, 0, 0, 0, 12, 0, 0, 0);
                object(room, 17, 0, 0, 0, 13, 0, 0, 0);
                object(room, 18, 0, 0, 0, 49, 0, 0, 0);
                // the range's hotspot, the shooter (sheet 61), a target (kind 12) with its
                // overlay (sheet 62, hidden until it shows), a plain object (kind 9) and one that
                // fails the round when shot
                hotspot(room, 79, 440, 230, 40, 40, 0, 0, 0, 0, 0, 1);
                object(room, 19, 93, 421, 0, 61, 0);
                object(room, 22, 300, 180, 0, 62, 0, 0, 0);
                head(room, 12, 23, 300, 180);
                room.u8(0);
                room.u16(60);
                room.u16(60);
                room.u16(22);
                room.u16(0);
                room.u16(0);
                target(room, 24, 400, 0);
                target(room, 25, 500, 1);
                // the lab's two hotspots and the story's end, clear of the scroll zones at the sides
                hotspot(room, 80, 65, 200, 40, 40, 0, 0, 0, 0, 0, 1);
                hotspot(room, 81, 65, 250, 40, 40, 0, 0, 0, 0, 0, 1);
                hotspot(room, 82, 545, 150, 40, 40, 0, 0, 0, 0, 0, 1);
            }
            levels[2 * i] = room.toByteArray();
        }
        // level 1's timeline 0 (loadScript): one entry of type 0 with two steps, the second of 10
        // ticks (400 ms) opening the letterbox bars (op 151: command 0 + 1, mode 1)
        Le timeline = new Le();
        timeline.u16(1);
        timeline.u16(0);
        timeline.u8(1);
        timeline.u16(0);
        timeline.u8(0);
        timeline.u8(0);
        timeline.u16(2);
        timeline.u16(0);
        timeline.u8(0);
        timeline.u16(10);
        timeline.u8(1);
        timeline.u16(151);
        timeline.u8(0);
        timeline.u8(1);
        timeline.u8(0);
        levels[3] = timeline.toByteArray();
        pack("7", records(levels, 0));
        pack("8", raw(new byte[0], new byte[0]));
        byte[][] dialogues = new byte[10][];
        for (int i = 0; i < dialogues.length; i++) dialogues[i] = new byte[] {0, 0, -1, -1, 0, 0, 0, 0};
        // dialogue 0, level 1's person (portrait type 1 in panel 2, the player's type 0 in panel
        // 0): a line, a question with two answers (a choice node), and a reply to each; reply B
        // sets evidence 0 to status 2 (function 30). Nodes: {choice, pass-through}, children,
        // then the calls {function, args...}: 25 panels, 34 speaker, 3 text, 17 choice layout.
        dialogues[0] = dialogue(new int[][][] {
            {{0, 1}, {1}, {25, 0, -1, 1, -1}},
            {{0, 0}, {2}, {34, 1}, {3, 3073}},
            {{1, 0}, {3, 4}, {17, 0}, {34, 0}, {3, 3074}},
            {{0, 0}, {5}, {3, 3075}},
            {{0, 0}, {6}, {3, 3076}},
            {{0, 0}, {}, {34, 1}, {3, 3077}},
            {{0, 0}, {}, {34, 1}, {3, 3078}, {30, 0, 2}}});
        pack("DIA", raw(dialogues));
    }

    /** Level object header (parseRecords): kind, id, x, y and a skipped byte. */
    static void head(Le o, int kind, int id, int x, int y) {
        o.u8(kind);
        o.u16(id);
        o.u16(x);
        o.u16(y);
        o.u8(0);
    }

    /** Kind 0: the walk area, in 12-pixel cells of its width and height. */
    static void walkArea(Le o, int id, int x, int y, int w, int h) {
        head(o, 0, id, x, y);
        o.u16(w);
        o.u16(h);
        o.u16(0);
    }

    /**
     * Kind 2: an active hotspot, w x h, with no label or hint; the player walks to the area (x0,
     * y0)-(x1, y1) before its script runs (none when the corners are equal); layer 0 is the main
     * scene, n the zoom on object n; command is its cursor's row.
     */
    static void hotspot(Le o, int id, int x, int y, int w, int h, int x0, int y0, int x1, int y1, int layer, int command) {
        head(o, 2, id, x, y);
        o.u8(0);
        o.u16(w);
        o.u16(h);
        o.u16(-1);
        o.u8(1);
        o.u8(0);
        o.u16(x0);
        o.u16(y0);
        o.u16(x1);
        o.u16(y1);
        o.u8(layer);
        o.u8(command);
        o.u8(-1);
        o.u16(-1);
        o.u16(-1);
    }

    /**
     * A /DIA record (Navigator.load): the nodes, each {choice, pass-through} flags, its children
     * (always valid) and its action calls {function, args...}; no pending node; stage 0 starts at
     * node 0.
     */
    static byte[] dialogue(int[][][] nodes) {
        Le o = new Le();
        o.u16(nodes.length);
        for (int n = 0; n < nodes.length; n++) {
            o.u16(n);
            o.u32(nodes[n][0][0]);
            o.u32(nodes[n][0][1]);
            o.u32(nodes[n].length - 2);
            for (int k = 2; k < nodes[n].length; k++) {
                o.u16(0);
                o.u16(nodes[n][k][0]);
                o.u32(nodes[n][k].length - 1);
                for (int j = 1; j < nodes[n][k].length; j++) o.u32(nodes[n][k][j]);
            }
            o.u32(nodes[n][1].length);
            for (int child : nodes[n][1]) {
                o.u16(child);
                o.u32(0);
            }
        }
        o.u16(-1);
        o.u32(1);
        o.u32(0);
        o.u16(0);
        return o.toByteArray();
    }

    /**
     * Kind 9: a plain 60 x 60 object of the range at (x, 180), with no overlay or links; fails 1
     * ends the round lost when it is shot.
     */
    static void target(Le o, int id, int x, int fails) {
        head(o, 9, id, x, 180);
        o.u8(0);
        o.u16(60);
        o.u16(60);
        o.u16(-1);
        o.u8(fails);
        o.u16(-1);
        o.u16(-1);
        o.u16(-1);
    }

    /** Kind 5: a camera zone. */
    static void cameraZone(Le o, int id, int x, int y, int w, int h) {
        head(o, 5, id, x, y);
        o.u16(w);
        o.u16(h);
    }

    /** Kind 1: an object of the main scene (layer 0), shown, drawing anim of sheet in group. */
    static void object(Le o, int id, int x, int y, int group, int sheet, int anim) {
        object(o, id, x, y, group, sheet, anim, 0, 1);
    }

    /** Kind 1: an object of layer (0 the main scene, n the zoom on object n), shown or hidden. */
    static void object(Le o, int id, int x, int y, int group, int sheet, int anim, int layer, int visible) {
        head(o, 1, id, x, y);
        o.u8(group);
        o.u8(sheet);
        o.u8(anim);
        o.u8(layer);
        o.u8(visible);
        o.u8(0);
        o.u8(0);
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
     * colour), and then a hit box {left, top, right, bottom} where a game looks for one; anim i shows frame i for 3 ticks (a one-shot play ends) unless anims holds {anim,
     * frame, duration, offsetX, offsetY, ...}.
     */
    static byte[] sheet(int fontSize, int frameCount, int animationCount, int[][] boxes, int[][] anims) {
        int[][] frames = new int[frameCount][9];
        for (int[] b : boxes)
            for (int f = b[0]; f <= b[1]; f++) System.arraycopy(b, 2, frames[f], 0, b.length - 2);
        int[][] sequences = new int[animationCount][];
        for (int i = 0; i < animationCount; i++) sequences[i] = new int[] {i, 3, 0, 0};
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
            // a frame with a box has one layer, at its draw point
            if (f[0] > 0) {
                o.u8(1);
                o.u32(0);
            } else {
                o.u8(0);
            }
            o.u8(f[7] != f[5] ? 1 : 0);
            if (f[7] != f[5]) {
                for (int j = 5; j < 9; j++) o.u16(f[j]);
            }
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

    /** Typed array: type 0 (byte), u16 size. */
    static byte[] byteArray(byte[] v) {
        Le o = new Le();
        o.u8(0x08);
        o.u16(v.length);
        o.bytes(v);
        return o.toByteArray();
    }

    /** Typed array of arrays: short[][] (type 5, nib 2), u16 size. */
    static byte[] shorts2D(short[][] v) {
        Le o = new Le();
        o.u8(0x2D);
        o.u16(v.length);
        for (short[] x : v) o.bytes(shortArray(x));
        return o.toByteArray();
    }

    /** Typed array of arrays: short[][][] (type 5, nib 3), u16 size. */
    static byte[] shorts3D(short[][][] v) {
        Le o = new Le();
        o.u8(0x3D);
        o.u16(v.length);
        for (short[][] x : v) o.bytes(shorts2D(x));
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
