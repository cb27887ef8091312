/*
 * Imports the folder named by the first argument into the namespace "imports". It uses a
 * file-system compiler with one profile, whose single construct has no pattern and so accepts
 * every file. It then walks the namespace tree depth first from the root. For each namespace,
 * print writes one line with its markers and collects all its children by loading pages until the
 * total reported by the page callback is reached. Only then does it recurse, so each child appears
 * below its parent, indented two spaces deeper.
 */
import arc.file.matching.FileSystemCompiler;

import asset.AssetNamespace;
import asset.AssetOptions;
import asset.AssetSource;
import asset.NamespaceDescriptor;
import asset.PageCallback;
import asset.Profile;
import asset.ResolvedNamespace;
import asset.ServerAssetStore;
import asset.ServerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports a folder into the asset server under the namespace "imports", then prints the namespace
 * tree from the root, a page at a time, with each namespace's status icons.
 */
public class ImportAndBrowse {
    static final int PAGE_SIZE = 10;

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]).getAbsoluteFile();
        Profile profile = new Profile("default");
        profile.addConstruct(new AssetSource("files", null));
        FileSystemCompiler compiler = new FileSystemCompiler(folder, true, profile, 1, false);
        compiler.setQuietPeriod(0);
        AssetOptions options = new AssetOptions();
        options.setNamespace("imports");
        compiler.compileRoot(new ServerAssetStore(ServerConnection.current(), options, null), false, false);
        System.out.println("Imported " + compiler.getCompletedCount() + " files from " + folder);

        print(new ResolvedNamespace(NamespaceDescriptor.ROOT, false, null), "");
    }

    static void print(AssetNamespace node, String indent) {
        NamespaceDescriptor d = node.getDescriptor();
        System.out.println(indent + node.getName()
                + (node.getIcon() == AssetNamespace.FOLDER_MODEL_ICON ? " (model)" : "")
                + (d.getAccessControlFuzzy().yes() ? " [lock]" : "")
                + (d.isRestrictedVisibility() ? " [eye-slash]" : "")
                + (d.hasScheduledEvents() ? " [clock]" : ""));
        List children = new ArrayList();
        // A one-element array lets the lambda write the total it reports.
        long[] count = { 0 };
        PageCallback page = (start, size, total, items) -> {
            count[0] = total;
            children.addAll(items);
        };
        // The first page is always loaded because the total is unknown until the callback sets
        // count[0]. For example, a total of 23 loads pages at 0, 10 and 20, while a total of 0
        // stops after the first call.
        for (long start = 0; start == 0 || start < count[0]; start += PAGE_SIZE) {
            node.loadPage(start, PAGE_SIZE, page);
        }
        for (Object child : children) {
            print((AssetNamespace) child, indent + "  ");
        }
    }
}
