/*
 * Holds one process-wide OkHttpClient, built once at class load. It uses a 15-second connect
 * timeout and a 30-second read timeout, and follows redirects, including between HTTP and HTTPS.
 */
package app.download;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class NetworkConfig {
    public static final OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.connectTimeout(15L, timeUnit);
        builder.readTimeout(30L, timeUnit);
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        client = new OkHttpClient(builder);
    }
}
