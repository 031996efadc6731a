// Stand-in for the phone app that owns group A, which is not in this repository and cannot run
// here. It does the phone's part for the bridge and no more: it owns a group with no code (as a
// Wi-Fi Direct owner does), grants every bridge request, prints what it hears, and sends what is
// typed. Compile against target/classes; see README.md.
package com.torlarel.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Paths;

final class Phone {
    private Phone() {
    }

    public static void main(String[] args) throws Exception {
        String address = null;
        String name = "HP Pemilik";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--address")) address = args[++i];
            else if (args[i].equals("--name")) name = args[++i];
        }
        if (address == null) {
            System.out.println("java com.torlarel.app.Phone --address IP [--name NAME]");
            return;
        }
        final Hub[] hub = new Hub[1];
        Hub h = new Hub(name, null, new Repeater.Quiet() {
            @Override public void onStatus(String line) { System.out.println(line); }
            @Override public void onMemberJoined(String who, byte[] photo) { System.out.println("+ " + who); }
            @Override public void onMemberLeft(String who) { System.out.println("- " + who); }
            @Override public void onText(String who, String text) { System.out.println(who + ": " + text); }
            @Override public void onAnnouncement(String who, String text) {
                System.out.println("[announcement] " + who + ": " + text);
            }
            @Override public void onPresence(String who, byte[] data) {
                Presence p = Presence.decode(data);
                System.out.println((p.status == Presence.SOS ? "! SOS " : "status ") + who + ": " + Presence.label(p.status));
            }
            @Override public void onSide(String who, Side side) {
                System.out.println("side " + who + ": " + (side.kind == Side.BRIDGE ? "bridge " : "across ") + side.group);
            }
            @Override public void onRally(String who, byte[] payload) {
                Rally r = Rally.decode(payload);
                if (r != null) System.out.println("rally " + who + ": "
                        + (r.isCleared() ? "cleared" : r.name + " " + r.lat + "," + r.lon));
            }
            @Override public void onRoll(String who, Roll r) {
                System.out.println("roll " + who + ": " + (r.kind == Roll.CALL ? "call " : r.kind == Roll.END ? "end " : "answer ")
                        + r.id + (r.kind == Roll.ANSWER ? " " + Presence.label(r.status) : ""));
            }
            @Override public void onBridgeAsk(String who) {
                // The phone asks its user; the stand-in always allows.
                System.out.println("bridge asked by " + who + ": allowed " + hub[0].grantBridge(who));
            }
        });
        hub[0] = h;
        h.setJoinInfo((name + "\n" + address + "\n" + Hub.PORT).getBytes(Hub.UTF8));
        h.startServer(InetAddress.getByName(address));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, Hub.UTF8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("/voice") && words.length > 1) {
                byte[] audio = java.nio.file.Files.readAllBytes(Paths.get(words[1]));
                int seconds = words.length > 2 ? Integer.parseInt(words[2]) : 1;
                h.sendVoiceNote(new VoiceNote(seconds * 1000, audio).encode());
            } else if (words[0].equals("/video") && words.length > 1) {
                h.sendVideo(java.nio.file.Files.readAllBytes(Paths.get(words[1])));
            } else if (!line.trim().isEmpty()) {
                h.sendText(line.trim());
            }
        }
        h.stop();
    }
}
