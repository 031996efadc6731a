package com.torlarel.app;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.SocketFactory;

/**
 * Group networking.
 *   Owner: accepts members on port 8988 and relays between them.
 *   Member: connects to the owner (optionally via a socket factory).
 */
final class Hub implements Link.Listener {

    static final int PORT = 8988;
    static final int BACKLOG = 50;   // newest announcements held for replay
    static final int MAX_LINKS = 16; // at/above: refuse new peers
    static final Charset UTF8 = Charset.forName("UTF-8");

    interface Callback {
        void onStatus(String status);

        void onMemberJoined(String name, byte[] photo);

        void onMemberLeft(String name);

        void onText(String from, String text);

        void onAudio(String from, byte[] opus);

        void onTalkState(String from, boolean talking);

        void onPresence(String from, byte[] presence);

        void onAnnouncement(String from, String text);

        void onImage(String from, byte[] jpg);

        void onVideoIncoming(String from);

        void onVideo(String from, byte[] mp4);

        /** We were refused; the reason comes as text. */
        void onRejected(String reason);

        /** (Owner) A member asks to bridge groups. */
        void onBridgeAsk(String name);

        /** The code to give the owner of the other group. */
        void onJoinInfo(byte[] info);

        /** Whether this group is formally bridged to the other group. */
        void onUplink(boolean up);

        /** An announcement replayed from the owner's backlog, not seen before. */
        void onAnnouncementReplay(String from, String text);

        /** A peer signalled arrival of a frame. */
        void onDelivered(String id, String from);

        /** Someone shared a DM key. */
        void onDmKey(String from, byte[] keyData);

        /** A direct message reached us (encrypted payload). */
        void onDm(String from, byte[] payload);

        /** A rally point newer than the one held. */
        void onRally(String from, byte[] payload);

        /** A note from the LoRa radio. */
        void onLora(String from, byte[] payload);

        /** A voice note is ready to play. */
        void onVoiceNote(String from, byte[] opus);

        /** A roll-call message. */
        void onRoll(String from, Roll roll);

        /** A search message newer than the one held for its id. */
        void onSearch(String from, Search search);

        /** Which side of a bridge a member is on. */
        void onSide(String who, Side side);

        /** A file from a member started arriving. */
        void onFileIncoming(String from, boolean priv, int fileId);

        void onFile(String from, boolean priv, int fileId, byte[] data);
    }

    private final String myName;
    private final byte[] myPhoto;
    private final Callback cb;
    private final List<Link> links = new CopyOnWriteArrayList<>();

    // Known members (name -> photo)
    private final Map<String, byte[]> members = new LinkedHashMap<>();
    private final Clips.Assembler clips = new Clips.Assembler();
    private final Clips.Assembler files = new Clips.Assembler(Files.MAX_CHUNKS);

    // Last presence data per member; the owner sends these to newcomers
    private final Map<String, byte[]> presences = new LinkedHashMap<>();
    private volatile byte[] myPresence;
    private volatile boolean stopped;
    private volatile boolean owner;

    private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
    /** (Owner) Link to the other group's owner when bridged. */
    private volatile Link uplink;
    /** (Owner) Join info handed out with a granted bridge. */
    private volatile byte[] joinInfo;
    /** (Owner) Token handed to each bridge peer. */
    private final Map<String, String> grants = new LinkedHashMap<>();

    private int port = PORT;

    // Last announcements, replayed to newcomers
    private List<Frame> backlog = new CopyOnWriteArrayList<>();
    // Other members' DM keys (the owner passes them on to newcomers)
    private final Map<String, byte[]> dmKeys = new LinkedHashMap<>();
    private volatile byte[] myDmKey;
    // Latest rally point; only the newest is kept
    private volatile Frame rally;
    // Latest open roll-call; re-sent once to newcomers
    private volatile Frame rollCall;
    // Latest search per id; fan-out only to peers that support it
    private static final int MAX_SEARCHES = 30;
    private final Map<Long, Frame> searches = new LinkedHashMap<>();
    // Which side each device is on
    private final Map<String, Side> sides = new HashMap<>();

    Hub(String myName, byte[] myPhoto, Callback cb) {
        this.myName = myName;
        this.myPhoto = myPhoto;
        this.cb = cb;
    }

    /** Are we currently connected to anybody? */
    boolean hasPeers() {
        return !links.isEmpty();
    }

    Hub useDmKey(byte[] key) {
        this.myDmKey = key;
        return this;
    }

    /** Returns the frame id. */
    String sendDm(byte[] payload) {
        Frame f = new Frame((byte) 21, myName, payload);
        broadcast(f, null);
        // The id comes from type, sender and payload, so the same DM sent twice gives the same id.
        return Frame.id(f.type, f.sender, f.payload);
    }

    /** State from the last rally, if any. */
    Hub useRally(String sender, byte[] payload) {
        // A null payload clears the held rally.
        this.rally = payload == null ? null : new Frame((byte) 22, sender, payload);
        return this;
    }

    /** Broadcast our own rally. */
    void sendRally(byte[] payload) {
        Frame f = new Frame((byte) 22, myName, payload);
        this.rally = f;
        broadcast(f, null);
    }

    /** Passes on a LoRa note. */
    void sendLora(byte[] payload) {
        broadcast(new Frame((byte) 23, myName, payload), null);
    }

    Hub useBacklog(List<Frame> frames) {
        this.backlog = frames;
        return this;
    }

    // ----------------- Public control -----------------

    Hub port(int p) {
        this.port = p;
        return this;
    }

    /**
     * Owner: code given to the other group's owner. How a formal bridge is made.
     */
    void setJoinInfo(byte[] info) {
        this.joinInfo = info;
    }

    /** True while an uplink to another group is up. */
    boolean isBridged() {
        return uplink != null;
    }

    /**
     * Member: ask the owner for a bridge. The owner decides.
     */
    void requestBridge() {
        if (owner) return;
        for (Link lk : links) {
            if (lk.peerName != null) {
                lk.send(new Frame((byte) 15, myName, null));
            }
        }
    }

    /**
     * Owner: send the asker this group's join info plus a fresh token.
     */
    boolean grantBridge(String asker) {
        byte[] code = joinInfo;
        Link to = directLink(asker);
        if (code == null || to == null) return false;
        byte[] token = new byte[16];
        new SecureRandom().nextBytes(token);
        StringBuilder hex = new StringBuilder();
        // Example: token bytes 0x0a 0xff become "0aff"; 16 bytes give 32 hex characters.
        for (byte b : token) hex.append(String.format("%02x", b & 0xff));
        synchronized (grants) {
            grants.put(asker, hex.toString());
        }
        // Payload is the join info, a newline, then the hex token the asker sends back as type 13.
        to.send(new Frame((byte) 14, myName, (new String(code, UTF8) + "\n" + hex).getBytes(UTF8)));
        return true;
    }

    /** Owner: turn the asker down. */
    void denyBridge(String asker) {
        Link to = directLink(asker);
        // A type 14 with no payload is how a refusal reaches the asker.
        if (to != null) to.send(new Frame((byte) 14, myName, null));
    }

    private Link directLink(String name) {
        for (Link lk : links)
            if (!lk.relay && lk != uplink && name.equals(lk.peerName))
                return lk;
        return null;
    }

    /** True if the given token matches the one granted to this name. */
    private boolean tokenMatches(String name, byte[] given) {
        String token;
        synchronized (grants) {
            token = grants.get(name);
        }
        // Compared in constant time; a name with no grant never matches.
        return token != null && MessageDigest.isEqual(token.getBytes(UTF8), given);
    }

    /**
     * Owner: accept members on this address.
     */
    void startServer(final InetAddress localOnly) {
        startServer(localOnly, null);
    }

    /**
     * Same, with an optional group code that joining peers must know.
     */
    void startServer(final InetAddress localOnly, String code) {
        final byte[] codeBytes = code == null ? null : code.getBytes(UTF8);
        owner = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    ServerSocket ss = new ServerSocket();
                    try {
                        ss.setReuseAddress(true);
                        ss.bind(new InetSocketAddress(localOnly, port));
                    } catch (IOException e) {
                        ss.close();
                        throw e;
                    }
                    // Checked and added under the same lock stop() takes, so a server bound while
                    // stopping is closed here rather than left open.
                    synchronized (Hub.this) {
                        if (stopped) {
                            ss.close();
                            return;
                        }
                        servers.add(ss);
                    }
                    // Only the first bound server reports waiting; later binds on other addresses
                    // stay quiet.
                    if (servers.size() == 1) {
                        cb.onStatus(Lang.t("Menunggu anggota bergabung", "Waiting for members to join"));
                    }
                    while (!stopped) {
                        Socket s = ss.accept();
                        // A refused socket is closed before any Link exists, so it takes no slot
                        // and counts no further miss.
                        if (links.size() >= MAX_LINKS
                                || (codeBytes != null && guessing(s.getInetAddress())))
                            s.close();     // full, or guessing a code; try again later
                        else addLink(s, false, codeBytes);
                    }
                } catch (IOException e) {
                    // Reaching here with stopped set means stop() closed the socket on purpose, so
                    // no error is reported.
                    if (!stopped)
                        cb.onStatus(Lang.t("Server berhenti: ", "Server stopped: ") + e.getMessage());
                }
            }
        }, "hub-server").start();
    }

    /** Client: connect to the owner. Retries because Wi-Fi can be slow. */
    void startClient(InetAddress ownerIp) {
        startClient(ownerIp, null, null);
    }

    /**
     * The SocketFactory network-bounds the connection when a phone
     * stays online (mobile data) while joining a Wi-Fi group.
     */
    void startClient(final InetAddress ownerIp, final SocketFactory factory, String code) {
        final byte[] codeBytes = code == null ? null : code.getBytes(UTF8);
        owner = false;
        new Thread(new Runnable() {
            public void run() {
                // Up to 15 tries about a second apart, each with a 4 s connect timeout.
                for (int i = 0; i < 15 && !stopped; i++) {
                    try {
                        Socket s = factory == null ? new Socket() : factory.createSocket();
                        s.connect(new InetSocketAddress(ownerIp, port), 4000);
                        addLink(s, true, codeBytes);
                        return;
                    } catch (IOException e) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                }
                if (!stopped)
                    cb.onStatus(Lang.t("Gagal tersambung ke pemilik grup", "Could not connect to the group owner"));
            }
        }, "hub-client").start();
    }

    /**
     * Owner: connect to another group's owner as a bridge. Behaves like a
     * client, but this hub also speaks for its own group. Retries a few times.
     */
    void startUplink(final InetAddress ip, final int p, final SocketFactory factory, final String code) {
        // Only an owner without an uplink may start one.
        if (!owner || uplink != null) return;
        new Thread(new Runnable() {
            public void run() {
                // Up to 10 tries 1.5 s apart; stops early once any uplink is set.
                for (int i = 0; i < 10 && !stopped && uplink == null; i++) {
                    try {
                        Socket s = factory.createSocket();
                        s.connect(new InetSocketAddress(ip, p), 4000);
                        // Checked after connect so a stop during the wait leaves no link behind.
                        if (stopped) {
                            s.close();
                            return;
                        }
                        Link lk = new Link(s, Hub.this, true);
                        lk.relay = true;
                        lk.send(new Frame((byte) 1, myName, myPhoto));
                        lk.send(new Frame((byte) 13, myName, code == null ? null : code.getBytes(UTF8)));
                        lk.send(new Frame((byte) 17, myName, null));
                        lk.send(new Frame((byte) 25, myName, null));
                        lk.send(new Frame((byte) 26, myName, null));
                        lk.send(new Frame((byte) 28, myName, null));
                        lk.send(new Frame((byte) 32, myName, null));
                        byte[] pres = myPresence;
                        if (pres != null) lk.send(new Frame((byte) 8, myName, pres));
                        uplink = lk;
                        links.add(lk);
                        // The link is listed and set as uplink before its reader starts, so an
                        // immediate close reaches onClosed with wasUplink true and clears it.
                        lk.start(); // after uplink is set, so a quick drop is noticed
                        cb.onUplink(true);
                        return;
                    } catch (IOException e) {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                }
                if (!stopped && uplink == null)
                    cb.onStatus(Lang.t("Jembatan gagal tersambung ke grup lain",
                            "Bridge could not connect to the other group"));
            }
        }, "hub-uplink").start();
    }

    // ---- Throttle on guessing the group code (owner) ----
    // An open AP could otherwise try codes by brute force. After a few
    // misses an address is locked out for a minute.
    static final int MAX_WRONG_CODES = 5;
    static final long SHUT_OUT_MS = 60_000;
    /** addr -> {misses, lockedUntil}. */
    private final Map<InetAddress, long[]> wrongCodes = new HashMap<>();

    private boolean guessing(InetAddress addr) {
        synchronized (wrongCodes) {
            // e[1] holds the lockout end in ms; an entry with only misses and no lockout lets the
            // address in.
            long[] e = wrongCodes.get(addr);
            return e != null && e[1] > System.currentTimeMillis();
        }
    }

    private void wrongCode(InetAddress addr) {
        synchronized (wrongCodes) {
            long[] e = wrongCodes.get(addr);
            if (e == null) wrongCodes.put(addr, e = new long[2]);
            // Example: with MAX_WRONG_CODES 5, the fifth miss locks the address until now + 60 000
            // ms and resets the count.
            if (++e[0] >= MAX_WRONG_CODES) {
                e[0] = 0;
                e[1] = System.currentTimeMillis() + SHUT_OUT_MS;
            }
        }
    }

    private void addLink(Socket s, boolean upward, byte[] codeBytes) throws IOException {
        if (stopped) {
            s.close();
            return;
        }
        Link lk = new Link(s, this, upward, codeBytes);
        lk.send(new Frame((byte) 1, myName, myPhoto));
        lk.send(new Frame((byte) 17, myName, null));                 // our DMs can go through me
        lk.send(new Frame((byte) 25, myName, null));
        lk.send(new Frame((byte) 26, myName, null));
        lk.send(new Frame((byte) 28, myName, null));
        lk.send(new Frame((byte) 30, myName, null));
        lk.send(new Frame((byte) 32, myName, null));
        // Presence is sent after the link is listed, so a sendPresence racing with this either
        // reaches the link through broadcast or is read here as myPresence.
        links.add(lk);
        byte[] pres = myPresence;
        if (pres != null) lk.send(new Frame((byte) 8, myName, pres));
        // Starting last means onClosed always finds the link in the list, even if the peer drops
        // at once.
        lk.start(); // only after the links set, so a quick drop is seen
    }

    /** Broadcast our presence data and keep it for new links. */
    void sendPresence(byte[] data) {
        this.myPresence = data;
        broadcast(new Frame((byte) 8, myName, data), null);
    }

    String sendAnnouncement(String text) {
        Frame f = new Frame((byte) 9, myName, text.getBytes(UTF8));
        remember(f);
        broadcast(f, null);
        return Frame.id(f.type, f.sender, f.payload);
    }

    /** Returns the frame id, so the sender can track delivery. */
    String sendText(String text) {
        Frame f = new Frame((byte) 2, myName, text.getBytes(UTF8));
        broadcast(f, null);
        return Frame.id(f.type, f.sender, f.payload);
    }

    /** Store an announcement; false if it was already there. */
    private boolean remember(Frame f) {
        String id = Frame.id((byte) 9, f.sender, f.payload);
        synchronized (backlog) {
            for (Frame b : backlog)
                if (Frame.id(b.type, b.sender, b.payload).equals(id)) return false;
            // Stored as type 9 whatever came in, so a replay and a fresh copy of one announcement
            // share an id.
            backlog.add(new Frame((byte) 9, f.sender, f.payload));
            while (backlog.size() > BACKLOG) backlog.remove(0);
            return true;
        }
    }

    /**
     * Say we've arrived. The sender counts them in their own state.
     * Skipped when it's us, so no one sees themselves "delivered".
     */
    private void ack(Frame f) {
        if (f.sender.equals(myName)) return;
        broadcast(new Frame((byte) 18, myName, Frame.unhex(Frame.id(f.type, f.sender, f.payload))), null);
    }

    /** A recorded voice note. Same broadcast path as a text. */
    String sendVoiceNote(byte[] opus) {
        Frame f = new Frame((byte) 24, myName, opus);
        broadcast(f, null);
        return Frame.id(f.type, f.sender, f.payload);
    }

    /** Of all roll calls, only the newest is worth anything. */
    void sendRoll(Roll r) {
        Frame f = new Frame((byte) 27, myName, r.encode());
        Frame cur = rollCall;
        long curId = cur == null ? 0 : Roll.decode(cur.payload).id;
        // Only an open call with a higher id is held; closing clears it only when the ids match.
        if (r.kind == Roll.CALL && r.id > curId) rollCall = f;
        // Closing clears the state, so newcomers don't see an old call
        if (r.kind == Roll.END && r.id == curId) rollCall = null;
        broadcast(f, null);
    }

    /**
     * Search. Sent unless a newer one with the same id is already held.
     * Returns whether it was sent.
     */
    boolean sendSearch(Search s) {
        Frame f = new Frame((byte) 29, myName, s.encode());
        if (!holdSearch(s, f)) return false;
        broadcast(f, null);
        return true;
    }

    /** Hold the latest search per id. Older and same-age are dropped. */
    private boolean holdSearch(Search s, Frame f) {
        synchronized (searches) {
            Frame cur = searches.get(s.id);
            Search was = cur == null ? null : Search.decode(cur.payload);
            if (!s.newerThan(was)) return false;
            // Removing before put moves the id to the end, so the trim below drops the least
            // recently updated search.
            searches.remove(s.id); // refresh to the tail
            searches.put(s.id, f);
            // Example: a 31st search evicts the oldest held one, keeping 30.
            if (searches.size() > MAX_SEARCHES) searches.remove(searches.keySet().iterator().next());
            return true;
        }
    }

    void sendImage(byte[] jpg) {
        broadcast(new Frame((byte) 11, myName, jpg), null);
    }

    void sendVideo(byte[] mp4) {
        // Same id for all pieces, so receivers can join them
        int id = new Random().nextInt();
        synchronized (clips) {
            for (byte[] part : Clips.split(id, mp4))
                broadcast(new Frame((byte) 12, myName, part), null);
        }
    }

    /** A random id for a new file. */
    int newFileId() {
        return new SecureRandom().nextInt();
    }

    /** Sends a file in chunks to the peers that take files. */
    void sendFile(int fileId, boolean priv, byte[] data) {
        // Locked so two files' chunks are not interleaved by concurrent calls.
        synchronized (files) {
            for (byte[] part : Files.frames(fileId, priv, data))
                broadcast(new Frame((byte) 33, myName, part), null);
        }
    }

    /** Whether any peer takes files. */
    boolean hasFilePeers() {
        for (Link lk : links)
            if (lk.files) return true;
        return false;
    }

    void sendAudio(byte[] opus) {
        broadcast(new Frame((byte) 3, myName, opus), null);
    }

    void sendTalkState(boolean talking) {
        broadcast(new Frame(talking ? (byte) 4 : (byte) 5, myName, null), null);
    }

    /** Send to all open links except 'except'. Owner fan-out included. */
    private void broadcast(Frame f, Link except) {
        boolean caps = Frame.needsCaps(f.type);
        boolean voice = Frame.needsVoice(f.type);
        boolean roll = Frame.needsRoll(f.type);
        boolean search = Frame.needsSearch(f.type);
        boolean file = Frame.needsFile(f.type);
        for (Link lk : links) {
            if (lk == except) continue;
            // Messages an old peer can't read would be dropped as unknown there;
            // not passing them saves the band and leaves nothing half-formed.
            if (caps && !lk.caps) continue;
            if (voice && !lk.voice) continue;
            if (roll && !lk.roll) continue;
            if (search && !lk.search) continue;
            if (file && !lk.files) continue;
            lk.send(f);
        }
    }

    // ----------------- Link events -----------------

    // A hello registers the peer and, at the owner, the names behind its link
    private void hello(Link lk, Frame f) {
        if (lk.peerName == null) {
            // Only the owner checks names; a member takes whatever hello its owner sends on.
            if (owner && !claim(f.sender, f.payload, lk)) {
                // Name taken, or the link already closed
                if (lk.isClosed()) return;
                if (lk == uplink) {
                    cb.onStatus(Lang.t("Nama \"" + f.sender + "\" dipakai di dua grup; jembatan dibatalkan",
                            "The name \"" + f.sender + "\" is used in both groups; bridge cancelled"));
                    lk.close();
                } else {
                    lk.send(new Frame((byte) 10, myName,
                            Lang.t("Nama \"" + f.sender + "\" sudah dipakai di grup ini. Ganti nama lalu sambung lagi.",
                                    "The name \"" + f.sender + "\" is already used in this group. Change your name and connect again.")
                                    .getBytes(UTF8)));
                    // The client decides what to do. Guessing here would hide the reason.
                }
                return;
            }
            // The first hello fixes the link's own name; the owner has already put it in behind
            // via claim, and adding it again here is harmless for a member.
            lk.peerName = f.sender;
            lk.peerPhoto = f.payload;
            lk.behind.add(f.sender);
            if (owner) {
                // Send new members the photo and last presence data of those before them
                synchronized (members) {
                    for (Map.Entry<String, byte[]> e : members.entrySet())
                        if (!e.getKey().equals(f.sender))
                            lk.send(new Frame((byte) 1, e.getKey(), e.getValue()));
                }
                synchronized (presences) {
                    for (Map.Entry<String, byte[]> e : presences.entrySet())
                        lk.send(new Frame((byte) 8, e.getKey(), e.getValue()));
                }
            }
        } else if (owner && (!lk.relay || !claim(f.sender, f.payload, lk))) {
            return; // further hellos only count on relay links, and only for free names
        }
        // Only the owner relays; others don't send to anyone but the owner anyway
        if (owner) broadcast(f, lk);
        addMember(f.sender, f.payload);
        // Names reached through a bridge or behind another device
        if (owner && (lk == uplink || !f.sender.equals(lk.peerName)))
            noteSide(f.sender, new Side(Side.ACROSS, lk.peerName));
    }

    /**
     * Records a member's side and tells the direct members that take sides.
     */
    private void noteSide(String who, Side side) {
        synchronized (sides) {
            sides.put(who, side);
        }
        cb.onSide(who, side);
        Frame f = new Frame((byte) 31, who, side.encode());
        for (Link lk : links)
            if (lk.sides && !lk.relay && lk != uplink) lk.send(f);
    }

    @Override
    public void onFrame(Link lk, Frame f) {
        // Hellos from one link are handled one at a time
        if (f.type == 1) {
            // Locking on the link keeps two hellos from one peer from both passing the peerName
            // check.
            synchronized (lk) {
                hello(lk, f);
            }
            return;
        }

        if (f.type == 13) {
            // A bridge token only counts from a direct member naming itself, and only if it
            // matches the token granted to that name.
            if (owner && lk != uplink && f.sender.equals(lk.peerName)
                    && tokenMatches(f.sender, f.payload)) {
                // From here on, further hellos on this link may claim names for the other group.
                lk.relay = true;  // also carries member forwards from now on
                noteSide(lk.peerName, new Side(Side.BRIDGE, lk.peerName));
            }
            return;
        }

        // A member asks its owner; the owner answers itself and never passes this on
        if (f.type == 15) {
            if (owner && !lk.relay && lk != uplink && f.sender.equals(lk.peerName))
                cb.onBridgeAsk(f.sender);
            return;
        }
        // Our owner's join info, to hand to the other group's owner
        if (f.type == 14) {
            if (!owner && f.sender.equals(lk.peerName)) cb.onJoinInfo(f.payload);
            return;
        }

        // Reject: the owner sends this in plain text on a bad name. The client
        // must know; otherwise the link dropping silently looks like a network error.
        if (f.type == 10) {
            // The owner only heeds a reject from its uplink; a member has no standing to refuse
            // it.
            if (owner && lk != uplink) return; // members don't reject the owner
            cb.onRejected(new String(f.payload, UTF8));
            return;
        }

        // Each answers for the device on its own link; relaying on would let
        // a guest make capabilities up for anyone else
        if (f.type == 25) {
            if (f.sender.equals(lk.peerName)) lk.voice = true;
            return;
        }

        if (f.type == 32) {
            if (f.sender.equals(lk.peerName)) lk.files = true;
            return;
        }

        // A peer that takes roll calls gets the open one
        if (f.type == 26) {
            // Handled once per link; repeats and claims made for other names are ignored.
            if (lk.roll || !f.sender.equals(lk.peerName)) return;
            lk.roll = true;
            Frame cur = rollCall;
            // Only the owner pushes the open roll call, and not across the uplink.
            if (owner && lk != uplink && cur != null) lk.send(cur);
            return;
        }

        // Searches already out should reach the newcomer too
        if (f.type == 28) {
            if (lk.search || !f.sender.equals(lk.peerName)) return;
            lk.search = true;
            List<Frame> all;
            synchronized (searches) {
                all = new ArrayList<>(searches.values());
            }
            for (Frame s : all) lk.send(s);
            return;
        }

        // The newcomer gets the sides already known
        if (f.type == 30) {
            if (lk.sides || !f.sender.equals(lk.peerName)) return;
            lk.sides = true;
            // A member records that its peer takes sides but never sends its own list; only the
            // owner's view is handed out.
            if (!owner || lk.relay || lk == uplink) return;
            List<Frame> all = new ArrayList<>();
            synchronized (sides) {
                for (Map.Entry<String, Side> e : sides.entrySet())
                    all.add(new Frame((byte) 31, e.getKey(), e.getValue().encode()));
            }
            for (Frame s : all) lk.send(s);
            return;
        }

        // Members take the sides the owner worked out
        if (f.type == 31) {
            if (owner) return;
            Side side = Side.decode(f.payload);
            if (side == null) return;
            // No name the owner didn't introduce
            synchronized (members) {
                // A side is taken only for a name already introduced by a hello.
                if (!members.containsKey(f.sender)) return;
            }
            synchronized (sides) {
                sides.put(f.sender, side);
            }
            cb.onSide(f.sender, side);
            return;
        }

        if (f.type == 29) {
            Search s = Search.decode(f.payload);
            // Stale or repeated searches stop here, which also ends relay loops between owners.
            if (s == null || !holdSearch(s, f)) return;
            if (owner) broadcast(f, lk);
            cb.onSearch(f.sender, s);
            return;
        }

        if (f.type == 17) {
            // Capabilities answer only for the device on this link and are never relayed.
            if (lk.caps || !f.sender.equals(lk.peerName)) return;  // not passed further
            lk.caps = true;
            // Share our DM key and, at the owner, the known ones
            byte[] mine = myDmKey;
            if (mine != null) lk.send(new Frame((byte) 20, myName, mine));
            if (owner) {
                synchronized (dmKeys) {
                    for (Map.Entry<String, byte[]> e : dmKeys.entrySet())
                        if (!e.getKey().equals(f.sender))
                            lk.send(new Frame((byte) 20, e.getKey(), e.getValue()));
                }
                // Direct members also get the announcement backlog and the rally point
                if (lk != uplink) {
                    // The backlog goes out as replays (19), so receivers can tell it apart from
                    // new announcements and ack each once.
                    for (Frame a : backlog)
                        lk.send(new Frame((byte) 19, a.sender, a.payload));
                    Frame r = rally;
                    if (r != null) lk.send(r);
                }
            }
            return;
        }

        // A replayed announcement is acknowledged like a fresh one
        if (f.type == 19) {
            // An owner only accepts replays from its uplink, from the other group's owner.
            if (owner && lk != uplink) return; // upto the owner to push
            // Under the announcement's own type 9, the id its sender tracks.
            ack(new Frame((byte) 9, f.sender, f.payload));
            // The ack is sent before the duplicate check, so a replay seen earlier is still
            // acknowledged.
            if (!remember(f)) return;   // already seen
            if (owner) broadcast(f, lk);
            cb.onAnnouncementReplay(f.sender, new String(f.payload, UTF8));
            return;
        }

        // Owner: relay only for names that sit behind this link
        if (owner) {
            // A frame whose sender was never claimed on this link is neither relayed nor shown.
            if (!lk.behind.contains(f.sender)) return; // not one of this link's names
            // After a leave, later frames under that name on this link are dropped.
            if (f.type == 6) lk.behind.remove(f.sender); // not future traffic
            broadcast(f, lk);
        }

        switch (f.type) {
            case 2:
                ack(f);
                cb.onText(f.sender, new String(f.payload, UTF8));
                break;
            case 3:
                cb.onAudio(f.sender, f.payload);
                break;
            case 4:
                cb.onTalkState(f.sender, true);
                break;
            case 5:
                cb.onTalkState(f.sender, false);
                break;
            case 6:
                removeMember(f.sender);
                break;
            case 8:
                synchronized (presences) {
                    presences.put(f.sender, f.payload);
                }
                cb.onPresence(f.sender, f.payload);
                break;
            case 9:
                ack(f);
                remember(f);
                cb.onAnnouncement(f.sender, new String(f.payload, UTF8));
                break;
            case 11:
                cb.onImage(f.sender, f.payload);
                break;
            case 12: {
                if (clips.start(f.sender, f.payload, System.currentTimeMillis()))
                    cb.onVideoIncoming(f.sender);
                byte[] whole = clips.add(f.sender, f.payload, System.currentTimeMillis());
                if (whole != null)
                    cb.onVideo(f.sender, whole);
                break;
            }

            case 20: {
                synchronized (dmKeys) {
                    dmKeys.put(f.sender, f.payload);
                }
                cb.onDmKey(f.sender, f.payload);
                break;
            }

            case 21: {
                // Track from the cleartext tag, not from decrypting
                String to = Frame.dmRecipient(f.payload);
                // Only the named recipient acks, so the sender sees one delivery per DM; other
                // tagged DMs are dropped here.
                if (myName.equals(to)) {
                    ack(f);
                    cb.onDm(f.sender, f.payload);
                } else if ("".equals(to)) {
                    cb.onDm(f.sender, f.payload); // untagged: no ack
                }
                break;
            }

            case 18:
                // Delivery ids are the first 8 bytes of the acked frame's id in hex.
                cb.onDelivered(Frame.hex(f.payload, 8), f.sender);
                break;

            case 22: {
                // Only a newer rally point is kept and shown
                Rally r = Rally.decode(f.payload);
                Frame cur = rally;
                // A rally that fails to decode is dropped; a held one is replaced only by a
                // strictly newer one.
                if (r != null && (cur == null || Rally.newer(r, Rally.decode(cur.payload)))) {
                    rally = f;
                    cb.onRally(f.sender, f.payload);
                }
                break;
            }

            case 23:
                cb.onLora(f.sender, f.payload);
                break;

            case 24:
                ack(f);
                cb.onVoiceNote(f.sender, f.payload);
                break;

            case 27: {
                Roll r = Roll.decode(f.payload);
                if (r == null) break;
                Frame cur = rollCall;
                long curId = cur == null ? 0 : Roll.decode(cur.payload).id;
                // An open call replaces the held one only with a higher id; with none held, curId
                // 0 lets any positive id in.
                if (r.kind == Roll.CALL && r.id > curId) rollCall = f;
                // Only whoever opened it may close it; anyone else forging an id must not take it down
                if (r.kind == Roll.END && r.id == curId && cur.sender.equals(f.sender))
                    rollCall = null;
                cb.onRoll(f.sender, r);
                break;
            }

            case 33: {
                boolean priv = Files.isPrivate(f.payload);
                byte[] part = Files.chunk(f.payload);
                long now = System.currentTimeMillis();
                // The file id is read from the chunk, so start and finish report the same id.
                if (files.start(f.sender, part, now)) cb.onFileIncoming(f.sender, priv, Files.id(part));
                byte[] whole = files.add(f.sender, part, now);
                if (whole != null) cb.onFile(f.sender, priv, Files.id(part), whole);
                break;
            }
        }
    }

    // Remove a peer. Owner notices whoever sat behind, whether direct or relayed
    @Override
    public void onClosed(Link lk) {
        links.remove(lk);
        boolean wasUplink = lk == uplink;
        if (wasUplink) uplink = null;
        if (stopped) return;
        if (wasUplink) cb.onUplink(false);
        // A coded link that never opened had the wrong code
        if (lk.usesCode() && !lk.opened) {
            // The owner counts the miss against the address; a member is told
            if (owner) wrongCode(lk.remote());
            else cb.onRejected(Lang.t("Tidak bisa masuk. Periksa kode grup, lalu coba lagi.",
                    "Could not join. Check the group code and try again."));
            return;
        }
        if (owner) {
            // The same lock as hello, so a hello being handled cannot add a name while the names
            // behind this link are removed.
            synchronized (lk) {
                // Copied first because removeMember and new hellos can change behind while we walk
                // it.
                for (String peer : new ArrayList<>(lk.behind)) {
                    broadcast(new Frame((byte) 6, peer, null), null);
                    removeMember(peer);
                }
            }
        } else if (lk.peerName != null) {
            // Whoever we had reaches us only through the owner
            List<String> all;
            synchronized (members) {
                all = new ArrayList<>(members.keySet());
            }
            for (String n : all) removeMember(n);
        }
    }

    // ----------------- Owner: registry -----------------

    /**
     * Takes a name for this link; false if it is ours or already taken.
     */
    private boolean claim(String name, byte[] photo, Link lk) {
        // Our own name is never given to a peer.
        if (name.equals(myName)) return false;   // never impersonate ourselves
        synchronized (members) {
            // A closed link must not claim a name
            if (lk.isClosed() || members.containsKey(name)) return false;
            members.put(name, photo);
            lk.behind.add(name);
        }
        return true;
    }

    private void addMember(String name, byte[] photo) {
        synchronized (members) {
            members.put(name, photo);
        }
        cb.onMemberJoined(name, photo);
    }

    private void removeMember(String name) {
        boolean here;
        synchronized (members) {
            here = members.remove(name) != null;
        }
        synchronized (presences) {
            presences.remove(name);
        }
        synchronized (dmKeys) {
            dmKeys.remove(name);
        }
        synchronized (sides) {
            sides.remove(name);
        }
        clips.drop(name);
        files.drop(name);
        Frame cur = rollCall;
        // A roll call left open by a leaving member is dropped so newcomers are not sent it.
        if (cur != null && cur.sender.equals(name)) rollCall = null;
        // Talk state and leave are reported only for names that were known, so repeated leaves
        // stay quiet.
        if (here) {
            cb.onTalkState(name, false);
            cb.onMemberLeft(name);
        }
    }

    // ----------------- Shutdown -----------------

    void stop() {
        synchronized (this) {
            // Set under the same lock the server thread uses, so no server is added after this.
            stopped = true;
        }
        for (ServerSocket ss : servers) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        for (Link lk : links) lk.close();
        // Links are closed before the list is cleared; onClosed also removes them, so clearing
        // just covers any left.
        links.clear();
    }
}
