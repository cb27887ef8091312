package asset;

/**
 * A condition that always returns true.
 */
class AlwaysCondition implements Condition {

    @Override
    public boolean test() {
        return true;
    }

}
