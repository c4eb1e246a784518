/*
 * Stand-in for the management server, which commands the devices and is not rebuilt here. It takes
 * the reports that DeviceApi POSTs, prints each one as a JSON line and answers 200, or 400 where
 * the body is not JSON. Run it on this machine with `java stubs/DeviceServer.java PORT`.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceServer {
    private static final Pattern STRING = Pattern.compile("\"(?:[^\"\\\\\\x00-\\x1f]++|\\\\[\"\\\\/bfnrt]|\\\\u[0-9a-fA-F]{4})*+\"");
    private static final Pattern LITERAL = Pattern.compile("true|false|null|-?(?:0|[1-9]\\d*+)(?:\\.\\d++)?(?:[eE][+-]?\\d++)?");
    private final String text;
    private final StringBuilder out = new StringBuilder();
    private int pos;

    private DeviceServer(String text) {
        this.text = text;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String line = compact(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (line != null) {
                System.out.println(line);
            }
            exchange.sendResponseHeaders(line == null ? 400 : 200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("DeviceServer listening on http://127.0.0.1:" + args[0]);
    }

    /** The body on one line, without white space between tokens, or null where it is not JSON. */
    static String compact(String body) {
        DeviceServer parser = new DeviceServer(body);
        try {
            parser.value();
            parser.space();
            return parser.pos == body.length() ? parser.out.toString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void space() {
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
    }

    private void value() {
        space();
        char open = text.charAt(pos);
        if (open != '{' && open != '[') {
            token(open == '"' ? STRING : LITERAL);
            return;
        }
        char close = open == '{' ? '}' : ']';
        out.append(text.charAt(pos++));
        space();
        if (text.charAt(pos) == close) {
            out.append(text.charAt(pos++));
            return;
        }
        while (true) {
            if (open == '{') {
                space();
                token(STRING);
                space();
                if (text.charAt(pos) != ':') throw new IllegalArgumentException("no ':' at " + pos);
                out.append(text.charAt(pos++));
            }
            value();
            space();
            char next = text.charAt(pos);
            out.append(text.charAt(pos++));
            if (next == close) return;
            if (next != ',') throw new IllegalArgumentException("no ',' at " + pos);
        }
    }

    private void token(Pattern pattern) {
        Matcher matcher = pattern.matcher(text).region(pos, text.length());
        if (!matcher.lookingAt()) throw new IllegalArgumentException("no JSON value at " + pos);
        out.append(matcher.group());
        pos = matcher.end();
    }
}
