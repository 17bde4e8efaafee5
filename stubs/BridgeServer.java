import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Stands in for the game's server: one table of four seats on a loopback port. Users take seats
 * in the order they join and robots hold the others (ready at once, passing in the auction and
 * playing the lowest card that follows suit). A user who joins while a hand is under way watches.
 * A line at the console makes a seat ask something of the table: "exit SEAT" or
 * "claim SEAT TRICKS" (13 = made exactly); "notice TEXT" sends every user a message.
 *
 * Framing: big-endian ints, type at 0, body length at 4. A negative type has a third header int
 * at 8 and its length counts the bytes after 12; any other type's counts the bytes after 8. Names
 * are 20-byte zero-padded slots, cards suit * 13 + rank (rank 12 the ace, 80 unknown).
 *
 * Room packets (C client, S server):
 *   C 0 account (132 bytes, empty)       S 1 account: 8 name
 *   C 2 login: 8 state, 12 name, 32 key  S 3 login: 8 account state, 12 session key (16),
 *                                            28 public key (16), 44 picture length, 48 PNG picture
 *   C 4 match: 8 name                    S 5 match: 8 room id
 *   C 6 join: 8 name, 28 room id         S 7 join: 8 seat, 12 watching, 16 rejoining,
 *                                            20 text length, 24 text (hand number),
 *                                            64 + 32 * seat: seat, name, level, avatar;
 *                                            sent again to the seated when a seat changes hands
 *   C 8 chat: 8 length, 12 text          S 8 chat to the others: 8 name, 28 length, 32 text
 *                                        S 9 notice to every user: 8 code, 12 length, 16 text
 *   C 10 chat join: 8 on (1) or off      S 11 chat joined: 8 on
 *   C 12 keep-alive
 *   C 50331708 invite: 26 digits         S -2097151940: 8 refused (1), 12 digits, 32 check data
 * Table packets:
 *   C/S -2147483126 ready: 12 seat
 *   S -2147483124 deal: 12 dealer, 16 seat before the first bidder, 24 + 4i totals,
 *                      40 + 4i hand shown, 56 + 13i cards of seat i
 *   C/S 36866 bid: 8 0, 16 seat, 20 code (0 pass, 1-7 level, 8 double, 9 redouble), 24 strain
 *   S -2147446753 contract: 12 declarer (-1 none), 16 level, 20 strain, 24 double code
 *   C/S 523 card: 8 play number, 16 seat of the hand, 20 next seat (the trick's winner after its
 *                 fourth card), 24 rank, 28 suit; play 1 adds 32 + 13i the hands (dummy's only)
 *   S -2147446778 result: 40 + 24i score, 120 + 13i cards, 176 declarer, 180 level, 184 strain,
 *                         188 double code, 192 declarer side's tricks
 *   S -2147446780 history: 12 hands so far + 1, 16 odd seats' carried total
 *   S -2147483093 seat status: 16 count, from 20 records of name and status (2 ready, 4 away)
 *   S 553 away / 554 back: 8 + 20i names
 *   C/S 36869 hand shown: 8 seat, 12 mode, 16 + 20i records (relayed)
 *   S 36871 request: 8 seat, 12 type (0 exit, 1 claim), 16 byte tricks, 31 byte waiting
 *   C/S -2147446777 answer: 12 seat, 16 type, 20 agree (1) or refuse (0)
 *   S 36872 claim agreed: 8 seat      C 529 leave: 8 seat     C 36872 timeout (ignored)
 */
public class BridgeServer {
    static final int READY = -2147483126, DEAL = -2147483124, STATUS = -2147483093, HISTORY = -2147446780,
            RESULT = -2147446778, ANSWER = -2147446777, CONTRACT = -2147446753, CARD = 523, AWAY = 553, BACK = 554,
            NOTICE = 9, BID = 36866, SHOW = 36869, REQUEST = 36871, CLAIM = 36872, LEAVE = 529, INVITE = 50331708, INVITE_REPLY = -2097151940;

    final ServerSocket listener;
    final Random random = new Random();
    int accounts = 100 + random.nextInt(800);
    final List<Client> clients = new ArrayList<>();
    // Seats: the user's name (null for a robot), the user's link (null while a robot plays it).
    final String[] seatName = new String[4];
    final Client[] seatClient = new Client[4];
    final boolean[] ready = new boolean[4], away = new boolean[4];
    final int[] shown = new int[4], totals = new int[4];
    // The hand under way.
    boolean handOn, playing;
    int hands, dealer, turn, plays;
    int[][] deal = new int[4][13];
    final List<Integer>[] held = newHands();
    int bidLevel, bidStrain, bidder, doubled, passes;
    int[][] firstNamer = new int[2][5];
    int declarer, dummy, level, strain, leadSuit, trickLeader;
    final int[] trick = new int[4], won = new int[2];
    final List<byte[]> log = new ArrayList<>();
    // A request from the console: seat, type, tricks, and who still has to answer.
    int requestSeat = -1, requestType, requestTricks;
    final Set<Client> pending = new HashSet<>();

    public BridgeServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        BridgeServer server = new BridgeServer(args.length > 0 ? Integer.parseInt(args[0]) : 7070);
        server.start();
        System.out.println("bridge stand-in server on port " + server.port());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            System.out.println(server.command(line));
        }
        // With no console left, it serves on until stopped.
        Thread.currentThread().join();
    }

    @SuppressWarnings("unchecked")
    static List<Integer>[] newHands() {
        return new List[] {new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};
    }

    public void start() {
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Client client = new Client(listener.accept());
                    synchronized (this) {
                        clients.add(client);
                    }
                    new Thread(client).start();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    class Client implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        String name = "";
        int seat = -1;
        boolean atTable, watching;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    int type = in.readInt();
                    int length = in.readInt();
                    ByteBuffer packet = ByteBuffer.allocate((type < 0 ? 12 : 8) + length);
                    packet.putInt(type).putInt(length);
                    in.readFully(packet.array(), 8, packet.capacity() - 8);
                    synchronized (BridgeServer.this) {
                        handle(this, type, packet);
                    }
                }
            } catch (IOException gone) {
                synchronized (BridgeServer.this) {
                    dropped(this);
                }
            }
        }

        void send(ByteBuffer packet) {
            try {
                out.write(packet.array());
                out.flush();
            } catch (IOException e) {
                // The reader notices the link is gone.
            }
        }
    }

    static ByteBuffer packet(int type, int size) {
        ByteBuffer b = ByteBuffer.allocate(size);
        return b.putInt(0, type).putInt(4, size - (type < 0 ? 12 : 8));
    }

    static void putName(ByteBuffer b, int offset, String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        b.put(offset, bytes, 0, Math.min(20, bytes.length));
    }

    static String name(ByteBuffer b, int offset) {
        int end = offset;
        while (end < offset + 20 && b.get(end) != 0) {
            end++;
        }
        return new String(b.array(), offset, end - offset, StandardCharsets.UTF_8);
    }

    String seatLabel(int seat) {
        return seatName[seat] != null ? seatName[seat] : "机器人" + (seat + 1);
    }

    List<Client> table() {
        List<Client> list = new ArrayList<>();
        for (Client c : clients) {
            if (c.atTable) {
                list.add(c);
            }
        }
        return list;
    }

    void broadcast(ByteBuffer b, Client except) {
        for (Client c : table()) {
            if (c != except) {
                c.send(b);
            }
        }
    }

    // Sent to the table and kept so a later spectator or returning user sees the hand so far.
    void record(ByteBuffer b) {
        log.add(b.array());
        broadcast(b, null);
    }

    void handle(Client c, int type, ByteBuffer p) {
        switch (type) {
            case 0 -> {
                ByteBuffer r = packet(1, 28);
                putName(r, 8, "user" + (++accounts));
                c.send(r);
            }
            case 2 -> login(c);
            case 4 -> c.send(packet(5, 12).putInt(8, 1));
            case 6 -> join(c, name(p, 8));
            case 8 -> {
                ByteBuffer r = packet(8, 32 + p.getInt(8));
                putName(r, 8, c.name);
                r.putInt(28, p.getInt(8)).put(32, p.array(), 12, p.getInt(8));
                broadcast(r, c);
            }
            case 10 -> c.send(packet(11, 12).putInt(8, p.getInt(8)));
            case INVITE -> invite(c, p);
            case READY -> {
                if (c.seat >= 0 && !handOn) {
                    ready[c.seat] = true;
                    broadcast(packet(READY, 16).putInt(12, c.seat), null);
                    if (allReady()) {
                        deal();
                    }
                }
            }
            case BID -> {
                if (controls(c, p.getInt(16)) && handOn && !playing && p.getInt(16) == turn) {
                    bid(turn, p.getInt(20), p.getInt(24));
                }
            }
            case CARD -> {
                int seat = p.getInt(16);
                if (controls(c, seat) && playing && seat == turn) {
                    play(seat, p.getInt(28) * 13 + p.getInt(24));
                }
            }
            case SHOW -> {
                if (c.seat >= 0) {
                    shown[c.seat] = p.getInt(12);
                    broadcast(p, c);
                }
            }
            case ANSWER -> answer(c, p.getInt(20) == 1);
            case LEAVE -> {
                if (c.seat >= 0) {
                    seatName[c.seat] = null;
                    seatClient[c.seat] = null;
                    c.seat = -1;
                    seatChanged(c);
                }
                c.atTable = false;
            }
            default -> {
            }
        }
        robots();
    }

    void login(Client c) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(176, 204, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ByteBuffer r = packet(3, 48 + png.size());
        byte[] keys = new byte[32];
        random.nextBytes(keys);
        r.putInt(8, 4).put(12, keys).putInt(44, png.size()).put(48, png.toByteArray());
        c.send(r);
    }

    // A number of eleven digits starting with 1 is invited; its check data is its digits.
    void invite(Client c, ByteBuffer p) {
        int end = 26;
        while (end < 48 && p.get(end) != 0) {
            end++;
        }
        String digits = new String(p.array(), 26, end - 26, StandardCharsets.US_ASCII);
        ByteBuffer r = packet(INVITE_REPLY, 172);
        if (digits.matches("1\\d{10}")) {
            r.put(12, digits.getBytes(StandardCharsets.US_ASCII)).put(32, digits.getBytes(StandardCharsets.US_ASCII));
        } else {
            r.putInt(8, 1);
        }
        c.send(r);
    }

    void join(Client c, String name) {
        c.name = name;
        c.atTable = true;
        c.watching = false;
        boolean rejoining = false, taken = false;
        int seat = Arrays.asList(seatName).indexOf(name);
        if (seat >= 0) {
            rejoining = handOn;
            if (away[seat]) {
                away[seat] = false;
                ByteBuffer back = packet(BACK, 88);
                putName(back, 8, name);
                broadcast(back, c);
            }
        } else if (!handOn && Arrays.asList(seatName).contains(null)) {
            seat = Arrays.asList(seatName).indexOf(null);
            seatName[seat] = name;
            ready[seat] = false;
            taken = true;
        } else {
            c.watching = true;
        }
        c.seat = seat;
        if (seat >= 0) {
            seatClient[seat] = c;
        }
        welcome(c, rejoining);
        if (handOn) {
            c.send(dealFor(c));
            for (byte[] b : log) {
                c.send(ByteBuffer.wrap(b));
            }
        }
        c.send(packet(HISTORY, 20).putInt(12, hands + 1).putInt(16, totals[1] + totals[3]));
        if (taken) {
            seatChanged(c);
        }
    }

    // A seat changed hands: the users seated at the table learn its names again, as a join answer
    // and the seats' status, while no hand is under way.
    void seatChanged(Client changed) {
        if (handOn) {
            return;
        }
        for (Client o : table()) {
            if (o != changed && o.seat >= 0) {
                welcome(o, false);
            }
        }
    }

    // The join answer and the seats' status.
    void welcome(Client c, boolean rejoining) {
        ByteBuffer r = packet(7, 192).putInt(8, Math.max(c.seat, 0)).putInt(12, c.watching ? 1 : 0).putInt(16, rejoining ? 1 : 0);
        byte[] text = (hands + 1 + " ").getBytes(StandardCharsets.US_ASCII);
        r.putInt(20, text.length).put(24, text);
        for (int s = 0; s < 4; s++) {
            putName(r.putInt(64 + 32 * s, s).putInt(88 + 32 * s, 1).putInt(92 + 32 * s, s), 68 + 32 * s, seatLabel(s));
        }
        c.send(r);
        ByteBuffer status = packet(STATUS, 20 + 96);
        status.putInt(16, 4);
        for (int s = 0; s < 4; s++) {
            putName(status, 20 + 24 * s, seatLabel(s));
            status.putInt(40 + 24 * s, away[s] ? 4 : !handOn && (ready[s] || seatClient[s] == null) ? 2 : 0);
        }
        c.send(status);
    }

    void dropped(Client c) {
        clients.remove(c);
        pending.remove(c);
        if (c.seat >= 0 && seatClient[c.seat] == c) {
            seatClient[c.seat] = null;
            away[c.seat] = true;
            ByteBuffer gone = packet(AWAY, 88);
            putName(gone, 8, c.name);
            broadcast(gone, c);
            robots();
        }
    }

    // The seat's own user plays it, and the declarer's user plays dummy.
    boolean controls(Client c, int seat) {
        return c.seat >= 0 && (c.seat == seat || playing && seat == dummy && c.seat == declarer);
    }

    boolean allReady() {
        for (int s = 0; s < 4; s++) {
            if (!ready[s] && seatClient[s] != null) {
                return false;
            }
        }
        return true;
    }

    void deal() {
        List<Integer> cards = new ArrayList<>();
        for (int i = 0; i < 52; i++) {
            cards.add(i);
        }
        Collections.shuffle(cards, random);
        for (int s = 0; s < 4; s++) {
            held[s].clear();
            for (int i = 0; i < 13; i++) {
                deal[s][i] = cards.get(s * 13 + i);
                held[s].add(deal[s][i]);
            }
        }
        handOn = true;
        playing = false;
        dealer = hands % 4;
        turn = dealer;
        bidLevel = 0;
        doubled = 0;
        passes = 0;
        for (int[] side : firstNamer) {
            Arrays.fill(side, -1);
        }
        log.clear();
        for (Client c : table()) {
            c.send(dealFor(c));
        }
    }

    // Each user sees the own hand; a spectator sees the hands shown to spectators.
    ByteBuffer dealFor(Client c) {
        ByteBuffer b = packet(DEAL, 108).putInt(12, dealer).putInt(16, (dealer + 3) % 4);
        for (int s = 0; s < 4; s++) {
            b.putInt(24 + 4 * s, totals[s]).putInt(40 + 4 * s, shown[s]);
            for (int i = 0; i < 13; i++) {
                b.put(56 + 13 * s + i, (byte) (c.seat == s || c.watching && shown[s] == 1 ? deal[s][i] : 80));
            }
        }
        return b;
    }

    void bid(int seat, int code, int strainBid) {
        if (code >= 1 && code <= 7 && code * 5 + strainBid > bidLevel * 5 + bidStrain && strainBid >= 0 && strainBid <= 4) {
            bidLevel = code;
            bidStrain = strainBid;
            bidder = seat;
            doubled = 0;
            passes = 0;
            if (firstNamer[seat % 2][strainBid] < 0) {
                firstNamer[seat % 2][strainBid] = seat;
            }
        } else if (code == 8 && bidLevel > 0 && doubled == 0 && bidder % 2 != seat % 2 || code == 9 && doubled == 8 && bidder % 2 == seat % 2) {
            doubled = code;
            passes = 0;
        } else if (code == 0) {
            passes++;
        } else {
            return;
        }
        record(packet(BID, 28).putInt(16, seat).putInt(20, code).putInt(24, code >= 1 && code <= 7 ? strainBid : 0));
        turn = (seat + 1) % 4;
        if (bidLevel == 0 && passes == 4) {
            record(packet(CONTRACT, 28).putInt(12, -1));
            result(-1, 0);
        } else if (bidLevel > 0 && passes == 3) {
            declarer = firstNamer[bidder % 2][bidStrain];
            dummy = (declarer + 2) % 4;
            level = bidLevel;
            strain = bidStrain;
            record(packet(CONTRACT, 28).putInt(12, declarer).putInt(16, level).putInt(20, strain).putInt(24, doubled));
            playing = true;
            plays = 0;
            won[0] = won[1] = 0;
            turn = (declarer + 1) % 4;
        }
    }

    // Whether the card may be played: held, and following the led suit while the hand can.
    boolean legal(int seat, int card) {
        if (!held[seat].contains(card)) {
            return false;
        }
        return plays % 4 == 0 || card / 13 == leadSuit || held[seat].stream().noneMatch(c -> c / 13 == leadSuit);
    }

    void play(int seat, int card) {
        if (!legal(seat, card)) {
            return;
        }
        held[seat].remove(Integer.valueOf(card));
        if (plays % 4 == 0) {
            leadSuit = card / 13;
            trickLeader = seat;
        }
        trick[seat] = card;
        plays++;
        int next = (seat + 1) % 4;
        if (plays % 4 == 0) {
            next = winner(trickLeader, trick, leadSuit, strain);
            won[next % 2]++;
        }
        turn = next;
        ByteBuffer b = packet(CARD, plays == 1 ? 84 : 32).putInt(8, plays).putInt(16, seat).putInt(20, next).putInt(24, card % 13).putInt(28, card / 13);
        for (int s = 0; plays == 1 && s < 4; s++) {
            for (int i = 0; i < 13; i++) {
                b.put(32 + 13 * s + i, (byte) (s == dummy ? deal[s][i] : 80));
            }
        }
        record(b);
        if (plays == 52) {
            result(declarer, won[declarer % 2]);
        }
    }

    // The highest trump wins, else the highest card of the led suit; strain 4 is no trump.
    static int winner(int leader, int[] cards, int led, int trump) {
        int best = leader;
        for (int i = 1; i < 4; i++) {
            int s = (leader + i) % 4;
            int c = cards[s], b = cards[best];
            boolean beats = c / 13 == b / 13 ? c % 13 > b % 13 : c / 13 == trump;
            if (beats) {
                best = s;
            }
        }
        return best;
    }

    // Made: the declarer's side wins the tricks over six; down: it loses the tricks short.
    // Doubling multiplies by 2, redoubling by 4, so a hand stays within two digits.
    static int score(int level, int doubled, int tricks) {
        int multiple = doubled == 9 ? 4 : doubled == 8 ? 2 : 1;
        return (tricks >= level + 6 ? tricks - 6 : tricks - level - 6) * multiple;
    }

    void result(int declarerSeat, int tricks) {
        ByteBuffer b = packet(RESULT, 196);
        int points = declarerSeat < 0 ? 0 : score(level, doubled, tricks);
        for (int s = 0; s < 4; s++) {
            int mine = declarerSeat < 0 ? 0 : s % 2 == declarerSeat % 2 ? points : -points;
            totals[s] += mine;
            b.putInt(40 + 24 * s, mine);
        }
        for (int s = 0; s < 4; s++) {
            for (int i = 0; i < 13; i++) {
                b.put(120 + 13 * s + i, (byte) deal[s][i]);
            }
        }
        if (declarerSeat >= 0) {
            b.putInt(176, declarerSeat).putInt(180, level).putInt(184, strain).putInt(188, doubled).putInt(192, tricks);
        }
        broadcast(b, null);
        handOn = false;
        playing = false;
        hands++;
        Arrays.fill(ready, false);
        requestSeat = -1;
        pending.clear();
    }

    // Robots, and the seats of users who are away, act at once.
    void robots() {
        while (handOn) {
            int actor = playing && turn == dummy ? declarer : turn;
            if (seatClient[actor] != null) {
                return;
            }
            if (!playing) {
                bid(turn, 0, 0);
            } else {
                int seat = turn;
                held[seat].stream().filter(c -> legal(seat, c)).min(Comparator.comparingInt(c -> c % 13)).ifPresent(c -> play(seat, c));
            }
        }
    }

    public synchronized String command(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("notice")) {
            byte[] text = line.trim().substring(6).trim().getBytes(StandardCharsets.UTF_8);
            ByteBuffer b = packet(NOTICE, 16 + text.length).putInt(12, text.length).put(16, text);
            clients.forEach(c -> c.send(b));
            return "sent";
        }
        try {
            int seat = Integer.parseInt(words[1]);
            if (!handOn || (!words[0].equals("exit") && !(words[0].equals("claim") && playing))) {
                return "no hand for that request";
            }
            requestSeat = seat;
            requestType = words[0].equals("exit") ? 0 : 1;
            requestTricks = requestType == 1 ? Integer.parseInt(words[2]) : 0;
            pending.clear();
            for (Client c : table()) {
                if (!c.watching && c.seat != seat && (requestType == 0 || c.seat != dummy)) {
                    pending.add(c);
                }
            }
            ByteBuffer b = packet(REQUEST, 32).putInt(8, seat).putInt(12, requestType);
            b.put(16, (byte) requestTricks);
            broadcast(b, null);
            if (pending.isEmpty()) {
                agreed();
            }
            return "asked";
        } catch (RuntimeException e) {
            return "usage: exit SEAT | claim SEAT TRICKS | notice TEXT";
        }
    }

    void answer(Client c, boolean agree) {
        if (requestSeat < 0 || !pending.remove(c)) {
            return;
        }
        if (!agree) {
            broadcast(packet(ANSWER, 24).putInt(12, c.seat).putInt(16, requestType), null);
            requestSeat = -1;
            pending.clear();
        } else if (pending.isEmpty()) {
            agreed();
        }
    }

    // An agreed exit ends the hand unscored; an agreed claim ends it with the declarer's side
    // taking the claimed tricks, counted from the contract (13 = made exactly).
    void agreed() {
        if (requestType == 0) {
            result(-1, 0);
            return;
        }
        broadcast(packet(CLAIM, 12).putInt(8, requestSeat), null);
        result(declarer, Math.max(0, Math.min(13, level + 6 + requestTricks - 13)));
    }
}
