package com.torlarel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on: each class's round trip and the rejections its comments name. */
public class RulesTest {

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }

    @Test public void presence() {
        Presence p = new Presence();
        p.status = Presence.SOS;
        p.charging = true;
        p.hasLocation = true;
        p.lat = -6.2;
        p.lon = 106.8;
        p.accuracy = 12f;
        p.medical = repeat("\u00e9", 200);
        p.people = 150;
        p.vulnerable = Presence.ELDERLY | Presence.PREGNANT | 64;
        p.needs = Presence.WATER;
        byte[] bytes = p.encode();
        assertTrue(bytes.length <= Frame.maxPayload((byte) 8));
        assertTrue(bytes.length <= Mesh.MAX_PAYLOAD);
        Presence q = Presence.decode(bytes);
        assertEquals(Presence.SOS, q.status);
        assertEquals(-1, q.battery);
        assertTrue(q.charging && q.hasLocation);
        assertEquals(-6.2, q.lat, 0);
        assertEquals(12f, q.accuracy, 0);
        assertTrue(q.medical.endsWith("\u2026") && Utf.length(q.medical) <= Presence.MEDICAL_BYTES);
        assertEquals(Presence.MAX_PEOPLE, q.people);
        assertEquals(Presence.ELDERLY | Presence.PREGNANT, q.vulnerable);
        Lang.en = true;
        assertEquals("99 people · elderly, pregnant", Presence.partyText(q));

        // An empty note writes nothing, and the household card is still found behind it.
        p.medical = "";
        q = Presence.decode(p.encode());
        assertNull(q.medical);
        assertEquals(Presence.WATER, q.needs);

        // A status out of range falls back to unset; truncated input keeps what was read.
        p.status = 200;
        assertEquals(Presence.UNSET, Presence.decode(p.encode()).status);
        p.status = Presence.INJURED;
        q = Presence.decode(Arrays.copyOf(p.encode(), 3));
        assertEquals(Presence.INJURED, q.status);
        assertFalse(q.hasLocation);
    }

    @Test public void phoneRadio() {
        // A newer status from the same sender replaces the kept one.
        Ble.Store kept = new Ble.Store();
        Presence p = new Presence();
        p.status = Presence.SAFE;
        byte[] safe = LoraMsg.status("Ana", p, 600);
        kept.keep(LoraMsg.decode(safe).id, "Ana", safe, false, 0);
        p.status = Presence.SOS;
        byte[] sos = LoraMsg.status("Ana", p, 601);
        kept.keep(LoraMsg.decode(sos).id, "Ana", sos, true, 1);
        assertEquals(1, kept.size());
        assertArrayEquals(sos, kept.forNewcomer(1).get(0));

        // A broadcast's packet, heard back as FromRadio's field 2, names its sender.
        byte[] toRadio = Mesh.broadcast(0x1234abcd, Mesh.PORT_PRIVATE, safe);
        toRadio[0] = 0x12;
        Mesh.Packet heard = Mesh.packet(toRadio);
        assertEquals(0x1234abcd, heard.from);
        assertArrayEquals(safe, heard.payload);
    }

    @Test public void rally() {
        Rally r = new Rally(repeat("\u4e00", Rally.MAX_NAME), -6.2, 106.8, 1000);
        byte[] bytes = r.encode();
        assertEquals(Frame.maxPayload((byte) 22), bytes.length);
        Rally back = Rally.decode(bytes);
        assertEquals(r.name, back.name);
        assertEquals(106.8, back.lon, 0);
        assertTrue(Rally.decode(Rally.cleared(5).encode()).isCleared());

        assertNull(Rally.decode(new Rally("two  spaces", 0, 0, 1).encode()));
        assertNull(Rally.decode(new Rally("north", 91, 0, 1).encode()));
        assertNull(Rally.decode(Arrays.copyOf(bytes, 10)));
        assertEquals("a b", Rally.cleanName("  a \n b "));

        assertTrue(Rally.newer(r, null));
        assertTrue(Rally.newer(new Rally("a", 0, 0, 2), new Rally("b", 0, 0, 1)));
        assertTrue(Rally.newer(new Rally("b", 0, 0, 1), new Rally("a", 0, 0, 1)));
        assertFalse(Rally.newer(new Rally("a", 0, 0, 1), new Rally("a", 0, 0, 1)));
    }

    @Test public void roll() {
        Roll answer = Roll.decode(Roll.answer(7, 3).encode());
        assertEquals(Roll.ANSWER, answer.kind);
        assertEquals(7, answer.id);
        assertEquals(3, answer.status);
        assertNull(Roll.decode(Roll.answer(7, 5).encode()));
        assertNull(Roll.decode(new Roll(Roll.CALL, 7, 1).encode()));
        assertNull(Roll.decode(Roll.call(0).encode()));
        assertNull(Roll.decode(new Roll(4, 7, 0).encode()));
        byte[] other = Roll.end(7).encode();
        other[0] = 2;
        assertNull(Roll.decode(other));
        assertNull(Roll.decode(Arrays.copyOf(Roll.end(7).encode(), 12)));
    }

    @Test public void side() {
        Side s = new Side(Side.BRIDGE, repeat("\u4e00", 40));
        assertEquals(Side.MAX_BYTES, s.encode().length);
        assertEquals(s, Side.decode(s.encode()));
        assertNull(Side.decode(new Side(3, "A").encode()));
        assertNull(Side.decode(new Side(Side.ACROSS, "").encode()));
        assertNull(Side.decode(Arrays.copyOf(new Side(Side.ACROSS, "A").encode(), 5)));
        assertNull(Side.decode(new Side(Side.ACROSS, repeat("a", 41)).encode()));
    }

    @Test public void search() {
        Search looking = Search.looking(9, "  Rina ", "baju merah", "Ana");
        Search back = Search.decode(looking.encode());
        assertEquals("Rina", back.name);
        assertEquals(9, back.id);
        Search found = back.found("Budi");
        assertEquals("Budi", Search.decode(found.encode()).finder);
        assertTrue(found.newerThan(looking));
        assertFalse(looking.newerThan(found));
        assertFalse(looking.newerThan(back));

        // Cut to 60 chars without splitting a surrogate pair at the edge.
        Search cut = Search.looking(1, repeat("a", 59) + "\ud83d\ude00", "", "");
        assertEquals(59, cut.name.length());
        Search longest = new Search(Search.FOUND, 1, repeat("\u4e00", 60), repeat("\u4e00", 300),
                repeat("\u4e00", 40), repeat("\u4e00", 40));
        assertNotNull(Search.decode(longest.encode()));
        assertEquals(Search.MAX_BYTES, longest.encode().length);

        assertNull(Search.decode(Search.looking(0, "Rina", "", "").encode()));
        assertNull(Search.decode(new Search(Search.FOUND, 1, "Rina", "", "", "").encode()));
        assertNull(Search.decode(new Search(Search.LOOKING, 1, "Rina", "", "", "Budi").encode()));
        assertNull(Search.decode(new Search(Search.LOOKING, 1, " ", "", "", "").encode()));
        assertNull(Search.decode(Arrays.copyOf(looking.encode(), looking.encode().length + 1)));
    }

    @Test public void voiceNote() {
        VoiceNote v = VoiceNote.decode(new VoiceNote(1500, new byte[]{1, 2, 3}).encode());
        assertEquals(1500, v.durationMs);
        assertArrayEquals(new byte[]{1, 2, 3}, v.audio);
        assertNull(VoiceNote.decode(new VoiceNote(1500, new byte[0]).encode()));
        assertNull(VoiceNote.decode(new VoiceNote(0, new byte[1]).encode()));
        assertNotNull(VoiceNote.decode(new VoiceNote(62_000, new byte[1]).encode()));
        assertNull(VoiceNote.decode(new VoiceNote(62_001, new byte[1]).encode()));
        assertNull(VoiceNote.decode(new VoiceNote(1500, new byte[VoiceNote.MAX_BYTES + 1]).encode()));
        assertEquals("2:05", VoiceNote.clock(125_000));
        assertEquals("0:00", VoiceNote.clock(-5));
    }

    @Test public void clipsAssembler() {
        byte[] clip = new byte[100_000];
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i * 7);
        List<byte[]> parts = Clips.split(42, clip);
        assertEquals(4, parts.size());
        assertEquals(Clips.HEADER + 1696, parts.get(3).length);

        Clips.Assembler a = new Clips.Assembler();
        // A continuation without chunk 0 is dropped and opens nothing.
        assertNull(a.add("Ana", parts.get(1), 0));
        assertEquals(-1, a.age("Ana", 42, 0));
        assertTrue(a.start("Ana", parts.get(0), 0));
        assertFalse(a.start("Ana", parts.get(0), 0));
        assertNull(a.add("Ana", parts.get(0), 0));
        assertNull(a.add("Ana", parts.get(3), 10));
        assertNull(a.add("Ana", parts.get(3), 10));
        assertNull(a.add("Ana", parts.get(1), 20));
        assertArrayEquals(clip, a.add("Ana", parts.get(2), 30));

        // One clip per sender at a time; a stale one frees its slot.
        List<byte[]> other = Clips.split(43, clip);
        assertTrue(a.start("Ana", parts.get(0), 100));
        assertFalse(a.start("Ana", other.get(0), 200));
        assertTrue(a.start("Ana", other.get(0), 100 + 60_001));
        a.drop("Ana");
        assertEquals(-1, a.age("Ana", 43, 100 + 60_001));

        // A short piece that is not the last one is refused, and so is a total over the limit.
        byte[] shortFirst = Arrays.copyOf(parts.get(0), Clips.HEADER + 10);
        assertFalse(a.start("Budi", shortFirst, 0));
        byte[] many = ByteBuffer.allocate(Clips.HEADER + 1).putInt(1).putShort((short) 0).putShort((short) 129).array();
        assertFalse(a.start("Budi", many, 0));
        try {
            Clips.split(1, new byte[Clips.MAX_BYTES + 1]);
            fail("a clip over MAX_BYTES must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test public void lanBeaconsAndCodes() throws Exception {
        InetAddress from = InetAddress.getByName("127.0.0.5");
        byte[] b = Lan.beacon("Posko\nUtara", 8988, 3);
        Lan.Group g = Lan.parse(b, b.length, from);
        assertEquals("Posko Utara", g.owner);
        assertEquals(8988, g.port);
        assertEquals(3, g.members);
        assertEquals(from, g.host);
        for (String bad : new String[]{"SJLAN2\nA\n1\n1", "SJLAN1\nA\n1\n1\n", "SJLAN1\n\n1\n1",
                "SJLAN1\n" + repeat("a", 41) + "\n1\n1", "SJLAN1\nA\n0\n1", "SJLAN1\nA\n1\n65", "SJLAN1\nA\nx\n1"}) {
            byte[] raw = bad.getBytes("UTF-8");
            assertNull(bad, Lan.parse(raw, raw.length, from));
        }
        assertEquals("123456", Lan.cleanCode(" 123 456 "));
        assertTrue(Lan.validCode("004512"));
        assertFalse(Lan.validCode("12345"));
        assertFalse(Lan.validCode("12345\u0661"));
        assertEquals("123 456", Lan.spaced("123456"));
        assertTrue(Lan.validCode(Lan.newCode()));
    }

    @Test public void sealOpensOnlyWithTheSameCodeAndInOrder() throws Exception {
        Seal a = new Seal(), b = new Seal();
        byte[] code = "123456".getBytes("UTF-8");
        a.agree(b.publicKey(), true, code);
        b.agree(a.publicKey(), false, code);
        byte[] first = a.seal("satu".getBytes("UTF-8"));
        assertEquals(4 + Seal.TAG_BYTES, first.length);
        assertEquals("satu", new String(b.open(first), "UTF-8"));
        assertEquals("tiga", new String(a.open(b.seal("tiga".getBytes("UTF-8"))), "UTF-8"));
        // Opened out of order, a message fails.
        Seal c = new Seal(), d = new Seal();
        c.agree(d.publicKey(), true);
        d.agree(c.publicKey(), false);
        c.seal(new byte[]{1});
        opensNot(d, c.seal(new byte[]{2}));

        // A different code gives different keys.
        Seal e = new Seal(), f = new Seal();
        e.agree(f.publicKey(), true, code);
        f.agree(e.publicKey(), false, "654321".getBytes("UTF-8"));
        opensNot(f, e.seal(new byte[]{1}));
    }

    private static void opensNot(Seal s, byte[] sealed) {
        try {
            s.open(sealed);
            fail("opened");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test public void filesArePackedCleanedAndCheckedByKind() throws Exception {
        byte[] pdf = "%PDF-1.4 isi".getBytes("UTF-8");
        Files.Received r = Files.unpack(Files.pack("laporan.pdf", "application/pdf", pdf));
        assertEquals("laporan.pdf", r.name);
        assertEquals("application/pdf", r.mime);
        assertArrayEquals(pdf, r.data);

        assertNull(Files.kind("setup.exe", new byte[]{'M', 'Z'}));
        assertNull(Files.kind("laporan.pdf", "bukan pdf".getBytes("UTF-8")));
        assertNull(Files.kind("foto.JPG", new byte[]{1, 2}));
        assertEquals("image/jpeg", Files.kind("foto.JPG", new byte[]{(byte) 0xFF, (byte) 0xD8, 0}));
        assertEquals("application/zip", Files.kind("a.zip", new byte[]{'P', 'K', 3, 4}));
        assertNull(Files.unpack(Files.pack("setup.exe", "application/octet-stream", new byte[]{'M', 'Z'})));
        assertNull(Files.unpack(Files.pack("laporan.pdf", "text/plain", pdf)));
        assertNull(Files.unpack(Files.pack("../laporan.pdf", "application/pdf", pdf)));
        assertNull(Files.unpack(new byte[]{0, 9, 'a'}));

        assertEquals("laporan.pdf", Files.safeName("C:\\Users\\ana/dok/ lap\u0000or\nan.pdf "));
        assertEquals("file", Files.safeName("dok/\u0007 "));
        String cut = Files.safeName(repeat("a", 99) + " b.txt");
        assertEquals(99, cut.length());
        assertEquals(cut, Files.safeName(cut));

        // The frames carry the flag byte before each piece; a short payload throws nothing.
        byte[] packed = Files.pack("a.txt", "text/plain", new byte[70_000]);
        List<byte[]> frames = Files.frames(5, true, packed);
        assertEquals(3, frames.size());
        Clips.Assembler files = new Clips.Assembler(257);
        byte[] whole = null;
        for (byte[] f : frames) {
            assertTrue(Files.isPrivate(f));
            assertTrue(f.length <= Frame.maxPayload((byte) 33));
            assertEquals(5, Files.id(Files.chunk(f)));
            whole = files.add("Ana", Files.chunk(f), 0);
        }
        assertArrayEquals(packed, whole);
        assertFalse(Files.isPrivate(new byte[0]));
        assertEquals(0, Files.chunk(new byte[0]).length);
        assertEquals(0, Files.id(new byte[1]));
        // An 8 MB file and its header fit the files assembler.
        assertEquals(257, Files.frames(1, false, Files.pack(repeat("\u4e00", 100), "application/zip",
                new byte[8 * 1024 * 1024])).size());
    }
}
