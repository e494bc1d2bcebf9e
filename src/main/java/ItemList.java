import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item list menu handling and the entry list data of a node.
 */
public class ItemList {

    /** The owning navigator, used to resolve entries. */
    Navigator owner;
    ItemData[] headers;
    int index;
    boolean loaded;
    boolean dirty;
    int[] ids;
    ItemData[][] itemLists;
    /** Validity flag per ids[] entry. */
    boolean[] valid;
    int validCount;
    boolean finished;

    /**
     * No-op constructor.
     */
    public ItemList() {}

    /** Constructor bound to a known navigator. */
    ItemList(Navigator nav) {
        // -1 means no index has been assigned yet.
        index = -1;
        loaded = false;
        dirty = false;
        this.owner = nav;
    }

    void loadFlags() {
        loaded = GameCore.readLittleInt() != 0;
        dirty = GameCore.readLittleInt() != 0;
    }

    /**
     * The read order of flags, headers and entries must match the stream layout.
     */
    void setIndex(int i) {
        index = i;
        loadFlags();
        headers = ItemData.loadAll(owner);
        loadEntries();
    }

    void loadEntries() {
        int count = GameCore.readLittleInt();
        // A count of zero or less keeps the previous arrays and validCount.
        if (count <= 0) {
            return;
        }
        validCount = 0;
        ids = new int[count];
        itemLists = new ItemData[count][];
        // Every entry starts invalid until refreshValid runs.
        valid = new boolean[count];
        for (int i = 0; i < count; i++) {
            // Ids are sign-extended shorts. entryAt treats a negative id as having no node.
            ids[i] = (short) GameCore.readLittleShort();
            itemLists[i] = ItemData.loadAll(owner);
        }
    }

    void reload() {
        // Validity is recomputed before the headers are released.
        refreshValid();
        unloadHeaders();
    }

    void markFinished(boolean b) {
        finished = true;
    }

    boolean isFinished() {
        return finished;
    }

    void unloadHeaders() {
        ItemData.releaseAll(headers);
    }

    void loadHeaders() {
        ItemData.acquireAll(headers);
    }

    /** Returns the first valid entry. */
    ItemList firstEntry() {
        return entryAt(0);
    }

    /** Returns the entry at the given position among the entries, or null. */
    ItemList entryAt(int index) {
        if (valid == null) {
            return null;
        }
        int skipped = 0;
        int i = 0;
        do {
            if (!valid[i]) skipped++;
            i++;
        } while (i < valid.length && (i - 1) - skipped < index);
        i--;
        if (ids[i] >= 0 && valid[i]) {
            return owner.getNode(ids[i]);
        }
        return null;
    }

    void refreshValid() {
        validCount = 0;
        if (valid == null) return;
        // An entry is valid when it has no list or when releasing its list returns true.
        for (int i = 0; i < valid.length; i++) {
            boolean b = (itemLists[i] != null) ? ItemData.releaseAll(itemLists[i]) : true;
            valid[i] = b;
            if (b) validCount++;
        }
    }
}
