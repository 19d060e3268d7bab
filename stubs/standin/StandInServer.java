// Plain stand-in for the host programs the suite drives (the server under test and the wiki host), which this machine lacks.
// It holds none of their logic: it logs each request and answers it with an error that names it as a stand-in.
// A licence is always refused. Start: java -cp target/classes standin.StandInServer [port] [context] [log file]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;

public class StandInServer
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2990;
        String context = args.length > 1 ? args[1] : "/jira";
        PrintWriter log = new PrintWriter(new FileWriter(args.length > 2 ? args[2] : "target/standin-" + port + ".log", true), true);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", exchange -> answer(exchange, context, log));
        server.start();
        System.out.println("Stand-in listening on http://localhost:" + port + context);
    }

    private static void answer(HttpExchange exchange, String context, PrintWriter log) throws IOException
    {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String line = request + (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : "");
        log.println(LocalTime.now() + " " + line);
        System.out.println(line);
        boolean licence = exchange.getRequestURI().getPath().toLowerCase().contains("licen");
        String message = licence
                ? "stand-in for " + context + ": licence refused"
                : "stand-in for " + context + ": no server here to answer " + request;
        byte[] answer = ("{\"errorMessages\":[\"" + message.replace("\"", "'") + "\"],\"standIn\":true}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(licence ? 403 : 503, answer.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(answer);
        }
    }
}
