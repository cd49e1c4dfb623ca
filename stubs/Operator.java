// A plain stand-in for moka-operator, the server that commands the machines of a moka cluster.
// It is not the operator: it answers only the one request that the library makes of it, the
// hostnames of the messaging applications that hold a messaging component (a topic), from a file
// that maps names to hostnames (name=host[,host...]); an unknown name gets []. Requests without
// the basic-auth credentials MOKA_USERNAME/MOKA_PASSWORD are refused with 401.
// JDK only, no build: java stubs/Operator.java stubs/messaging-applications.properties
import com.sun.net.httpserver.HttpServer;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Operator {

    private static final Pattern PATH =
            Pattern.compile("/api/v0/messaging-component/([^/]+)/messaging-applications");

    public static void main(String[] args) throws Exception {
        Properties hostnames = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            hostnames.load(reader);
        }
        String credentials = System.getenv("MOKA_USERNAME") + ":" + System.getenv("MOKA_PASSWORD");
        String authorization = "Basic "
                + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"moka-operator\"");
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                Matcher matcher = PATH.matcher(exchange.getRequestURI().getRawPath());
                if (!"GET".equals(exchange.getRequestMethod()) || !matcher.matches()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                String name = URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
                String json = Arrays.stream(hostnames.getProperty(name, "").split(","))
                        .map(String::trim)
                        .filter(hostname -> !hostname.isEmpty())
                        .map(hostname -> '"' + hostname + '"')
                        .collect(Collectors.joining(",", "[", "]"));
                byte[] body = json.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
        System.out.println("moka-operator stand-in listening on " + server.getAddress());
    }
}
