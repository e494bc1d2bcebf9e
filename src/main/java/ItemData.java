/**
 * One instruction of a script node's instruction list: a call of a script function, a constant
 * pushed onto ScriptStack, or an operator that combines the values on ScriptStack. A list is run
 * in order; a node's header list carries its actions and an entry's list the condition that makes
 * the entry valid, whose result is the value left on top of the stack.
 *
 * Stream layout of a list, read with the game's little-endian readers from the open section:
 * an int count (0 or less: no list), then per instruction a short kind and
 *   CALL:     a short function id, an int argument count and that many ints;
 *   CONSTANT: an int value;
 *   any other kind is an operator and has no operands in the stream.
 */
final class ItemData {

    static final int CALL = 0;
    static final int CONSTANT = 1;
    static final int EQUAL = 2;
    static final int NOT_EQUAL = 3;
    static final int LESS = 4;
    static final int LESS_EQUAL = 5;
    static final int GREATER = 6;
    static final int GREATER_EQUAL = 7;
    static final int AND = 8;
    static final int OR = 9;
    static final int NOT = 10;

    private Navigator owner;
    private int kind;
    /** The function id of a call, the value of a constant. */
    private int value;
    private int[] args;

    /** Reads one list for owner; null when the list is empty. */
    static ItemData[] loadAll(Navigator owner) {
        int count = GameCore.readLittleInt();
        if (count <= 0) {
            return null;
        }
        ItemData[] list = new ItemData[count];
        for (int i = 0; i < count; i++) {
            ItemData item = new ItemData();
            item.owner = owner;
            item.kind = (short) GameCore.readLittleShort();
            if (item.kind == CALL) {
                item.value = (short) GameCore.readLittleShort();
                item.args = new int[GameCore.readLittleInt()];
                for (int j = 0; j < item.args.length; j++) {
                    item.args[j] = GameCore.readLittleInt();
                }
            } else if (item.kind == CONSTANT) {
                item.value = GameCore.readLittleInt();
            }
            list[i] = item;
        }
        return list;
    }

    /**
     * Runs list with its effects applied and returns its result: the value left on top of the
     * stack, true when it leaves none (an action list, or no list).
     */
    static boolean releaseAll(ItemData[] list) {
        return run(list, true);
    }

    /** Runs list without applying effects; functions that cache their arguments still do so. */
    static void acquireAll(ItemData[] list) {
        run(list, false);
    }

    private static boolean run(ItemData[] list, boolean apply) {
        ScriptStack.clear();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                list[i].execute(apply);
            }
        }
        boolean result = ScriptStack.isEmpty() || ScriptStack.popInt() != 0;
        ScriptStack.clear();
        return result;
    }

    private void execute(boolean apply) {
        if (kind == CALL) {
            owner.executeFunction(value, args, apply);
            return;
        }
        if (kind == CONSTANT) {
            ScriptStack.pushInt(value);
            return;
        }
        if (kind == NOT) {
            ScriptStack.pushBool(ScriptStack.popInt() == 0);
            return;
        }
        // Binary operators: the right operand is on top.
        int right = ScriptStack.popInt();
        int left = ScriptStack.popInt();
        switch (kind) {
            case EQUAL:
                ScriptStack.pushBool(left == right);
                break;
            case NOT_EQUAL:
                ScriptStack.pushBool(left != right);
                break;
            case LESS:
                ScriptStack.pushBool(left < right);
                break;
            case LESS_EQUAL:
                ScriptStack.pushBool(left <= right);
                break;
            case GREATER:
                ScriptStack.pushBool(left > right);
                break;
            case GREATER_EQUAL:
                ScriptStack.pushBool(left >= right);
                break;
            case AND:
                ScriptStack.pushBool(left != 0 && right != 0);
                break;
            case OR:
                ScriptStack.pushBool(left != 0 || right != 0);
                break;
            default:
                break;
        }
    }
}
