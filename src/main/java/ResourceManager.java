/**
 * <p>Level entry parsing, image and sound helpers.</p>
 */
public final class ResourceManager {
    public static void updateMenu() {
        if (GameCanvas.grid != null) {
            // Replays only track 0, and only while a grid exists and the top stack id is 5 or 7;
            // any other current track is left alone.
            if ((GameFlow.peekStackId() == 5) || (GameFlow.peekStackId() == 7)) {
                if (GameCanvas.currentTrack == 0) {
                    GameCanvas.playTrack(GameCanvas.currentTrack);
                }
            }
        }
    }

    /**
     * Does nothing until initLevelState has allocated the flag array.
     */
    static void releaseUnusedImages() {
        if (GameCanvas.spriteFlags == null) {
            return;
        }

        for (int idx = 0; idx < GameCanvas.spriteFlags.length; idx++) {
            // Drops the image for each flagged index and clears its flag, so a later loadImages
            // recreates none of them until parseEntries flags them again.
            if (GameCanvas.spriteFlags[idx]) {
                GameCanvas.sprites2[idx] = null;
                GameCanvas.spriteFlags[idx] = false;
            }
        }
    }

    static void initLevelState() {
        GameCanvas.currentSprite = null;

        // A level holds at most 20 type-2 entries and 6 type-5 entries, because parseEntries
        // appends to these arrays without a bounds check; one more throws
        // ArrayIndexOutOfBoundsException.
        GameCanvas.sprites = new Dialog[20];
        GameCanvas.listLength = 0;

        GameCanvas.counters = new int[4];

        // Seeds the four counters with 0, 500, 1000 and 1500.
        for (int idx = 0; idx < GameCanvas.counters.length; idx++) {
            GameCanvas.counters[idx] = idx * 500;
        }

        // Eighteen image slots: parseEntries indexes this array by a type-1 entry's values[0], so
        // that value must be below 18.
        GameCanvas.spriteFlags = new boolean[18];

        for (int idx = 0; idx < GameCanvas.spriteFlags.length; idx++)
            GameCanvas.spriteFlags[idx] = false;

        GameCanvas.backSprites = new Dialog[6];
        GameCanvas.backCount = 0;
        GameCanvas.extraCount = 0;
    }

    /**
     * Stops the active player instance.
     */
    public static void stopPlayback() {
        stopPlayer();
    }

    /**
     * Returns the index of an eligible entry by posX, or -1 when none fits; with from at -1 it
     * picks the extreme entry, the smallest posX for a positive dir and the largest for a negative
     * one.
     */
    static int findNearest(int from, int dir) {
        int best = -1;
        int bestValue = -1;

        for (int idx = 0; idx < GameCanvas.listLength; idx++) {
            // An entry is eligible only when values[3] is non-zero and values[12] equals
            // idleTimer, the same test that getEntity applies.
            if (GameCanvas.sprites[idx].values[3] == 0) continue;
            if (GameCanvas.sprites[idx].values[12] != GameCanvas.idleTimer) continue;

            if (from == -1) {
                if (best == -1) {
                    best = idx;
                    bestValue = GameCanvas.sprites[idx].posX;
                } else {
                    // Strict comparisons keep the lower index on equal posX, and a dir of zero
                    // leaves the first eligible entry as the result.
                    if (((dir > 0) && (GameCanvas.sprites[idx].posX < bestValue)) ||
                            ((dir < 0) && (GameCanvas.sprites[idx].posX > bestValue))) {
                        best = idx;
                        bestValue = GameCanvas.sprites[idx].posX;
                    }
                }
            } else {
                // With a start index, the nearest entry strictly past it in the direction wins:
                // for posX 10, 30, 20 with from 0 and dir 1, index 1 is taken first, then index 2
                // replaces it since 20 lies between 10 and 30, giving 2. Equal posX never
                // qualifies, so from itself is never chosen, and a zero dir returns -1.
                if (best == -1) {
                    if (idx != from) {
                        if (((dir > 0) && (GameCanvas.sprites[idx].posX > GameCanvas.sprites[from].posX)) ||
                                ((dir < 0) && (GameCanvas.sprites[idx].posX < GameCanvas.sprites[from].posX))) {
                            best = idx;
                            bestValue = GameCanvas.sprites[idx].posX;
                        }
                    }
                } else if (((dir > 0) && (GameCanvas.sprites[idx].posX > GameCanvas.sprites[from].posX) && (GameCanvas.sprites[idx].posX < GameCanvas.sprites[best].posX)) ||
                        ((dir < 0) && (GameCanvas.sprites[idx].posX < GameCanvas.sprites[from].posX) && (GameCanvas.sprites[idx].posX > GameCanvas.sprites[best].posX))) {
                    best = idx;
                    bestValue = GameCanvas.sprites[idx].posX;
                }
            }
        }

        return best;
    }

    static boolean testFlag(int flags) {
        return (0 & flags) != 0;
    }

    /**
     * Each source row must have at least four shorts; columns past the fourth are dropped, and
     * every stored row is a fresh array of length four.
     */
    static void loadShortTable() {
        short[][] table = (short[][]) GameCanvas.readObject(4);
        GameCanvas.pageLinks = new short[table.length][];

        for (int idx = 0; idx < GameCanvas.pageLinks.length; idx++) {
            GameCanvas.pageLinks[idx] = new short[4];
            GameCanvas.pageLinks[idx][0] = table[idx][0];
            GameCanvas.pageLinks[idx][1] = table[idx][1];
            GameCanvas.pageLinks[idx][2] = table[idx][2];
            GameCanvas.pageLinks[idx][3] = table[idx][3];
        }
    }

    /**
     * Needs initLevelState and parseEntries to have run first, since it walks the flags they set.
     */
    static void loadImages() {
        for (int idx = 0; idx < GameCanvas.spriteFlags.length; idx++) {
            if (GameCanvas.spriteFlags[idx]) {
                // Indices 10 and above load the resource before each image is created, so this
                // runs once per flagged index.
                if (idx >= 10) {
                    GameCanvas.loadResource("/10");
                }
                GameCanvas.sprites2[idx] = GameCanvas.createWidget(idx, 1, true, true);
            }
        }
    }

    /**
     * Each record has an eight-byte header: a type byte, an unsigned id short, signed x and y
     * shorts and one skipped byte. A type-specific payload follows, and the loop runs until the
     * position reaches the array length.
     */
    static void parseEntries(byte[] data) {
        int pos = 0;
        for (; pos < data.length;) {
            int type = GameCanvas.readByteAt(data, pos) & 0xff;
            pos++;
            int id = GameCanvas.readShortAt(data, pos) & 0xffff;
            pos += 2;
            short valueX = GameCanvas.readShortAt(data, pos);
            pos += 2;
            short valueY = GameCanvas.readShortAt(data, pos);
            pos += 2;
            pos += 1;

            int size;
            // Sets how many slots follow id, x and y in the value array; a type outside 0, 1, 2
            // and 5 gets none, reads no payload, and the next record starts straight after its
            // header.
            switch (type) {
                case 0:
                    size = 6;
                    break;

                case 1:
                    size = 11;
                    break;

                case 2:
                    size = 20;
                    break;

                case 5:
                    size = 5;
                    break;

                default:
                    size = 0;
            }

            int[] v = new int[size + 3];
            v[0] = id;
            v[1] = valueX;
            v[2] = valueY;

            switch (type) {
                case 0:
                    // Type 0 reads six bytes into slots 3 to 5; slots 6 to 8 stay zero.
                    v[3] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    v[4] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    v[5] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    break;

                case 1:
                    v[3] = GameCanvas.readByteAt(data, pos);
                    pos++;
                    int a = v[3];
                    // Slot 4 comes from takeCounter rather than the data, so type 1 reads only
                    // seven payload bytes.
                    v[4] = GameCanvas.takeCounter(a, true);
                    v[5] = GameCanvas.readByteAt(data, pos);
                    pos++;
                    v[6] = GameCanvas.readByteAt(data, pos);
                    pos++;
                    v[7] = GameCanvas.readByteAt(data, pos);
                    pos++;
                    v[8] = GameCanvas.readByteAt(data, pos);
                    pos++;
                    v[9] = GameCanvas.readByteAt(data, pos);
                    pos++;
                    v[10] = GameCanvas.readByteAt(data, pos);
                    pos++;
                    break;

                case 2:
                    // Type 2 reads 24 payload bytes; slot 9 is never filled and stays zero.
                    v[3] = GameCanvas.readByteAt(data, pos);
                    pos++;
                    v[4] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    v[5] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    v[6] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    v[7] = GameCanvas.readByteAt(data, pos);
                    pos++;
                    v[8] = GameCanvas.readByteAt(data, pos);
                    pos++;
                    v[11] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    v[12] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    v[13] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    v[14] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    v[15] = GameCanvas.readByteAt(data, pos);
                    pos++;
                    v[16] = GameCanvas.readByteAt(data, pos);
                    pos++;
                    v[17] = GameCanvas.readByteAt(data, pos);
                    pos++;
                    v[18] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    v[19] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    // Stores the index this entry is about to take in the list, since listLength
                    // is incremented only when it is appended below.
                    v[10] = GameCanvas.listLength;
                    break;

                case 5:
                    v[3] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    v[4] = GameCanvas.readShortAt(data, pos);
                    pos += 2;
                    break;
            }

            // An entry of unknown type is still created but is not kept anywhere.
            Dialog entry = Dialog.create(type, v);
            switch (type) {
                case 0:
                    GameCanvas.currentSprite = entry;
                    break;

                case 1:
                    if (entry.values[0] > -1) {
                        GameCanvas.spriteFlags[entry.values[0]] = true;
                    }
                    break;

                case 2:
                    GameCanvas.sprites[GameCanvas.listLength++] = entry;
                    break;

                case 5:
                    GameCanvas.backSprites[GameCanvas.backCount++] = entry;
                break;
            }
        }
    }

    /**
     * Starts to play the audio for the requested ID.
     * @param id
     */
    public static void playSound(int id) {
        // An id of -1 means no sound and plays nothing.
        if (id == -1) return;
        int sound = id;
        GameCanvas.playTrack(sound);
    }

    static Dialog getEntity(int idx) {
        // Returns null for an index outside the list or for an entry whose values[12] does not
        // match idleTimer.
        return ((idx > -1) && (idx < GameCanvas.listLength) && (GameCanvas.sprites[idx].values[12] == GameCanvas.idleTimer)) ?
            GameCanvas.sprites[idx] :
            null;
    }

    /**
     * Stops the track player when the ID names a sound.
     * @param id
     */
    public static void stopSound(int id) {
        // Any id other than -1 stops the player whatever the id is.
        if (id == -1) return;

        stopPlayer();
    }

    public static void stopPlayer() {
        try {
            // Clearing the field makes later calls return early; if stop or close throws, the
            // exception is swallowed and the field keeps the old player.
            if (GameCanvas.musicPlayer == null) return;

            GameCanvas.musicPlayer.stop();
            GameCanvas.musicPlayer.close();
            GameCanvas.musicPlayer = null;
        } catch (Exception e) {
            // ignored
        }
    }
}
