package arc.mf.client;

/**
 * The client's view of server failures.
 */
public class ServerClient {

    /**
     * No connection to send a call over.
     */
    public static class ExNotConnected extends Exception {
        public ExNotConnected() {
            super("Not connected to a server");
        }
    }

    /**
     * An error the server reported for a service call, with the server's error type.
     */
    public static class ExServerError extends RuntimeException {
        private final String type;

        public ExServerError(String service, String type, String message) {
            super(service + ": " + type + ": " + message);
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * True when the throwable, or one of its causes, is a server error of that type.
     */
    public static boolean isException(Throwable t, String type) {
        for (; t != null; t = t.getCause()) {
            if (t instanceof ExServerError && type.equals(((ExServerError) t).getType())) {
                return true;
            }
        }
        return false;
    }
}
