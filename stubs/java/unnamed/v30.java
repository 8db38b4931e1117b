// Stand-in for a library class (a string concatenation helper), written from its callers.
package unnamed;

public final class v30 {
    private v30() {
    }

    public static String l(String first, String second, String third) {
        return first + second + third;
    }
}
