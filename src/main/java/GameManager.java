/**
 * Turns packed level records into actors and files them into per-type arrays held in static
 * GameEngine fields. It also serialises progress into a game save buffer and settings into a
 * system buffer, and drives music and sound effects on channel 0 through Sprite. The two buffers
 * live in memory: putSaveData sets them, getSaveData returns them, and flushSaveData passes them
 * to storeRecord. parseRecords relies on the arrays, counters and needLoad flag that
 * resetGameArrays sets up. playTrackOrSfx treats soundState 2 as music and 1 as an effect, and it
 * throttles requests using the last state and time.
 */
public final class GameManager {

    /**
     * Clears the cleared-save marker, the level bitmask and the remembered level, then rewrites
     * the system buffer at once so the reset is kept.
     */
    static void resetFlags() {
        GameEngine.saveCleared = false;
        GameEngine.flagMask = 0;
        GameEngine.lastLevel = -1;
        // This runs after the resets, so the mask written at offset 8 is 0. With lastLevel at -1,
        // the level comes only from pendingLevel, currentLevel or nextLevelCode.
        saveSystemData();
    }

    // Only the first shade of each colour is ever selected.
    static int getPaletteColor(int colorIndex, int shadeIndex) {
        // Indices outside 0 to 4 return 0. Inside that range the local shade is 0, so the first
        // inner case is the one that returns; for example, colorIndex 2 yields 255.
        switch (colorIndex) {
            case 0: {
                int shade = 0;
                switch (shade) {
                    case 0: return 16777178;
                    case 1: return -1207969760;
                    case 2: return 1744820256;
                    case 3: return 402642976;
                    default: return 0;
                }
            }
            case 1: {
                int shade = 0;
                switch (shade) {
                    case 0: return 16711680;
                    case 1: return -1208344030;
                    case 2: return 1744445986;
                    case 3: return 402268706;
                    default: return 0;
                }
            }
            case 2: {
                int shade = 0;
                switch (shade) {
                    case 0: return 255;
                    case 1: return -1222499590;
                    case 2: return 1730290426;
                    case 3: return 539108090;
                    default: return 0;
                }
            }
            case 3: {
                int shade = 0;
                switch (shade) {
                    case 0: return 13303754;
                    case 1: return -1222444510;
                    case 2: return 1730345506;
                    case 3: return 388168226;
                    default: return 0;
                }
            }
            case 4: {
                int shade = 0;
                switch (shade) {
                    case 0: return 16750080;
                    case 1: return -1207994607;
                    case 2: return 1744795409;
                    case 3: return 402618129;
                    default: return 0;
                }
            }
            default: return 0;
        }
    }

    public static void playCurrentTrack() {
        // In mode 4, track 0 is not restarted unless the stage is 7.
        if (GameEngine.gameMode == 4 && GameEngine.stageId != 7 && GameEngine.trackIndex == 0) {
            return;
        }
        // Only indices 0 to 10 are passed on, with the stored loop flag.
        if (GameEngine.trackIndex > -1 && GameEngine.trackIndex < 11) {
            GameEngine.playTrack(GameEngine.trackIndex, GameEngine.trackLoop, false);
        }
    }
    /**
     * Walks data as back-to-back records with no length field. Each record has an 8-byte header
     * (type byte, unsigned 16-bit id, signed x and y, one skipped byte) and then a body whose size
     * depends on the type: 6 bytes for type 0, 7 for type 1, 24 for type 2, 4 for types 3 to 6, 12
     * for type 7, and none for other types. Every case must consume exactly its body, or every
     * later record is read out of step.
     */
    static void parseRecords(byte[] data) {
        int pos = 0;
        while (pos < data.length) {
            // Masking gives a type of 0 to 255 and an id of 0 to 65535; for example, an id stored
            // as 0xFFFF stays 65535 rather than -1.
            int type = GameEngine.readByte(data, pos++) & 0xFF;
            int id = GameEngine.readShort(data, pos) & 0xFFFF;
            pos += 2;
            short x = GameEngine.readShort(data, pos);
            pos += 2;
            short y = GameEngine.readShort(data, pos);
            pos += 2;
            pos++; // reserved byte

            int paramCount;
            switch (type) {
                case 0: paramCount = 6; break;
                case 1: paramCount = 11; break;
                case 2: paramCount = 20; break;
                case 3: case 4: paramCount = 5; break;
                case 5: paramCount = 5; break;
                case 6: paramCount = 6; break;
                case 7: paramCount = 9; break;
                default: paramCount = 0; break;
            }
            // Slots 0 to 2 always hold id, x and y, and the body fills slots from 3 on. Any slot a
            // case does not write stays 0.
            int[] params = new int[paramCount + 3];
            params[0] = id;
            params[1] = x;
            params[2] = y;

            switch (type) {
                case 0: {
                    // The type 0 body is three signed 16-bit values.
                    for (int i = 3; i < 6; i++) {
                        short v = GameEngine.readShort(data, pos);
                        pos += 2;
                        params[i] = v;
                    }
                    break;
                }
                case 1: {
                    // Slot 4 is not read from data; decodeValue derives it from slot 3. The seven
                    // body bytes go to slots 3 and 5 to 10.
                    params[3] = GameEngine.readByte(data, pos++);
                    params[4] = GameEngine.decodeValue(params[3], true);
                    params[5] = GameEngine.readByte(data, pos++);
                    params[6] = GameEngine.readByte(data, pos++);
                    params[7] = GameEngine.readByte(data, pos++);
                    params[8] = GameEngine.readByte(data, pos++);
                    params[9] = GameEngine.readByte(data, pos++);
                    params[10] = GameEngine.readByte(data, pos++);
                    break;
                }
                case 2: {
                    params[3] = GameEngine.readByte(data, pos++);
                    params[4] = GameEngine.readShort(data, pos);
                    pos += 2;
                    params[5] = GameEngine.readShort(data, pos);
                    pos += 2;
                    params[6] = GameEngine.readShort(data, pos);
                    pos += 2;
                    params[7] = GameEngine.readByte(data, pos++);
                    params[8] = GameEngine.readByte(data, pos++);
                    // The reads skip slots 9 and 10, so the 24-byte body fills slots 3 to 8 and 11
                    // to 19.
                    params[11] = GameEngine.readShort(data, pos);
                    pos += 2;
                    params[12] = GameEngine.readShort(data, pos);
                    pos += 2;
                    params[13] = GameEngine.readShort(data, pos);
                    pos += 2;
                    params[14] = GameEngine.readShort(data, pos);
                    pos += 2;
                    params[15] = GameEngine.readByte(data, pos++);
                    params[16] = GameEngine.readByte(data, pos++);
                    params[17] = GameEngine.readByte(data, pos++);
                    params[18] = GameEngine.readShort(data, pos);
                    pos += 2;
                    params[19] = GameEngine.readShort(data, pos);
                    pos += 2;
                    // countA has not yet been incremented for this actor, so slot 10 becomes its
                    // index in actorsA once it is filed below; for example, the third type-2
                    // record gets 2.
                    params[10] = GameEngine.countA;
                    break;
                }
                case 3: {
                    // Types 3 and 4 read the same body of two signed 16-bit values.
                    params[3] = GameEngine.readShort(data, pos);
                    pos += 2;
                    params[4] = GameEngine.readShort(data, pos);
                    pos += 2;
                    break;
                }
                case 4: {
                    params[3] = GameEngine.readShort(data, pos);
                    pos += 2;
                    params[4] = GameEngine.readShort(data, pos);
                    pos += 2;
                    break;
                }
                case 5: {
                    // Each levelTable row whose column 0 equals currentId, and whose columns from
                    // 5 on contain this id, shifts x and y by columns 1 and 2. Shifts add up over
                    // every match, while addX and addY keep the last match's columns 3 and 4. For
                    // example, the row {currentId, 10, 20, 3, 4, id} moves x by 10 and y by 20 and
                    // adds 3 and 4 to the two body values.
                    int addX = 0;
                    int addY = 0;
                    for (int i = 0; i < GameEngine.levelTable.length; i++) {
                        if (GameEngine.levelTable[i][0] == GameEngine.currentId) {
                            for (int j = 5; j < GameEngine.levelTable[i].length; j++) {
                                if (GameEngine.levelTable[i][j] == params[0]) {
                                    params[1] += GameEngine.levelTable[i][1];
                                    params[2] += GameEngine.levelTable[i][2];
                                    addX = GameEngine.levelTable[i][3];
                                    addY = GameEngine.levelTable[i][4];
                                }
                            }
                        }
                    }
                    // The body is read after the table scan, so the scan never changes how many
                    // bytes are consumed.
                    params[3] = GameEngine.readShort(data, pos) + addX;
                    pos += 2;
                    params[4] = GameEngine.readShort(data, pos) + addY;
                    pos += 2;
                    break;
                }
                case 6: {
                    params[3] = GameEngine.readShort(data, pos);
                    pos += 2;
                    params[4] = GameEngine.readShort(data, pos);
                    pos += 2;
                    // Slot 5 comes from decodeValue with the fixed argument 2, so the body is
                    // still 4 bytes.
                    params[5] = GameEngine.decodeValue(2, true);
                    break;
                }
                case 7: {
                    // Six signed 16-bit values fill slots 3 to 8.
                    for (int i = 3; i < 9; i++) {
                        params[i] = GameEngine.readShort(data, pos);
                        pos += 2;
                    }
                    break;
                }
            }

            // A record of an unknown type still produces an actor built from id, x and y, but the
            // switch below files it nowhere.
            Actor actor = Actor.create(type, params);
            switch (type) {
                case 0:
                    GameEngine.headActor = actor;
                    break;
                case 1: {
                    // The first type-1 record after resetGameArrays loads saveBytes once. It
                    // either replaces the game buffer with zeros when saveCleared is set, or
                    // copies this save slot's region, which starts 503 bytes past getSaveOffset,
                    // into saveBytes.
                    if (GameEngine.needLoad) {
                        if (GameEngine.saveCleared) {
                            clearSave();
                        } else {
                            byte[] save = getSaveData("CSI_MIAMI_2_GAME");
                            int offset = GameEngine.getSaveOffset(GameEngine.saveSlot);
                            int size = GameEngine.getSaveSize(GameEngine.saveSlot);
                            byte[] slotData = new byte[size];
                            // A copy that throws is ignored, so bytes not copied stay 0. The loop
                            // reads saveBytes.length entries of slotData, so size must be at least
                            // that length.
                            arrayCopySafe(save, offset + 503, slotData, 0, size);
                            for (int i = 0; i < GameEngine.saveBytes.length; i++) {
                                GameEngine.saveBytes[i] = slotData[i];
                            }
                        }
                        GameEngine.needLoad = false;
                    }
                    // A pending level above -1 wins over currentId. The hotspot comes from
                    // hotspotTable when hotspotIndex is set, and otherwise from the saved byte at
                    // the level's slot position.
                    int level = GameEngine.pendingLevel > -1 ? GameEngine.pendingLevel : GameEngine.currentId;
                    int hotspot = GameEngine.hotspotIndex > -1
                            ? GameEngine.hotspotTable[GameEngine.hotspotIndex][0][1]
                            : GameEngine.saveBytes[GameFlowManager.slot(level)];
                    // A data[0] below 0 means the actor has no flag. Otherwise its flag follows
                    // matchEntry, and a rejected actor is also unlinked.
                    if (actor.data[0] > -1) {
                        boolean match = matchEntry(actor.id, GameEngine.matchTable, level, hotspot);
                        if (match) {
                            GameEngine.flags[actor.data[0]] = true;
                        } else {
                            GameEngine.flags[actor.data[0]] = false;
                            actor.unlink();
                        }
                    }
                    break;
                }
                // Capacity comes from resetGameArrays: 22 for type 2, 4 for type 5, 20 for type 6,
                // while types 4 and 7 start empty and grow as needed. A level must stay within the
                // fixed counts. Type 0 replaces headActor, and type 3 goes into no list.
                case 2:
                    GameEngine.actorsA[GameEngine.countA++] = actor;
                    break;
                case 4:
                    GameEngine.actorsC = grow(GameEngine.actorsC, GameEngine.countC);
                    GameEngine.actorsC[GameEngine.countC++] = actor;
                    break;
                case 5:
                    GameEngine.actorsE[GameEngine.countE++] = actor;
                    break;
                case 6:
                    GameEngine.actorsB[GameEngine.countB++] = actor;
                    break;
                case 7:
                    GameEngine.actorsD = grow(GameEngine.actorsD, GameEngine.countD);
                    GameEngine.actorsD[GameEngine.countD++] = actor;
                    break;
            }
        }
    }

    /**
     * Returns arr unchanged while index count is free, and otherwise a copy one slot longer. For
     * example, length 0 and count 0 give a new array of length 1, so every append to a full array
     * copies all of its entries.
     */
    private static Actor[] grow(Actor[] arr, int count) {
        if (count < arr.length) { return arr; }
        Actor[] bigger = new Actor[count + 1];
        System.arraycopy(arr, 0, bigger, 0, arr.length);
        return bigger;
    }

    /**
     * The queued track is copied before stopSound, because stopping channel 0 with music on resets
     * queuedTrack to -1.
     */
    public static void restoreMusic(int p1) {
        if (GameEngine.queuedTrack != -1) { GameEngine.trackIndex = GameEngine.queuedTrack; }
        stopSound(0);
    }

    public static void flushSaveData() {
        // A null buffer is not passed to storeRecord, so that record is left as it was.
        if (GameEngine.gameSaveData != null) { GameEngine.storeRecord("CSI_MIAMI_2_GAME", GameEngine.gameSaveData); }
        if (GameEngine.systemSaveData != null) { GameEngine.storeRecord("CSI_MIAMI_2_SYSTEM", GameEngine.systemSaveData); }
    }

    /**
     * Adding 1 to h makes the fill cover h plus one rows; for example, h of 10 fills 11 rows.
     */
    public static void drawFrame(int x, int y, int w, int h) { h = h + 1; Sprites.fillRectColor(x, y, w, h, -1274567425); }

    /**
     * Adding 1 to h also moves the arrows' vertical middle, which is y plus half the enlarged
     * height.
     */
    public static void drawScrollBar(int x, int y, int w, int h, int margin) {
        h = h + 1;
        Sprites.fillRectColor(x, y, w >> 1, h, -1140224);
        Sprites.fillRectColor(x + (w >> 1), y, w >> 1, h, -1140224);
        GameEngine.gfx.setColor(0x00FFFFFF);
        // Two triangles sit either side of a centred gap margin wide, with their tips facing the
        // centre. For example, with x 0, w 100 and margin 20, the left tip is at 36 with its base
        // at 28, and the right tip is at 64 with its base at 72; each base spans 3 rows above and
        // below the middle.
        GameEngine.drawTriangle(x + (w >> 1) - (margin >> 1) - 4, y + (h >> 1), x + (w >> 1) - (margin >> 1) - 4 - 8, y + (h >> 1) - 3, x + (w >> 1) - (margin >> 1) - 4 - 8, y + (h >> 1) + 3);
        GameEngine.drawTriangle(x + (w >> 1) + (margin >> 1) + 4, y + (h >> 1), x + (w >> 1) + (margin >> 1) + 4 + 8, y + (h >> 1) - 3, x + (w >> 1) + (margin >> 1) + 4 + 8, y + (h >> 1) + 3);
    }

    static void clearSave() {
        // Replaces the game buffer with 2256 zero bytes and stores both buffers at once. saveBytes
        // is not touched here.
        byte[] save = new byte[2256];
        for (int i = 0; i < save.length; i++) { save[i] = 0; }
        putSaveData("CSI_MIAMI_2_GAME", save);
        flushSaveData();
    }

    // Copy errors are ignored.
    static void arrayCopySafe(Object src, int srcPos, Object dst, int dstPos, int len) {
        // Catching Exception makes a throwing copy return normally. Callers such as saveGame then
        // keep whatever the destination already held at those bytes.
        try { GameEngine.arrayCopy(src, srcPos, dst, dstPos, len); } catch (Exception ex) {}
    }

    /**
     * Rebuilds the game buffer from current state, reusing the existing one so other levels' areas
     * survive, then hands it to putSaveData; only flushSaveData stores it. The variable named slot
     * here holds the level number and picks the per-level areas: 161, 271 and 381 with a stride of
     * 22, 616 with a stride of 8, and 656 with a stride of 320. The shared fields sit at fixed
     * offsets from 0 to 607.
     */
    static void saveGame() {
        int slot = GameEngine.pendingLevel > -1 ? GameEngine.pendingLevel : GameEngine.currentLevel;
        int offset = GameEngine.getSaveOffset(GameEngine.saveSlot);
        int size = GameEngine.getSaveSize(GameEngine.saveSlot);

        byte[] save = getSaveData("CSI_MIAMI_2_GAME");
        if (save == null) { save = new byte[2256]; }

        // Sets the bit for this level; for example, level 3 sets bit value 8. saveGame does not
        // write the mask itself, saveSystemData does.
        GameEngine.flagMask |= 1 << slot;

        GameEngine.write(save, 0, GameEngine.saveVersion);
        save[4] = (byte) (GameEngine.musicOff ? 0 : 1);
        save[39] = (byte) GameEngine.extraA;
        save[40] = (byte) GameEngine.extraB;
        save[5] = GameEngine.saveByte5;
        save[6] = (byte) GameEngine.saveSlot;
        save[7] = (byte) GameEngine.saveSub;
        save[8] = (byte) GameEngine.saveMode;
        save[9] = (byte) (GameEngine.flagD ? 1 : 0);
        save[10] = (byte) (GameEngine.flagE ? 1 : 0);

        byte[] params = new byte[24];
        for (int i = 0; i < GameEngine.paramTable.length; i++) {
            for (int j = 0; j < GameEngine.paramTable[i].length; j++) {
                // Flattens paramTable row by row into 16-bit values at idx times 2. With rows of
                // 4, entry [1][2] gives idx 6 and bytes 12 and 13. The 24 bytes hold at most 12
                // values, which end just before pState at 35.
                int idx = i * GameEngine.paramTable[i].length + j;
                GameEngine.write(params, idx << 1, (short) GameEngine.paramTable[i][j]);
            }
        }
        arrayCopySafe(params, 0, save, 11, 24);
        GameEngine.write(save, 35, GameEngine.pState);

        byte[] bytesA = new byte[20];
        // entries11 may have at most 20 rows. Column 1 goes to bytes 41 to 60 and column 2 to
        // bytes 61 to 80.
        if (GameEngine.entries11 != null) {
            for (int i = 0; i < GameEngine.entries11.length; i++) {
                bytesA[i] = (byte) GameEngine.entries11[i][1];
            }
            arrayCopySafe(bytesA, 0, save, 41, 20);
            byte[] bytesB = new byte[20];
            for (int i = 0; i < GameEngine.entries11.length; i++) {
                bytesB[i] = (byte) GameEngine.entries11[i][2];
            }
            arrayCopySafe(bytesB, 0, save, 61, 20);
        }
        if (GameEngine.entriesC11 != null) {
            byte[] bytesC = new byte[30];
            for (int i = 0; i < GameEngine.entriesC11.length; i++) {
                bytesC[i] = (byte) GameEngine.entriesC11[i][14];
            }
            arrayCopySafe(bytesC, 0, save, 81, 30);
        }
        if (GameEngine.listP != null) {
            byte[] bytesD = new byte[50];
            for (int i = 0; i < GameEngine.listP.length; i++) {
                bytesD[i] = (byte) GameEngine.listP[i];
            }
            arrayCopySafe(bytesD, 0, save, 111, 50);
        }
        // Three actor values per level take 22-byte blocks. For level 2, data[15] goes to 161 + 44
        // = 205 through 226. The three areas are 110 bytes apart, so levels 0 to 4 fit before one
        // area reaches the next.
        if (GameEngine.actorsA != null) {
            byte[] agentBytes = new byte[22];
            for (int i = 0; i < GameEngine.countA; i++) {
                agentBytes[i] = (byte) GameEngine.actorsA[i].data[15];
            }
            arrayCopySafe(agentBytes, 0, save, 161 + slot * 22, 22);
            byte[] bytesB = new byte[22];
            for (int i = 0; i < GameEngine.countA; i++) {
                bytesB[i] = (byte) GameEngine.actorsA[i].data[3];
            }
            arrayCopySafe(bytesB, 0, save, 271 + slot * 22, 22);
            byte[] bytesC = new byte[22];
            for (int i = 0; i < GameEngine.countA; i++) {
                bytesC[i] = (byte) GameEngine.actorsA[i].data[5];
            }
            arrayCopySafe(bytesC, 0, save, 381 + slot * 22, 22);
        }
        // stageTime at 502 is written only when headerBytes exists; the six header bytes fill 496
        // to 501.
        if (GameEngine.headerBytes != null) {
            byte[] bytesC = new byte[6];
            for (int i = 0; i < 6; i++) {
                bytesC[i] = GameEngine.headerBytes[i];
            }
            arrayCopySafe(bytesC, 0, save, 496, 6);
            GameEngine.write(save, 502, GameEngine.stageTime);
        }
        if (GameEngine.saveBytes != null) {
            byte[] bytesE = new byte[size];
            for (int i = 0; i < size; i++) {
                bytesE[i] = (byte) GameEngine.saveBytes[i];
            }
            // This is the same region parseRecords reads back into saveBytes when needLoad is set.
            arrayCopySafe(bytesE, 0, save, offset + 503, size);
        }
        // The config blocks start at 508, 513 (20 16-bit values), 553, 558, 588, 593, 600 and 604.
        // cfgD is read for exactly 5 entries, and the lengths of cfgE and bitsB are not capped, so
        // they must not run past the next block.
        if (GameEngine.cfgA != null) {
            byte[] bytesF = new byte[5];
            for (int i = 0; i < GameEngine.cfgA.length; i++) {
                bytesF[i] = (byte) GameEngine.cfgA[i];
            }
            arrayCopySafe(bytesF, 0, save, 508, 5);
        }
        if (GameEngine.cfgB != null) {
            byte[] bytesG = new byte[40];
            for (int i = 0; i < GameEngine.cfgB.length; i++) {
                GameEngine.write(bytesG, i << 1, (short) GameEngine.cfgB[i]);
            }
            arrayCopySafe(bytesG, 0, save, 513, 40);
        }
        if (GameEngine.cfgC != null) {
            byte[] bytesH = new byte[5];
            for (int i = 0; i < GameEngine.cfgC.length; i++) {
                bytesH[i] = (byte) GameEngine.cfgC[i];
            }
            arrayCopySafe(bytesH, 0, save, 553, 5);
        }
        if (GameEngine.cfgFlags != null) {
            byte[] bytesI = new byte[30];
            for (int i = 0; i < GameEngine.cfgFlags.length; i++) {
                bytesI[i] = (byte) (GameEngine.cfgFlags[i] ? 1 : 0);
            }
            arrayCopySafe(bytesI, 0, save, 558, 30);
        }
        if (GameEngine.cfgD != null) {
            byte[] bytesJ = new byte[5];
            for (int i = 0; i < 5; i++) {
                bytesJ[i] = (byte) GameEngine.cfgD[i];
            }
            arrayCopySafe(bytesJ, 0, save, 588, 5);
        }
        if (GameEngine.cfgE != null) {
            byte[] bytesK = new byte[GameEngine.cfgE.length];
            for (int i = 0; i < GameEngine.cfgE.length; i++) {
                bytesK[i] = (byte) GameEngine.cfgE[i];
            }
            arrayCopySafe(bytesK, 0, save, 593, GameEngine.cfgE.length);
        }
        if (GameEngine.bitsA != null) {
            byte[] bytesL = new byte[4];
            for (int i = 0; i < GameEngine.bitsA.length; i++) {
                bytesL[i] = (byte) (GameEngine.bitsA[i] ? 1 : 0);
            }
            arrayCopySafe(bytesL, 0, save, 600, 4);
        }
        if (GameEngine.bitsB != null) {
            byte[] bytesM = new byte[GameEngine.bitsB.length];
            for (int i = 0; i < GameEngine.bitsB.length; i++) {
                bytesM[i] = (byte) (GameEngine.bitsB[i] ? 1 : 0);
            }
            arrayCopySafe(bytesM, 0, save, 604, GameEngine.bitsB.length);
        }
        // The item block is written only for a level that isFirstLevel accepts. itemX and itemY go
        // to 609 and 610 shifted by saveSlot, and column 6 of each itemTable row goes from offset
        // + 611.
        if (GameEngine.itemTable != null && GameFlowManager.isFirstLevel(slot)) {
            GameEngine.write(save, 609 + GameEngine.saveSlot, (byte) GameEngine.itemX);
            GameEngine.write(save, 610 + GameEngine.saveSlot, (byte) GameEngine.itemY);
            byte[] bytesN = new byte[GameEngine.itemTable.length];
            for (int i = 0; i < GameEngine.itemTable.length; i++) {
                bytesN[i] = (byte) GameEngine.itemTable[i][6];
            }
            arrayCopySafe(bytesN, 0, save, offset + 611, GameEngine.itemTable.length);
        }

        byte[] camera = new byte[8];
        // Each coordinate adds half of scrollX and drops the low 8 bits; for example, camX 5120
        // with scrollX 512 stores (5120 + 256) >> 8 = 21. The 8-byte camera entry goes to 616 +
        // level * 8, so level 2 uses 632.
        GameEngine.write(camera, 0, (GameEngine.camX + (GameEngine.scrollX >> 1)) >> 8);
        GameEngine.write(camera, 4, (GameEngine.camY + (GameEngine.scrollX >> 1)) >> 8);
        arrayCopySafe(camera, 0, save, 616 + (slot << 3), 8);

        // Up to 40 actors of type 1, 8 bytes each.
        byte[] actors = new byte[320];
        // Follows next links from bucket 1 and keeps only type 1 entries. Each entry holds the id
        // at +0, the flags at +2, the frame at +3 (negated when the sprite is flipped, so frame 3
        // becomes -3), and world x and y at +4 and +6, reduced like the camera.
        Actor cur = Actor.buckets[1];
        int count = 0;
        while (cur != null && count < 40) {
            if (cur.type == 1) {
                int baseIdx = count << 3;
                GameEngine.write(actors, baseIdx, (short) cur.id);
                actors[baseIdx + 2] = (byte) cur.flags;
                int dir = 1;
                if (cur.sprite != null && cur.sprite.isFlipped()) { dir = -1; }
                if (cur.sprite != null) {
                    actors[baseIdx + 3] = (byte) ((byte) cur.sprite.frame * dir);
                } else {
                    actors[baseIdx + 3] = (byte) ((byte) cur.data[1] * dir);
                }
                GameEngine.write(actors, baseIdx + 4, (short) ((cur.worldX + (GameEngine.scrollX >> 1)) >> 8));
                GameEngine.write(actors, baseIdx + 6, (short) ((cur.worldY + (GameEngine.scrollX >> 1)) >> 8));
                count++;
            }
            cur = cur.next;
        }
        // Multiplication binds before the shift, so the area starts at 656 + level * 320; level 1
        // starts at 976. Entries beyond the last actor stay 0.
        arrayCopySafe(actors, 0, save, 656 + (slot * 40 << 3), 320);
        putSaveData("CSI_MIAMI_2_GAME", save);
    }

    /**
     * timerB keeps p2 as the reload value for tickCountdown, and the stage effect plays at once.
     */
    public static void setCurrentStage(int p1, int p2, boolean p3) {
        GameEngine.stageIndex = p1;
        GameEngine.timerA = p2;
        GameEngine.timerB = p2;
        playSfx(GameEngine.stageIndex);
    }
    /**
     * The two 176 by 102 fills stack to cover 176 by 204 pixels in one colour.
     */
    public static void drawSplitBackground() { Sprites.fillRectColor(0, 0, 176, 102, -16777216); Sprites.fillRectColor(0, 102, 176, 102, -16777216); }

    /**
     * Counts true entries, so after resetGameArrays the result ranges from 0 to 37.
     */
    static int countUnlocked() {
        int count = 0;
        for (int i = 0; i < GameEngine.flags.length; i++) { if (GameEngine.flags[i]) { count++; } }
        return count;
    }
    /**
     * Gives each per-type list its starting capacity with a count of 0, so parseRecords can fill
     * them. It sets needLoad so the next type-1 record reloads saveBytes, and sets scores to 0,
     * 500, 1000 and 1500.
     */
    static void resetGameArrays() {
        GameEngine.headActor = null;
        GameEngine.actorsA = new Actor[22];
        GameEngine.countA = 0;
        GameEngine.actorsC = new Actor[0];
        GameEngine.countC = 0;
        GameEngine.actorsD = new Actor[0];
        GameEngine.countD = 0;
        GameEngine.actorsB = new Actor[20];
        GameEngine.countB = 0;
        GameEngine.scores = new int[4];
        for (int i = 0; i < GameEngine.scores.length; i++) { GameEngine.scores[i] = i * 500; }
        GameEngine.flags = new boolean[37];
        for (int i = 0; i < GameEngine.flags.length; i++) { GameEngine.flags[i] = false; }
        GameEngine.extraCount = 0;
        GameEngine.actorsE = new Actor[4];
        GameEngine.countE = 0;
        GameEngine.extraIdx = 0;
        GameEngine.needLoad = true;
        GameEngine.flagJ = false;
        GameEngine.flagI = true;
        GameEngine.flagL = true;
        GameEngine.flagK = true;
    }

    /**
     * Stops only when music is on, which also clears the queued track.
     */
    public static void stopMusic() { stopSound(0); }

    /**
     * Builds the 36-byte system buffer: settings in bytes 0 to 4, the level at 6, sysValue at 7,
     * the flag mask at 8 and the table at 12. The level is pendingLevel if it is 0 or more, else
     * currentLevel, else lastLevel when that is 0 or more. A nextLevelCode of 100 or more
     * overrides it with code minus 100, so 103 gives 3, and the result is remembered in lastLevel.
     */
    static void saveSystemData() {
        byte[] data = new byte[36];
        data[0] = (byte) GameEngine.sysMode;
        data[1] = (byte) (GameEngine.sfxOn ? 1 : 0);
        data[2] = (byte) (GameEngine.musicOn ? 1 : 0);
        data[3] = (byte) Sprite.sceneId;
        data[4] = (byte) (GameEngine.animOn ? 1 : 0);
        int level = GameEngine.pendingLevel >= 0 ? GameEngine.pendingLevel : GameEngine.currentLevel;
        if (level < 0 && GameEngine.lastLevel >= 0) { level = GameEngine.lastLevel; }
        if (GameEngine.nextLevelCode >= 100) { level = GameEngine.nextLevelCode - 100; }
        GameEngine.lastLevel = level;
        data[6] = (byte) GameEngine.lastLevel;
        data[7] = (byte) GameEngine.sysValue;
        GameEngine.write(data, 8, GameEngine.flagMask);
        byte[] bytes = new byte[24];
        for (int i = 0; i < GameEngine.sysTable.length; i++) {
            for (int j = 0; j < GameEngine.sysTable[i].length; j++) {
                for (int k = 0; k < GameEngine.sysTable[i][j].length; k++) {
                    // The index runs i fastest, then j, then k. For a 2 by 3 by 2 table the stride
                    // is 6, and entry [1][2][1] gives 6 + 4 + 1 = 11, which is bytes 22 and 23. At
                    // most 12 values fit in the 24 bytes.
                    int stride = GameEngine.sysTable[i].length * GameEngine.sysTable.length;
                    int idx = k * stride + j * GameEngine.sysTable.length + i;
                    GameEngine.write(bytes, idx << 1, (short) GameEngine.sysTable[i][j][k]);
                }
            }
        }
        arrayCopySafe(bytes, 0, data, 12, 24);
        putSaveData("CSI_MIAMI_2_SYSTEM", data);
    }

    public static void putSaveData(String key, byte[] data) {
        // Keys are compared by identity. The literals used in this class are interned, so they
        // match these literals, and any other key is ignored.
        if (key == "CSI_MIAMI_2_GAME") {
            GameEngine.gameSaveData = data;
        } else if (key == "CSI_MIAMI_2_SYSTEM") {
            GameEngine.systemSaveData = data;
        }
    }

    /**
     * Finds the first row whose column 0 equals level and column 1 equals slot, and returns true
     * if there is none. Otherwise it returns true only if id appears anywhere in that row, columns
     * 0 and 1 included. With the row {4, 2, 17, 30}, level 4 and slot 2 accept id 30 and reject id
     * 5, while level 9 accepts any id.
     */
    static boolean matchEntry(int id, int[][] table, int level, int slot) {
        int levelIdx = -1;
        int slotIdx = -1;
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == level) {
                levelIdx = table[i][0];
                if (table[i][1] == slot) {
                    slotIdx = i;
                    break;
                }
            }
        }
        if (levelIdx == -1 || slotIdx == -1) { return true; }
        for (int i = 0; i < table[slotIdx].length; i++) {
            if (id == table[slotIdx][i]) { return true; }
        }
        return false;
    }

    /**
     * p1 of 0 selects musicIds and anything else selects sfxIds. p2 is the index and must be below
     * that array's length, and a negative p2 is ignored. p3 true passes 0 to play and false passes
     * 1.
     */
    public static void playTrackOrSfx(int p1, int p2, boolean p3) {
        if (p2 < 0) { return; }
        try {
            boolean playing = Sprite.isPlaying(0);
            // While channel 0 plays, a request with a state below 2 is dropped when the last state
            // was positive and at least as high. For example, last 2 and now 1 is skipped, while a
            // state of 2 always goes on. An exception from isPlaying lets the request continue.
            if (playing && GameEngine.soundState <= GameEngine.lastSoundState && GameEngine.lastSoundState > 0 && GameEngine.soundState < 2) {
                return;
            }
        } catch (Exception exception) {
        }
        // Skip repeated sound effects within 200 ms.
        if (System.currentTimeMillis() - GameEngine.lastSoundTime < 200L && GameEngine.soundState == GameEngine.lastSoundState && GameEngine.soundState == 1) { return; }
        int clipId = p1 == 0 ? GameEngine.musicIds[p2] : GameEngine.sfxIds[p2];
        // Both branches use channel 0, and each needs its own setting on. With any other
        // soundState nothing plays, but the bookkeeping below still runs.
        if (GameEngine.musicOn && GameEngine.soundState == 2) {
            System.out.println(new StringBuffer().append("-------- PlayMusic: ").append(clipId).toString());
            Sprite.play(0, clipId, p3 ? 0 : 1, 100, 0);
        }
        if (GameEngine.sfxOn && GameEngine.soundState == 1) {
            System.out.println(new StringBuffer().append("-------- PlaySFX: ").append(clipId).toString());
            Sprite.play(0, clipId, p3 ? 0 : 1, 100, 0);
        }
        // Music requests record their index and loop flag even when muted, so restoreMusic and
        // playCurrentTrack can restart them later.
        if (p1 == 0) { GameEngine.queuedTrack = p2; GameEngine.trackLoop = p3; }
        GameEngine.lastSoundState = GameEngine.soundState;
        GameEngine.lastSoundTime = System.currentTimeMillis();
    }
    /**
     * Advances by p1 only while animations are enabled.
     */
    public static void tickAnimation(int p1) { if (GameEngine.animOn) { GameEngine.advanceAnim(p1); } }
    /**
     * Keeps the overshoot when it reloads: timerA 3, timerB 50 and p1 5 give -2, then 48. It
     * reloads only once per call, so a p1 larger than timerB leaves the timer at or below 0 until
     * the next call.
     */
    public static void tickCountdown(int p1) { GameEngine.timerA -= p1; if (GameEngine.timerA <= 0) { playSfx(GameEngine.stageIndex); GameEngine.timerA += GameEngine.timerB; } }
    /**
     * Always passes false as the third argument.
     */
    public static void playTrack(int p1, boolean p2) {
        GameEngine.playTrack(p1, p2, false);
    }

    /**
     * Stream 0 stops music only when music is on. Streams 1 and 2 stop channel 0 only when effects
     * are on, and that is the same channel music uses.
     */
    public static void stopSound(int p1) {
        if (GameEngine.musicOn && p1 == 0) { Sprite.stop(p1); GameEngine.queuedTrack = -1; }
        if (GameEngine.sfxOn && (p1 == 1 || p1 == 2)) { Sprite.stop(0); }
    }

    public static byte[] getSaveData(String key) {
        // Uses the same identity match as putSaveData and returns null for other keys or a buffer
        // never set.
        if (key == "CSI_MIAMI_2_GAME") {
            return GameEngine.gameSaveData;
        } else if (key == "CSI_MIAMI_2_SYSTEM") {
            return GameEngine.systemSaveData;
        }
        return null;
    }

    /**
     * Sets style 4 on painter 39 and draws p3 at a fixed x of 88, with y from p5 and p6 as the
     * last argument.
     */
    public static void drawText(int p1, int p2, String p3, int p4, int p5, int p6) { GameEngine.painters[39].setStyle(4); GameEngine.painters[39].drawString(GameEngine.gfx, p3, 88, p5, p6); }

    /**
     * Each set flag calls setBit and is then cleared, so a second call does nothing. Before the
     * flags exist, it returns at once.
     */
    static void releaseLocks() { if (GameEngine.flags == null) { return; } for (int i = 0; i < GameEngine.flags.length; i++) { if (GameEngine.flags[i]) { GameEngine.setBit(i, 65535, 1, 0); GameEngine.flags[i] = false; } } }

    // Directions 0 and 1 draw horizontal lines, others vertical ones.
    public static void drawSlantedFill(int p1, int p2, int p3, int p4, int p5) {
        // Each step shrinks the line by one pixel at each end and moves it one row or column, so
        // p4 of 2 draws lines of 5, 3 and 1 pixels. Direction 0 moves up, 1 down, 2 left and any
        // other right, and a negative p4 draws nothing.
        GameEngine.gfx.setColor(p5);
        if (p3 == 0 || p3 == 1) {
            int left = p1 - p4; int right = p1 + p4; int row = p2;
            while (left <= right) { GameEngine.drawLine(GameEngine.gfx, left, row, right, row); left++; right--; row += p3 == 0 ? -1 : 1; }
        } else {
            int column = p1; int top = p2 - p4; int bottom = p2 + p4;
            while (top <= bottom) { GameEngine.drawLine(GameEngine.gfx, column, top, column, bottom); column += p3 == 2 ? -1 : 1; top++; bottom--; }
        }
    }
    /**
     * readTable(4) must return short rows of at least 4 entries. Only the first four of each row
     * are copied into new rows of length 4.
     */
    static void loadShortTable() { short[][] src = (short[][]) GameEngine.readTable(4); GameEngine.shortRows = new short[src.length][]; for (int i = 0; i < GameEngine.shortRows.length; i++) { GameEngine.shortRows[i] = new short[4]; GameEngine.shortRows[i][0] = src[i][0]; GameEngine.shortRows[i][1] = src[i][1]; GameEngine.shortRows[i][2] = src[i][2]; GameEngine.shortRows[i][3] = src[i][3]; } }
    /**
     * Setting soundState to 1 first makes playTrackOrSfx take its effect path, and a negative id
     * is ignored.
     */
    public static void playSfx(int p1) { if (p1 > -1) { GameEngine.soundState = 1; playTrackOrSfx(1, p1, false); } }
}
