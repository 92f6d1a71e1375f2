package de.priritor.commons.net;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small HTTP client on OkHttp. It never throws: HTTP errors are a {@link ResponseWrapper} with their status code, and
 * a request that could not be sent or answered (bad URL, no connection, timeout) is a non-success ResponseWrapper
 * that holds the exception.
 */
public class HTTPWrapper {

    private static final Logger logger = LoggerFactory.getLogger(HTTPWrapper.class);

    /**
     * Seconds
     */
    private static final int DEFAULT_TIMEOUT = 20;

    /**
     * All wrappers share its connection pool and threads.
     */
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

    private final OkHttpClient client;

    public HTTPWrapper() {
        this(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, HttpLoggingInterceptor.Level.NONE);
    }

    /**
     * @param connectTimeout seconds
     * @param readTimeout seconds
     * @param logLevel how much of each request and response is logged; the Authorization header is never logged
     */
    public HTTPWrapper(int connectTimeout, int readTimeout, HttpLoggingInterceptor.Level logLevel) {
        // newBuilder shares the base client's connection pool and dispatcher, so per-wrapper
        // timeouts start no new pools or threads.
        OkHttpClient.Builder builder = BASE_CLIENT.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS);
        // Null counts as NONE; no interceptor is added then, so nothing is buffered for logging.
        if (logLevel != null && logLevel != HttpLoggingInterceptor.Level.NONE) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(logger::info);
            loggingInterceptor.setLevel(logLevel);
            // Keeps bearer tokens and basic credentials out of the info log at every level.
            loggingInterceptor.redactHeader("Authorization");
            builder.addInterceptor(loggingInterceptor);
        }
        this.client = builder.build();
    }

    @Nonnull
    public ResponseWrapper get(@Nonnull String url) {
        return get(url, Collections.emptyMap());
    }

    @Nonnull
    public ResponseWrapper get(@Nonnull HttpUrl url) {
        return get(url, Collections.emptyMap());
    }

    @Nonnull
    public ResponseWrapper get(@Nonnull String url, @Nonnull Map<String, String> headers) {
        final Request.Builder request;
        try {
            // url(String) throws IllegalArgumentException for a malformed URL; it becomes a failed
            // wrapper so this method does not throw.
            request = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            return new ResponseWrapper(e);
        }
        return execute(request, headers);
    }

    @Nonnull
    public ResponseWrapper get(@Nonnull HttpUrl url, @Nonnull Map<String, String> headers) {
        // An HttpUrl is already parsed, so there is no URL to reject here.
        return execute(new Request.Builder().url(url), headers);
    }

    /**
     * POSTs the fields as application/x-www-form-urlencoded; names and values are written as strings, a null value as
     * "".
     */
    @Nonnull
    public ResponseWrapper postAsForm(@Nonnull String url, @Nonnull Map<?, ?> fields) {
        final FormBody.Builder form = new FormBody.Builder();
        // Names go through String.valueOf too, so a null name is sent as "null", while a null
        // value is sent as "".
        fields.forEach((name, value) -> form.add(String.valueOf(name), value == null ? "" : String.valueOf(value)));
        final Request.Builder request;
        try {
            request = new Request.Builder().url(url).post(form.build());
        } catch (IllegalArgumentException e) {
            return new ResponseWrapper(e);
        }
        return execute(request, Collections.emptyMap());
    }

    private ResponseWrapper execute(Request.Builder request, Map<String, String> headers) {
        // header() replaces an earlier value of the same name, so each map entry is sent once.
        headers.forEach(request::header);
        // Closing the response gives its connection back to the pool; the body is read in full
        // before that.
        try (Response response = client.newCall(request.build()).execute()) {
            return new ResponseWrapper(response.code(), response.message(),
                    response.body() == null ? null : response.body().string(), response.headers());
        } catch (IOException | IllegalArgumentException e) {
            // Debug only, because the failure reaches the caller inside the wrapper.
            logger.debug("HTTP request failed", e);
            return new ResponseWrapper(e);
        }
    }
}
