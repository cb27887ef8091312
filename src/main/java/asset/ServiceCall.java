package asset;

import arc.mf.client.ServerClient;

import java.io.IOException;
import java.util.List;

/**
 * A service call prepared for sending. Flag 1 sends the request context's content with it.
 */
public class ServiceCall {
    public static final int CONTENT = 1;

    private ServerConnection connection;
    private String service;
    private String xml;
    private int flags;
    private String target;

    public ServiceCall(ServerConnection connection, String service, String xml, int flags) throws ServerClient.ExNotConnected {
        if (connection == null) {
            throw new ServerClient.ExNotConnected();
        }
        this.connection = connection;
        this.service = service;
        this.xml = xml;
        this.flags = flags;
    }

    /**
     * Records what the call is aimed at, such as the store an asset goes to.
     */
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Sends the call, adds the result to results when given, and returns it.
     */
    public XmlNode send(List results, RequestContext context) throws IOException {
        XmlNode result = connection.call(service, xml, (flags & CONTENT) != 0 ? context : null);
        if (results != null) {
            results.add(result);
        }
        return result;
    }
}
