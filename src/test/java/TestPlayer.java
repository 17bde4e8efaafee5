/*
 * Plays another user over a plain socket using BridgeServer's framed packets. A reader thread
 * queues every incoming packet, and next takes them back filtered by type. Outgoing packets come
 * from BridgeServer.packet, get fields at fixed offsets and go out whole through send. The
 * constructor blocks until a seat arrives, and showHand needs a DEAL to have arrived first.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another user at the table, speaking the stand-in server's packets from the test.
 */
public class TestPlayer {
    final Socket socket;
    final DataOutputStream out;
    /**
     * The reader thread fills this queue and next empties it; a packet next skips is gone for any
     * later call.
     */
    final LinkedBlockingQueue<ByteBuffer> received = new LinkedBlockingQueue<>();
    int seat;
    /**
     * volatile because the reader thread writes it while showHand reads it on the test's thread.
     */
    volatile ByteBuffer lastDeal;

    TestPlayer(int port, String name) throws Exception {
        socket = new Socket("127.0.0.1", port);
        out = new DataOutputStream(socket.getOutputStream());
        new Thread(() -> {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                // The loop ends only when a read fails, as when the socket closes, and the
                // exception is dropped.
                while (true) {
                    // Each packet starts with a type int and a length int. Negative types carry
                    // four bytes beyond length, so type -1 with length 4 takes 16 bytes. The body
                    // is read in after the 8-byte header, so offsets match the sender's.
                    int type = in.readInt();
                    int length = in.readInt();
                    ByteBuffer packet = ByteBuffer.allocate((type < 0 ? 12 : 8) + length).putInt(type).putInt(length);
                    in.readFully(packet.array(), 8, packet.capacity() - 8);
                    lastDeal = type == BridgeServer.DEAL ? packet : lastDeal;
                    received.add(packet);
                }
            } catch (Exception closed) {
            }
        }).start();
        // Sends the name at offset 8, then waits for the type 7 reply, whose int at offset 8 is
        // the seat.
        ByteBuffer join = BridgeServer.packet(6, 32);
        BridgeServer.putName(join, 8, name);
        send(join);
        seat = next(7).getInt(8);
    }

    void send(ByteBuffer packet) throws Exception {
        // Writes the whole backing array whatever the buffer's position, so the buffer's capacity
        // must be exactly the packet's size.
        out.write(packet.array());
        out.flush();
    }

    // The next packet of the type, skipping others.
    ByteBuffer next(int type) throws Exception {
        while (true) {
            // The ten-second limit is per poll, so a steady run of other types can stretch the
            // total wait.
            ByteBuffer packet = received.poll(10, TimeUnit.SECONDS);
            if (packet == null) {
                throw new AssertionError("no packet " + type);
            }
            if (packet.getInt(0) == type) {
                return packet;
            }
        }
    }

    void ready() throws Exception {
        // Puts the seat at offset 12.
        send(BridgeServer.packet(BridgeServer.READY, 16).putInt(12, seat));
    }

    void bid(int code, int strain) throws Exception {
        // Puts the seat, code and strain at offsets 16, 20 and 24.
        send(BridgeServer.packet(BridgeServer.BID, 28).putInt(16, seat).putInt(20, code).putInt(24, strain));
    }

    void answer(boolean agree) throws Exception {
        // Puts the seat at offset 12 and 1 or 0 at offset 20.
        send(BridgeServer.packet(BridgeServer.ANSWER, 24).putInt(12, seat).putInt(20, agree ? 1 : 0));
    }

    // Shows the own hand to spectators.
    void showHand() throws Exception {
        ByteBuffer packet = BridgeServer.packet(BridgeServer.SHOW, 276).putInt(8, seat).putInt(12, 1);
        for (int i = 0; i < 13; i++) {
            // Cards come one byte each from the last DEAL, from offset 56, 13 per seat. Each is
            // written as its quotient and remainder by 13 into a 20-byte slot from offset 16, so
            // card 27 gives 2 and 1.
            int card = lastDeal.get(56 + 13 * seat + i);
            packet.putInt(16 + 20 * i, card / 13).putInt(20 + 20 * i, card % 13);
        }
        send(packet);
    }

    void chat(String text) throws Exception {
        // The byte count, not the character count, goes at offset 8 and sizes the packet.
        // ByteBuffer.put(int, byte[]) writes the text at offset 12 without moving the position.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = BridgeServer.packet(8, 12 + bytes.length).putInt(8, bytes.length);
        send(packet.put(12, bytes));
    }

    void close() throws Exception {
        // Closing makes the reader thread's blocked read fail, which ends that thread.
        socket.close();
    }
}
