package arc.archive;

/**
 * Failures of archive output.
 */
public class ArchiveXmlOutput {

    /**
     * The archive cannot hold an entry of this type.
     */
    public static class ExInvalidType extends Exception {
        public ExInvalidType(String message) {
            super(message);
        }
    }
}
