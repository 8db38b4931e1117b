// Stand-in for a library class (the Kotlin runtime's number screening), written from its callers.
package unnamed;

public final class o40 {
    private o40() {
    }

    /** Whether Float.parseFloat reads the text as a number. */
    public static boolean f0(String text) {
        try {
            Float.parseFloat(text);
            return true;
        } catch (NumberFormatException error) {
            return false;
        }
    }
}
