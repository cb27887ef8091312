package asset;

import java.net.ConnectException;

/**
 * A call of one service on the current connection: subclasses name the service, add its
 * arguments and turn the result into their own value.
 */
public abstract class ServiceTask {

    protected abstract Object parseResult(XmlNode node);

    protected abstract void addArgs(ServiceArgs args);

    protected abstract String getServiceName();

    public Object execute() throws ConnectException {
        ServiceArgs args = new ServiceArgs();
        addArgs(args);
        return parseResult(ServerConnection.current().call(getServiceName(), args.build()));
    }
}
