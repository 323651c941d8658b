/*
 * Runs a small HTTP server for the reader tests and builds the HTML pages it hands out. A test
 * registers a page with serve() and gets back the full URL to open. Requests are answered by
 * looking up the path in a shared map, so pages can be added or replaced while the server runs,
 * and stop() ends it.
 */
package com.mirero.eyesfreereader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves the tests' web pages over http on the loopback interface; other paths answer 404. */
final class PageServer {
    private final HttpServer mServer;
    /**
     * Keyed by request path. It is concurrent because the server's handler threads read it while
     * the test thread writes.
     */
    private final Map<String, String> mPages = new ConcurrentHashMap<>();

    PageServer() throws IOException {
        // Port 0 lets the system pick a free port, read back later by url(). A backlog of 0 takes
        // the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            // Only the path is matched, so a query string is ignored.
            String page = mPages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // An empty body, as for every 404, is sent with length -1, which HttpServer takes as
            // no body at all.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    String serve(String path, String html) {
        mPages.put(path, html);
        return url(path);
    }

    String url(String path) {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":"
                + mServer.getAddress().getPort() + path;
    }

    void stop() {
        mServer.stop(0);
    }

    /** A page whose article element holds the given paragraphs. */
    static String article(String title, int paragraphs) {
        // The nav menu and footer sit outside the article element, around the heading and
        // paragraphs.
        StringBuilder html = new StringBuilder("<html><head><title>" + title + "</title></head><body>"
                + "<nav class=\"menu\"><a href=\"/\">Home</a> <a href=\"/news\">News</a></nav>"
                + "<article><h1>" + title + "</h1>");
        for (int i = 1; i <= paragraphs; i++) {
            html.append("<p>").append(paragraph(title + " paragraph " + i)).append("</p>");
        }
        return html.append("</article><footer class=\"footer\">Share this page</footer></body></html>").toString();
    }

    /** A sentence of about 150 characters that starts with the given words. */
    static String paragraph(String start) {
        StringBuilder text = new StringBuilder(start);
        // Pads with " runs on" until at least 140 characters, then ends with " to its end.". A
        // 24-character start such as "Quiet Rivers paragraph 1" takes 15 pads to reach 144 and
        // ends at 156.
        while (text.length() < 140) {
            text.append(" runs on");
        }
        return text.append(" to its end.").toString();
    }
}
