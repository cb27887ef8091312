package asset;

import arc.file.matching.FileSystemCompiler;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of constructs, with named profiles below it.
 */
public class Profile {
    private String name;
    private Profile parent;
    private List constructs = new ArrayList();
    private List profiles = new ArrayList();

    public Profile(String name) {
        this.name = name;
    }

    public void addConstruct(AssetSource construct) {
        constructs.add(construct);
    }

    public void addProfile(Profile profile) {
        profile.parent = this;
        profiles.add(profile);
    }

    public Profile rootProfile() {
        return parent == null ? this : parent.rootProfile();
    }

    /**
     * The profile of that name below this one, searched depth first, or null.
     */
    public Profile findProfile(String profileName) {
        for (Profile profile : (List<Profile>) profiles) {
            Profile found = profile.name.equals(profileName) ? profile : profile.findProfile(profileName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public AssetSource findConstruct(String constructName) {
        for (AssetSource construct : (List<AssetSource>) constructs) {
            if (construct.getName().equals(constructName)) {
                return construct;
            }
        }
        return null;
    }

    /**
     * The first construct that accepts the walker's current entry, or null.
     */
    public AssetSource match(FileSystemCompiler compiler, FileWalker walker) {
        for (AssetSource construct : (List<AssetSource>) constructs) {
            if (construct.accepts(compiler, walker.current())) {
                return construct;
            }
        }
        return null;
    }
}
