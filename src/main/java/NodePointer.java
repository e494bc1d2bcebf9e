/**
 * Points at a child node of a navigator.
 */
final class NodePointer {

    /**
     * -1 marks an unset index.
     */
    int parentIndex = -1;
    int childIndex = -1;
    Navigator owner;

    /**
     * Only childIndex is used; owner must be set first.
     */
    final ItemList getCurrent() {
        return this.owner.getNode(this.childIndex);
    }
}
