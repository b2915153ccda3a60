/*
 * Index constants and an attribute array for RecyclerView styling. Each int constant is a position
 * in the RecyclerView array, so reverseLayout = 9 picks its tenth entry.
 */
package androidx.recyclerview;

public abstract class R$styleable
{
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
    /**
     * Twelve entries, indexed 0 to 11; stackFromEnd = 11 refers to the last one.
     */
    public static final int[] RecyclerView = new int[] {
        16842948,
        16842987,
        16842993,
        2130968789,
        2130968790,
        2130968791,
        2130968792,
        2130968793,
        2130968866,
        2130969071,
        2130969099,
        2130969110
    };
}
