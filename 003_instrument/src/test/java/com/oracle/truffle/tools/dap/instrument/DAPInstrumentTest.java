/*
 * Drives the instrument end to end over a real socket. Each test starts it through
 * InstrumentLauncher on port 0, reads the chosen port from the printed line, then exchanges framed
 * messages using the instrument's own writeMessage and readMessage. The tests cover the initialize
 * handshake, disconnect ending the session, and an unsupported command getting an error without
 * ending the session.
 */
package com.oracle.truffle.tools.dap.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.oracle.truffle.api.instrumentation.InstrumentLauncher;

public class DAPInstrumentTest {

    /** Starts the instrument through its provider as the host does, and connects to it. */
    private static Socket connect() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // onCreate prints the listening line before start returns, so the buffer already holds it
        // when read below.
        InstrumentLauncher.start("dap", Map.of("dap", "localhost:0"), out, new ByteArrayOutputStream());
        String line = out.toString().trim();
        assertTrue(line.startsWith("Debug Protocol Server listening on "), line);
        // The port is the text after the last colon: a line ending in "localhost:53124" gives
        // 53124.
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(line.substring(line.lastIndexOf(':') + 1)));
        // A missing reply then fails the test with a timeout instead of hanging it.
        socket.setSoTimeout(10000);
        return socket;
    }

    /**
     * Sends one request and checks that the reply is a response echoing its seq and command.
     */
    private static JsonObject request(OutputStream out, InputStream in, int seq, String command) throws IOException {
        JsonObject request = new JsonObject();
        request.addProperty("seq", seq);
        request.addProperty("type", "request");
        request.addProperty("command", command);
        DAPInstrument.writeMessage(out, request);
        JsonObject response = DAPInstrument.readMessage(in);
        assertEquals("response", response.get("type").getAsString());
        assertEquals(seq, response.get("request_seq").getAsInt());
        assertEquals(command, response.get("command").getAsString());
        return response;
    }

    @Test
    public void initializeAndDisconnect() throws IOException {
        try (Socket socket = connect()) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            JsonObject initialize = request(out, in, 1, "initialize");
            assertTrue(initialize.get("success").getAsBoolean());
            assertTrue(initialize.getAsJsonObject("body").get("supportsConfigurationDoneRequest").getAsBoolean());
            // The initialized event follows the initialize response as a separate message, so it
            // needs its own read.
            assertEquals("initialized", DAPInstrument.readMessage(in).get("event").getAsString());
            assertTrue(request(out, in, 2, "disconnect").get("success").getAsBoolean());
            // Null because the server closes the socket after answering disconnect.
            assertNull(DAPInstrument.readMessage(in), "the session ends after disconnect");
        }
    }

    @Test
    public void unknownCommandGetsErrorResponse() throws IOException {
        try (Socket socket = connect()) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            JsonObject error = request(out, in, 1, "setBreakpoints");
            assertFalse(error.get("success").getAsBoolean());
            assertEquals("Unsupported command: setBreakpoints", error.get("message").getAsString());
            assertTrue(request(out, in, 2, "threads").get("success").getAsBoolean(), "the session goes on after an error");
            request(out, in, 3, "disconnect");
        }
    }
}
