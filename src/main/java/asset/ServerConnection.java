package asset;

import arc.mf.client.ServerClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * A connection to the asset server. Each call opens its own socket: the request is the service
 * name, the arguments XML and optional content; the reply is the result XML or the server's error.
 * Code that is not handed a connection uses the current one, which is made from the settings
 * server.host and server.port unless the caller sets another.
 */
public class ServerConnection {
    private static ServerConnection current;

    private String host;
    private int port;
    private long lastEventId;

    public ServerConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static synchronized ServerConnection current() {
        if (current == null) {
            ClientSettings settings = ClientSettings.getInstance();
            current = new ServerConnection(settings.getString("server.host"), Integer.parseInt(settings.getString("server.port")));
        }
        return current;
    }

    public static synchronized void setCurrent(ServerConnection connection) {
        current = connection;
    }

    /**
     * The locale dates are shown and read in for this session.
     */
    public static Locale locale() {
        return Locale.getDefault();
    }

    public RequestArgs newArgs() {
        return new RequestArgs();
    }

    public XmlNode call(String service, String args) throws ConnectException {
        return call(service, args, null);
    }

    /**
     * Sends the call with the content, if any, and returns the result element. A refused
     * connection is a ConnectException; an error the server reports is thrown as
     * ServerClient.ExServerError with the server's error type.
     */
    public XmlNode call(String service, String args, RequestContext content) throws ConnectException {
        try (Socket socket = new Socket(host, port)) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeUTF(service);
            byte[] bytes = args.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
            if (content == null) {
                out.writeLong(-1);
            } else {
                out.writeLong(content.length());
                content.write(out);
            }
            out.flush();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            boolean ok = in.readBoolean();
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            XmlNode result = XmlNode.parse(new String(reply, StandardCharsets.UTF_8));
            if (!ok) {
                throw new ServerClient.ExServerError(service, result.attribute("type"), result.value());
            }
            return result;
        } catch (ConnectException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Fetches the events recorded since the last one seen, parses each with the parser registered
     * for its type and hands it to the subscribed nodes.
     *
     * @return the number of events fetched
     */
    public int pollEvents() throws ConnectException {
        List events = call("event.list", "<after>" + lastEventId + "</after>").getChildren();
        for (XmlNode xml : (List<XmlNode>) events) {
            lastEventId = Math.max(lastEventId, xml.getLong("@id"));
            String type = xml.getString("@type");
            EventParser parser = EventFactoryRegistry.lookup(type);
            ServerEvent event = parser == null ? null : parser.parse(type, xml);
            if (event != null) {
                NodeQueries.dispatch(event);
            }
        }
        return events.size();
    }
}
