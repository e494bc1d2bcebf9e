/*
 * Keeps two save blobs in GameCanvas fields, a 1535-byte progress record and a 12-byte settings
 * record, chosen by string key, and writes them to persistent records only when flushSaves runs.
 * saveGame and saveSettings pack GameCanvas state into fixed byte offsets; some regions of the
 * progress record are repeated per slot, and the offset is derived from the current slot. The
 * reset methods replace a blob with zeros and flush at once. The rest are small drawing helpers
 * that forward to GameCanvas, a fixed-point ratio helper and a loader that tags 40 sound chunks
 * with MIME types.
 */
import javax.microedition.lcdui.Graphics;

// ==========================================================================
// Save/Load/Settings management
// ==========================================================================

public final class SaveManager {
    /**
     * resetState's own saveSettings call builds a fresh settings record, but it is replaced here
     * by 12 zero bytes before flushing, so only the zeroed array reaches storage while the
     * in-memory flags stay reset.
     */
    static void resetSettings() { resetState(); byte[] data = new byte[12]; for (int index = 0; index < data.length; index++) data[index] = 0; storeData("CSM2S", data); flushSaves(); }
    /**
     * Flushing writes both blobs, so any settings record held in memory is persisted along with
     * the zeroed progress.
     */
    static void resetProgress() { byte[] data = new byte[1535]; for (int index = 0; index < data.length; index++) data[index] = 0; storeData("CSM2G", data); flushSaves(); }
    /**
     * With currentSelection at -1, saveSettings falls back to currentSlot or selectedIndex2 when
     * it picks the slot byte.
     */
    static void resetState() { GameCanvas.saveDirty = false; GameCanvas.unlockBits = 0; GameCanvas.currentSelection = -1; GameCanvas.confirmExit = true; saveSettings(); }
    /**
     * The existing blob is reused so other slots' regions survive, and the result is only stored
     * in memory, not flushed. The slot is currentSlot if set, else selectedIndex2. Shared fields
     * sit at bytes 0–12, mission columns at 13 and 63, items at 113, extra data at 213, and
     * header, tail and row bytes at 507–520. The per-slot blocks are sprites at 263/343/423 +
     * slot*20, scroll at 543 + slot*8, and dialogs at 575 + slot*240. For slot 2 these are 303,
     * 559 and 1055. Any pending row/column or flag is applied before its value is written. Each
     * dialog takes 8 bytes: x, state, signed value (negated when flipped), posX and posY.
     */
    static void saveGame() { int slot = GameCanvas.currentSlot > -1 ? GameCanvas.currentSlot : GameCanvas.selectedIndex2; int base = GameCanvas.mapSlotBase(GameCanvas.frameCounter); int span = GameCanvas.mapSlotSpan(GameCanvas.frameCounter); byte[] data; if ((data = loadData("CSM2G")) == null) data = new byte[1535]; GameCanvas.unlockBits |= 1 << slot; GameCanvas.writeInt(data, 0, GameCanvas.pendingAction2); data[4] = (byte)(GameCanvas.actionBlocked ? 0 : 1); data[11] = (byte)GameCanvas.levelCount; if (GameCanvas.pendingRow != -1 && GameCanvas.pendingCol != -1) { GameCanvas.levelIndex--; BarDrawer.applyPending(GameCanvas.pendingRow, GameCanvas.pendingCol); GameCanvas.pendingRow = -1; GameCanvas.pendingCol = -1; } data[12] = (byte)GameCanvas.levelIndex; data[5] = (byte)GameCanvas.levelIndex2; data[6] = (byte)GameCanvas.cursor; GameCanvas.writeInt(data, 7, GameCanvas.lastMusic); byte[] buffer = new byte[50]; int index; if (GameCanvas.missionTable != null) { if (GameCanvas.pendingSlot != -1 && GameCanvas.pendingIndex != -1) { MenuRenderer.setFlagValue(GameCanvas.pendingIndex, GameCanvas.pendingSlot); GameCanvas.pendingSlot = -1; GameCanvas.pendingIndex = -1; } for (index = 0; index < GameCanvas.missionTable.length; index++) buffer[index] = (byte)GameCanvas.missionTable[index][1]; Strings.arrayCopy(buffer, 0, data, 13, 50); buffer = new byte[50]; for (index = 0; index < GameCanvas.missionTable.length; index++) buffer[index] = (byte)GameCanvas.missionTable[index][2]; Strings.arrayCopy(buffer, 0, data, 63, 50); } { buffer = new byte[100]; if (GameCanvas.itemTable != null) { for (index = 0; index < GameCanvas.itemTable.length; index++) buffer[index] = (byte)GameCanvas.itemTable[index][11]; Strings.arrayCopy(buffer, 0, data, 113, 100); } } if (GameCanvas.extraData != null) { buffer = new byte[50]; for (index = 0; index < GameCanvas.extraData.length; index++) buffer[index] = (byte)GameCanvas.extraData[index]; Strings.arrayCopy(buffer, 0, data, 213, 50); } if (GameCanvas.sprites != null) { buffer = new byte[20]; for (index = 0; index < GameCanvas.listLength; index++) buffer[index] = (byte)GameCanvas.sprites[index].data[15]; Strings.arrayCopy(buffer, 0, data, 263 + slot * 20, 20); buffer = new byte[20]; for (index = 0; index < GameCanvas.listLength; index++) buffer[index] = (byte)GameCanvas.sprites[index].data[3]; Strings.arrayCopy(buffer, 0, data, 343 + slot * 20, 20); buffer = new byte[20]; for (index = 0; index < GameCanvas.listLength; index++) buffer[index] = (byte)GameCanvas.sprites[index].data[5]; Strings.arrayCopy(buffer, 0, data, 423 + slot * 20, 20); } if (GameCanvas.headerBytes != null) { buffer = new byte[3]; for (index = 0; index < 3; index++) buffer[index] = GameCanvas.headerBytes[index]; Strings.arrayCopy(buffer, 0, data, 507, 3); GameCanvas.writeShort(data, 510, GameCanvas.pendingKey); } if (GameCanvas.variants != null) { buffer = new byte[span]; for (index = 0; index < span; index++) buffer[index] = (byte)GameCanvas.variants[index]; Strings.arrayCopy(buffer, 0, data, base + 511, span); } if (GameCanvas.tailValues != null) { buffer = new byte[3]; for (index = 0; index < GameCanvas.tailValues.length; index++) buffer[index] = (byte)GameCanvas.tailValues[index]; Strings.arrayCopy(buffer, 0, data, 515, 3); } if (GameCanvas.enabledRows != null) { buffer = new byte[3]; for (index = 0; index < GameCanvas.enabledRows.length; index++) buffer[index] = (byte)(GameCanvas.enabledRows[index] ? 1 : 0); Strings.arrayCopy(buffer, 0, data, 518, 3); } if (GameCanvas.levelTiles != null && GameFlow.isFirstIndex(slot)) { GameCanvas.writeByte(data, 525 + GameCanvas.frameCounter, (byte)GameCanvas.focusIndex); GameCanvas.writeByte(data, 527 + GameCanvas.frameCounter, (byte)GameCanvas.focusRow); buffer = new byte[GameCanvas.levelTiles.length]; for (index = 0; index < GameCanvas.levelTiles.length; index++) buffer[index] = (byte)GameCanvas.levelTiles[index][6]; Strings.arrayCopy(buffer, 0, data, base + 529, GameCanvas.levelTiles.length); } byte[] scroll; GameCanvas.writeInt(scroll = new byte[8], 0, GameCanvas.fromFixed(GameCanvas.scrollX)); GameCanvas.writeInt(scroll, 4, GameCanvas.fromFixed(GameCanvas.scrollY)); Strings.arrayCopy(scroll, 0, data, 543 + (slot << 3), 8); byte[] dialogBytes = new byte[240]; Dialog dialog; index = 0; for (dialog = Dialog.entries[1]; dialog != null && index < 30; dialog = dialog.next) { if (dialog.type == 1) { GameCanvas.writeShort(dialogBytes, index << 3, (short)dialog.x); dialogBytes[(index << 3) + 2] = (byte)dialog.state; int sign = 1; if (dialog.sprite != null && dialog.sprite.isFlipped()) { sign = -1; } if (dialog.sprite != null) { dialogBytes[(index << 3) + 3] = (byte)(((byte)dialog.sprite.value()) * sign); } else { dialogBytes[(index << 3) + 3] = (byte)(((byte)dialog.params[1]) * sign); } GameCanvas.writeShort(dialogBytes, (index << 3) + 4, (short)GameCanvas.fromFixed(dialog.posX)); GameCanvas.writeShort(dialogBytes, (index << 3) + 6, (short)GameCanvas.fromFixed(dialog.posY)); index++; } } Strings.arrayCopy(dialogBytes, 0, data, 575 + (slot * 30 << 3), 240); storeData("CSM2G", data); }
    /**
     * Byte layout: 0 map, 1 music, 2 sound, 3 constant 100, 6 slot, 7–10 unlock bits, 11
     * confirmExit; bytes 4–5 stay zero. The slot is currentSlot, else selectedIndex2, else a
     * non-negative currentSelection. A pendingSlotOffset of 100 or more overrides all of these and
     * is consumed, so 103 gives slot 3 and resets the offset to 0.
     */
    static void saveSettings() { byte[] data; (data = new byte[12])[0] = (byte)GameCanvas.mapId; data[1] = (byte)(GameCanvas.musicEnabled ? 1 : 0); data[2] = (byte)(GameCanvas.soundEnabled ? 1 : 0); data[3] = (byte)100; int slot; if (GameCanvas.currentSlot >= 0) { slot = GameCanvas.currentSlot; } else { slot = GameCanvas.selectedIndex2; } if (slot < 0 && GameCanvas.currentSelection >= 0) { slot = GameCanvas.currentSelection; } if (GameCanvas.pendingSlotOffset >= 100) { slot = GameCanvas.pendingSlotOffset - 100; GameCanvas.pendingSlotOffset = 0; } GameCanvas.currentSelection = slot; data[6] = (byte)GameCanvas.currentSelection; GameCanvas.writeInt(data, 7, GameCanvas.unlockBits); data[11] = (byte)(GameCanvas.confirmExit ? 1 : 0); storeData("CSM2S", data); }
    /**
     * Converts all three ints to fixed point, computes scale times value/total with GameCanvas's
     * fixed-point multiply and divide, and converts the result back.
     */
    static int blendColor(int value, int total, int scale) { return GameCanvas.fromFixed(GameCanvas.mulFixed(GameCanvas.toFixed(scale), GameCanvas.divFixed(GameCanvas.toFixed(value), GameCanvas.toFixed(total)))); }
    /**
     * Only y and height are used; the tab is always drawn at x 3 with width 122, and graphics, x,
     * width and style are ignored.
     */
    public static void drawBanner(Graphics graphics, int x, int y, int width, int height, int style) { GameCanvas.drawTab(3, y, 122, height, -1); }
    /**
     * Keys are compared by reference, so only the interned literals "CSM2G" and "CSM2S" match; any
     * other key is silently ignored.
     */
    public static void storeData(String key, byte[] data) { if (key == "CSM2G") GameCanvas.dataBytes = data; else if (key == "CSM2S") GameCanvas.stringData = data; }
    /**
     * Returns null for an unknown key or before anything was stored; saveGame relies on that null
     * to start a new zeroed blob.
     */
    public static byte[] loadData(String key) { if (key == "CSM2G") return GameCanvas.dataBytes; else { if (key == "CSM2S") return GameCanvas.stringData; return null; } }
    /**
     * A blob that was never stored stays null and is skipped, so no record is written for it.
     */
    public static void flushSaves() { if (GameCanvas.dataBytes != null) GameCanvas.saveRecord("CSM2G", GameCanvas.dataBytes); if (GameCanvas.stringData != null) GameCanvas.saveRecord("CSM2S", GameCanvas.stringData); }
    /**
     * After each readChunk, the format byte left in lastByte picks the MIME type: 0 wav, 1 midi, 2
     * amr. Any other format leaves that name null. An exception is printed and swallowed, leaving
     * the arrays partly filled and the resource possibly still loaded.
     */
    public static void loadSoundTypes() { try { GameCanvas.imageData = new byte[40][]; GameCanvas.names = new String[40]; GameCanvas.loadResource("/7"); for (int index = 0; index < 40; index++) { GameCanvas.imageData[index] = GameCanvas.readChunk(index); int format = GameCanvas.lastByte; if (format == 0) { GameCanvas.names[index] = "audio/x-wav"; } else if (format == 1) { GameCanvas.names[index] = "audio/midi"; } else if (format == 2) { GameCanvas.names[index] = "audio/amr"; } } GameCanvas.unloadResource(); } catch (Exception e) { e.printStackTrace(); } }
    /**
     * The style argument is ignored; the button is always drawn with 0 and false.
     */
    static void drawSprite(int x, int y, int width, int height, int style) { GameCanvas.drawButton(x, y, width, height, 0, false); }
    /**
     * The style argument is ignored; the focus box is always drawn with 0 and false.
     */
    static void fillRect(int x, int y, int width, int height, int style) { GameCanvas.drawFocusBox(x, y, width, height, 0, false); }
    static void setDrawParams(int x, int y, int width, int height) { GameCanvas.panelX = x; GameCanvas.layoutY = y; GameCanvas.panelWidth = width; GameCanvas.layoutHeight = height; }
    /**
     * Fills a triangle with lines that shrink by one pixel at each end per step. For size 2 the
     * lines span 5, 3 and 1 pixels, so the apex is size pixels from the base through (x, y).
     * Direction 0 points up and 1 down with horizontal lines; 2 points left, and any other value
     * points right, using vertical lines.
     */
    public static void fillTriangle(int x, int y, int direction, int size, int color) {
        GameCanvas.setDrawColor(color);
        int from;
        int to;
        if (direction == 0 || direction == 1) {
            from = x - size; to = x + size;
            int lineY = y;
            while (from <= to) { GameCanvas.drawLine(from, lineY, to, lineY); from++; to--; lineY += (direction == 0) ? -1 : 1; }
        } else {
            from = y - size; to = y + size;
            int lineX = x;
            while (from <= to) { GameCanvas.drawLine(lineX, from, lineX, to); from++; to--; lineX += (direction == 2) ? -1 : 1; }
        }
    }
}
