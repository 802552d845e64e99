// Stand-in for the host's web console, on the JDK's HTTP server: "/" is the menu with the texts
// of the registered items' keys, and each page is served at "/<page id>".
package com.garnolor.dqc.web.console;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.IPageHandler;
import com.garnolor.dqc.web.page.elements.Container;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebConsole implements IWebConsole {
    private final HttpServer server;
    private final Map<String, IPageHandler> pages = new ConcurrentHashMap<>();
    private final List<String[]> menu = new CopyOnWriteArrayList<>();
    private final IMessageResources msg = PluginConfiguration.getInstance().getMessageResources();

    public WebConsole(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void registerPageHandler(String pageId, IPageHandler handler) {
        pages.put(pageId, handler);
    }

    public void registerMenuItem(String categoryKey, String itemKey, String pageId) {
        menu.add(new String[] {categoryKey, itemKey, pageId});
    }

    private void handle(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring(1);
        StringBuilder html = new StringBuilder("<html><body>\n");
        int status = 200;
        if (id.isEmpty()) {
            html.append("<h1>Web console</h1>\n<ul>\n");
            for (String[] item : menu) {
                html.append("<li>").append(msg.getMessage(item[0], null)).append(": <a href=\"/").append(item[2])
                        .append("\">").append(msg.getMessage(item[1], null)).append("</a></li>\n");
            }
            html.append("</ul>\n");
        } else if (pages.containsKey(id)) {
            Container c = new Container();
            pages.get(id).doGet(new IWebRequest() {
            }, c, msg);
            c.render(html);
        } else {
            status = 404;
            html.append("<p>No such page.</p>\n");
        }
        byte[] body = html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
