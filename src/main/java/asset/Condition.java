package asset;

public interface Condition {

    /**
     * Shared stateless instances; reuse them instead of creating new ones.
     */
    Condition ALWAYS = new AlwaysCondition();
    Condition NEVER = new NeverCondition();

    /**
     * Test whether this condition is currently true.
     * 
     * @return true if the condition holds.
     */
    boolean test();
}
