/**
 * Fixed-size int stack over an array one slot larger than capacity, with no bounds checks.
 * insertAt shifts entries up, and once the spare slot is used, top stops growing, so the last
 * entry drops out.
 */
final class IntStack {
    public int top;
    public int[] items;

    public IntStack(int capacity) {
        items = new int[capacity + 1];
    }

    public final void push(int value) {
        items[top++] = value;
    }

    public final void insertAt(int value, int index) {
        System.arraycopy(items, index, items, index + 1, top - index);
        items[index] = value;
        if (top != items.length - 1) {
            top++;
        }
    }

    public final int pop() {
        top--;
        return items[top];
    }

    public final void clear() {
        top = 0;
    }
}
