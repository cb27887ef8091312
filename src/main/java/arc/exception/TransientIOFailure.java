package arc.exception;

import java.io.IOException;

/**
 * An I/O failure that may pass, such as a connection lost while content was sent.
 */
public class TransientIOFailure extends IOException {
    public TransientIOFailure(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
