package asset;

/**
 * A task that pipes each selected item into another service. Its result lists the items piped
 * (id) and those that failed (failed).
 */
public abstract class PipeTask extends ServiceTask {

    @Override
    protected XmlNode parseResult(XmlNode node) {
        return node;
    }
}
