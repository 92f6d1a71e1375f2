package examplehost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Each test starts its own host, and the host is stopped after each test.
 */
class ExampleHostTest {
    private ExampleHost host;

    /**
     * Returns only the status code. A new client per call keeps no cookies, and the Basic header
     * is sent only when a user is given.
     */
    static int get(String url, String user, String password) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    @Test
    void startsTheAddOnForAProductAndAnswersOverHttp() throws Exception {
        host = new ExampleHost("confluence");
        host.start(0);
        assertNotNull(host.getContext().getBean("removeSamlWrapperService"));
        assertEquals(404, get(host.getBaseUrl() + "/plugins/servlet/nothing", "admin", "admin"));
        // The same unknown path gives 401 here, so the credentials are checked before the path is
        // resolved.
        assertEquals(401, get(host.getBaseUrl() + "/plugins/servlet/nothing", "admin", "wrong"));
    }
}
