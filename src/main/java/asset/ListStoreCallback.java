package asset;

import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import lombok.SneakyThrows;

/**
 * The content of an archive import: the listed files and folders zipped into a temporary file,
 * each entry reported to the compiler's listeners as it is written.
 */
public class ListStoreCallback extends StoreCallback {
    private FileSystemCompiler compiler;
    private File baseDir;
    private List files;
    private AssetSource construct;
    private SessionHook observant;
    private File archive;

    public ListStoreCallback(FileSystemCompiler compiler, File baseDir, List files, AssetSource construct, int contentUsage,
            String importFilename, SessionHook observant, String mimeType) {
        super(null);
        this.compiler = compiler;
        this.baseDir = baseDir;
        this.files = files;
        this.construct = construct;
        this.observant = observant;
    }

    /**
     * Writes the archive the first time it is asked for.
     */
    @SneakyThrows
    private File archive() {
        if (archive == null) {
            File temp = File.createTempFile("import", ".zip");
            temp.deleteOnExit();
            ArchiveWriter writer = new ArchiveWriter(new FileOutputStream(temp));
            for (File file : (List<File>) files) {
                compiler.writeArchiveEntry(construct, observant, writer, null, file, null);
            }
            writer.close();
            archive = temp;
        }
        return archive;
    }

    @Override
    public long length() {
        return archive().length();
    }

    @Override
    public void write(OutputStream out) throws IOException {
        Files.copy(archive().toPath(), out);
    }

    /**
     * The archive counts as one file done; its temporary file goes, and its files are moved when
     * its construct moves originals.
     */
    @Override
    public void stored() throws IOException {
        compiler.incrementCompletedCount();
        if (archive != null) {
            archive.delete();
        }
        if (construct.movesOriginal()) {
            construct.moveOriginals(baseDir, files);
        }
    }
}
