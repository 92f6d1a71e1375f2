package examplehost;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * For the tests of the login flows: a java.net.http client that keeps cookies, follows redirects and submits the
 * auto-posted forms of the pages, as a browser does.
 */
public final class Browser {

    /** A page's form: where it posts to, and its hidden fields. */
    public static final class Form {
        public final String action;
        public final Map<String, String> fields = new LinkedHashMap<>();

        Form(String action) {
            this.action = action;
        }
    }

    /**
     * Accepting all cookies lets the session cookies set during a login flow be sent on later
     * requests. NORMAL follows every redirect except HTTPS to HTTP.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    public HttpResponse<String> get(String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> post(Form form) throws Exception {
        // The fields are a LinkedHashMap, so they are sent in the order they appear on the page.
        String body = form.fields.entrySet().stream()
                .map(field -> URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return client.send(HttpRequest.newBuilder(URI.create(form.action)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The auto-submitting form of a page. */
    public static Form form(HttpResponse<String> page) {
        // Matches only this exact markup: the attributes in this order, in double quotes. Any
        // other form fails the assertion, which reports the status and body. Only the first match
        // is used.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page.body());
        assertTrue(action.find(), () -> page.statusCode() + " " + page.body());
        Form form = new Form(unescape(action.group(1)));
        // Searches the whole body, not just the form. A hidden input needs name before value, and
        // a repeated name keeps its last value.
        Matcher field = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page.body());
        while (field.find()) {
            form.fields.put(field.group(1), unescape(field.group(2)));
        }
        return form;
    }

    /**
     * "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and is not decoded a second time into
     * "<". Only these entities are handled.
     */
    private static String unescape(String html) {
        return html.replace("&#43;", "+").replace("&#61;", "=").replace("&#47;", "/").replace("&#58;", ":").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
