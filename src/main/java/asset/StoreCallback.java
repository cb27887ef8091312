package asset;

import java.io.File;
import java.io.IOException;

/**
 * The content of one import, and what happens once the server has stored it.
 */
public abstract class StoreCallback extends RequestContext {

    protected StoreCallback(File file) {
        super(file);
    }

    public abstract void stored() throws IOException;
}
