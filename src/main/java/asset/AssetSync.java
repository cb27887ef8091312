/*
 * Decides whether a local file must be sent to the asset server, and builds the matching
 * asset.create or asset.set call. syncAsset asks asset.content.state for the remote checksum and
 * length, and needsUpdate compares them with the ImportSpec. prepareOptions then merges the spec's
 * overrides into the options, and createRequest assembles the arguments; a null result means there
 * is nothing to send. Store names come from two static caches shared by all calls, whose
 * CacheEntry values expire ten seconds after creation. When the returned call is sent, send
 * reports created, updated or skipped to the optional listener.
 */
package asset;

import arc.exception.TransientFailure;
import arc.file.matching.ConstructMetadata;
import arc.mf.client.ServerClient;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service call for asset.create/asset.set operations.
 * Reports the outcome to an optional AssetListener.
 */
public class AssetSync extends ServiceCall {

    /**
     * True when the call was built as asset.create; send then reports onCreated without looking at
     * the response.
     */
    private boolean create;
    /**
     * Optional; when null, send reports nothing.
     */
    private AssetListener listener;

    /**
     * Store-name caches that live for the whole process, keyed by namespace path here and by
     * collection id in collectionStores; a ConcurrentHashMap lets concurrent syncs read and fill
     * them.
     */
    private static Map namespaceStores = new ConcurrentHashMap();
    private static Map collectionStores = new ConcurrentHashMap();

    protected AssetSync(ServerConnection connection, String service, String xml, int flags,
                        boolean create, AssetListener listener) throws ServerClient.ExNotConnected, IOException {
        super(connection, service, xml, flags);
        this.create = create;
        this.listener = listener;
    }

    @Override
    public XmlNode send(List results, RequestContext context) throws IOException {
        // The server call runs first, so the listener hears about an outcome only after the
        // request returned without throwing.
        XmlNode response = super.send(results, context);
        if (listener != null) {
            if (create) {
                listener.onCreated();
            } else {
                // An update is reported as real only when the response has a version element with
                // a changed-or-created attribute; otherwise it is reported as skipped.
                if (response.exists("version/@changed-or-created")) {
                    listener.onUpdated();
                } else {
                    listener.onSkipped();
                }
            }
        }
        return response;
    }

    /**
     * Returns the call to send, or null when the remote content matches the spec; the listener
     * then hears onSkipped. The remote state is looked up under the spec name when it has text,
     * else under path, and onEmpty fires before a zero-length upload is built.
     */
    public static ServiceCall syncAsset(ServerConnection connection, AssetSource local,
                                        AssetOptions assetOptions, String path, ImportSpec spec,
                                        AssetListener listener) throws TransientFailure, ServerClient.ExNotConnected, IOException {
        String assetPath = (TextUtil.hasText(spec.getName())) ? spec.getName() : path;
        ContentState state = queryContentState(connection, assetPath, assetOptions);
        if (needsUpdate(assetPath, spec, state)) {
            if (spec.getLength() == 0 && listener != null) {
                listener.onEmpty();
            }
            AssetOptions preparedOptions = prepareOptions(local, spec, assetOptions);
            // The asset counts as new only when the query found nothing; link and exists-only
            // states count as found and lead to asset.set.
            return createRequest(connection, preparedOptions, path, state == null || !state.isFound(),
                    local.isByReference(), local.shouldStoreContent(), spec, listener);
        }
        if (listener != null) {
            listener.onSkipped();
        }
        return null;
    }

    /**
     * Returns options that carry the spec's overrides; null options are first replaced by
     * defaults, and copy() is taken only when the spec changes something.
     */
    private static AssetOptions prepareOptions(AssetSource local, ImportSpec spec, AssetOptions assetOptions) {
        AssetOptions result = assetOptions;
        if (result == null) {
            result = new AssetOptions();
        }
        if (!local.hasOverrides() && null == spec) {
            return result;
        }
        if (spec.isMetaImport() || spec.getMetaOverride() != null || spec.hasMetaOverride() ||
                TextUtil.hasValue(spec.getName()) || TextUtil.hasValue(spec.getTargetPath())) {
            // The setters below act on whatever copy() returns, not on the caller's reference.
            result = result.copy();
            if (spec.getMetaOverride() != null) {
                result.setMetaOverride(spec.getMetaOverride());
            }
            if (TextUtil.hasValue(spec.getName())) {
                result.setNamespace(spec.getName());
            }
            // A target path replaces the options path and always brings the spec revision along
            // with it.
            if (TextUtil.hasValue(spec.getTargetPath())) {
                result.setPath(spec.getTargetPath());
                result.setRevision(spec.getRevision());
            }
            // Runs after the getMetaOverride() step, so when both are present this setting is the
            // last one passed to setMetaOverride.
            if (spec.hasMetaOverride()) {
                result.setMetaOverride(spec.getMetaOverrideSetting());
            }
            ConstructMetadata metadata = local.getMetadata();
            // When there is no metadata, or isMerge() is false, the spec meta nodes are appended to the
            // options meta, creating a meta node if there is none.
            if (metadata == null || !metadata.isMerge()) {
                if (spec.isMetaImport()) {
                    XmlNode meta = result.getMeta();
                    if (null == meta) {
                        meta = new XmlNode("meta");
                        result.setMeta(meta, result.isReplaceAllMeta());
                    }
                    meta.addAll(spec.getMetaNodes());
                }
            } else if (spec.isMetaImport()) {
                // Taken before setMeta swaps in the empty element, because the second pass folds
                // these children in.
                XmlNode optionsMeta = result.getMeta();
                XmlNode mergedMeta = new XmlNode("meta");
                result.setMeta(mergedMeta, result.isReplaceAllMeta());
                for (XmlNode specNode : (Collection<XmlNode>) spec.getMetaNodes()) {
                    int action = specNode.getAction();
                    // When the name already exists, action 1 merges into that node, and action 3
                    // removes every child of that name before adding itself; any other action
                    // drops the spec node. Example: spec nodes a(0) then a(1) leave one a with the
                    // second merged into it.
                    if (action != 2) {
                        XmlNode existing = mergedMeta.child(specNode.name());
                        if (existing == null) {
                            mergedMeta.add(specNode);
                        } else if (action == 1) {
                            existing.merge(specNode);
                        } else if (action == 3) {
                            List toDelete = mergedMeta.childrenNamed(specNode.name());
                            if (toDelete != null) {
                                for (XmlNode del : (List<XmlNode>) toDelete) {
                                    mergedMeta.remove(del);
                                }
                            }
                            mergedMeta.add(specNode);
                        }
                    }
                }
                // Options children meet the spec nodes already placed, so for a shared name an
                // options node of action 0 is dropped and the spec node stays, while action 2 adds
                // it beside the existing one.
                if (optionsMeta != null && optionsMeta.getChildren() != null) {
                    for (XmlNode optNode : (List<XmlNode>) optionsMeta.getChildren()) {
                        XmlNode existing = mergedMeta.child(optNode.name());
                        if (existing == null) {
                            mergedMeta.add(optNode);
                        } else {
                            int action = optNode.getAction();
                            if (action == 1) {
                                existing.merge(optNode);
                            } else if (action == 2) {
                                mergedMeta.add(optNode);
                            } else if (action == 3) {
                                List toDelete = mergedMeta.childrenNamed(optNode.name());
                                if (toDelete != null) {
                                    for (XmlNode del : (List<XmlNode>) toDelete) {
                                        mergedMeta.remove(del);
                                    }
                                }
                                mergedMeta.add(optNode);
                            }
                        }
                    }
                }
                // Action 2 spec nodes were passed over in the first pass and are appended here
                // without any name check, so they never merge or replace and may repeat a name.
                for (XmlNode extraNode : (Collection<XmlNode>) spec.getMetaNodes()) {
                    if (extraNode.getAction() == 2) {
                        mergedMeta.add(extraNode);
                    }
                }
            }
        }
        // Only the early return above skips normalization.
        if (result != null && result.getMeta() != null) {
            result.getMeta().normalize();
        }
        return result;
    }

    /**
     * Returns null when nothing is known remotely; otherwise the ContentState records a found
     * state, a link, or a checksum with a length.
     */
    private static ContentState queryContentState(ServerConnection connection, String path,
                                                  AssetOptions assetOptions) throws TransientFailure {
        // The path is built the same way as in createRequest so that both address the same asset.
        // A child path replaces the last segment. Null options are the defaults, as in prepareOptions.
        if (assetOptions == null) {
            assetOptions = new AssetOptions();
        }
        String normalized = PathNormalizer.normalize(path);
        if (assetOptions.isTrailingSlash()) {
            normalized = PathUtil.ensureSuffix(normalized, "/");
        }
        String namespace = assetOptions.getPath();
        if (TextUtil.hasText(namespace) == false) {
            namespace = assetOptions.getDefaultNamespace();
        }
        String fullPath = PathUtil.join(namespace, normalized, "/");
        String name = assetOptions.getChildPath();
        if (name != null) {
            PathParts parts = PathUtil.split(fullPath, '/', true);
            String parent = parts.parent;
            fullPath = PathUtil.join(parent, name, "/");
        }
        RequestArgs args = new RequestArgs();
        args.add("id", "path=" + fullPath);
        try {
            // The response is read in priority order: a csum value gives checksum and length, else
            // a link value gives a found link, else a true exists flag gives a bare found state,
            // else null.
            XmlNode response = connection.call("asset.content.state", args.build());
            String csum = response.getValue("csum");
            if (csum == null) {
                String link = response.getValue("link");
                if (link == null) {
                    boolean exists = response.getBoolean("exists", false);
                    if (exists) {
                        // Link and exists-only states keep length 0 and checksum 0, and
                        // needsUpdate compares those values with the spec.
                        return new ContentState(true);
                    }
                    return null;
                }
                return new ContentState(true, true);
            }
            // The checksum is hexadecimal, so csum "1f" becomes 31; the length comes from the
            // length attribute of the csum element.
            long checksum = Long.parseLong(csum, 16);
            long length = response.getLong("csum/@length");
            return new ContentState(checksum, length);
        } catch (ConnectException ex) {
            // A ConnectException is rethrown as TransientFailure.
            throw new TransientFailure(ex);
        }
    }

    /**
     * True means a request should be sent. Example: a remote length of 1024 against a spec length
     * of 1000 returns true at the length check, before any hashing.
     */
    private static boolean needsUpdate(String path, ImportSpec spec, ContentState currentState)
            throws IOException {
        // Missing or not-found remote content always needs an upload.
        if (currentState == null || currentState.isFound() == false) {
            return true;
        }
        if (currentState.getLength() == 0 && spec.getLength() == 0) {
            // Both empty - no update needed
            return false;
        }
        if (currentState.getLength() != spec.getLength()) {
            return true;
        }
        // With equal, non-zero lengths, hasher.hash is called with the remote length, and its
        // result is compared with the remote checksum; any difference means update.
        Hasher hasher = spec.getHasher();
        if (hasher == null) {
            // No hasher available - assume update needed
            return true;
        }
        if (hasher.hash(currentState.getLength()) != currentState.getChecksum()) {
            return true;
        }
        return false;
    }

    /**
     * Collection-based options look up the store by collection; anything else, null options
     * included, uses the namespace lookup and its root default.
     */
    private static String resolveStore(ServerConnection connection, AssetOptions options)
            throws TransientFailure {
        if ((options != null) && options.usesCollection()) {
            return lookupCollectionStore(connection, options);
        }
        return lookupNamespaceStore(connection, options);
    }

    /**
     * Sweeps every expired entry, not only the requested one, so keys that are no longer asked for
     * are dropped on the next miss; removing through the values iterator removes the map entry.
     */
    private static void evictExpired(Map cache) {
        Iterator it = cache.values().iterator();
        while (it.hasNext()) {
            CacheEntry entry = (CacheEntry) it.next();
            if (entry.isExpired()) {
                it.remove();
            }
        }
    }

    private static String lookupNamespaceStore(ServerConnection connection, AssetOptions assetOptions)
            throws TransientFailure {
        // The collection path wins over the namespace; null options, or neither one set, resolve
        // to "/".
        String namespace = "/";
        if (assetOptions != null) {
            if (assetOptions.hasCollection()) {
                namespace = assetOptions.getCollectionPath();
            } else if (assetOptions.hasNamespace()) {
                namespace = assetOptions.getNamespace();
            } else {
                namespace = "/";
            }
        }
        CacheEntry entry = (CacheEntry) namespaceStores.get(namespace);
        // A hit returns the cached store even when that store is null; a miss or an expired entry
        // sweeps the cache, asks asset.namespace.store.name with traverse set, and caches the
        // answer.
        if (entry == null || entry.isExpired()) {
            evictExpired(namespaceStores);
            RequestArgs args = new RequestArgs();
            args.add("namespace", namespace);
            args.setFlag("traverse", true);
            try {
                XmlNode result = connection.call("asset.namespace.store.name", args.build());
                String store = result.getValue("store");
                namespaceStores.put(namespace, new CacheEntry(store));
                return store;
            } catch (ConnectException ex) {
                throw new TransientFailure(ex);
            }
        }
        return entry.getStore();
    }

    private static String lookupCollectionStore(ServerConnection connection, AssetOptions assetOptions)
            throws TransientFailure {

        // assetOptions must be non-null, which resolveStore guarantees. A numeric id other than -1
        // is used as it is, so 42 becomes "42"; otherwise the key is "path=" plus the options
        // path.
        String id = null;
        if (assetOptions.getNumericId() != -1) {
            id = String.valueOf(assetOptions.getNumericId());
        } else {
            id = "path=" + assetOptions.getPath();
        }
        CacheEntry entry = (CacheEntry) collectionStores.get(id);
        // Same sweep and expiry as the namespace cache, but answered by
        // asset.collection.store.name.
        if (entry == null || entry.isExpired()) {
            evictExpired(collectionStores);
            RequestArgs args = new RequestArgs();
            args.add("id", id);
            args.setFlag("traverse", true);
            try {
                XmlNode result = connection.call("asset.collection.store.name", args.build());
                String store = result.getValue("store");
                collectionStores.put(id, new CacheEntry(store));
                return store;
            } catch (ConnectException ex) {
                throw new TransientFailure(ex);
            }
        }
        return entry.getStore();
    }

    /**
     * assetIsNew picks asset.create or asset.set; byReference and storeContent decide the content
     * flag and the url argument, and spec supplies details of the local file.
     */
    private static AssetSync createRequest(final ServerConnection connection, AssetOptions options, String path,
                                           boolean assetIsNew, boolean byReference, boolean storeContent,
                                           ImportSpec spec, AssetListener listener) throws TransientFailure,
            ServerClient.ExNotConnected, IOException {
        String defaultNamespace = options.getDefaultNamespace();
        String namespace = options.getPath();
        String namespaceChildPath = options.getChildPath();
        String normalized = PathNormalizer.normalize(path);
        boolean isLink = false;
        // The symlink test looks at the local file named by the spec; a spec without a path is
        // never treated as a link.
        if (spec.getPath() != null) {
            isLink = Files.isSymbolicLink(Paths.get(spec.getPath()));
        }
        // In follow-links mode, we skip creation of link assets and instead import the contents of the link
        if (isLink && options.isFollowLinks()) {
            isLink = false;
        }
        if (options.isTrailingSlash()) {
            normalized = PathUtil.ensureSuffix(normalized, "/");
        }
        // fullPath is the server path of the asset. With no options path, collection options join
        // the collection path with the first that applies of: the normalized path for directory
        // paths, the child path if it has text, or the normalized path without its leading '/'.
        // Otherwise the default namespace or the options path is joined with the normalized path.
        String fullPath = null;
        if (TextUtil.hasText(namespace) == false) {
            if (options.hasCollection()) {
                String collectionPath = options.getCollectionPath();
                String entity = options.isDirectoryPath() ? normalized : (TextUtil.hasText(namespaceChildPath))
                        ? namespaceChildPath : PathNormalizer.stripLeading(normalized, '/');
                fullPath = PathUtil.join(collectionPath, entity, "/");
            } else {
                // For an existing asset, a child path renames the last segment: the joined path is
                // split and the child path is joined to its parent. A new asset keeps the full
                // path here and later gets the child path as its name argument.
                if ((assetIsNew == false) && (namespaceChildPath != null)) {
                    fullPath = PathUtil.join(PathUtil.split(PathUtil.join(defaultNamespace, normalized, "/"), '/', true).parent, namespaceChildPath, "/");
                } else {
                    fullPath = PathUtil.join(defaultNamespace, normalized, "/");
                }
            }
        } else if ((assetIsNew == false) && (namespaceChildPath != null)) {
            fullPath = PathUtil.join(PathUtil.split(PathUtil.join(namespace, normalized, "/"), '/', true).parent, namespaceChildPath, "/");
        } else {
            fullPath = PathUtil.join(namespace, normalized, "/");
        }
        String ext = null;
        // ext holds the first segment of the normalized path, which is sent as cext.
        List pathSegments = PathNormalizer.segments(normalized);
        if (CollectionUtil.hasItems(pathSegments)) {
            ext = (String) CollectionUtil.first(pathSegments);
        }
        // An explicit id always selects asset.set, addressing the asset by that id even when the
        // content query found nothing.
        if (options.hasId()) {
            assetIsNew = false;
        }
        int flags = 0;
        // flags is CONTENT only when content is stored, not by reference, and not a link.
        if (byReference || storeContent == false || isLink == true) {
            flags = 0;
        } else {
            flags = CONTENT;
        }
        // Looked up before the branch because both requests send it as the store argument and use
        // it in the call target.
        final String store = resolveStore(connection, options);
        AssetSync call = null;
        if (assetIsNew) {
            PathParts parts = PathUtil.split(fullPath, '/', true);
            RequestArgs args = connection.newArgs();
            // The parent namespace is sent with create=true so that a missing namespace is made
            // along with the asset, but only when the default namespace has text.
            if (TextUtil.hasText(defaultNamespace) && (parts.parent != null)) {
                args.add("namespace", new String[] {
                        "create", "true"
                }, parts.parent);
            }
            // The name falls back to the last path part when the options ask for that and no child
            // path was given.
            if (namespaceChildPath == null && options.hasNameFromPath()) {
                namespaceChildPath = parts.name;
            }
            if (namespaceChildPath != null) {
                args.add("name", namespaceChildPath);
            }
            if (store != null) {
                args.add("store", store);
            }

            if (options != null) {
                String type = options.getType();
                if (TextUtil.hasText(type)) {
                    args.add("type", type);
                }
                if (options.getModel() != null) {
                    args.add("model", options.getModel());
                }
                if (options.usesCollection()) {
                    // A collection parent is given by path when the options path has text, with
                    // create=true if isPidCreate; otherwise a positive numeric id is used, and
                    // zero or negative ids send no pid.
                    if (TextUtil.hasText(namespace) && parts.parent != null) {
                        if (options.isPidCreate()) {
                            args.add("pid", new String[] {
                                    "create", "true"
                            }, "path=" + parts.parent);
                        } else {
                            args.add("pid", "path=" + parts.parent);
                        }
                    } else if (options.getNumericId() > 0) {
                        args.add("pid", options.getNumericId());
                    }
                }
                if (options.getDescription() != null) {
                    args.add("description", options.getDescription());
                }
                if (options.isCollection()) {
                    args.setFlag("collection", true);
                }
                if (options.isAcceptLicence()) {
                    args.setFlag("licence", true);
                }
                if (options.hasLicences()) {
                    args.startGroup("licences");
                    for (String licence : (Collection<String>) options.getLicences()) {
                        args.add("licence", licence);
                    }
                    args.endGroup();
                }
                if (options.isPgen() == false) {
                    args.setFlag("pgen", false);
                }
                if (options.isGenCsum() == false) {
                    args.setFlag("gen-csum", false);
                }
                if (options.getAnalyze() != null) {
                    args.add("analyze", options.getAnalyze());
                }
                if (options.isIndexMeta() == false) {
                    args.add("index", "meta");
                }
                if (options.getArgs() != null) {
                    args.addAll(options.getArgs());
                }
                if (options.getMeta() != null) {
                    // On create, the allow flags are sent only together with meta; the update
                    // branch sends them whenever they are set.
                    if (options.isAllowIncompleteMeta()) {
                        args.add("allow-incomplete-meta", "true");
                    }
                    if (options.isAllowInvalidMeta()) {
                        args.add("allow-invalid-meta", "true");
                    }
                    args.addXml(options.getMeta());
                }
                if (options.getExtraOptions() != null) {
                    args.addAll(options.getExtraOptions());
                }
            }
            // A spec type fills in type only when the options type is null, but it is always sent
            // as lctype.
            if (spec.getType() != null) {
                if (options.getType() == null) {
                    args.add("type", spec.getType());
                }
                args.add("lctype", spec.getType());
            }
            // Content arguments apply only to stored content that is not a link; a link instead
            // sends its target, read from the local file system, inside a link group.
            if (isLink == false) {
                if (storeContent) {
                    if (spec.getCompressType() != null) {
                        args.add("ctype", spec.getCompressType());
                    }
                    if (ext != null) {
                        args.add("cext", ext);
                    }
                    if (spec.getCaStartTime() != null) {
                        args.add("castime", spec.getCaStartTime());
                    }
                    if (spec.getCaEndTime() != null) {
                        args.add("caetime", spec.getCaEndTime());
                    }
                    if (spec.getExtraApply() != null) {
                        spec.getExtraApply().apply(args);
                    }
                }
            } else {
                args.startGroup("link");
                args.add("posix-symlink", Files.readSymbolicLink(Paths.get(spec.getPath())).toString());
                args.endGroup();
            }
            // A by-reference import points the server at the local file through a file: URL with
            // the by=reference attribute.
            if (byReference) {
                args.add("url", new String[] {
                        "by", "reference"
                }, String.format("file:%s", spec.getPath()));
            }
            // true marks this call as a create, so send reports onCreated.
            call = new AssetSync(connection, "asset.create", args.build(), flags, true, listener);
            call.setTarget("asset:" + store);
        } else {
            RequestArgs args = new RequestArgs();
            // The update addresses the asset by the explicit id when there is one, else by the
            // computed path.
            if (options != null && options.hasId()) {
                args.add("id", options.getId());
            } else {
                args.add("id", "path=" + fullPath);
            }
            if (options != null) {
                String type = options.getType();
                if (TextUtil.hasText(type)) {
                    args.add("type", type);
                }
                if (options.getDescription() != null) {
                    args.add("description", options.getDescription());
                }
                if (options.isPgen() == false) {
                    args.setFlag("pgen", false);
                }
                if (options.isGenCsum() == false) {
                    args.setFlag("gen-csum", false);
                }
                if (options.getAnalyze() != null) {
                    args.add("analyze", options.getAnalyze());
                }
                if (options.hasLicences()) {
                    args.startGroup("licences");
                    for (String licence : (Collection<String>) options.getLicences()) {
                        args.add("licence", licence);
                    }
                    args.endGroup();
                }
                if (options.getArgs() != null) {
                    args.addAll(options.getArgs());
                }
                if (options.getMeta() != null) {
                    // replace-all-meta is sent only when meta is sent.
                    if (options.isReplaceAllMeta()) {
                        args.setFlag("replace-all-meta", true);
                    }
                    args.addXml(options.getMeta());
                }
                if (options.isAllowIncompleteMeta()) {
                    args.add("allow-incomplete-meta", "true");
                }
                if (options.isAllowInvalidMeta()) {
                    args.add("allow-invalid-meta", "true");
                }
            }
            // Unlike the create branch, these arguments do not depend on the link or storeContent
            // state, and the spec type goes only to lctype.
            if (spec.getType() != null) {
                args.add("lctype", spec.getType());
            }
            if (spec.getCompressType() != null) {
                args.add("ctype", spec.getCompressType());
            }
            if (store != null) {
                args.add("store", store);
            }
            if (ext != null) {
                args.add("cext", ext);
            }
            if (options.getComment() != null) {
                args.add("comment", options.getComment());
            }
            if (spec.getExtraApply() != null) {
                spec.getExtraApply().apply(args);
            }
            if (byReference) {
                args.add("url", new String[] {
                        "by", "reference"
                }, String.format("file:%s", spec.getPath()));
            }
            // false marks an update, so send checks the response for a changed version.
            call = new AssetSync(connection, "asset.set", args.build(), flags, false, listener);
            call.setTarget("asset:" + store);
        }
        return call;
    }
}
