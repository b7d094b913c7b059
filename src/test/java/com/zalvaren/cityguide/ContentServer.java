/*
 * Serves files over HTTP from a private copy of target/content-server, so a test may add or change
 * files under root. The constructor copies the tree, binds to the host and port of the serverUrl
 * string resource and starts answering at once; stop ends it. A test holding hold stops every
 * answer between its headers and its body.
 */
package com.zalvaren.cityguide;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

/**
 * Serves a copy of the content server replacement's tree (stubs/content-server/build.py writes it
 * into target/content-server during the build) on loopback at the app's serverUrl, so a test may
 * change the copy.
 */
public class ContentServer {

    public final File root;
    /** While a test holds it, each answer stops after its headers, e.g. to see a download under way. */
    public final ReentrantLock hold = new ReentrantLock();
    private final HttpServer server;

    public ContentServer(Context context) throws IOException {
        root = Files.createTempDirectory("content-server").toFile();
        Path source = Paths.get("target/content-server");
        // Files.walk lists a folder before its contents, so each folder exists before its files
        // are copied into it.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = root.toPath().resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        URI serverUrl = URI.create(context.getString(R.string.serverUrl));
        server = HttpServer.create(new InetSocketAddress(serverUrl.getHost(), serverUrl.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath());
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                // A length of -1 means no body, for a missing or an empty file; 0 would mean a
                // chunked body.
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
                // Waits here, with the headers already sent, until the test releases hold.
                hold.lock();
                hold.unlock();
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        // A thread per request keeps the server accepting while answers wait on hold.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        // Releases the stopping thread's hold so that waiting answers can finish before the server
        // closes.
        if (hold.isHeldByCurrentThread()) {
            hold.unlock();
        }
        server.stop(0);
    }
}
