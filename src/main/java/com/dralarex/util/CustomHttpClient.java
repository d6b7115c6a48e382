package com.dralarex.util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The app's one HttpClient. Its pooled connection manager lets several AsyncTasks use it at once.
 * It speaks plain HTTP, as R.string.host does: the TLS socket factory of this HttpClient can't
 * start beside the older org.apache.http.conn.ssl classes of the Android platform.
 */
public class CustomHttpClient {
	public static final int CONNECTION_TIMEOUT = 20000; // 20 seconds
	public static final int SOCKET_TIMEOUT = 60000; // 1 minute

	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(CONNECTION_TIMEOUT)
					.setSocketTimeout(SOCKET_TIMEOUT)
					.build();
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.build());
			httpClient = HttpClients.custom()
					.setConnectionManager(manager)
					.setDefaultRequestConfig(config)
					.build();
		}
		return httpClient;
	}
}
