/*
 * Keeps one stream link to the server named by the Game-Server app property. open makes the link
 * on first need, starts a reader thread on it and starts a 250 ms timer that calls the current
 * callback's update. The reader rebuilds each packet from its type and length words and hands it
 * on through deliver, unless dispatch is suspended, in which case it is queued in arrival order.
 * connect changes which callback gets packets and ticks. close cancels the timer and drops the
 * link, so the next send opens a new one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import room.GLWorld;

/**
 * The one link to the game server, at the JAD's Game-Server address. A reader hands each packet
 * to the current GameCallback and the ones it leaves to the room, and a server notice to the
 * callback's onError; a timer ticks the callback's update several times a second.
 */
public class Connection implements Runnable {
    public static final int KEEP_ALIVE = 12;
    private GLWorld host;
    private GameCallback room;
    private GameCallback callback;
    private StreamConnection link;
    private DataInputStream in;
    private OutputStream out;
    private Timer ticker;
    private boolean suspended;
    private Vector held = new Vector();

    public Connection(GLWorld host, GameCallback room) {
        this.host = host;
        this.room = room;
        this.callback = room;
    }

    // Opens the link unless it is open; false when the server can't be reached.
    public synchronized boolean open() {
        // An open link returns at once, so no second reader thread or timer is started.
        if (this.link != null) {
            return true;
        }
        try {
            this.link = (StreamConnection) Connector.open(this.host.getAppProperty("Game-Server"));
            this.in = this.link.openDataInputStream();
            this.out = this.link.openOutputStream();
        } catch (Exception e) {
            // Clearing the link lets a later call try again.
            this.link = null;
            return false;
        }
        new Thread(this).start();
        this.ticker = new Timer();
        // The callback field is read at each tick, so a later connect also moves the ticks to the
        // new target.
        this.ticker.schedule(new TimerTask() {
            public void run() {
                callback.update(System.currentTimeMillis());
            }
        }, 250L, 250L);
        return true;
    }

    public void connect(GameCallback callback) {
        this.callback = callback;
    }

    // Readies a packet: an empty length is filled in from its size, and the link opened if asked.
    public boolean send(Packet packet, boolean openLink) {
        // A zero length word at offset 4 becomes the body size: the array length minus the type's
        // header size. This overload only prepares the packet and writes nothing.
        if (packet.getInt(4) == 0) {
            packet.putInt(4, packet.data.length - Packet.headerSize(packet.getType()));
        }
        return openLink ? open() : this.link != null;
    }

    public boolean send(Packet packet) {
        return send(packet, -1);
    }

    public boolean send(Packet packet, int timeout) {
        if (!open()) {
            return false;
        }
        try {
            // Writes are locked on the stream so packets sent from two threads cannot interleave.
            synchronized (this.out) {
                this.out.write(packet.data);
                this.out.flush();
            }
            return true;
        } catch (IOException e) {
            // A failed write closes the link; the next send reopens it through open.
            close();
            return false;
        }
    }

    public void sendKeepAlive() {
        Packet packet = new Packet(8);
        packet.putInt(0, KEEP_ALIVE);
        send(packet, -1);
    }

    // Holds arriving packets back until resumeDispatch.
    public void suspendDispatch() {
        this.suspended = true;
    }

    public void resumeDispatch() {
        this.suspended = false;
        // suspended is checked again on each pass, so a handler that suspends dispatch stops the
        // draining and the remaining packets stay queued in order.
        while (!this.suspended && this.held.size() > 0) {
            Packet packet = (Packet) this.held.elementAt(0);
            this.held.removeElementAt(0);
            deliver(packet);
        }
    }

    public void run() {
        DataInputStream input = this.in;
        try {
            while (true) {
                int type = input.readInt();
                int length = input.readInt();
                // The buffer is the type's header size plus the length read. The type and length
                // words are written back at 0 and 4, and the rest is read from offset 8 onwards.
                Packet packet = new Packet(Packet.headerSize(type) + length);
                packet.putInt(0, type);
                packet.putInt(4, length);
                input.readFully(packet.data, 8, packet.data.length - 8);
                if (this.suspended) {
                    this.held.addElement(packet);
                } else {
                    deliver(packet);
                }
            }
        } catch (IOException e) {
            // close sets in to null, so only the reader of the link still in use reports a
            // disconnect. A link closed on purpose ends its reader quietly.
            if (input == this.in) {
                close();
                this.callback.showDisconnected();
            }
        }
    }

    private void deliver(Packet packet) {
        GameCallback target = this.callback;
        if (packet.getType() == GameApp.NOTICE) {
            // A notice carries a code at 8, and a message at 16 whose byte length is at 12.
            target.onError(packet.getInt(8), Painter.fromBytes(packet.data, 16, packet.getInt(12)));
        } else if (target.dispatchPacket(packet.getType(), packet) && target != this.room) {
            this.room.dispatchPacket(packet.getType(), packet);
        }
    }

    public synchronized void close() {
        if (this.ticker != null) {
            this.ticker.cancel();
        }
        try {
            if (this.link != null) {
                this.link.close();
            }
        } catch (IOException e) {
        }
        this.link = null;
        this.in = null;
    }
}
