package androidx.transition;

// Resource identifiers used by the transition library
public final class i_2 {
    public static final int a;
    public static final int b;

    static {
        a = 2131362225;
        b = 2131362333;
    }
}
