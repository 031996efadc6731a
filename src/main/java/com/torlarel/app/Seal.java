/*
 * Builds an encrypted two-way channel from a fresh P-256 key pair: each side sends publicKey, then
 * calls agree with the peer's key and its role, after which seal and open use AES-GCM. agree
 * derives one key per direction, so the initiator's outgoing key is the responder's incoming key.
 * Nonces come from per-direction counters, so both sides must seal and open messages in the same
 * order. Calling seal or open before agree fails because the ciphers are still null.
 */
package com.torlarel.app;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Seal {
    /**
     * Matches the 128-bit tag given to GCMParameterSpec; each sealed message is this many bytes
     * longer than its plaintext.
     */
    static final int TAG_BYTES = 16;

    private static final byte[] LABEL_I2R = bytes("saling-jaga v1 initiator");
    private static final byte[] LABEL_R2I = bytes("saling-jaga v1 responder");

    private final KeyPair mine;
    private Cipher out, in;
    private SecretKeySpec outKey, inKey;
    private long outCount, inCount;

    Seal() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        mine = generator.generateKeyPair();
    }

    byte[] publicKey() {
        return mine.getPublic().getEncoded();
    }

    void agree(byte[] theirs, boolean initiator) throws GeneralSecurityException {
        agree(theirs, initiator, null);
    }

    void agree(byte[] theirs, boolean initiator, byte[] context) throws GeneralSecurityException {
        PublicKey peer = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(theirs));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(mine.getPrivate());
        agreement.doPhase(peer, true);
        byte[] shared = agreement.generateSecret();

        // Salt binds both public keys in initiator-then-responder order
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] ours = publicKey();
        digest.update(initiator ? ours : theirs);
        digest.update(initiator ? theirs : ours);
        // When a context is given, both sides must pass the same bytes or their keys will differ.
        if (context != null) digest.update(context);
        // HMAC-SHA256 keyed by the salt digest over the shared secret; each label then expands
        // this into a 32-byte value used as an AES-256 key.
        byte[] prk = hmac(digest.digest(), shared);
        byte[] i2r = expand(prk, LABEL_I2R);
        byte[] r2i = expand(prk, LABEL_R2I);
        outKey = new SecretKeySpec(initiator ? i2r : r2i, "AES");
        inKey = new SecretKeySpec(initiator ? r2i : i2r, "AES");
        out = Cipher.getInstance("AES/GCM/NoPadding");
        in = Cipher.getInstance("AES/GCM/NoPadding");
    }

    byte[] seal(byte[] plain) throws GeneralSecurityException {
        out.init(Cipher.ENCRYPT_MODE, outKey, new GCMParameterSpec(128, nonce(outCount++)));
        return out.doFinal(plain);
    }

    byte[] open(byte[] sealed) throws GeneralSecurityException {
        // inCount advances even when doFinal throws, so one failed message shifts every later
        // nonce.
        in.init(Cipher.DECRYPT_MODE, inKey, new GCMParameterSpec(128, nonce(inCount++)));
        return in.doFinal(sealed);
    }

    private static byte[] nonce(long count) {
        byte[] nonce = new byte[12];
        // Writes the counter big-endian into the last eight bytes and leaves the first four zero;
        // count 258 ends in bytes 01 02.
        for (int i = 0; i < 8; i++) nonce[11 - i] = (byte) (count >>> (8 * i));
        return nonce;
    }

    static byte[] expand(byte[] prk, byte[] label) throws GeneralSecurityException {
        byte[] data = new byte[label.length + 1];
        System.arraycopy(label, 0, data, 0, label.length);
        // Appends the single counter byte 1, so the result is one 32-byte HMAC block.
        data[label.length] = 1;
        return hmac(prk, data);
    }

    static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] bytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
