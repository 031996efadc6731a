package com.torlarel.app;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;

/** One tab's connection after the upgrade (RFC 6455): unmasked frames out, masked frames in. */
final class WebSocket {
    /** A message past this size closes the connection. */
    private static final int MAX_MESSAGE = 1024 * 1024;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final WebSession session;
    private volatile boolean closed;

    WebSocket(Socket socket, InputStream in, WebSession session) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(in);
        this.out = socket.getOutputStream();
        this.session = session;
    }

    InetAddress remote() { return socket.getInetAddress(); }

    void sendText(String text) { send(1, text.getBytes(Hub.UTF8)); }

    void sendBinary(byte[] data) { send(2, data); }

    /** Hub callbacks push from many threads, so one frame is written at a time. */
    private synchronized void send(int opcode, byte[] data) {
        if (closed) return;
        try {
            out.write(0x80 | opcode);
            if (data.length < 126) {
                out.write(data.length);
            } else if (data.length <= 0xFFFF) {
                out.write(126);
                out.write(data.length >>> 8);
                out.write(data.length);
            } else {
                out.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) out.write((int) ((long) data.length >>> shift));
            }
            out.write(data);
            out.flush();
        } catch (IOException e) {
            closed = true;
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /** Sends a close frame and closes the socket; later calls do nothing. */
    void close() {
        synchronized (this) {
            if (closed) return;
            send(8, new byte[0]);
            closed = true;
        }
        try { socket.close(); } catch (IOException ignored) {}
    }

    /** Reads the tab's messages until it closes; runs on the connection's own thread. */
    void serve() {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageType = 0;
        try {
            while (true) {
                int b0 = in.readUnsignedByte();
                int b1 = in.readUnsignedByte();
                int opcode = b0 & 0x0F;
                long len = b1 & 0x7F;
                if (len == 126) len = in.readUnsignedShort();
                else if (len == 127) len = in.readLong();
                if (len < 0 || message.size() + len > MAX_MESSAGE) break;
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) in.readFully(mask);
                byte[] data = new byte[(int) len];
                in.readFully(data);
                for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];

                if (opcode == 8) break;
                if (opcode == 9) { send(10, data); continue; }
                if (opcode == 10) continue;
                // A continuation adds to the message its first frame started.
                if (opcode != 0) messageType = opcode;
                message.write(data);
                if ((b0 & 0x80) == 0) continue;
                byte[] whole = message.toByteArray();
                message.reset();
                if (messageType == 1) onText(new String(whole, Hub.UTF8));
                else if (messageType == 2) session.onPcm(whole);
            }
        } catch (IOException e) {
            // End of stream or a broken socket: the tab is gone.
        }
        close();
        session.detach(this);
    }

    @SuppressWarnings("unchecked")
    private void onText(String text) {
        Object parsed;
        try {
            parsed = Json.parse(text);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (parsed instanceof Map) session.onMessage((Map<String, Object>) parsed);
    }
}
