/**
 * Refers to the node at `index` inside `parent`; slot and index start at -1.
 */
final class ItemSlot
{
	int slot;
	int index;
	
	NodeContainer parent;
	
	ItemSlot() {
		
		slot = -1;
		index = -1;
	}
	
	// 取得 parent 中 index 位置的节点
	final ScriptNode getItem() {
		
		// parent must be assigned before this call.
		return parent.getNode( index );
	}
	
}
