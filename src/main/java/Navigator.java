/**
 * Loads a section of nodes and parent/child pointers from GameCore's little-endian stream, then
 * walks through the nodes. select picks the pointer registered for a parent index and descends
 * through dirty nodes. advance moves from the current node to its first entry, reloading each node
 * and stopping at the first one that is not dirty. The current node is shared through getCurrent
 * and setCurrent, and executeFunction forwards calls to an overridable handler.
 */
public class Navigator {
   private ItemList[] nodes;
   protected ItemList current;
   private ItemList pending;
   private NodePointer[] entries;
   private NodePointer activeEntry;
   private int activeIndex;
   /**
    * Both arrays hold one element, so 0 is the only valid index for setFlag, flagAt, setValue and
    * valueAt.
    */
   private boolean[] flags = new boolean[1];
   private int[] values = new int[1];
   private boolean enabled = true;

   Navigator() {}

   void reset() {
      this.nodes = null;
      this.entries = null;
      this.current = null;
      this.activeEntry = null;
      this.activeIndex = -1;
   }

   /**
    * The stream is read in a fixed order that must match its layout: a short node count, one short
    * index per node, a short pending-node index, an int pointer count, then an int parent index
    * and a short child index per pointer. A count of zero or less leaves that array null. getNode
    * reads nodes.length, so reading the pending index needs a positive node count.
    */
   final void load(int index) {
      this.reset();
      GameCore.selectSection(index);
      Navigator nav = this;
      short nodeCount;
      ItemList[] newNodes;
      if ((nodeCount = (short)GameCore.readLittleShort()) <= 0) {
         newNodes = null;
      } else {
         ItemList[] arr = new ItemList[nodeCount];

         for(int idx = 0; idx < nodeCount; ++idx) {
            arr[idx] = new ItemList(nav);
         }

         for(int idx = 0; idx < nodeCount; ++idx) {
            short value = (short)GameCore.readLittleShort();
            arr[idx].setIndex(value);
         }

         newNodes = arr;
      }

      this.nodes = newNodes;
      this.pending = this.getNode((short)GameCore.readLittleShort());
      Navigator nav1 = this;
      int entryCount;
      NodePointer[] newEntries;
      if ((entryCount = GameCore.readLittleInt()) <= 0) {
         newEntries = null;
      } else {
         NodePointer[] arr = new NodePointer[entryCount];

         for(int idx = 0; idx < entryCount; ++idx) {
            arr[idx] = new NodePointer();
            NodePointer ptr = arr[idx];
            Navigator owner = nav1;
            NodePointer ptr1 = ptr;
            NodePointer ptr2 = ptr;
            ptr.parentIndex = GameCore.readLittleInt();
            ptr2.childIndex = (short)GameCore.readLittleShort();
            ptr1.owner = owner;
         }

         newEntries = arr;
      }

      this.entries = newEntries;
   }

   final void setFlag(int index, boolean flag) {
      this.flags[index] = flag;
   }

   final boolean flagAt(int index) {
      return this.flags[index];
   }

   final void setValue(int index, int value) {
      this.values[index] = value;
   }

   final int valueAt(int index) {
      return this.values[index];
   }

   final int getCurrentId() {
      return this.current == null ? -1 : this.current.index;
   }

   final void setCurrent(ItemList current) {
      this.current = current;
   }

   final ItemList getCurrent() {
      return this.current;
   }

   /**
    * The pending node's headers are loaded or unloaded only while no index is active. The first
    * pointer whose parentIndex equals index must exist. The walk then follows first entries while
    * each node is dirty, reloading each one, so current ends at the last dirty node, or null when
    * the first node is clean.
    */
   void select(int index, boolean flag) {
      if (this.pending != null && this.activeIndex < 0) {
         if (flag) {
            this.pending.unloadHeaders();
         } else {
            this.pending.loadHeaders();
         }
      }

      int id = index;
      Navigator nav = this;

      NodePointer entry;
      int idx;
      label22: {
         for(idx = 0; idx < nav.entries.length; ++idx) {
            if (id == nav.entries[idx].parentIndex) {
               entry = nav.entries[idx];
               break label22;
            }
         }

         entry = null;
      }

      this.activeEntry = entry;

      this.current = null;
      for(ItemList next = this.activeEntry.getCurrent(); next != null && next.dirty; next = this.current.firstEntry()) {
         this.current = next;
         this.current.reload();
      }

      this.activeIndex = -1;
   }

   /**
    * Marks the current node finished, then steps until a reloaded node is not dirty. It returns
    * false when there is no pointer, the pointer has no node, the current node is already loaded,
    * or the node has no first entry while activeIndex is 0 or less.
    */
   final boolean advance() {
      if (this.current != null) {
         this.current.markFinished(true);
      }

      if (this.activeEntry == null) {
         return false;
      } else {
         do {
            if (this.current == null) {
               this.current = this.activeEntry.getCurrent();
               if (this.current == null) {
                  return false;
               }
            } else {
               if (this.current.loaded) {
                  return false;
               }

               ItemList next;
               if ((next = this.current.firstEntry()) == null) {
                  if (this.activeIndex <= 0) {
                     return false;
                  }

                  this.select(this.activeIndex, true);
               } else {
                  this.current = next;
               }
            }

            this.current.reload();
         } while (this.current.dirty);

         return true;
      }
   }

   /**
    * Indices out of range, negative ones included, give null rather than an exception.
    */
   final ItemList getNode(int index) {
      return index >= 0 && index < this.nodes.length ? this.nodes[index] : null;
   }

   public final void executeFunction(int id, int[] args, boolean flag) {
      if (this.enabled) {
         this.onUnhandledFunction(id, args, flag);
      }

   }

   // Default handler; the built message is never output.
   void onUnhandledFunction(int id, int[] args, boolean flag) {
      new StringBuffer().append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ").append(id);
   }
}
