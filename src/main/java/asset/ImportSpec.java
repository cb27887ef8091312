package asset;

import arc.file.matching.ConstructMetadata;

import java.util.Date;
import java.util.List;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

/**
 * What is known of one file being imported: the local file, its type, size and time, where it
 * goes and the metadata it takes.
 */
@Getter
@Setter
public class ImportSpec implements Cloneable {
    /**
     * The namespace the asset goes to instead of the options' one.
     */
    private String name;
    /**
     * The local file.
     */
    private String path;
    private PathSpec pathSpec;
    /**
     * The collection the asset goes into, read as the target path.
     */
    private String target;
    private String mimeType;
    /**
     * The content length; negative when unknown.
     */
    private long size = -1;
    private Date lastModified;
    private ConstructMetadata metadata;
    private String revision;
    private String compressType;
    private String caStartTime;
    private String metaOverride;
    private String metaOverrideSetting;
    /**
     * Adds further arguments to the create or set call.
     */
    private Function extraApply;

    public String getTargetPath() { return target; }

    public String getType() { return mimeType; }

    public long getLength() { return size; }

    /**
     * The time the content was last written: the file's last-modified time.
     */
    public String getCaEndTime() { return lastModified == null ? null : DateUtil.formatDateTime(lastModified); }

    public boolean isMetaImport() { return metadata != null && CollectionUtil.hasItems(metadata.getMetaNodes()); }

    public List getMetaNodes() { return metadata == null ? null : metadata.getMetaNodes(); }

    public boolean hasMetaOverride() { return metaOverrideSetting != null; }

    /**
     * Hashes the local file, or null when there is none.
     */
    public Hasher getHasher() { return path == null ? null : new Hasher(path); }

    @SneakyThrows
    public ImportSpec copy() { return (ImportSpec) clone(); }
}
