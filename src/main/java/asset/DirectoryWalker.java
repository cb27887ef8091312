/*
 * Walks a snapshot of a directory's entries taken once at construction. When listing returns null
 * the walk is empty.
 */
package asset;

import java.io.File;

/**
 * Walks the entries of a directory, sorted by name.
 */
public class DirectoryWalker implements FileWalker {
    private File[] entries;
    private int index;

    public DirectoryWalker(File dir) {
        File[] files = PathNormalizer.listFiles(dir);
        entries = files == null ? new File[0] : files;
    }

    @Override
    public boolean hasNext() { return index < entries.length; }

    /**
     * Current and next throw ArrayIndexOutOfBoundsException once hasNext is false, and skip
     * advances without returning the entry.
     */
    @Override
    public File current() { return entries[index]; }

    @Override
    public File next() { return entries[index++]; }

    @Override
    public void skip() { index++; }
}
