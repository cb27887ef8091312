/*
 * Runs asset.query in pipe mode over the assets matching a where clause. Each match is sent to a
 * named service with optional raw extra arguments, in transactions of 100.
 */
package asset;

public class AssetQueryTask extends PipeTask {
    private String where;
    private String service;
    private String extraArguments;
    private int txnSize;
    private boolean stopOnError;

    public AssetQueryTask(String where, String service, String extraArguments) {
        this.where = where;
        this.service = service;
        this.extraArguments = extraArguments;
        this.txnSize = 100;
        this.stopOnError = false;
    }

    public void setStopOnError(boolean stopOnError) { this.stopOnError = stopOnError; }

    @Override
    protected void addArgs(ServiceArgs args) {
        args.put("where", where);
        args.put("action", "pipe");
        // By default both stop-on-error flags are sent as false, so errors do not stop the pipe.
        // After setStopOnError(true), neither flag is sent.
        if (!stopOnError) {
            args.putBoolean("stoponerror", false);
            args.putBoolean("pstoponerror", false);
        }
        args.put("service", new String[] { "name", service });
        if (extraArguments != null) {
            // Extra arguments are written raw after the service name and before end(), so they
            // must already be in the request's argument syntax.
            args.putRaw(extraArguments);
        }
        args.end();
        args.put("txn-size", txnSize);
    }

    @Override
    protected String getServiceName() { return "asset.query"; }
}
