// Stand-in for a library class (the Kotlin runtime's string functions), written from its callers.
package unnamed;

public final class q40 {
    private q40() {
    }

    /** Whether the text is empty or only white space. */
    public static boolean j0(CharSequence text) {
        return text.chars().allMatch(Character::isWhitespace);
    }

    /** The text without leading and trailing white space. */
    public static CharSequence s0(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }

    /** The part before the first delimiter, or all of the text without one. */
    public static String q0(String text, char delimiter) {
        int at = text.indexOf(delimiter);
        return at < 0 ? text : text.substring(0, at);
    }
}
