package asset;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Computes the checksum of a local file the way the server does: CRC32.
 */
public class Hasher {
    private String path;

    public Hasher(String path) {
        this.path = path;
    }

    /**
     * The checksum of the first length bytes of the file.
     */
    public long hash(long length) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(path)) {
            long remaining = length;
            int n;
            while (remaining > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
                crc.update(buffer, 0, n);
                remaining -= n;
            }
        }
        return crc.getValue();
    }
}
