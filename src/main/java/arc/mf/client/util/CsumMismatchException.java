package arc.mf.client.util;

/**
 * The checksum the server holds for content differs from the local one.
 */
public class CsumMismatchException extends Exception {
    public CsumMismatchException(String message) {
        super(message);
    }
}
