/*
 * Sorts files by last-modified time, newest first.
 */
package si.obvaro.app;

import java.io.File;
import java.util.Comparator;

public final class NewestFirstComparator implements Comparator<File> {
    @Override
    public final int compare(File o1, File o2) {
        // Comparing o2 with o1 reverses the order, so a file that is missing or unreadable (time
        // 0) sorts last.
        return Long.valueOf(o2.lastModified()).compareTo(Long.valueOf(o1.lastModified()));
    }
}
