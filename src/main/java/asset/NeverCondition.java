package asset;

/**
 * A condition that is never true.
 */
class NeverCondition implements Condition {

    @Override
    public boolean test() {
        return false;
    }

}
