package asset;

/**
 * Query result for remote content state.
 * Uses checksum and length metadata for accurate checking
 */
class ContentState {
    private boolean found;
    private boolean link;
    private long checksum;
    private long length;

    public ContentState(boolean found) {
        this.found = found;
    }

    public ContentState(boolean found, boolean link) {
        this.found = found;
        this.link = link;
    }

    /**
     * Stores checksum and length for update decision making.
     */
    public ContentState(long checksum, long length) {
        this.found = true;
        this.checksum = checksum;
        this.length = length;
    }

    public boolean isFound() {
        return found;
    }

    public long getChecksum() {
        return checksum;
    }

    public long getLength() {
        return length;
    }
}
