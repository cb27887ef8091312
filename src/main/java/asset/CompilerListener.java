/*
 * Receives callbacks from the file-system compiler about each file it handles: queueing, start,
 * progress, skip, completion, error and retry. Each callback is keyed by construct and path, and a
 * separate callback reports bytes transferred.
 */
package asset;

/**
 * Told what the file-system compiler does with each file.
 */
public interface CompilerListener {
    void fileQueued(AssetSource construct, String path);

    void fileStarted(AssetSource construct, String path, long size);

    void fileProgress(AssetSource construct, String path, long size);

    void fileSkipped(AssetSource construct, String path, long size);

    void fileDone(AssetSource construct, String path, long size);

    void fileFinished(AssetSource construct, String path, long size);

    void fileError(AssetSource construct, String path, Throwable thrown);

    void fileRetry(AssetSource construct, String path);

    void bytesTransferred(long bytes);
}
