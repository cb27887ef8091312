/*
 * Loads client.properties from the class path once, on the first getInstance call. Each lookup is
 * answered from a system property of that name, falling back to the file's value.
 */
package asset;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The client's settings: client.properties on the class path, each overridden by a system
 * property of the same name.
 */
public class ClientSettings {
    private static ClientSettings instance;

    private Properties properties = new Properties();

    private ClientSettings() {
        try (InputStream in = ClientSettings.class.getResourceAsStream("/client.properties")) {
            // With no such resource the settings stay empty, so only system properties answer.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static synchronized ClientSettings getInstance() {
        if (instance == null) {
            instance = new ClientSettings();
        }
        return instance;
    }

    public String getString(String name) {
        // Null when neither a system property nor the file has the name.
        return System.getProperty(name, properties.getProperty(name));
    }
}
