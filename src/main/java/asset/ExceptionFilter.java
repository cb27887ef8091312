package asset;

/**
 * Decides whether a failure of a call can be ignored.
 */
public interface ExceptionFilter {
    boolean isIgnorable(String service, String node, String textValue, int depth, Throwable thrown);
}
