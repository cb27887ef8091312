package asset;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive.
 */
public class ArchiveWriter {
    private ZipOutputStream zip;

    public ArchiveWriter(OutputStream out) {
        zip = new ZipOutputStream(out);
    }

    /**
     * @param name the directory's entry name, ending in '/'
     */
    public void addDirectory(String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.closeEntry();
    }

    /**
     * Adds the source's content as an entry named name, under dir when one is given.
     */
    public void addEntry(String dir, String name, SourceStream source) throws IOException {
        zip.putNextEntry(new ZipEntry(dir == null ? name : dir + "/" + name));
        byte[] buffer = new byte[8192];
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) > 0) {
            zip.write(buffer, 0, n);
        }
        zip.closeEntry();
    }

    public void close() throws IOException {
        zip.close();
    }
}
