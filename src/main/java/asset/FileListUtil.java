/*
 * Copies a file array into a new modifiable list; a null array throws NullPointerException.
 */
package asset;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists of files.
 */
public class FileListUtil {

    public static List asList(File[] files) {
        return new ArrayList(Arrays.asList(files));
    }
}
