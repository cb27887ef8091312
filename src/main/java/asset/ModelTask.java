package asset;

/**
 * Receives the model of an asset once it has loaded; null when there is none.
 */
public abstract class ModelTask implements ResultCallback {
    private Object model;

    @Override
    public void onResult(Object obj) {
        this.model = obj;
    }

    public Object getModel() { return model; }
}
