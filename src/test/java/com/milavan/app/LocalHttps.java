package com.milavan.app;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A file server on this machine over https, with a certificate for localhost that this process
 * trusts: /NAME answers "content of NAME" as an attachment named NAME; /missing answers 404.
 */
final class LocalHttps implements AutoCloseable {
    final HttpsServer server;
    /**
     * One entry per request, in arrival order, or null when a request sent no Cookie header.
     */
    final List<String> cookies = new ArrayList<>();

    LocalHttps() throws Exception {
        char[] password = "localhost".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = LocalHttps.class.getResourceAsStream("/localhost.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Process-wide: every later HttpsURLConnection that keeps the default factory uses this
        // context, not only those aimed at this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Port 0 takes any free port, which url reads back. A backlog of 0 means the system
        // default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // A path of /a.txt gives the name a.txt. getPath decodes escapes, so %20 arrives as a
            // space.
            String name = exchange.getRequestURI().getPath().substring(1);
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = ("content of " + name).getBytes();
            if (name.equals("missing")) {
                // A length of -1 sends no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
                // The exact body length is declared: for /a.txt the body "content of a.txt" is 16
                // bytes.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Ends the exchange on both branches. The 404 branch never opens the body stream, so
            // it relies on this close.
            exchange.close();
        });
        server.start();
    }

    String url(String name) {
        // Addresses the server as localhost, the name its certificate is for, although it binds
        // 127.0.0.1.
        return "https://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
