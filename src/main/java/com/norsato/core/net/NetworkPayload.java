/*
 * Converts between an in-memory list of network messages and a little-endian byte packet, with
 * optional AES/CBC encryption of the body. The byte constructor checks the preamble and reads a
 * 13-byte clear header (preamble, protocol, payload id, allocation id). When the allocation id is
 * positive it decrypts the rest, and it then reads the clock, the flags and the message list.
 * getBytes writes the same layout in the same order, and both paths use the 17-byte per-message
 * header rule, so changing any field order means changing both sides.
 */
package com.norsato.core.net;

import com.google.common.io.LittleEndianDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NetworkPayload {
    private static final String LOG_TAG = "NetworkPayload";

    /**
     * Magic prefix that the constructor compares byte by byte before reading anything else;
     * getBytes writes it first.
     */
    private static final byte[] PREAMBLE = {0x01,0x03,0x03,0x07};

    private byte mProtocol = 0;

    private int mPayloadId = 0;
    /**
     * When parsing, a positive value marks the packet as encrypted; zero or a negative value means
     * the body follows in clear.
     */
    private int mAllocationId = 0;
    /**
     * Carried only inside the encrypted body, so it stays 0 after a clear packet is parsed.
     */
    private int mDeviceKey = 0;

    private Date mDeviceClock = new Date();
    private int mFlags = 0;

    private ArrayList<NetworkMessage> mMessages = new ArrayList<>();

    public NetworkPayload() {

    }

    /**
     * Constructs a NetworkPayload from a byte array buffer. If the provided data is invalid, this
     * constructor throws an {@code Exception} explaining what went wrong.
     * @param data The raw payload bytes, starting with the preamble.
     * @param decryptionKey The AES key used to decrypt the payload when it is encrypted; the
     *                      initialization vector is read from the payload itself.
     */
    public NetworkPayload(byte[] data, byte[] decryptionKey) throws Exception {
        this();

        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        byte[] preamble = new byte[4];
        // Input shorter than 4 bytes makes this throw BufferUnderflowException instead of the
        // preamble message below.
        buf.get(preamble, 0, preamble.length);
        boolean isPreambleValid = true;
        for (int i = 0; i < 4; i++) {
            if (preamble[i] != NetworkPayload.PREAMBLE[i]) {
                isPreambleValid = false;
                break;
            }
        }
        if (!isPreambleValid) {
            throw new Exception("Tried to parse a network payload with invalid preamble.");
        }

        this.mProtocol = buf.get();
        this.mPayloadId = buf.getInt();
        this.mAllocationId = buf.getInt();

        // Check to see if we were given an encrypted packet...
        boolean isEncryptedPayload = (mAllocationId > 0);

        if (isEncryptedPayload) {
            byte[] initializationVector = new byte[16];
            buf.get(initializationVector, 0, initializationVector.length);

            // Everything after the 16-byte IV is ciphertext, and that IV ends at offset 29 (13
            // header bytes plus 16); for a 93-byte packet that leaves 64 bytes.
            byte[] encryptedData = new byte[data.length - buf.position()];
            buf.get(encryptedData, 0, encryptedData.length);

            if (decryptionKey == null) {
                throw new Exception("Obtained encrypted payload but have no decryption key!");
            }

            if (initializationVector == null) {
                throw new Exception("Obtained encrypted payload but have no decryption IV!");
            }

            byte[] decryptedData = decryptData(encryptedData, decryptionKey, initializationVector);
            // A newly wrapped buffer defaults to big-endian, so the order must be set again or
            // every following int and long would be read byte-swapped.
            buf = ByteBuffer.wrap(decryptedData);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            byte randomBytesLength = buf.get();
            // Skips the random prefix, whose length is the byte just read; getBytes always writes
            // 10.
            buf.position(buf.position() + randomBytesLength);

            byte[] signature = new byte[32];
            buf.get(signature, 0, signature.length);
            // The 32 bytes after the prefix must equal the decryption key itself, which getBytes
            // writes there; isEqual returns false when the lengths differ, so only a 32-byte key
            // can pass.
            if (!MessageDigest.isEqual(signature, decryptionKey)) {
                throw new Exception("Obtained encrypted payload with an invalid signature.");
            }

            this.mDeviceKey = buf.getInt();
        }

        this.mDeviceClock = new Date(buf.getLong());
        this.mFlags = buf.getInt();

        // Masking reads the count as 0 to 255 rather than as a signed byte, which matches the
        // single byte getBytes writes.
        int messageCount = buf.get() & 0xFF;
        for (int i = 0; i < messageCount; i++) {
            NetworkMessage message = parseNetworkMessage(buf);
            mMessages.add(message);
        }
    }








    // =============================================================================================
    // Property Methods
    // -------------------------------------------------------------------------------------------

    public byte getProtocol() {
        return mProtocol;
    }

    public void setProtocol(byte protocol) {
        this.mProtocol = protocol;
    }

    public int getPayloadId() {
        return mPayloadId;
    }

    public void setPayloadId(int payloadId) {
        this.mPayloadId = payloadId;
    }

    public int getAllocationId() {
        return mAllocationId;
    }

    public void setAllocationId(int allocationId) {
        this.mAllocationId = allocationId;
    }

    public int getDeviceKey() {
        return mDeviceKey;
    }

    public void setDeviceKey(int mDeviceKey) {
        this.mDeviceKey = mDeviceKey;
    }

    public Date getDeviceClock() {
        return mDeviceClock;
    }

    public void setDeviceClock(Date deviceClock) {
        this.mDeviceClock = deviceClock;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        this.mFlags = flags;
    }

    /**
     * Returns the live list, so messages that callers add to it are the ones getBytes serializes.
     */
    public ArrayList<NetworkMessage> getMessages() {
        return mMessages;
    }

    /**
     * Builds the inner body first, then the clear header, because the body must be complete before
     * it can be encrypted. A null key yields a clear packet; otherwise encryptionIv must be 16
     * bytes, since the constructor reads exactly 16 bytes of IV.
     */
    public byte[] getBytes(byte[] encryptionKey, byte[] encryptionIv) throws Exception {
        ByteArrayOutputStream bosForUnencryptedPayload = new ByteArrayOutputStream(256);
        LittleEndianDataOutputStream dosForUnencryptedPayload = new LittleEndianDataOutputStream(bosForUnencryptedPayload);

        if (encryptionKey != null) {
            // Random prefix, preceded by its length
            byte[] randomBytes = SecureRandom.getSeed(10);
            // write(int) emits a single byte, the prefix length the constructor uses to skip the
            // random bytes.
            dosForUnencryptedPayload.write(10);
            dosForUnencryptedPayload.write(randomBytes);

            dosForUnencryptedPayload.write(encryptionKey);
            dosForUnencryptedPayload.writeInt(this.mDeviceKey);
        }

        dosForUnencryptedPayload.writeLong(this.mDeviceClock.getTime());
        dosForUnencryptedPayload.writeInt(this.mFlags);

        // The count is one byte, so only lists of up to 255 messages come back unchanged after a
        // round trip.
        dosForUnencryptedPayload.write((byte) this.mMessages.size());
        for (int i = 0; i < this.mMessages.size(); i++) {
            NetworkMessage message = mMessages.get(i);
            // The stored length counts everything after itself: id 4 + clock 8 + type 1 + flags 4
            // = 17, plus the content. For example, 5 content bytes give 22, and
            // parseNetworkMessage subtracts the same 17.
            dosForUnencryptedPayload.writeInt(message.getMessageContentLength() + 17);
            dosForUnencryptedPayload.writeInt(message.getMessageId());
            dosForUnencryptedPayload.writeLong(message.getDeviceClock().getTime());
            dosForUnencryptedPayload.write(message.getType());
            dosForUnencryptedPayload.writeInt(message.getFlags());

            byte[] messageBytes = message.getAllContentBytes();
            dosForUnencryptedPayload.write(messageBytes);
        }

        byte[] payload;
        if (encryptionKey != null) {
            // These trailing random bytes carry no length; the constructor stops after the last
            // message and never reads them.
            byte[] randBytes = SecureRandom.getSeed(10);
            dosForUnencryptedPayload.write(10);
            dosForUnencryptedPayload.write(randBytes);
            payload = encryptData(bosForUnencryptedPayload.toByteArray(), encryptionKey, encryptionIv);
        } else {
            payload = bosForUnencryptedPayload.toByteArray();
        }

        dosForUnencryptedPayload.close();
        bosForUnencryptedPayload.close();

        ByteArrayOutputStream bosForEncryptedPayload = new ByteArrayOutputStream(512);
        LittleEndianDataOutputStream dosForEncryptedPayload = new LittleEndianDataOutputStream(bosForEncryptedPayload);
        dosForEncryptedPayload.write(NetworkPayload.PREAMBLE);
        dosForEncryptedPayload.write(this.mProtocol);
        dosForEncryptedPayload.writeInt(this.mPayloadId);
        // The constructor decides whether to decrypt only from this value being positive. A packet
        // therefore parses back only if a positive allocation id goes with a key, and a zero or
        // negative one goes with no key.
        dosForEncryptedPayload.writeInt(this.mAllocationId);

        if (encryptionKey != null) {
            // The IV is written in clear right after the header, at the position where the
            // constructor reads it.
            dosForEncryptedPayload.write(encryptionIv);
        }
        dosForEncryptedPayload.write(payload);

        byte[] encryptedPayload = bosForEncryptedPayload.toByteArray();
        dosForEncryptedPayload.close();
        bosForEncryptedPayload.close();
        return encryptedPayload;
    }




    // =============================================================================================
    // Static Utility Methods
    // -------------------------------------------------------------------------------------------

    private static NetworkMessage parseNetworkMessage(ByteBuffer buf) {
        // Reads one message at the buffer's current position and leaves the position just past its
        // content, so consecutive calls walk the list. A stored length below 17 makes the content
        // size negative and throws NegativeArraySizeException; a length beyond the remaining bytes
        // throws BufferUnderflowException.
        int messageLength = buf.getInt();
        int messageId = buf.getInt();
        Date deviceClock = new Date(buf.getLong());
        byte messageType = buf.get();
        int messageFlags = buf.getInt();

        int contentLength = messageLength - 17;

        byte[] messageContent = new byte[contentLength];
        buf.get(messageContent, 0, messageContent.length);

        return new NetworkMessage(messageId, deviceClock, new Date(0), messageType, messageFlags, messageContent);
    }

    /**
     * Reverses encryptData with the same transformation; the key must be a valid AES length and
     * the IV 16 bytes, or init throws. doFinal strips the padding, so the result has the original
     * plaintext length.
     */
    private static byte[] decryptData(byte[] data, byte[] key, byte[] initializationVector) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        IvParameterSpec iv = new IvParameterSpec(initializationVector);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        return cipher.doFinal(data);
    }

    /**
     * The output is padded up to the next multiple of 16 bytes: a 40-byte body becomes 48 bytes,
     * and a 48-byte body becomes 64.
     */
    private static byte[] encryptData(byte[] data, byte[] key, byte[] initializationVector) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        IvParameterSpec iv = new IvParameterSpec(initializationVector);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        return cipher.doFinal(data);
    }
}
