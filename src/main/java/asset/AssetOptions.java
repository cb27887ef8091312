package asset;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

/**
 * How assets are created or updated: where they go, what they are and which flags the create and
 * set services get.
 */
@Getter
@Setter
public class AssetOptions implements Cloneable {
    /**
     * The namespace assets go to; their local path is appended to it.
     */
    private String namespace;
    /**
     * The path of the collection asset that assets go into.
     */
    private String path;
    private long numericId = -1;
    private String childPath;
    private String collectionPath;
    private String id;
    private String type;
    private String model;
    private String description;
    private String comment;
    private String analyze;
    private String revision;
    private String metaOverride;
    private List licences;
    private List args;
    private List extraOptions;
    @Setter(AccessLevel.NONE)
    private XmlNode meta;
    private boolean replaceAllMeta;
    private boolean pgen = true;
    private boolean genCsum = true;
    private boolean indexMeta = true;
    private boolean followLinks;
    private boolean trailingSlash;
    private boolean collection;
    private boolean directoryPath;
    private boolean acceptLicence;
    private boolean allowIncompleteMeta;
    private boolean allowInvalidMeta;
    private boolean pidCreate;
    @Getter(AccessLevel.NONE)
    private boolean nameFromPath = true;

    public String getDefaultNamespace() { return namespace; }

    public boolean hasNamespace() { return TextUtil.hasText(namespace); }

    public boolean hasCollection() { return TextUtil.hasText(collectionPath); }

    public boolean usesCollection() { return TextUtil.hasText(path) || numericId > 0; }

    public boolean hasId() { return id != null; }

    public boolean hasLicences() { return CollectionUtil.hasItems(licences); }

    public boolean hasNameFromPath() { return nameFromPath; }

    public void setMeta(XmlNode meta, boolean replaceAllMeta) {
        this.meta = meta;
        this.replaceAllMeta = replaceAllMeta;
    }

    /**
     * A copy that can be changed without touching this one; the metadata is copied too.
     */
    @SneakyThrows
    public AssetOptions copy() {
        AssetOptions copy = (AssetOptions) clone();
        copy.meta = meta == null ? null : XmlNode.parse(meta.toString());
        return copy;
    }
}
