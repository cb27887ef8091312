package arc.exception;

import java.net.ConnectException;

/**
 * A failure that may pass, such as a server that does not answer: the work can be tried again.
 */
public class TransientFailure extends Exception {
    public TransientFailure(ConnectException cause) {
        super(cause.getMessage(), cause);
    }
}
