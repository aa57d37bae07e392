package stubs;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the Confluence stand-in on the sample data, on a free port, for a test class.
 */
public abstract class StandInTest {

    protected static ConfluenceServer server;

    @BeforeAll
    static void startServer() throws IOException {
        server = new ConfluenceServer(0, new File("stubs/confluence.json"), "");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * stubs/confluence.properties pointed at the stand-in, then the given name, value pairs.
     */
    protected static Properties properties(String... overrides) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new FileReader("stubs/confluence.properties")) {
            properties.load(reader);
        }
        properties.setProperty("f.confluencePort", String.valueOf(server.getPort()));
        for (int i = 0; i < overrides.length; i += 2) {
            properties.setProperty(overrides[i], overrides[i + 1]);
        }
        return properties;
    }
}
