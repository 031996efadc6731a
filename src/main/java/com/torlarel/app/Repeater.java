package com.torlarel.app;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;

/**
 * Bridges two groups without Android.
 *
 * <p>It joins the group that is already standing (group A) as a member and asks its
 * owner for permission to bridge, while running its own group (group B) for the
 * phones that could not reach A. Once a token is granted, the member withdraws and
 * the own hub links up to A.</p>
 */
final class Repeater {

    /** Called when the bridge has something to show. */
    interface Out {
        /** A status line, a person joining, an SOS, a link condition. */
        void say(String line);
    }

    /**
     * Rejoin group A after this long without peers; also the wait before asking
     * again when a granted link is not up.
     */
    static final long JOIN_AGAIN_MS = 20_000L;

    /** Repeat the bridge request after this long without an answer. */
    static final long ASK_AGAIN_MS = 60_000L;

    /**
     * Default address of group A when no other is given; beaconTargets leaves out broadcast
     * addresses starting with the same 192.168.49. prefix.
     */
    static final String DIRECT_OWNER = "192.168.49.1";

    private final String name;
    private final InetAddress groupA;
    private final InetAddress bindB;
    private final String code;
    private final Out out;

    /**
     * Both sides default to 8988, and beacons are on until ports() sets fixed ports.
     */
    private int portA = Hub.PORT;
    private int portB = Hub.PORT;
    private boolean shout = true;

    private volatile Hub member;
    private volatile Hub own;

    /** The token once granted. Held so a lost link can be made again. */
    private volatile String token;

    private volatile boolean stopped;
    /**
     * Once refused is set, nothing here clears it, so the watcher never asks again until the
     * program is restarted.
     */
    private volatile boolean asked;
    private volatile boolean refused;
    private volatile long askedAt;
    private volatile long joinedAt;
    private volatile long grantedAt;

    /** People on each side, by name, so no one is counted twice. */
    private final Set<String> peopleA = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> peopleB = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** Broadcasts beacons for group B; null when not announcing. */
    private Lan.Shouter shouter;

    Repeater(String name, InetAddress groupA, InetAddress bindB, String code, Out out) {
        this.name = name;
        this.groupA = groupA;
        this.bindB = bindB;
        // A null code gets a fresh one from Lan.newCode, so code() is never null.
        this.code = code == null ? Lan.newCode() : code;
        this.out = out;
    }

    /** Fixed ports, without announcing on the Wi-Fi. */
    Repeater ports(int a, int b) {
        portA = a;
        portB = b;
        shout = false;
        return this;
    }

    String code() {
        return code;
    }

    boolean linked() {
        Hub h = own;
        return h != null && h.isBridged();
    }

    /** Start both sides and the thread that watches the join. */
    void start() {
        startOwn();
        joinA();

        // Watcher, once a second: while a token is held it only restores a lost link; otherwise it
        // rejoins a silent group A or repeats an unanswered request.
        Thread t = new Thread(() -> {
            while (!stopped) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }

                if (token != null) {
                    // Granted but not linked for a while: ask again.
                    if (!linked() && System.currentTimeMillis() - grantedAt > JOIN_AGAIN_MS) {
                        askAgain();
                    }
                    continue;
                }

                Hub m = member;
                // Checked again because stop() may have run during the sleep.
                if (stopped || m == null || linked()) continue;

                // For example, joined at t and still no peers at t + 20 s means the member is
                // dropped and a fresh one joins.
                if (!m.hasPeers() && System.currentTimeMillis() - joinedAt > JOIN_AGAIN_MS) {
                    // Nobody reached in group A: join again.
                    m.stop();
                    joinA();
                } else if (asked && !refused && System.currentTimeMillis() - askedAt > ASK_AGAIN_MS) {
                    // No answer yet: ask once more.
                    ask();
                }
            }
        }, "repeater-join");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        // Set first so the watcher, later() and onUplink stop acting before the hubs go down.
        stopped = true;
        Hub m = member;
        Hub o = own;
        // Cleared before stopping, so onMemberLeft and the watcher no longer see this member.
        member = null;
        if (m != null) m.stop();
        if (o != null) o.stop();
        // Same lock as startOwn and beacon(), so the shouter is not closed while it is being
        // created or updated.
        synchronized (this) {
            if (shouter != null) shouter.close();
            shouter = null;
        }
    }

    /** The door for the phones that could not get into the owner's group. */
    private void startOwn() {
        Hub h = new Hub(name, null, new Quiet() {
            @Override public void onStatus(String line) {
                out.say(line);
            }
            @Override public void onMemberJoined(String who, byte[] p) {
                // Anyone already known on side A is not counted on side B.
                if (peopleA.contains(who)) return;
                if (peopleB.add(who)) out.say(Lang.t("+ " + who + " terhubung", "+ " + who + " connected"));
                // Each change in side B refreshes the beacon's head count.
                beacon();
            }
            @Override public void onMemberLeft(String who) {
                if (peopleB.remove(who)) out.say(Lang.t("- " + who + " terputus", "- " + who + " disconnected"));
                beacon();
            }
            /* Someone reported on side A is not counted among the people of group B. */
            @Override public void onSide(String who, Side role) {
                // Only kind 1 reports about someone other than this bridge move a person from B to
                // A.
                if (role.kind != Side.ACROSS || who.equals(name)) return;
                if (peopleB.remove(who)) beacon();
                peopleA.add(who);
            }
            @Override public void onPresence(String who, byte[] presence) {
                Presence p = Presence.decode(presence);
                if (p != null && p.status == Presence.SOS) {
                    out.say(Lang.t("! SOS dari " + who, "! SOS from " + who));
                }
            }
            @Override public void onUplink(boolean bridged) {
                if (stopped) return;
                if (bridged) {
                    out.say(Lang.t(
                            "Jembatan tersambung. Grup ini dan grup di HP pemilik grup sekarang saling terhubung.",
                            "Bridge connected. This group and the owner phone's group are now linked."));
                } else {
                    out.say(Lang.t(
                            "Sambungan ke grup utama putus. Minta izin jembatan lagi…",
                            "Lost the main group. Asking to be a bridge again…"));
                    // Clears the token and joins A again, so permission is asked afresh.
                    askAgain();
                }
            }
        }).port(portB);
        own = h;
        h.startServer(bindB, code);

        if (shout) {
            try {
                // The server is already running and its callbacks call beacon(), so the shouter is
                // only assigned under the lock.
                synchronized (this) {
                    shouter = new Lan.Shouter(new DatagramSocket(), beaconTargets(),
                            Lan.beacon(name, portB, 1));
                }
            } catch (IOException e) {
                // Group B still runs without beacons; phones can still join by address and code.
                out.say(Lang.t("Tidak bisa mengumumkan grup di Wi-Fi: ", "Cannot announce the group on the Wi-Fi: ")
                        + e.getMessage());
            }
        }
        out.say(Lang.t(
                "Grup \"" + name + "\" siap. HP yang jauh masuk lewat Jarak jauh → Wi\u2011Fi posko, kode "
                        + Lan.spaced(code) + ".",
                "Group \"" + name + "\" is ready. Far phones join through Long range → Shelter Wi\u2011Fi, code "
                        + Lan.spaced(code) + "."));
    }

    private void beacon() {
        synchronized (this) {
            // The count includes this bridge: with two people on B the beacon says 3, matching the
            // 1 sent at start.
            if (shouter != null) shouter.update(Lan.beacon(name, portB, peopleB.size() + 1));
        }
    }

    /**
     * One broadcast address per up, non-loopback interface, without duplicates; interfaces without
     * one are left out. An error while listing returns what was found so far, possibly nothing.
     */
    static InetAddress[] beaconTargets() {
        List<InetAddress> t = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress b = ia.getBroadcast();
                    if (b == null || t.contains(b)) continue;
                    // Skip the Wi-Fi Direct subnet of group A.
                    if (b.getHostAddress().startsWith("192.168.49.")) continue;
                    t.add(b);
                }
            }
        } catch (IOException ignored) {
        }
        return t.toArray(new InetAddress[0]);
    }

    /** Join group A as a member. */
    private void joinA() {
        Hub h = new Hub(name, null, new Quiet() {
            @Override public void onStatus(String line) {
                out.say(line);
            }
            @Override public void onMemberJoined(String who, byte[] p) {
                if (!asked && !refused) ask();
            }
            @Override public void onMemberLeft(String who) {
                // Nobody left in group A: the next join asks again.
                Hub m = member;
                if (m != null && !m.hasPeers()) asked = false;
            }
            @Override public void onRejected(String reason) {
                out.say(reason);
            }
            @Override public void onJoinInfo(byte[] p) {
                granted(p);
            }
        }).port(portA);
        member = h;
        // A new member starts unasked, and the 20 s no-peer timer counts from this join.
        asked = false;
        joinedAt = System.currentTimeMillis();
        out.say(Lang.t("Masuk ke grup di " + groupA.getHostAddress() + "…",
                "Joining the group at " + groupA.getHostAddress() + "…"));
        h.startClient(groupA);
    }

    /** Ask the owner of group A for permission to bridge. */
    private void ask() {
        Hub m = member;
        if (m == null || stopped) return;
        asked = true;
        // Restarts the 60 s wait before the watcher asks again.
        askedAt = System.currentTimeMillis();
        m.requestBridge();
        out.say(Lang.t(
                "Minta izin jadi jembatan. Bila HP pemilik grup bertanya, ketuk Izinkan.",
                "Asking to be a bridge. If the group owner's phone asks, tap Allow."));
    }

    private void granted(byte[] p) {
        String secret = tokenOf(p);
        if (secret == null) {
            // No token: the owner did not allow the bridge.
            refused = true;
            out.say(Lang.t(
                    "Pemilik grup tidak mengizinkan jembatan. Jalankan lagi untuk meminta ulang.",
                    "The group owner did not allow the bridge. Run again to ask once more."));
            return;
        }
        // Written before token: the watcher tests token first, so it never pairs a new token with
        // an old grantedAt.
        grantedAt = System.currentTimeMillis();
        token = secret;

        // Withdraw from group A; the link takes the member's place.
        Hub m = member;
        // Cleared before stopping so the watcher stops watching group A once a token is held.
        member = null;
        if (m != null) m.stop();

        // Give the member a second to be gone before linking.
        later(1000, new Runnable() {
            @Override public void run() {
                uplink();
            }
        });
    }

    /**
     * Synchronized so the watcher and onUplink cannot both pass the token check and start two
     * members.
     */
    private synchronized void askAgain() {
        if (stopped || token == null) return;
        token = null;
        joinA();
    }

    private void uplink() {
        Hub h = own;
        // A pending uplink is dropped if askAgain cleared the token in the meantime.
        if (stopped || h == null || token == null) return;
        // Avoids opening a second uplink when one is already up.
        if (h.isBridged()) return;
        h.startUplink(groupA, portA, SocketFactory.getDefault(), token);
    }

    /** The token from the owner, or null when none was given. */
    static String tokenOf(byte[] p) {
        if (p == null) return null;
        // The -1 limit keeps trailing empty fields, so "a\nb\nc\n" gives four fields with an empty
        // last one rather than three.
        String[] f = new String(p, Hub.UTF8).split("\n", -1);
        // A grant has four lines, the last being a 32-digit hex token.
        if (f.length == 4 && f[3].matches("[0-9a-f]{32}")) return f[3];
        return null;
    }

    private void later(final long ms, final Runnable r) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                return;
            }
            // Nothing runs if the bridge was stopped during the wait.
            if (!stopped) r.run();
        }, "repeater-later");
        t.setDaemon(true);
        t.start();
    }

    /** Ignores every callback; subclasses override the ones they need. */
    abstract static class Quiet implements Hub.Callback {
        @Override public void onStatus(String line) {
        }
        @Override public void onMemberJoined(String name, byte[] p) {
        }
        @Override public void onMemberLeft(String name) {
        }
        @Override public void onText(String name, String line) {
        }
        @Override public void onAudio(String name, byte[] opus) {
        }
        @Override public void onTalkState(String name, boolean on) {
        }
        @Override public void onPresence(String name, byte[] p) {
        }
        @Override public void onAnnouncement(String name, String text) {
        }
        @Override public void onImage(String name, byte[] jpeg) {
        }
        @Override public void onVideoIncoming(String name) {
        }
        @Override public void onVideo(String name, byte[] mp4) {
        }
        @Override public void onRejected(String reason) {
        }
        @Override public void onJoinInfo(byte[] p) {
        }
        @Override public void onBridgeAsk(String name) {
        }
        @Override public void onUplink(boolean on) {
        }
        @Override public void onAnnouncementReplay(String name, String text) {
        }
        @Override public void onDelivered(String messageId, String from) {
        }
        @Override public void onDmKey(String from, byte[] key) {
        }
        @Override public void onDm(String from, byte[] sealed) {
        }
        @Override public void onRally(String from, byte[] point) {
        }
        @Override public void onLora(String from, byte[] packet) {
        }
        @Override public void onVoiceNote(String from, byte[] opus) {
        }
        @Override public void onRoll(String from, Roll roll) {
        }
        @Override public void onSearch(String from, Search search) {
        }
        @Override public void onSide(String from, Side role) {
        }
        @Override public void onFileIncoming(String name, boolean priv, int fileId) {}
        @Override public void onFile(String name, boolean priv, int fileId, byte[] data) {}
    }
}
