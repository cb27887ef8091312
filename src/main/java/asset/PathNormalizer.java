package asset;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Paths written the one way the server takes them, with '/' between segments, and the file
 * queries the compiler makes.
 */
public class PathNormalizer {

    /**
     * Uses '/' as the separator, drops empty segments and a trailing '/', and keeps a leading one.
     */
    public static String normalize(String path) {
        String result = path.replace('\\', '/').replaceAll("/{2,}", "/");
        if (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static String stripLeading(String s, char c) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == c) {
            i++;
        }
        return s.substring(i);
    }

    /**
     * The extension segments of the path's last name, last first: "a/b.tar.gz" gives "gz" and
     * "tar", and a name without a dot gives none.
     */
    public static List segments(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        List parts = new ArrayList(Arrays.asList(name.split("\\.")));
        parts.remove(0);
        List result = new ArrayList();
        for (int i = parts.size() - 1; i >= 0; i--) {
            if (!((String) parts.get(i)).isEmpty()) {
                result.add(parts.get(i));
            }
        }
        return result;
    }

    public static String absolutePath(File file) {
        return normalize(file.getAbsolutePath());
    }

    public static boolean exists(File file) {
        return file.exists() || isSymbolicLink(file);
    }

    public static boolean isSymbolicLink(File file) {
        return Files.isSymbolicLink(file.toPath());
    }

    public static long lastModified(File file) {
        return file.lastModified();
    }

    public static long size(File file) {
        return file.length();
    }

    /**
     * The directory's entries sorted by name, or null when it is not a directory.
     */
    public static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
        }
        return files;
    }

    public static File firstFile(List files) {
        return (File) CollectionUtil.first(files);
    }

    /**
     * Deletes dir, never base itself. Without recursive only an empty dir is deleted.
     *
     * @param deleted collects what was deleted, when given
     * @return whether dir was deleted
     */
    public static boolean deleteDirectory(File base, File dir, boolean recursive, List deleted) {
        if (dir.getAbsoluteFile().equals(base.getAbsoluteFile())) {
            return false;
        }
        if (recursive && dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                if (child.isDirectory()) {
                    deleteDirectory(base, child, true, deleted);
                } else if (child.delete() && deleted != null) {
                    deleted.add(child);
                }
            }
        }
        boolean removed = dir.delete();
        if (removed && deleted != null) {
            deleted.add(dir);
        }
        return removed;
    }
}
