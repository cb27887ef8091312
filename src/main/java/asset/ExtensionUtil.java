package asset;

import java.util.regex.Pattern;

/**
 * Utility for file extension manipulation.
 */
public class ExtensionUtil {

    /**
     * Greedy match up to the last dot, so "archive.tar.gz" gives "gz". A name without a dot is
     * returned unchanged.
     */
    static final Pattern lastDotPattern = Pattern.compile(".*\\.");

    /**
     * Extracts the file extension from the given filename - that is, the text following the final
     * dot in the string.
     * 
     * @param filename the filename to extract the extension from - eg 'foo.png'
     * @return the extension - eg 'png'
     */
    public static String getExtension(String filename) {
        return lastDotPattern.matcher(filename).replaceAll("");
    }
}
