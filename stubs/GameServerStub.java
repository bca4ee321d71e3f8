/*
 * Accepts connections on a daemon thread and serves each on a daemon thread of its own. serve
 * frames every packet by CLIENT_LENGTHS, closing the connection on an id that is not listed, and
 * handle answers each packet. Login hands out two random login ids; char entry checks both and map
 * entry checks the first. Map entry adds the connection to maps, which command and broadcast write
 * to. Accounts, characters and the id counters live in the one server object and are shared by all
 * connection threads, while each Conn serialises its writes on its output stream.
 */
package stubs;

// GameServerStub: a stand-in for the game's login, char and map servers, for runs and tests only.
// It is not the game's server: it speaks just the packets the client's code uses, in the layouts
// documented in src/main/java/net/telvetra/client/net/LoginPackets.kt, MapPropertyPackets.kt and
// CashShopPackets.kt, and keeps everything in memory.
//
//   java stubs/GameServerStub.java <port> [--pin 1234]
//
// One port on 127.0.0.1 serves all three servers; a connection's first packet says which one it
// is (0x0064 login, 0x0065 char, 0x0072 map). The first login of a name registers it with that
// password; a later wrong password is refused with code 1. The char server is this one
// ("Stand-in", 127.0.0.1 and this port), with 9 slots of which the first 3 are open; a taken name
// (code 0) or a locked or used slot (code 3) is refused. With --pin, the lobby asks for that PIN.
// New characters start on prontera at 150,150. Each account starts with 1000 cash and 200 kafra
// points; the cash shop sells two items on tab 0 (New), one on tab 1 (Hot) and two on tab 6
// (Consumables); a purchase short of points is refused with code 2, an unknown item with code 3.
//
// Commands on standard input (or GameServerStub.command from a test) go to every map session:
//   rank <ranking> <total>   0x019a for the session's own account
//   pvp                      0x099b: free-PvP zone with the PVP and COUNT_PK flags
//   move <map> <x> <y>       0x0092 to this same server; the next entry lands there
//   shop <aid> <title>       0x0131           unshop <aid>   0x0132
//   chat <aid> <title>       0x00d7 (prints the room id)     unchat <id>    0x00d8
//   kick                     closes every map session
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;

public final class GameServerStub implements Closeable {
    static final Charset CP949 = Charset.forName("MS949");
    static final int TOTAL_SLOTS = 9, OPEN_SLOTS = 3;
    static final String START_MAP = "prontera";
    static final int START_X = 150, START_Y = 150;
    /** tab -> {item id, price} rows. */
    static final Map<Integer, int[][]> CATALOG = Map.of(
        0, new int[][] {{12202, 300}, {12203, 300}},
        1, new int[][] {{607, 1500}},
        6, new int[][] {{501, 10}, {505, 50}});
    /** Lengths of the packets clients send, by id; -1 = framed by the u16 size at offset 2. */
    static final Map<Integer, Integer> CLIENT_LENGTHS = Map.of(
        0x0064, 55, 0x0065, 17, 0x0066, 3, 0x0067, 37, 0x08b8, 10, 0x0072, 19,
        0x0844, 2, 0x084a, 2, 0x08c9, 2, 0x0848, -1);

    static final class Account {
        long id, loginId1, loginId2, cash = 1000, kafra = 200;
        String password;
        final List<Char> chars = new ArrayList<>();
    }

    static final class Char {
        long id;
        String name, map = START_MAP;
        int slot, x = START_X, y = START_Y;
    }

    /** One connected client: the account once known, the PIN state, and its map character. */
    static final class Conn {
        final Socket socket;
        final OutputStream out;
        Account acc;
        Char ch;
        boolean pinOk;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(byte[] b) throws IOException {
            synchronized (out) {
                out.write(b);
                out.flush();
            }
        }
    }

    private final ServerSocket server;
    private final String pin;
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<Conn> maps = new CopyOnWriteArrayList<>();
    private long nextAid = 2000001, nextCid = 150001, nextRoom = 1;

    private GameServerStub(ServerSocket server, String pin) {
        this.server = server;
        this.pin = pin;
    }

    /** Starts listening on 127.0.0.1:[port] (0 = any free port); [pin] null = no PIN. */
    public static GameServerStub start(int port, String pin) throws IOException {
        GameServerStub s = new GameServerStub(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), pin);
        daemon(s::acceptLoop, "stub-accept");
        return s;
    }

    public static void main(String[] args) throws Exception {
        String pin = null;
        for (int i = 1; i < args.length - 1; i++) if (args[i].equals("--pin")) pin = args[i + 1];
        GameServerStub s = start(Integer.parseInt(args[0]), pin);
        System.out.println("GameServerStub (stand-in) listening on 127.0.0.1:" + s.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) System.out.println(s.command(line));
        // Without a console the server keeps serving until it is killed.
        new CountDownLatch(1).await();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Runs one stdin command against the map sessions; returns what it did. */
    public String command(String line) {
        String[] a = line.trim().split("\\s+", 3);
        try {
            switch (a[0]) {
                case "rank":
                    for (Conn c : maps) c.send(buf(14, 0x019a).putInt((int) c.acc.id)
                        .putInt(Integer.parseInt(a[1])).putInt(Integer.parseInt(a[2])).array());
                    break;
                case "pvp":
                    // MapProperty.FREEPVPZONE; MapFlag.PVP | MapFlag.COUNT_PK.
                    broadcast(buf(8, 0x099b).putShort((short) 1).putInt(1 | 32).array());
                    break;
                case "move": {
                    String[] m = line.trim().split("\\s+");
                    int x = Integer.parseInt(m[2]), y = Integer.parseInt(m[3]);
                    for (Conn c : maps) {
                        synchronized (this) { c.ch.map = m[1]; c.ch.x = x; c.ch.y = y; }
                        ByteBuffer b = buf(28, 0x0092);
                        fixed(b, m[1] + ".gat", 16);
                        c.send(b.putShort((short) x).putShort((short) y).put(LOCALHOST).putShort((short) port()).array());
                    }
                    break;
                }
                case "shop": {
                    ByteBuffer b = buf(86, 0x0131).putInt((int) Long.parseLong(a[1]));
                    fixed(b, a.length > 2 ? a[2] : "", 80);
                    broadcast(b.array());
                    break;
                }
                case "unshop":
                    broadcast(buf(6, 0x0132).putInt((int) Long.parseLong(a[1])).array());
                    break;
                case "chat": {
                    byte[] title = ((a.length > 2 ? a[2] : "") + "\0").getBytes(CP949);
                    long room;
                    synchronized (this) { room = nextRoom++; }
                    ByteBuffer b = buf(17 + title.length, 0x00d7).putShort((short) (17 + title.length))
                        .putInt((int) Long.parseLong(a[1])).putInt((int) room).putShort((short) 20).putShort((short) 1)
                        .put((byte) 1).put(title);
                    broadcast(b.array());
                    return "room " + room;
                }
                case "unchat":
                    broadcast(buf(6, 0x00d8).putInt((int) Long.parseLong(a[1])).array());
                    break;
                case "kick":
                    for (Conn c : maps) c.socket.close();
                    break;
                default:
                    return "unknown command: " + a[0];
            }
        } catch (IOException | RuntimeException e) {
            return "failed: " + e;
        }
        return "ok (" + maps.size() + " map sessions)";
    }

    @Override
    public void close() {
        try { server.close(); } catch (IOException ignored) { }
        for (Conn c : maps) try { c.socket.close(); } catch (IOException ignored) { }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                daemon(() -> serve(s), "stub-conn");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        Conn c = null;
        try (s) {
            c = new Conn(s);
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] head = new byte[2];
                in.readFully(head);
                int id = u16(head, 0);
                Integer len = CLIENT_LENGTHS.get(id);
                if (len == null) return;
                byte[] p;
                if (len > 0) {
                    p = new byte[len];
                    in.readFully(p, 2, len - 2);
                } else {
                    byte[] size = new byte[2];
                    in.readFully(size);
                    int n = u16(size, 0);
                    if (n < 4) return;
                    p = new byte[n];
                    System.arraycopy(size, 0, p, 2, 2);
                    in.readFully(p, 4, n - 4);
                }
                System.arraycopy(head, 0, p, 0, 2);
                if (!handle(c, id, p)) return;
            }
        } catch (IOException ignored) {
            // The client left.
        } finally {
            if (c != null) maps.remove(c);
        }
    }

    /** Answers one packet; false closes the connection. */
    private boolean handle(Conn c, int id, byte[] p) throws IOException {
        switch (id) {
            case 0x0064: return login(c, str(p, 6, 24), str(p, 30, 24));
            case 0x0065: return charEnter(c, u32(p, 2), u32(p, 6), u32(p, 10));
            case 0x08b8: {
                boolean ok = pin != null && pin.equals(str(p, 6, 4));
                if (ok) c.pinOk = true;
                c.send(pinState(c.acc, ok ? 0 : 2));
                return true;
            }
            case 0x0067: return makeChar(c, str(p, 2, 24), p[32] & 0xFF);
            case 0x0066: {
                Char ch = c.acc == null || !c.pinOk ? null : find(c.acc, p[2] & 0xFF);
                if (ch == null) {
                    c.send(buf(3, 0x006c).put((byte) 1).array());
                    return true;
                }
                ByteBuffer b = buf(28, 0x0071).putInt((int) ch.id);
                fixed(b, ch.map + ".gat", 16);
                c.send(b.put(LOCALHOST).putShort((short) port()).array());
                return true;
            }
            case 0x0072: return mapEnter(c, u32(p, 2), u32(p, 6), u32(p, 10));
            case 0x0844:
                c.send(buf(14, 0x0a2b).putInt((int) c.acc.cash).putInt((int) c.acc.kafra).putInt(0).array());
                return true;
            case 0x08c9:
                for (Map.Entry<Integer, int[][]> tab : CATALOG.entrySet()) {
                    int[][] rows = tab.getValue();
                    ByteBuffer b = buf(8 + rows.length * 6, 0x08ca).putShort((short) (8 + rows.length * 6))
                        .putShort((short) rows.length).putShort(tab.getKey().shortValue());
                    for (int[] r : rows) b.putShort((short) r[0]).putInt(r[1]);
                    c.send(b.array());
                }
                return true;
            case 0x0848: return buy(c, p);
            default: return true; // 0x084a: closing the shop needs no answer.
        }
    }

    private boolean login(Conn c, String name, String password) throws IOException {
        Account acc;
        synchronized (this) {
            acc = accounts.get(name);
            if (acc == null) {
                acc = new Account();
                acc.id = nextAid++;
                acc.password = password;
                accounts.put(name, acc);
            }
        }
        if (!acc.password.equals(password)) {
            c.send(buf(23, 0x006a).put((byte) 1).array());
            return true;
        }
        ThreadLocalRandom r = ThreadLocalRandom.current();
        acc.loginId1 = r.nextInt(1, Integer.MAX_VALUE);
        acc.loginId2 = r.nextInt(1, Integer.MAX_VALUE);
        ByteBuffer b = buf(47 + 32, 0x0069).putShort((short) (47 + 32))
            .putInt((int) acc.loginId1).putInt((int) acc.id).putInt((int) acc.loginId2).putInt(0);
        fixed(b, "", 26);
        b.put((byte) 1).put(LOCALHOST).putShort((short) port());
        fixed(b, "Stand-in", 20);
        c.send(b.putShort((short) maps.size()).putShort((short) 0).putShort((short) 0).array());
        return true;
    }

    private boolean charEnter(Conn c, long aid, long id1, long id2) throws IOException {
        Account acc = byId(aid);
        c.send(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) aid).array());
        if (acc == null || acc.loginId1 != id1 || acc.loginId2 != id2) {
            c.send(buf(3, 0x006c).put((byte) 0).array());
            return true;
        }
        c.acc = acc;
        c.pinOk = pin == null;
        List<Char> chars;
        synchronized (this) { chars = new ArrayList<>(acc.chars); }
        int len = 6 + chars.size() * 52;
        ByteBuffer b = buf(len, 0x006b).putShort((short) len).put((byte) TOTAL_SLOTS).put((byte) OPEN_SLOTS);
        for (Char ch : chars) row(b, ch);
        c.send(b.array());
        c.send(pinState(acc, pin == null ? 0 : 1));
        return true;
    }

    private boolean makeChar(Conn c, String name, int slot) throws IOException {
        if (c.acc == null) return false;
        int code = -1;
        Char ch = new Char();
        synchronized (this) {
            boolean taken = false;
            for (Account a : accounts.values()) for (Char x : a.chars) taken |= x.name.equalsIgnoreCase(name);
            if (!c.pinOk) code = 1;
            else if (taken) code = 0;
            else if (name.isBlank()) code = 2;
            else if (slot >= OPEN_SLOTS || find(c.acc, slot) != null) code = 3;
            else {
                ch.id = nextCid++;
                ch.name = name;
                ch.slot = slot;
                c.acc.chars.add(ch);
            }
        }
        if (code >= 0) {
            c.send(buf(3, 0x006e).put((byte) code).array());
        } else {
            ByteBuffer b = buf(54, 0x006d);
            row(b, ch);
            c.send(b.array());
        }
        return true;
    }

    private boolean mapEnter(Conn c, long aid, long cid, long id1) throws IOException {
        Account acc = byId(aid);
        if (acc == null || acc.loginId1 != id1) return false;
        synchronized (this) {
            for (Char ch : acc.chars) if (ch.id == cid) c.ch = ch;
        }
        if (c.ch == null) return false;
        c.acc = acc;
        maps.add(c);
        int x = c.ch.x, y = c.ch.y, dir = 0;
        c.send(buf(11, 0x0073).putInt((int) System.currentTimeMillis())
            .put((byte) (x >> 2)).put((byte) (((x & 3) << 6) | (y >> 4))).put((byte) (((y & 0xF) << 4) | dir))
            .put((byte) 5).put((byte) 5).array());
        return true;
    }

    private boolean buy(Conn c, byte[] p) throws IOException {
        if (c.acc == null) return false;
        int count = u16(p, 4);
        long kafraUse = u32(p, 6), total = 0;
        int firstItem = count > 0 ? (int) u32(p, 10) : 0, result = 0;
        for (int i = 0; i < count && 10 + i * 10 + 10 <= p.length; i++) {
            int o = 10 + i * 10;
            long price = price((int) u32(p, o));
            if (price < 0) result = 3;
            total += price * u32(p, o + 4);
        }
        synchronized (this) {
            Account a = c.acc;
            long kafra = Math.min(Math.min(kafraUse, a.kafra), total);
            if (result == 0 && a.cash < total - kafra) result = 2;
            if (result == 0) {
                a.kafra -= kafra;
                a.cash -= total - kafra;
            }
        }
        c.send(buf(16, 0x0849).putInt(firstItem).putShort((short) result)
            .putInt((int) c.acc.cash).putInt((int) c.acc.kafra).array());
        return true;
    }

    private static long price(int item) {
        for (int[][] rows : CATALOG.values()) for (int[] r : rows) if (r[0] == item) return r[1];
        return -1;
    }

    private byte[] pinState(Account acc, int state) {
        return buf(12, 0x08b9).putInt(ThreadLocalRandom.current().nextInt()).putInt((int) acc.id)
            .putShort((short) state).array();
    }

    private static void row(ByteBuffer b, Char ch) {
        b.putInt((int) ch.id).putShort((short) 0).putShort((short) 1).putShort((short) 0)
            .put((byte) 0).put((byte) ch.slot);
        fixed(b, ch.name, 24);
        fixed(b, ch.map, 16);
    }

    private synchronized Account byId(long aid) {
        for (Account a : accounts.values()) if (a.id == aid) return a;
        return null;
    }

    private synchronized Char find(Account acc, int slot) {
        for (Char ch : acc.chars) if (ch.slot == slot) return ch;
        return null;
    }

    private void broadcast(byte[] packet) throws IOException {
        for (Conn c : maps) c.send(packet);
    }

    private static final byte[] LOCALHOST = {127, 0, 0, 1};

    private static ByteBuffer buf(int len, int id) {
        return ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN).putShort((short) id);
    }

    private static void fixed(ByteBuffer b, String s, int len) {
        byte[] raw = s.getBytes(CP949);
        for (int i = 0; i < len; i++) b.put(i < raw.length ? raw[i] : 0);
    }

    private static String str(byte[] p, int off, int len) {
        int end = off;
        while (end < off + len && p[end] != 0) end++;
        return new String(p, off, end - off, CP949);
    }

    private static int u16(byte[] p, int off) {
        return (p[off] & 0xFF) | (p[off + 1] & 0xFF) << 8;
    }

    private static long u32(byte[] p, int off) {
        return ByteBuffer.wrap(p, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
