/*
 * Serves a local folder of jars over HTTP using the port and folder given to main: one handler
 * splits each path under /server-mods/ into slug and file name, rebuilds the feed on every request
 * from the jars currently in the folder, and answers any other path with 404.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the plugin's update host, which cannot be reached here. For each folder
 * <folder>/<slug> it serves the RSS 2.0 feed /server-mods/<slug>/files.rss listing the jars in it,
 * newest first (each item's title the file name less .jar, its enclosure that jar and its size),
 * and each jar's bytes at /server-mods/<slug>/<name>.jar.
 */
public final class UpdateHost {
    private UpdateHost() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Update host on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the host on 127.0.0.1 (port 0 picks a free one). */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/server-mods/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().substring("/server-mods/".length()).split("/");
            File file = new File(new File(folder, path[0]), path.length > 1 ? path[1] : "");
            if (path.length == 2 && path[1].equals("files.rss")) {
                send(exchange, feed(file.getParentFile(), path[0], "http://" + exchange.getRequestHeaders().getFirst("Host")));
            } else if (path.length == 2 && path[1].endsWith(".jar") && file.isFile()) {
                send(exchange, Files.readAllBytes(file.toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static byte[] feed(File slugFolder, String slug, String base) {
        File[] jars = slugFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        jars = jars == null ? new File[0] : jars;
        Arrays.sort(jars, Comparator.comparingLong(File::lastModified).reversed());
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
                .append(slug).append("</title>\n");
        for (File jar : jars) {
            rss.append("<item><title>").append(jar.getName().replaceFirst("\\.jar$", ""))
                    .append("</title><enclosure url=\"").append(base).append("/server-mods/").append(slug).append('/')
                    .append(jar.getName()).append("\" length=\"").append(jar.length())
                    .append("\" type=\"application/java-archive\"/></item>\n");
        }
        return rss.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
