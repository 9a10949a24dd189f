/*
 * Holds one view resource id as a constant assigned when the class loads.
 */
package app.ids;

public final class ViewIds {
    public static final int dialogId;
    static {
        dialogId = 2131362359;
    }
}
