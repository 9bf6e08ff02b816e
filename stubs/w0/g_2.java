// Stand-in for outside code that no package serves: the argument check SignInAccountStore calls.
package w0;

public final class g_2 {
    private g_2() {
    }

    public static <T> T j(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
