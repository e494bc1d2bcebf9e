/**
 * The value stack of a node's instruction list. Script functions push the values a condition
 * tests (ItemData's instructions call them through Navigator.executeFunction); ItemData's
 * operators pop them and push their results. A boolean is held as 1 or 0.
 */
final class ScriptStack {

    private static int[] values = new int[32];
    private static int size;

    static void pushInt(int value) {
        values[size++] = value;
    }

    static void pushBool(boolean value) {
        values[size++] = value ? 1 : 0;
    }

    static int popInt() {
        return values[--size];
    }

    static boolean isEmpty() {
        return size == 0;
    }

    static void clear() {
        size = 0;
    }
}
