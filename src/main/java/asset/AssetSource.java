package asset;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

/**
 * A construct: a rule for importing files. It accepts the files whose names match its pattern
 * (every directory, so the compiler can walk it) and imports each as an asset, or each folder as
 * one archive asset.
 */
@Setter
public class AssetSource {
    public enum ArchiveType {
        ZIP("application/zip");

        private final String mimeType;

        ArchiveType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String mimeType() { return mimeType; }
    }

    @Getter
    private String name;
    /**
     * Regular expression the accepted file names match; null accepts every file.
     */
    private String pattern;
    private String mimeType;
    @Getter
    private ConstructMetadata metadata;
    private String importTarget;
    @Getter
    private boolean archive;
    private boolean includeEmptyDirectories;
    @Getter
    private boolean byReference;
    private boolean storeContent = true;
    @Getter
    private boolean immediate;
    /**
     * Where the originals are moved once imported; null leaves them.
     */
    private File moveTo;

    public AssetSource(String name, String pattern) {
        this.name = name;
        this.pattern = pattern;
    }

    public boolean accepts(FileSystemCompiler compiler, File file) {
        return file.isDirectory() || pattern == null || Pattern.matches(pattern, file.getName());
    }

    /**
     * Records the moves of the walker's next entry's originals while they are in place, then
     * imports the entry.
     *
     * @return true, so the walk goes on
     */
    public boolean compile(FileSystemCompiler compiler, FileWalker walker, AssetStore store, boolean copyFile,
            boolean deleteOriginal) throws FileSystemCompiler.ExTerminated {
        File file = walker.next();
        String path = PathNormalizer.absolutePath(file);
        compiler.processFile(this, path, file, store, copyFile, deleteOriginal);
        compiler.processFileWithMetadata(this, path, file, store, new ImportSpec(), copyFile, deleteOriginal);
        return true;
    }

    public String mimeType() { return mimeType; }

    public String importTarget() { return importTarget; }

    public ArchiveType archiveType() { return ArchiveType.ZIP; }

    public ConstructMetadata defaultMetadata() { return metadata; }

    public boolean hasOverrides() { return metadata != null || TextUtil.hasText(importTarget); }

    public boolean includesEmptyDirectories() { return includeEmptyDirectories; }

    public boolean shouldStoreContent() { return storeContent; }

    /**
     * The content is read and sent to the server.
     */
    public boolean consumesContent() { return storeContent && !byReference; }

    public int contentUsage() { return consumesContent() ? ServiceCall.CONTENT : 0; }

    public boolean movesOriginal() { return moveTo != null; }

    /**
     * Where every file in the tree goes: the same place below moveTo as it had below baseDir. The
     * files are moved once stored.
     */
    public List pendingMoves(File baseDir, List tree) throws IOException {
        List moves = new ArrayList();
        for (File file : (List<File>) tree) {
            if (file.isDirectory()) {
                moves.addAll(pendingMoves(baseDir, FileListUtil.asList(PathNormalizer.listFiles(file))));
            } else {
                moves.add(new PendingMove(file, new File(moveTo, baseDir.toPath().relativize(file.toPath()).toString())));
            }
        }
        return moves;
    }

    /**
     * Moves the tree's files, once stored, to where pendingMoves says they go.
     */
    public void moveOriginals(File baseDir, List tree) throws IOException {
        for (PendingMove move : (List<PendingMove>) pendingMoves(baseDir, tree)) {
            move.move();
        }
    }
}
