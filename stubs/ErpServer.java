// Stand-in for the shop's web ERP, which can't be had here: a small working server on the JDK's own HTTP server
// that serves, from the files of one folder, only what the app calls. A file's id is its name without its extension.
//   GET /erp/                   an HTML page with one link /erp/Shopping/download/<id> per file
//   GET /erp/api/download/<id>  {"file_url", "status", "message"}: 200 and the file's URL, or 404 when no file has that id
//   GET /erp/files/<name>       the file's bytes
// Run: java stubs/ErpServer.java PORT DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;

public class ErpServer
{
    public static void main(String[] args) throws IOException
    {
        File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/erp/", exchange -> {
            try (exchange) {
                handle(exchange, dir);
            }
        });
        server.start();
        System.out.println("ERP stub: http://127.0.0.1:" + args[0] + "/erp/ serves " + dir.getAbsolutePath());
    }

    private static void handle(HttpExchange exchange, File dir) throws IOException
    {
        String path = exchange.getRequestURI().getPath().substring("/erp/".length());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/erp/";
        File[] files = dir.listFiles(File::isFile);
        if (path.isEmpty()) {
            StringBuilder page = new StringBuilder("<html><body>\n");
            for (File file : files) {
                page.append("<p><a href=\"").append(base).append("Shopping/download/").append(id(file)).append("\">")
                    .append(file.getName()).append("</a></p>\n");
            }
            send(exchange, 200, "text/html", page.append("</body></html>\n").toString());
        } else if (path.startsWith("api/download/")) {
            String id = path.substring("api/download/".length());
            Optional<File> file = Arrays.stream(files).filter(f -> id(f).equals(id)).findFirst();
            send(exchange, 200, "application/json", file.isPresent()
                ? json(base + "files/" + file.get().getName(), 200, "OK")
                : json("", 404, "No file with id " + id));
        } else {
            Optional<File> file = Arrays.stream(files).filter(f -> path.equals("files/" + f.getName())).findFirst();
            if (file.isPresent()) {
                exchange.sendResponseHeaders(200, file.get().length());
                Files.copy(file.get().toPath(), exchange.getResponseBody());
            } else {
                send(exchange, 404, "text/plain", "Not found\n");
            }
        }
    }

    private static String id(File file)
    {
        String name = file.getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private static String json(String fileUrl, int status, String message)
    {
        return "{\"file_url\":" + quote(fileUrl) + ",\"status\":" + status + ",\"message\":" + quote(message) + "}";
    }

    private static String quote(String text)
    {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
