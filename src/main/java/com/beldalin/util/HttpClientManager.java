/*
 * Wraps a pooled Apache HTTP client to send JSON GET and POST calls and turn the replies into
 * objects. Each request gets JSON and SDK identification headers and runs through
 * executeHttpRequest. That method checks the status and retries I/O failures on fresh unpooled
 * clients. The body is then parsed with Gson or Jackson. A daemon scheduler started in the
 * constructor prunes stale pooled connections until close shuts it and the pool down.
 */
package com.beldalin.util;

import com.beldalin.constants.APError;
import com.beldalin.exception.APException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientManager implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(HttpClientManager.class);
    /**
     * Milliseconds, used for both the connect and the socket timeout, so each is 60 seconds.
     */
    private static final int TIMEOUT = 60000;
    /**
     * Pool caps: at most 10 open connections in all, and at most 5 to any one host route.
     */
    private static final int MAX_TOTAL_CONNECTIONS = 10;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 5;
    /**
     * Set by createHttpClient and shared by the cleanup task and close.
     */
    private PoolingHttpClientConnectionManager connectionManager;

    private ScheduledExecutorService scheduler;

    private final CloseableHttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final Gson gson;
    private final String sdkName = "java-sdk";
    /**
     * Sent on each request as the Ap-Version header.
     */
    private String sdkVersion;

    public HttpClientManager(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        // createHttpClient also fills connectionManager and starts the scheduler as side effects,
        // so this call must stay in the constructor.
        this.httpClient = createHttpClient();
        this.objectMapper = new ObjectMapper();
        // Gson parses response bodies; request bodies are written with objectMapper instead.
        this.gson = new GsonBuilder()
                .serializeNulls()
                .create();
    }

    private CloseableHttpClient createHttpClient() {
        connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(MAX_TOTAL_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT)
                .setSocketTimeout(TIMEOUT)
                .build();

        // Hilo demonio que limpia periódicamente las conexiones expiradas e inactivas
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setName("connection-cleaner");
            // Daemon, so a manager that is never closed does not keep the JVM running.
            t.setDaemon(true);
            return t;
        });

        // Runs at once, then every 10 seconds, dropping expired connections and any idle for over
        // 30 seconds. Exceptions are caught because an uncaught one would cancel all later runs of
        // a fixed-rate task.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    connectionManager.closeExpiredConnections();
                    connectionManager.closeIdleConnections(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                    logger.warn("Connection cleanup task failed", e);
                }
            }
        }, 0, 10, TimeUnit.SECONDS);

        return HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionManager)
                .build();
    }

    private void checkApiWarning(CloseableHttpResponse response) {
        Header warningHeader = response.getFirstHeader("warning");
        if (warningHeader != null) {
            String message = warningHeader.getValue();
            logger.warn(message);
        }
    }

    public <T> T sendGetRequest(URI uri, Class<T> classOfT) throws Exception {
        return sendGetRequestInternal(uri, classOfT);
    }

    public <T> T sendGetRequest(URI uri, Type typeOfT) throws Exception {
        return sendGetRequestInternal(uri, typeOfT);
    }

    /**
     * Dispatch order matters: String.class returns the raw body unparsed, and since every Class is
     * also a Type, the Class test must come before the generic Type test.
     */
    @SuppressWarnings("unchecked")
    private <T> T sendGetRequestInternal(URI uri, Object typeOfT) throws Exception {
        logger.debug("start sendGetRequest: url={}", uri);
        HttpGet get = new HttpGet(uri);
        String body = executeHttpRequest(get);
        logger.debug("finish sendGetRequest: url={} body={}", uri, body);
        if (typeOfT == String.class) return (T) body;
        else if (typeOfT instanceof Class) return gson.fromJson(body, (Class<T>) typeOfT);
        else if (typeOfT instanceof Type) return gson.fromJson(body, (Type) typeOfT);
        else throw new IllegalArgumentException("Unsupported type: " + typeOfT);
    }


    /**
     * The payload is serialized by Jackson, but the reply is parsed by Gson into classOfT.
     */
    public <T> T sendPostRequest(URI uri, Object data, Class<T> classOfT) throws Exception {
        String body = sendPostRequestRaw(uri, data);
        return gson.fromJson(body, classOfT);
    }

    /**
     * Returns the reply as a Jackson tree, for callers without a target class.
     */
    public JsonNode sendPostRequest(URI uri, Object data) throws Exception {
        String body = sendPostRequestRaw(uri, data);
        return objectMapper.readTree(body);
    }

    private String sendPostRequestRaw(URI uri, Object data) throws Exception {
        logger.debug("start sendPostRequest: url={} data={}", uri, data);
        HttpPost post = new HttpPost(uri);
        // Jackson throws here if data cannot be serialized, before any request is sent.
        String jsonPayload = objectMapper.writeValueAsString(data);
        post.setEntity(new StringEntity(jsonPayload, StandardCharsets.UTF_8));
        String body = executeHttpRequest(post);
        logger.debug("finish sendPostRequest: uri={} body={}", uri, body);
        return body;
    }

    public String executeHttpRequest(HttpRequestBase request) throws Exception {
        // Set headers
        request.setHeader("Content-Type", "application/json");
        // setHeader replaces any earlier value, so reusing a request object does not stack
        // duplicate headers.
        request.setHeader("Ap-Version", sdkVersion);
        request.setHeader("Ap-Client", this.sdkName);

        // Up to four tries, the first on the pooled client and then three retries. Example:
        // failures at attempts 0, 1 and 2 each raise attempt; at attempt 3 the check 3 < 3 fails
        // and the IOException is rethrown.
        int maxRetries = 3;
        int attempt = 0;

        while (true) {
            boolean isRetry = attempt > 0;
            if (isRetry) {
                request.setHeader("Connection", "close"); // Evita reutilizar conexión rota
            }

            // Each retry builds a new client that bypasses the pool, so a broken pooled connection
            // is not picked again. Try-with-resources closes the response and releases its
            // connection.
            try (CloseableHttpResponse response = (attempt == 0
                    ? httpClient.execute(request)
                    : createNonPooledHttpClient().execute(request))) {
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // A response without an entity yields an empty string, which then reaches the
                // caller's parser.
                String responseBody = entity != null ? EntityUtils.toString(entity) : "";

                // Any status outside 200 to 299, such as 302 or 404, raises APException carrying
                // the response body.
                if (statusCode < 200 || statusCode >= 300) {
                    throw new APException(APError.UnknownError,
                            "Unexpected response status: " + statusCode + " message: " + responseBody);
                }

                return responseBody;
            } catch (IOException ex) {
                logger.error("HttpRequest failed (attempt: {}) to uri: {} | Exception: {} - {}",
                        attempt + 1,
                        request.getURI(),
                        ex.getClass().getName(),
                        ex.getMessage(),
                        ex);
                if (attempt < maxRetries) {
                    attempt++;
                } else {
                    throw ex;
                }
            }
        }
    }

    private CloseableHttpClient createNonPooledHttpClient() {
        RequestConfig timeoutConfig = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT)
                .setSocketTimeout(TIMEOUT)
                .build();

        return HttpClientBuilder.create()
                .setDefaultRequestConfig(timeoutConfig)
                .disableConnectionState()
                .build();
    }

    /**
     * Stops the cleanup thread first, waiting up to 5 seconds before forcing it, then closes the
     * pool and the client.
     */
    @Override
    public void close() throws Exception {
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }

        if (connectionManager != null) {
            connectionManager.close();
        }

        if (httpClient != null) {
            httpClient.close();
        }
    }
}
