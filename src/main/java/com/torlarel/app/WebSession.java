package com.torlarel.app;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One browser's view of the group, keyed by a random session id.
 *
 * The session keeps one hub (one mesh connection): everything that comes in is pushed
 * to the attached browser socket, and a bounded log of recent events is replayed to a
 * tab that (re)attaches.
 */
final class WebSession implements Hub.Callback {

    /**
     * 640 bytes are 320 two-byte samples.
     */
    static final int FRAME_BYTES = 640;              // bytes of PCM per audio frame sent to the hub

    private static final int LOG = 400;
    private static final int MEDIA = 80;

    final String id;
    private final WebGateway gateway;
    private volatile WebSocket ws;
    volatile long detachedAt;

    // -- media that the UI links to ------------------------------------------------
    static final class Media {
        final String mime, name;
        final byte[] data;
        Media(String mime, String name, byte[] data) {
            this.mime = mime; this.name = name; this.data = data;
        }
    }

    /** Recent events, replayed so a tab opened mid-conversation is not empty. */
    private final List<String> log = new ArrayList<>();
    /** Stored media by id, oldest first. */
    private final LinkedHashMap<String, Media> media = new LinkedHashMap<>();
    /** Running count so ids never repeat within this session's life. */
    private int mediaSeq;
    /** Bytes held in {@code media}, bounded by the gateway's media budget. */
    private long mediaBytes;

    // -- connection state, under the object lock -----------------------------------
    private Hub hub;
    private String name;
    private String phase = "idle";          // idle | joining | joined | lost
    private String groupOwner;              // name of whoever hosts it
    private InetAddress host;
    private int port;
    private String code;
    private boolean owner;
    private int rejoins;

    // -- the group's bookkeeping ---------------------------------------------------
    private final Map<String, String> photos = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> presences = new LinkedHashMap<>();
    private final Presence mine = new Presence();
    private long rollId, rallyAt;
    /** Whether the live roll call was started here, so only then may it be ended from here. */
    private boolean rollMine;

    WebSession(WebGateway gateway) {
        this.gateway = gateway;
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        // The id appears in every media URL, so it is drawn from SecureRandom rather than from a
        // counter.
        id = Frame.hex(b, 16);
    }

    // -- attaching a browser -------------------------------------------------------

    /** A tab came in. Whoever had the socket before is told it was replaced and closed. */
    synchronized void attach(WebSocket socket) {
        WebSocket old = ws;
        ws = socket;
        // Reattaching the same socket must not close it, so only a different earlier socket is
        // told and closed.
        if (old != null && old != socket) {
            old.sendText(Json.obj("replaced").toString());
            old.close();
        }
        // Everything is sent under the session lock, and push and keep take the same lock, so no
        // live event can land between the hello, the state and the replay.
        socket.sendText(Json.obj("hello").put("sid", id).put("lang", Lang.en ? "en" : "id").toString());
        socket.sendText(state());
        for (String who : photos.keySet()) socket.sendText(member(who, true));
        for (String pres : presences.values()) socket.sendText(pres);
        socket.sendText(Json.obj("replay").raw("items", Json.list(log)).toString());
        socket.sendText(gateway.groupsJson());
    }

    synchronized void detach(WebSocket socket) {
        // A replaced tab that closes late must not detach the socket that replaced it.
        if (ws != socket) return;
        ws = null;
        detachedAt = System.currentTimeMillis();
    }

    synchronized boolean attached() { return ws != null; }

    /** Push a refreshed group list to the tab. */
    void pushGroups(String groupsJson) { push(groupsJson); }

    // -- fan-out --------------------------------------------------------------------

    private synchronized void push(String json) {
        WebSocket socket = ws;
        if (socket != null) socket.sendText(json);
    }

    private synchronized void keep(String json) {
        log.add(json);
        while (log.size() > LOG) log.remove(0);
        push(json);
    }

    /** Binary frames are only sent live; they are not kept for replay. */
    private synchronized void pushBinary(byte[] b) {
        WebSocket socket = ws;
        if (socket != null) socket.sendBinary(b);
    }

    synchronized Media media(String mediaId) { return media.get(mediaId); }

    /** Store a media item and return the URL the UI uses to fetch it. */
    private synchronized String addMedia(String mime, String fileName, byte[] data) {
        // The counter is pre-incremented, so the first key is "1". leave() empties the map but
        // never resets mediaSeq, so a key from an earlier group never points at a newer item.
        String key = Integer.toString(++mediaSeq);
        media.put(key, new Media(mime, fileName, data));
        mediaBytes += data.length;
        // Drop the oldest items until both the count and the byte budget fit.
        long cap = gateway.mediaBudget();
        Iterator<Media> drain = media.values().iterator();
        // The iterator walks insertion order, so the oldest items go first. Eviction stops once
        // both limits hold: at most MEDIA items and at most the gateway's byte budget.
        while (media.size() > MEDIA || mediaBytes > cap) {
            Media dropped = drain.next();
            mediaBytes -= dropped.data.length;
            drain.remove();
        }
        return "/m/" + id + "/" + key;
    }

    private void notice(String text) {
        keep(Json.obj("notice").put("text", text).put("at", System.currentTimeMillis()).toString());
    }

    private synchronized String state() {
        Json.Obj o = Json.obj("state").put("phase", phase)
                .put("me", name).put("owner", owner).put("group", groupOwner);
        // Only the owner's tab sees the code.
        if (owner && code != null) o.put("code", Lan.spaced(code));
        return o.toString();
    }

    private String member(String who, boolean on) {
        Json.Obj o = Json.obj("member").put("name", who).put("joined", on);
        String photo = photos.get(who);
        if (photo != null) o.put("photo", photo);
        return o.toString();
    }

    // -- browser -> phone -------------------------------------------------------------

    void onMessage(Map<String, Object> m) {
        String t = Json.str(m, "t");
        if (t == null) return;
        switch (t) {
            case "join":     join(Json.str(m, "name"), Json.str(m, "group"),
                                  Json.str(m, "host"), Json.str(m, "code")); break;
            case "create":   create(Json.str(m, "name")); break;
            case "leave":    leave(true); break;
            case "text":
            case "announce": {
                String text = clean(Json.str(m, "text"), 2000);
                // The history entry carries the id the hub assigned to the message.
                Hub hub = joinedHub();
                // clean() turns a missing text into "", so a null never reaches the hub.
                if (hub == null || text.isEmpty()) break;
                // The id returned by the hub is what later "delivered" events refer to.
                String id = t.equals("announce") ? hub.sendAnnouncement(text) : hub.sendText(text);
                keep(Json.obj(t).put("from", name).put("text", text)
                        .put("id", id).put("mine", true).put("at", System.currentTimeMillis()).toString());
                break;
            }
            case "talk":     { Hub h = joinedHub(); if (h != null) h.sendTalkState(Json.bool(m, "on")); } break;
            case "status":   status(m); break;
            // For a start the id from the tab is ignored and a fresh one is drawn.
            case "rollStart": case "rollEnd": roll(t.equals("rollStart"), (long) Json.num(m, "id", 0)); break;
            case "rally":    rally(m); break;
            case "roll": {
                Hub hub = joinedHub();
                long id = (long) Json.num(m, "id", 0);
                int status = (int) Json.num(m, "status", 0);
                // Answers need a positive call id and a status from 1 to 4; anything else is
                // dropped silently.
                if (hub == null || id <= 0 || status < 1 || status > 4) break;
                hub.sendRoll(Roll.answer(id, status));
                keep(Json.obj("roll").put("from", name).put("kind", 2L)
                        .put("id", id).put("status", status).put("mine", true)
                        .put("at", System.currentTimeMillis()).toString());
                break;
            }
            default: break;
        }
    }

    /** Start or end the live roll call for everybody. Only a call started here may be
     * ended from here. */
    private void roll(boolean start, long id) {
        Hub hub = joinedHub();
        if (hub == null) return;
        synchronized (this) {
            if (start) {
                // Ids are epoch millis, kept strictly increasing.
                id = Math.max(System.currentTimeMillis(), rollId + 1);
                rollId = id;
                rollMine = true;
            } else {
                // An end is sent only for the live call and only when it was started here; the id
                // the tab sent is otherwise ignored.
                if (id <= 0 || id != rollId || !rollMine) return;
            }
        }
        hub.sendRoll(start ? Roll.call(id) : Roll.end(id));
        keep(Json.obj("roll").put("from", name).put("kind", start ? 1L : 3L)
                .put("id", id).put("status", 0L).put("mine", true)
                .put("at", System.currentTimeMillis()).toString());
    }

    /** Publish or clear the rally point for everybody. */
    private void rally(Map<String, Object> m) {
        Hub hub = joinedHub();
        if (hub == null) return;
        Rally r;
        synchronized (this) {
            // Same rule as roll ids. Because onRally also raises rallyAt to any time it hears, a
            // rally published here always carries a later time than every rally already seen.
            long time = Math.max(System.currentTimeMillis(), rallyAt + 1);
            if (Json.bool(m, "clear")) {
                r = Rally.cleared(time);
            } else {
                String where = Rally.cleanName(Json.str(m, "name"));
                double lat = Json.num(m, "lat", Double.NaN), lon = Json.num(m, "lon", Double.NaN);
                if (where.isEmpty() || Double.isNaN(lat) || Double.isNaN(lon)
                        || Math.abs(lat) > 90 || Math.abs(lon) > 180) return;
                r = new Rally(where, lat, lon, time);
            }
            rallyAt = time;
        }
        hub.sendRally(r.encode());
        Json.Obj o = Json.obj("rally").put("by", name).put("name", r.name)
                .put("mine", true).put("at", System.currentTimeMillis());
        if (!r.isCleared()) o.put("lat", r.lat).put("lon", r.lon);
        keep(o.toString());
    }

    /** PCM from the tab's microphone, in whatever chunk size the browser hands out,
     * re-cut to frames before it goes to the hub. */
    void onPcm(byte[] pcm) {
        Hub hub = joinedHub();
        if (hub == null) return;
        // A sample is two bytes, so cut on an even boundary or one stray byte offsets
        // every sample into noise.
        for (int at = 0; at + 1 < pcm.length; at += FRAME_BYTES) {
            // The length is rounded down to even, so an odd trailing byte is dropped rather than
            // carried into the next call. For a 1283-byte chunk the frames are 640, 640 and 2
            // bytes; for 1281 bytes the loop stops after two frames because at + 1 < 1281 fails at
            // 1280.
            int len = Math.min(FRAME_BYTES, pcm.length - at) & ~1;
            byte[] frame = new byte[len];
            System.arraycopy(pcm, at, frame, 0, frame.length);
            hub.sendAudio(frame);
        }
    }

    private static String clean(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    private synchronized Hub joinedHub() {
        return "joined".equals(phase) ? hub : null;
    }

    private void status(Map<String, Object> m) {
        Hub hub;
        synchronized (this) {
            // -2 because the absence of the key and -1 ("no battery") mean different
            // things: a push that names only the status must not reset the reading.
            int status = (int) Json.num(m, "status", mine.status);
            if (status >= Presence.UNSET && status <= Presence.SOS) mine.status = status;
            double battery = Json.num(m, "battery", -2);
            if (battery >= -1 && battery <= 100) mine.battery = (int) battery;
            if (m.containsKey("charging")) mine.charging = Json.bool(m, "charging");
            double lat = Json.num(m, "lat", Double.NaN), lon = Json.num(m, "lon", Double.NaN);
            if (!Double.isNaN(lat) && !Double.isNaN(lon) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
                mine.hasLocation = true; mine.lat = lat; mine.lon = lon;
                mine.accuracy = (float) Json.num(m, "acc", 0);
            }
            hub = this.hub;
        }
        // Mirror our own status locally for the tab.
        String json = presenceJson(name, mine, 0);
        // Before any join the name is null, so nothing is stored. The status is still kept in mine
        // and sent by connect() once a hub exists.
        synchronized (this) { if (name != null) presences.put(name, json); }
        push(json);
        if (hub != null) hub.sendPresence(mine.encode());
    }

    static String cleanName(String n) {
        n = n == null ? "" : n.replaceAll("\\s+", " ").trim();
        // Trimming again after the cut drops a space left at position 30.
        return n.length() > 30 ? n.substring(0, 30).trim() : n;
    }

    private void join(String rawName, String groupOwnerName, String rawHost, String rawCode) {
        String who = cleanName(rawName);
        if (who.isEmpty()) { notice(Lang.t("Isi nama dulu.", "Enter your name first.")); return; }

        String target;
        String code = Lan.cleanCode(rawCode);
        // The default port is used only when joining by address; a heard group brings its own.
        int port = Hub.PORT;
        InetAddress host;
        if (groupOwnerName != null) {
            WebGateway.Group g = gateway.group(groupOwnerName);
            if (g == null) { notice(Lang.t("Grup itu sudah tidak terdengar.",
                    "That group is no longer heard.")); return; }
            host = g.host; port = g.port; target = g.owner;
            // An open group takes no code even if the tab typed one.
            if (g.open) code = null;
            else {
                if (!Lan.validCode(code)) { notice(Lang.t("Kode grup 6 angka.", "The group code has 6 digits.")); return; }
                // The gateway checks the code and counts wrong tries per page address.
                if (g.code != null && !gateway.codeAccepted(g, code, pageAddress())) {
                    notice(Lang.t("Kode grup salah. Setelah 5 kali salah, tunggu 1 menit.",
                            "Wrong group code. After 5 wrong tries, wait a minute.")); return;
                }
            }
        } else {
            // Joining by address is only allowed when the gateway runs standalone.
            if (!gateway.standalone()) return;
            try { host = InetAddress.getByName(clean(rawHost, 60)); }
            catch (Exception bad) { notice(Lang.t("Alamat IP tidak dikenal.", "Unknown IP address.")); return; }
            target = host.getHostAddress();
            // An empty code means the address is dialled without one.
            if (code.isEmpty()) code = null;
            else if (!Lan.validCode(code)) { notice(Lang.t("Kode grup 6 angka.", "The group code has 6 digits.")); return; }
        }

        // Not deliberate, so the tab gets no "left" event. The old hub is stopped and its history
        // cleared before the new target is stored.
        leave(false);
        synchronized (this) {
            name = who; this.host = host; this.port = port; this.code = code;
            owner = false; groupOwner = target; rejoins = 0;
        }
        connect();
    }

    /** The remote address of the attached tab, or null when none is attached. */
    private InetAddress pageAddress() {
        WebSocket socket = ws;
        return socket == null ? null : socket.remote();
    }

    /** Dial the group the current {@code host} names. Also used by the rejoin path. */
    private void connect() {
        if (System.getProperty("sj.debug") != null)
            System.out.println("connect " + name + " -> " + host + ":" + port);
        Hub next;
        synchronized (this) {
            next = new Hub(name, null, this).port(port);
            hub = next;
            phase = "joining";
        }
        // The tab sees "joining" before the dial starts.
        push(state());
        next.startClient(host, gateway.socketFactory(), code);
        Presence me;
        synchronized (this) { me = mine; }
        // The status set before or between joins goes to the new group straight away.
        next.sendPresence(me.encode());
    }

    private void create(String rawName) {
        String who = cleanName(rawName);
        if (who.isEmpty()) { notice(Lang.t("Isi nama dulu.", "Enter your name first.")); return; }
        leave(false);

        String created = Lan.newCode();
        Hub next;
        synchronized (this) {
            // Only one session may own a group from this gateway.
            if (!gateway.claimOwner(this)) {
                notice(Lang.t("Sudah ada grup yang dibuat dari laptop ini. Masuk ke grup itu saja.",
                        "A group was already created from this computer. Join that one instead."));
                return;
            }
            name = who; code = created; owner = true; groupOwner = who;
            next = new Hub(who, null, this);
            hub = next;
            // The owner is joined at once; there is no handshake to wait for.
            phase = "joined";
            next.sendPresence(mine.encode());
        }
        next.startServer(null, created);
        // Announce the group only after the listener is up.
        gateway.startShouting(who, created);
        push(state());
        notice(Lang.t("Grup dibuat di jaringan Wi‑Fi ini. Kode grup: " + Lan.spaced(created)
                        + ". HP dengan Saling Jaga masuk lewat Jarak jauh → Wi‑Fi posko, browser lain lewat halaman ini.",
                "Group created on this Wi‑Fi network. Group code: " + Lan.spaced(created)
                        + ". Phones with Saling Jaga join through Long range → Shelter Wi‑Fi, other browsers through this page."));
    }

    /** Drop any membership and ownership and clear the group's bookkeeping.
     * {@code deliberate} is true when the tab asked for it; only then is the tab told
     * it has left. */
    void leave(boolean deliberate) {
        Hub old;
        boolean wasOwner;
        synchronized (this) {
            // rollMine and mediaSeq are not reset here. The hub is stopped and ownership released
            // only after the lock is dropped.
            old = hub; hub = null; wasOwner = owner; owner = false;
            phase = "idle";
            photos.clear(); presences.clear(); mine.status = Presence.UNSET;
            rollId = 0; rallyAt = 0;
            log.clear(); media.clear(); mediaBytes = 0;
        }
        if (old != null) old.stop();
        if (wasOwner) gateway.releaseOwner(this);
        if (deliberate) push(Json.obj("left").toString());
        push(state());
    }

    /**
     * The +1 counts this session, which is never a key in photos. photos is a synchronized map, so
     * the size is read without the session lock.
     */
    int memberCount() { return photos.size() + 1; }
    synchronized boolean ownsGroup() { return owner; }
    synchronized String code() { return code; }

    // -- phone -> browser: Hub.Callback ------------------------------------------------

    @Override public void onStatus(String text) {
        notice(text);
        // A join that never got in drops back to idle.
        boolean failed = text.equals(Lang.t("Gagal tersambung ke pemilik grup", "Could not connect to the group owner"));
        Hub dead = null;
        synchronized (this) {
            // Only a member still waiting to get in is dropped; an owner or an already joined
            // member ignores the message.
            if (failed && !owner && !"joined".equals(phase)) {
                dead = hub; hub = null; phase = "idle";
            }
        }
        if (dead != null) { dead.stop(); push(state()); }
    }

    @Override public void onMemberJoined(String who, byte[] photo) {
        synchronized (this) {
            // Only keep a photo that starts like a JPEG.
            photos.put(who, photo != null && photo.length > 3 && (photo[0] & 0xFF) == 0xFF
                    ? addMedia("image/jpeg", null, photo) : null);
            if (!owner && !"joined".equals(phase)) {
                phase = "joined"; rejoins = 0;
                // After a join by address, groupOwner holds the dotted address; the first member
                // heard replaces it with that member's name.
                if (groupOwner != null && host != null && groupOwner.equals(host.getHostAddress()))
                    groupOwner = who;
                push(state());
            }
        }
        push(member(who, true));
        if (owner) gateway.membersChanged(this);
    }

    @Override public void onMemberLeft(String who) {
        boolean lostGroup;
        synchronized (this) {
            photos.remove(who); presences.remove(who);
            // photos holds every other member, photo or not, so an empty map means nobody else is
            // left in the group.
            lostGroup = !owner && "joined".equals(phase) && photos.isEmpty();
        }
        push(member(who, false));
        if (owner) gateway.membersChanged(this);
        if (lostGroup) lost();
    }

    /** The last other member is gone while we were a member. Stop the hub and try to
     * reconnect once, three seconds later, unless something changed in between. */
    private void lost() {
        Hub dead;
        synchronized (this) {
            dead = hub;
            phase = "lost";
            // rejoins counts every loss since the last successful join.
            rejoins++;
        }
        push(state());
        notice(Lang.t("Terputus dari grup. Mencoba menyambung lagi…",
                "Disconnected from the group. Trying to reconnect…"));
        if (dead != null) dead.stop();
        new Thread(new Runnable() {
            @Override public void run() {
                // An interrupted wait also abandons the rejoin.
                try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
                synchronized (WebSession.this) {
                    // Somebody came in on their own, or clicked join themselves.
                    if (hub != dead || !"lost".equals(phase)) return;
                }
                connect();
            }
        }, "web-rejoin").start();
    }

    @Override public void onText(String who, String text) {
        keep(Json.obj("text").put("from", who).put("text", text)
                .put("at", System.currentTimeMillis()).toString());
    }

    // -- audio ------------------------------------------------------------------------
    // Frames are prefixed with the length and bytes of the sender's name, so the tab
    // can tell speakers apart.

    @Override public void onAudio(String who, byte[] pcm) {
        byte[] id = who.getBytes(Hub.UTF8);
        // The name length has to fit the single leading byte, so a sender whose name encodes to
        // more than 255 bytes is not relayed. A name "Ana" gives 3, 'A', 'n', 'a', then the PCM.
        if (id.length > 255) return;
        byte[] out = new byte[1 + id.length + pcm.length];
        out[0] = (byte) id.length;
        System.arraycopy(id, 0, out, 1, id.length);
        System.arraycopy(pcm, 0, out, 1 + id.length, pcm.length);
        pushBinary(out);
    }

    @Override public void onTalkState(String who, boolean talking) {
        push(Json.obj("talk").put("from", who).put("on", talking).toString());
    }

    static String presenceJson(String who, Presence p, long since) {
        Json.Obj o = Json.obj("presence").put("name", who).put("status", p.status)
                .put("label", Presence.label(p.status)).put("battery", p.battery)
                .put("charging", p.charging);
        // When the current status began, if known.
        if (since > 0) o.put("since", since);
        if (p.hasLocation) o.put("lat", p.lat).put("lon", p.lon).put("acc", p.accuracy);
        if (p.medical != null) o.put("medical", p.medical);
        if (p.people > 0) o.put("people", p.people);
        if (p.vulnerable != 0) o.put("vulnerable", p.vulnerable);
        if (p.needs != 0) o.put("needs", p.needs);
        return o.put("at", System.currentTimeMillis()).toString();
    }

    @SuppressWarnings("unchecked")
    @Override public void onPresence(String who, byte[] presence) {
        Presence p = Presence.decode(presence);
        String prev;
        synchronized (this) { prev = presences.get(who); }
        Map<String, Object> last = prev == null ? null : asMap(prev);
        // A presence frame that repeats the status we already hold keeps its "since"
        // instead of restarting it.
        int lastStatus = last == null ? 0 : (int) Json.num(last, "status", 0);
        long now = System.currentTimeMillis();
        // A repeated status keeps its original start: if the stored entry says status 2 since 1000
        // and status 2 arrives again at 5000, "since" stays 1000; a change to 3 restarts it at
        // 5000.
        long since = last != null && lastStatus == p.status
                ? (long) Json.num(last, "since", now) : now;
        String json = presenceJson(who, p, since);
        synchronized (this) { presences.put(who, json); }
        push(json);
        // The SOS entry is logged only on the change into status 4, not on every repeat of it.
        if (p.status == Presence.SOS && lastStatus != Presence.SOS) {
            keep(Json.obj("sos").put("from", who).put("at", System.currentTimeMillis())
                    .put("medical", p.medical).toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(String json) { return (Map<String, Object>) Json.parse(json); }

    @Override public void onAnnouncement(String who, String text) {
        keep(Json.obj("announce").put("from", who).put("text", text)
                .put("at", System.currentTimeMillis()).toString());
    }

    /** Same as a live announcement, marked as a replay. */
    @Override public void onAnnouncementReplay(String who, String text) {
        keep(Json.obj("announce").put("from", who).put("text", text)
                .put("replay", true).put("at", System.currentTimeMillis()).toString());
    }

    @Override public void onImage(String who, byte[] jpg) {
        keep(Json.obj("image").put("from", who)
                .put("url", addMedia("image/jpeg", null, jpg))
                .put("at", System.currentTimeMillis()).toString());
    }

    // -- large transfers: one notice before the delivery, one event after it ---------

    @Override public void onVideoIncoming(String who) {
        push(Json.obj("incoming").put("from", who).put("kind", "video").toString());
    }

    @Override public void onVideo(String who, byte[] mp4) {
        keep(Json.obj("video").put("from", who)
                .put("url", addMedia("video/mp4", null, mp4))
                .put("at", System.currentTimeMillis()).toString());
    }

    @Override public void onRejected(String text) {
        // We are no longer a member as far as the group is concerned: stop the hub and
        // go idle rather than treating it as a lost host.
        Hub dead;
        synchronized (this) { dead = hub; hub = null; phase = "idle"; }
        if (dead != null) dead.stop();
        keep(Json.obj("rejected").put("text", text).put("at", System.currentTimeMillis()).toString());
        push(state());
    }

    // -- bridging ----------------------------------------------------------------------

    @Override public void onJoinInfo(byte[] p) {}

    @Override public void onBridgeAsk(String from) {
        // A browser session never bridges for others.
        Hub h; synchronized (this) { h = hub; }
        if (h != null) h.denyBridge(from);
    }

    @Override public void onUplink(boolean on) {}

    @Override public void onDelivered(String messageId, String by) {
        keep(Json.obj("delivered").put("id", messageId).put("by", by).toString());
    }

    // -- direct messages (not shown in the browser) ------------------------------------

    @Override public void onDmKey(String from, byte[] pub) {}

    @Override public void onDm(String from, byte[] cipher) {}

    @Override public void onRally(String from, byte[] payload) {
        Rally r = Rally.decode(payload);
        if (r == null) return;
        // Only raised, never lowered, so an older rally heard late does not rewind the ordering.
        synchronized (this) { rallyAt = Math.max(rallyAt, r.time); }
        Json.Obj o = Json.obj("rally").put("by", from).put("name", r.name)
                .put("at", System.currentTimeMillis());
        if (!r.isCleared()) o.put("lat", r.lat).put("lon", r.lon);
        keep(o.toString());
    }

    @Override public void onLora(String from, byte[] payload) {}

    /** A voice note is stored as media and linked from the log with its duration. */
    @Override public void onVoiceNote(String from, byte[] payload) {
        VoiceNote note = VoiceNote.decode(payload);
        if (note == null) return;
        keep(Json.obj("voice").put("from", from)
                .put("url", addMedia("audio/mp4", null, note.audio))
                .put("ms", note.durationMs).put("at", System.currentTimeMillis()).toString());
    }

    @Override public void onRoll(String from, Roll r) {
        synchronized (this) {
            // A newer roll call started elsewhere is not ours to end.
            if (r.kind == Roll.CALL && r.id > rollId) { rollId = r.id; rollMine = false; }
        }
        keep(Json.obj("roll").put("from", from).put("kind", r.kind)
                .put("id", r.id).put("status", r.status)
                .put("at", System.currentTimeMillis()).toString());
    }

    @Override public void onSearch(String from, Search s) {}

    @Override public void onSide(String from, Side side) {}

    @Override public void onFileIncoming(String from, boolean mesh, int fileId) {
        // Files over the mesh plane are not announced.
        if (!mesh) push(Json.obj("incoming").put("from", from).put("kind", "file").toString());
    }

    @Override public void onFile(String from, boolean mesh, int fileId, byte[] payload) {
        // One copy of everything when both planes run.
        if (mesh) return;
        Files.Received f = Files.unpack(payload);
        if (f == null) return;
        keep(Json.obj("file").put("from", from)
                .put("url", addMedia(f.mime, f.name, f.data)).put("name", f.name)
                .put("mime", f.mime).put("size", f.data.length)
                .put("at", System.currentTimeMillis()).toString());
    }

    /** Send a file from this tab. Returns null on success or a sentence worth showing. */
    String upload(String kind, String fileName, byte[] data) {
        Hub hub = joinedHub();
        if (hub == null) return Lang.t("Belum masuk grup.", "Not in a group yet.");
        long now = System.currentTimeMillis();
        // Our own copy goes into the log too.
        if ("image".equals(kind)) {
            // The limit is 400 × 1024 = 409600 bytes. Uploads must start with FF D8, which JPEG
            // files begin with.
            if (data.length < 4 || data.length > 400 * 1024 || (data[0] & 0xFF) != 0xFF
                    || (data[1] & 0xFF) != 0xD8)
                return Lang.t("Foto harus JPEG maks. 400 KB.", "Photos must be JPEG, at most 400 KB.");
            hub.sendImage(data);
            keep(Json.obj("image").put("from", name).put("url", addMedia("image/jpeg", null, data))
                    .put("mine", true).put("at", now).toString());
            return null;
        }
        String safe = Files.safeName(fileName == null ? "file" : fileName);
        String mime = Files.kind(safe, data);
        // The limit is 8 × 1024 × 1024 = 8388608 bytes. A null mime means Files.kind refused the
        // type.
        if (mime == null || data.length > 8 * 1024 * 1024)
            return Lang.t("Jenis file ini tidak boleh dikirim (atau lebih dari 8 MB).",
                    "This kind of file may not be sent (or it is over 8 MB).");
        if (!hub.hasFilePeers())
            return Lang.t("Belum ada HP di grup yang bisa menerima file (perlu Saling Jaga 0.47+).",
                    "No phone in the group can take files yet (needs Saling Jaga 0.47+).");
        hub.sendFile(hub.newFileId(), false, Files.pack(safe, mime, data));
        keep(Json.obj("file").put("from", name).put("url", addMedia(mime, safe, data))
                .put("name", safe).put("mime", mime).put("size", data.length)
                .put("mine", true).put("at", now).toString());
        return null;
    }

    /**
     * leave() runs first so the hub stops and ownership is released even when no tab is attached.
     */
    void close() { leave(false); WebSocket socket = ws; if (socket != null) socket.close(); }
}
