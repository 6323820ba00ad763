/*
 * Registers an instrument with one string option; when onCreate finds a value other than empty or
 * false, it binds a server socket, prints the listening address to the host's output and hands the
 * socket to a new thread. That thread accepts a single client, closes the listening socket and
 * runs a Session. The Session reads Content-Length framed JSON messages, answers each request with
 * a fixed reply and stops on disconnect or end of stream. Failures on the serving thread go to the
 * host's error stream instead of propagating, and the seq counter belongs to one Session, shared
 * by its responses and events.
 */
package com.oracle.truffle.tools.dap.instrument;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionType;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;

/**
 * Debug Protocol Server: when its option {@value #ID} is on, it serves one Debug Adapter Protocol
 * session over a socket (Content-Length framed JSON messages) until the client disconnects.
 * Debugging itself (breakpoints, stepping) needs the host's debugger and is not offered.
 */
@TruffleInstrument.Registration(id = DAPInstrument.ID, name = "Debug Protocol Server", version = "0.1")
public final class DAPInstrument extends TruffleInstrument {

    /**
     * The instrument id doubles as the only option name, so get matches just this exact string.
     */
    static final String ID = "dap";
    static final int DEFAULT_PORT = 4711;

    /**
     * The empty default leaves the server off unless the option is set.
     */
    static final OptionKey<String> Dap = new OptionKey<>("");

    private static final OptionDescriptor DAP_DESCRIPTOR = OptionDescriptor.create(ID, OptionType.User, String.class,
                    "Start the Debug Protocol Server on [[host:]port] (true: loopback, port " + DEFAULT_PORT + ").", DAPInstrument.class, "Dap", Dap);

    @Override
    protected OptionDescriptors getOptionDescriptors() {
        return new OptionDescriptors() {
            @Override
            public OptionDescriptor get(String name) {
                // Any other name gives null.
                return ID.equals(name) ? DAP_DESCRIPTOR : null;
            }

            @Override
            public Iterator<OptionDescriptor> iterator() {
                return Collections.singletonList(DAP_DESCRIPTOR).iterator();
            }
        };
    }

    @Override
    protected void onCreate(Env env) {
        String value = Dap.getValue(env.getOptions());
        // Both the empty default and false return before any socket or thread is created.
        if (value.isEmpty() || value.equals("false")) {
            return;
        }
        InetSocketAddress address = parseAddress(value);
        ServerSocket server;
        try {
            // Binding here, before the thread starts, makes a busy or invalid address fail
            // onCreate itself; with port 0 the system picks a free port, which is why the printed
            // line uses getLocalPort instead of the requested port.
            server = new ServerSocket();
            server.bind(address);
        } catch (IOException e) {
            throw new IllegalStateException("Could not start the Debug Protocol Server on " + value + ": " + e.getMessage(), e);
        }
        new PrintStream(env.out(), true, StandardCharsets.UTF_8).println(
                        "Debug Protocol Server listening on " + address.getHostString() + ":" + server.getLocalPort());
        PrintStream err = new PrintStream(env.err(), true, StandardCharsets.UTF_8);
        // Serving runs off the caller's thread, so onCreate returns while accept still waits for a
        // client.
        Thread serving = new Thread(() -> serve(server, err), "Debug Protocol Server");
        serving.start();
    }

    /** {@code true}, {@code port} or {@code host:port}; the host defaults to loopback. */
    static InetSocketAddress parseAddress(String value) {
        // Only the exact string true maps to loopback on DEFAULT_PORT.
        if (value.equals("true")) {
            return new InetSocketAddress(InetAddress.getLoopbackAddress(), DEFAULT_PORT);
        }
        // Splitting at the last colon: "localhost:0" gives colon 9, host localhost, port 0; "5000"
        // gives colon -1, so substring(0) is the whole string and the port 5000 is bound on
        // loopback.
        int colon = value.lastIndexOf(':');
        int port;
        try {
            port = Integer.parseInt(value.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid port in " + ID + "=" + value);
        }
        return colon < 0 ? new InetSocketAddress(InetAddress.getLoopbackAddress(), port) : new InetSocketAddress(value.substring(0, colon), port);
    }

    private static void serve(ServerSocket server, PrintStream err) {
        // Closing the client socket when run returns or throws closes both streams, so the client
        // then reads end of stream.
        try (Socket client = acceptOne(server)) {
            new Session(new BufferedInputStream(client.getInputStream()), client.getOutputStream()).run();
        } catch (IOException | RuntimeException e) {
            err.println("Debug Protocol Server: " + e.getMessage());
        }
    }

    /** One client per server: the listening socket closes once a client is accepted. */
    private static Socket acceptOne(ServerSocket server) throws IOException {
        // The listening socket closes whether accept returns or throws, so no second client can
        // ever connect.
        try (ServerSocket listening = server) {
            return listening.accept();
        }
    }

    /** One client session: reads requests and answers each until {@code disconnect}. */
    static final class Session {
        private final InputStream in;
        private final OutputStream out;
        /**
         * Starts at 1 and grows by one for every outgoing message, responses and events alike.
         */
        private int seq = 1;

        Session(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void run() throws IOException {
            boolean connected = true;
            while (connected) {
                JsonObject message = readMessage(in);
                if (message == null) {
                    return;
                }
                // Messages whose type is not request are read and dropped without reply.
                if ("request".equals(stringOf(message, "type"))) {
                    connected = answer(message);
                }
            }
        }

        /** Answers one request; returns false once the session ends. */
        private boolean answer(JsonObject request) throws IOException {
            // A request without a command gives an empty string here and gets the
            // unsupported-command error.
            String command = stringOf(request, "command");
            switch (command) {
                case "initialize":
                    JsonObject capabilities = new JsonObject();
                    capabilities.addProperty("supportsConfigurationDoneRequest", true);
                    // The response goes out before the initialized event, so with a fresh session
                    // the response carries seq 1 and the event seq 2.
                    send(response(request, true, null, capabilities));
                    JsonObject initialized = new JsonObject();
                    initialized.addProperty("seq", seq++);
                    initialized.addProperty("type", "event");
                    initialized.addProperty("event", "initialized");
                    send(initialized);
                    return true;
                case "launch":
                case "attach":
                case "configurationDone":
                    send(response(request, true, null, null));
                    return true;
                case "threads":
                    JsonObject threads = new JsonObject();
                    // Always an empty list, as no threads are tracked.
                    threads.add("threads", new JsonArray());
                    send(response(request, true, null, threads));
                    return true;
                case "disconnect":
                    send(response(request, true, null, null));
                    return false;
                default:
                    send(response(request, false, "Unsupported command: " + command, null));
                    return true;
            }
        }

        private JsonObject response(JsonObject request, boolean success, String message, JsonObject body) {
            JsonObject response = new JsonObject();
            response.addProperty("seq", seq++);
            response.addProperty("type", "response");
            // The client's seq element is copied as it is, letting the client match the reply to
            // its request.
            response.add("request_seq", request.get("seq"));
            response.addProperty("success", success);
            response.addProperty("command", stringOf(request, "command"));
            if (message != null) {
                response.addProperty("message", message);
            }
            if (body != null) {
                response.add("body", body);
            }
            return response;
        }

        private void send(JsonObject message) throws IOException {
            writeMessage(out, message);
        }
    }

    private static String stringOf(JsonObject message, String name) {
        // A missing field gives an empty string instead of null, so callers can compare or switch
        // on the result directly.
        return message.has(name) ? message.get(name).getAsString() : "";
    }

    /** Writes one message with its Content-Length header. */
    static void writeMessage(OutputStream out, JsonObject message) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters: {"a":"é"} is 9 characters but 10
        // bytes.
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** Reads one message; null at the end of the stream before a message starts. */
    static JsonObject readMessage(InputStream in) throws IOException {
        int length = -1;
        String line = readLine(in);
        if (line == null) {
            return null;
        }
        // Headers end at the first empty line; unknown headers are skipped, the name is matched
        // ignoring case, and a repeated Content-Length keeps the last value.
        while (!line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                // A non-numeric value throws NumberFormatException, which serve catches.
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
            line = readLine(in);
            if (line == null) {
                throw new EOFException("End of stream in a message header");
            }
        }
        if (length < 0) {
            throw new IOException("Message without Content-Length header");
        }
        // readNBytes blocks until length bytes arrive or the stream ends, so a shorter array means
        // the stream ended mid-body.
        byte[] body = in.readNBytes(length);
        if (body.length < length) {
            throw new EOFException("End of stream in a message body");
        }
        // The body must be a JSON object; getAsJsonObject throws for anything else.
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** One header line without its CR LF; null at the end of the stream before any byte. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reading the first byte apart tells end of stream, giving null, from an empty line, which
        // ends the headers.
        int b = in.read();
        if (b < 0) {
            return null;
        }
        while (b >= 0 && b != '\n') {
            // A CR is dropped wherever it occurs in the line, not only before LF, and a last line
            // without LF is returned as read.
            if (b != '\r') {
                line.write(b);
            }
            b = in.read();
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
