package app.download;

import java.util.concurrent.TimeUnit;

import app.http.HttpClient;
import app.http.HttpClientBuilder;

public abstract class NetworkConfig {
    /**
     * One shared client with 15 s connect and 30 s read timeouts that follows redirects, including
     * across HTTP and HTTPS.
     */
    public static final HttpClient client;

    static {
        HttpClientBuilder builder = new HttpClientBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.connectTimeout(15L);
        builder.readTimeout(30L);
        builder.followRedirects = true;
        builder.followSslRedirects = true;
        client = new HttpClient(builder);
    }
}
