package asset;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Runs the stand-in asset server from stubs/ as a child process on a free loopback port, seeded
 * from src/test/resources/seed.txt, and points the library's settings and current connection at
 * it.
 */
class StandIn {
    static Process process;
    static int port;

    /**
     * Starts the server once per test run.
     */
    static synchronized ServerConnection connect() throws Exception {
        if (process == null || !process.isAlive()) {
            start(0);
        }
        return ServerConnection.current();
    }

    static synchronized void start(int onPort) throws Exception {
        String java = ProcessHandle.current().info().command().orElse("java");
        process = new ProcessBuilder(java, "stubs/AssetServer.java", String.valueOf(onPort),
                new File("src/test/resources/seed.txt").getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("AssetServer listening on ")) {
            throw new IllegalStateException("Stand-in did not start: " + line);
        }
        Thread drain = new Thread(() -> out.lines().forEach(System.err::println));
        drain.setDaemon(true);
        drain.start();
        port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1).trim());
        System.setProperty("server.port", String.valueOf(port));
        ServerConnection.setCurrent(new ServerConnection("localhost", port));
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    static synchronized void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
