/*
 * Parses the command-line flags, then takes one of two paths: with --jembatan or --bridge it
 * builds a Repeater from the name, code and addresses and blocks until the process ends; otherwise
 * it starts a WebGateway on the given port and prints the local and network addresses. Bridge mode
 * takes the six-digit code from --kode, or else one kept in a file in the home directory. Messages
 * are chosen through Lang.t after Lang.en is set.
 */
package com.torlarel.app;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;

/**
 * "Saling Jaga Web": jalankan, lalu buka alamatnya di browser HP/laptop mana saja
 * yang tersambung ke Wi-Fi yang sama. Tidak butuh internet.
 *
 * <p>Dengan --jembatan, program ini menjalankan jembatan antar grup, lihat
 * {@link Repeater}.</p>
 */
public final class WebMain {

    private WebMain() {
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        boolean browser = true;
        boolean jembatan = false;
        String nama = "Kotak Jembatan";
        String kode = null;
        String grupA = Repeater.DIRECT_OWNER;
        String alamat = null;

        // Reset before the loop so that --en anywhere in the arguments switches the language for
        // every message printed later.
        Lang.en = false;
        // A flag that needs a value but comes last fails its length check and is skipped, as are
        // unknown arguments. A repeated flag keeps its last value, and a non-numeric --port throws
        // NumberFormatException out of main.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--en")) {
                Lang.en = true;
            } else if (args[i].equals("--no-browser")) {
                browser = false;
            } else if (args[i].equals("--jembatan") || args[i].equals("--bridge")) {
                jembatan = true;
            } else if ((args[i].equals("--nama") || args[i].equals("--name")) && i + 1 < args.length) {
                nama = args[++i];
            } else if ((args[i].equals("--kode") || args[i].equals("--code")) && i + 1 < args.length) {
                kode = Lan.cleanCode(args[++i]);
            } else if (args[i].equals("--grup-a") && i + 1 < args.length) {
                grupA = args[++i];
            } else if (args[i].equals("--alamat") && i + 1 < args.length) {
                alamat = args[++i];
            } else if (args[i].equals("--help") || args[i].equals("-h")) {
                System.out.println("java -jar saling-jaga-web.jar [--port 8080] [--en] [--no-browser]");
                System.out.println("java -jar saling-jaga-web.jar --jembatan [--nama \"Kotak Posko 1\"] [--kode 123456] [--grup-a 192.168.49.1] [--alamat <IP Wi-Fi grup B>] [--en]");
                return;
            }
        }

        // Bridge mode returns before the gateway starts, so --port and --no-browser do nothing
        // there.
        if (jembatan) {
            runBridge(nama, kode, grupA, alamat);
            return;
        }
        WebGateway gateway = new WebGateway();
        // A false result is treated as the port being taken by a running instance, and the browser
        // is pointed at it instead.
        if (!gateway.start(null, port)) {
            System.out.println(Lang.t("Port " + port + " sudah dipakai. Saling Jaga Web mungkin sudah berjalan: http://localhost:" + port,
                    "Port " + port + " is already in use. The web gateway may already be running: http://localhost:" + port));
            if (browser) openBrowser(port);
            return;
        }

        System.out.println(Lang.t("Saling Jaga Web " + version() + " berjalan. Buka di browser HP atau laptop yang satu Wi-Fi:",
                "Web gateway " + version() + " is running. Open it in the browser of a phone or laptop on the same Wi-Fi:"));
        System.out.println("  http://localhost:" + port + Lang.t("   (di komputer ini)", "   (on this computer)"));
        for (String ip : gateway.urls()) System.out.println("  " + ip);
        System.out.println(Lang.t("Tidak butuh internet. Tutup jendela ini (atau Ctrl+C) untuk berhenti.",
                "No internet needed. Close this window (or press Ctrl+C) to stop."));

        if (browser) openBrowser(port);
    }

    /** Menjalankan jembatan tanpa Android sampai program dihentikan. */
    private static void runBridge(String nama, String kode, String grupA, String alamat) throws Exception {
        // Only a code given on the command line is checked here. A saved code is checked inside
        // savedCode.
        if (kode != null && !Lan.validCode(kode)) {
            System.out.println(Lang.t("Kode harus 6 angka.", "The code must be 6 digits."));
            return;
        }
        // savedCode returns null after an I/O error, and the Repeater constructor then makes a new
        // code with Lan.newCode, which is not saved.
        if (kode == null) kode = savedCode();

        System.out.println("Saling Jaga " + Lang.t("Jembatan", "Bridge") + " " + version());
        System.out.println(Lang.t(
                "Sambungkan komputer ini ke Wi-Fi \"DIRECT-…\" milik HP pemilik grup (kata sandinya ada di HP itu:\nProfil → Koneksi & baterai → Buka untuk laptop & iPhone), dan ke Wi-Fi kedua untuk HP yang jauh.",
                "Connect this computer to the owner phone's \"DIRECT-…\" Wi-Fi (its password is on that phone:\nProfile → Connection & battery → Open for laptop & iPhone), and to a second Wi-Fi for far phones."));

        // Without --alamat the own hub gets a null bind address. A name that cannot be resolved
        // throws UnknownHostException out of main.
        final Repeater r = new Repeater(nama, InetAddress.getByName(grupA),
                alamat == null ? null : InetAddress.getByName(alamat), kode, new Repeater.Out() {
                    public void say(String line) {
                        System.out.println(line);
                    }
                });
        // On Ctrl+C or a normal JVM exit, stop closes the member hub, the own hub and the beacon
        // socket.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                r.stop();
            }
        }));
        r.start();
        // A thread joining itself waits forever, which keeps main blocked while the Repeater's
        // threads do the work.
        Thread.currentThread().join();
    }

    /** Keeps the bridge code across restarts in a file in the user's home directory. */
    private static String savedCode() {
        // One fixed file per user, so every bridge run by the same account shares a code.
        File f = new File(System.getProperty("user.home"), ".saling-jaga-jembatan-kode");
        try {
            if (f.exists()) {
                // The bytes are cleaned and validated. A file that fails validCode is overwritten
                // below with a fresh code.
                String k = Lan.cleanCode(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
                if (Lan.validCode(k)) return k;
            }
            String k = Lan.newCode();
            java.nio.file.Files.write(f.toPath(), k.getBytes("UTF-8"));
            return k;
        } catch (IOException e) {
            return null;
        }
    }

    static String version() {
        Package p = WebMain.class.getPackage();
        // The implementation version comes from the jar manifest. When none is found, such as when
        // running from loose classes, "dev" is shown.
        String v = p == null ? null : p.getImplementationVersion();
        return v == null ? "dev" : v;
    }

    /** Buka browser di komputer ini (kalau ada layar). */
    private static void openBrowser(int port) {
        try {
            // Returns quietly on a headless system or without Desktop support. Any failure in
            // browse is swallowed by the catch below.
            if (GraphicsEnvironment.isHeadless()) return;
            if (!Desktop.isDesktopSupported()) return;
            Desktop.getDesktop().browse(new URI("http://localhost:" + port + "/"));
        } catch (Throwable ignored) {
            // Browser tidak terbuka otomatis — alamatnya tetap tercetak, itu cukup.
        }
    }
}
