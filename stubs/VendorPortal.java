// Stand-in for the vendor portal server, which can't be had here: a small working replacement of
// the four endpoints the app calls, on 127.0.0.1 only. Run: java stubs/VendorPortal.java PORT DIR
// POST heartbeat replies DIR/settings.json and GET whitelist DIR/whitelist.json, as they are on
// disk at that moment; POST log_upload and POST register_fcm_token append what they received to
// DIR/received.log. A request without a bearer token gets 401.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class VendorPortal {
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(1);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = new byte[0];
            int status = 200;
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) status = 401;
            else if (call.equals("POST heartbeat")) reply = Files.readAllBytes(dir.resolve("settings.json"));
            else if (call.equals("GET whitelist")) reply = Files.readAllBytes(dir.resolve("whitelist.json"));
            else if (call.equals("POST log_upload") || call.equals("POST register_fcm_token"))
                Files.writeString(dir.resolve("received.log"), call + " (" + auth + ")\n" + body + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            else status = 404;
            System.out.println(call + " -> " + status);
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("vendor portal stand-in on http://127.0.0.1:" + args[0] + "/, data in " + dir);
    }
}
