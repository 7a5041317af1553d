/*
 * Holds one message's header (id, device clock, expiry, type, flags) and a binary body written and
 * parsed in little-endian order. Writes append to a ByteArrayOutputStream. Reads copy the whole
 * body out and take bytes from mReadPosition, moving it forward, so fields must be read back in
 * the order and sizes they were written. Parcelling carries the header, the body and the read
 * position, so a message passed in an Intent goes on reading where it stopped.
 */
package com.norsato.core.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * One message of a NetworkPayload: header fields and a little-endian content buffer that is
 * written to the end and read from a position that moves forward with each read.
 */
public class NetworkMessage implements Parcelable {

    private int mMessageId;
    private Date mDeviceClock;
    private Date mExpiryDate;
    private byte mType;
    private int mFlags;

    private final ByteArrayOutputStream mContent = new ByteArrayOutputStream();
    private int mReadPosition = 0;

    /**
     * A new message stamped with the current time that never expires.
     */
    public NetworkMessage() {
        this(0, new Date(), new Date(0), (byte) 0, 0, new byte[0]);
    }

    public NetworkMessage(int id, Date clock, Date expiry, byte type, int flags, byte[] content) {
        mMessageId = id;
        mDeviceClock = clock;
        mExpiryDate = expiry;
        mType = type;
        mFlags = flags;
        // A null content leaves the body empty.
        if (content != null)
            mContent.write(content, 0, content.length);
    }

    public byte getType() { return mType; }
    public void setType(byte type) { mType = type; }

    public int getFlags() { return mFlags; }
    public void setFlags(int flags) { mFlags = flags; }

    public int getMessageId() { return mMessageId; }
    public void setMessageId(int messageId) { mMessageId = messageId; }

    public Date getDeviceClock() { return mDeviceClock; }
    public Date getExpiryDate() { return mExpiryDate; }

    public byte[] getAllContentBytes() { return mContent.toByteArray(); }
    public int getMessageContentLength() { return mContent.size(); }

    // Writing

    private void writeLittleEndian(long value, int size) {
        // Lowest byte first: writeInt(0x01020304) appends 04 03 02 01. write(int) keeps only the
        // low 8 bits of each shifted value, so negative values need no masking.
        for (int i = 0; i < size; i++)
            mContent.write((int) (value >> (8 * i)));
    }

    public void writeByte(byte value) { mContent.write(value); }
    public void writeBool(boolean value) { mContent.write(value ? 1 : 0); }
    public void writeShort(short value) { writeLittleEndian(value, 2); }
    public void writeInt(int value) { writeLittleEndian(value, 4); }
    /**
     * Doubles go as their IEEE 754 bit pattern, and dates as milliseconds since the epoch, both in
     * 8 bytes.
     */
    public void writeDouble(double value) { writeLittleEndian(Double.doubleToLongBits(value), 8); }
    public void writeDate(Date value) { writeLittleEndian(value.getTime(), 8); }

    /**
     * A string is its UTF-8 byte count as a short, then the bytes.
     */
    public void writeString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // readString reads the length back unsigned, so byte counts up to 65535 survive the round
        // trip: 40000 is stored as the short -25536 and comes back as 40000.
        writeShort((short) bytes.length);
        writeBytes(bytes, 0, bytes.length);
    }

    public void writeBytes(byte[] bytes, int offset, int length) { mContent.write(bytes, offset, length); }

    // Reading

    private ByteBuffer take(int size) {
        // Asking for more bytes than remain makes wrap throw before mReadPosition moves, so the
        // position stays where it was.
        ByteBuffer buffer = ByteBuffer.wrap(getAllContentBytes(), mReadPosition, size).order(ByteOrder.LITTLE_ENDIAN);
        mReadPosition += size;
        return buffer;
    }

    public byte readByte() { return take(1).get(); }
    public boolean readBool() { return readByte() != 0; }
    public short readShort() { return take(2).getShort(); }
    public int readInt() { return take(4).getInt(); }
    public double readDouble() { return take(8).getDouble(); }
    public Date readDate() { return new Date(take(8).getLong()); }

    public String readString() {
        // The mask undoes the sign of the short, which writeString's cast made negative for
        // lengths above 32767.
        int length = readShort() & 0xFFFF;
        return new String(readBytes(length), StandardCharsets.UTF_8);
    }

    public byte[] readBytes(int length) {
        // copyOfRange pads with zeros when the range passes the end of the body, and the position
        // still moves by the full length.
        byte[] bytes = Arrays.copyOfRange(getAllContentBytes(), mReadPosition, mReadPosition + length);
        mReadPosition += length;
        return bytes;
    }

    // Parcelling keeps the content and the read position

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in the order in which CREATOR reads them back, and the two must
        // stay in step.
        dest.writeInt(mMessageId);
        dest.writeLong(mDeviceClock.getTime());
        dest.writeLong(mExpiryDate.getTime());
        dest.writeByte(mType);
        dest.writeInt(mFlags);
        dest.writeByteArray(getAllContentBytes());
        dest.writeInt(mReadPosition);
    }

    public static final Creator<NetworkMessage> CREATOR = new Creator<NetworkMessage>() {
        @Override
        public NetworkMessage createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the reads happen in the same order
            // as the writes in writeToParcel.
            NetworkMessage message = new NetworkMessage(in.readInt(), new Date(in.readLong()), new Date(in.readLong()),
                    in.readByte(), in.readInt(), in.createByteArray());
            // Set after construction because the constructor starts reading at 0.
            message.mReadPosition = in.readInt();
            return message;
        }

        @Override
        public NetworkMessage[] newArray(int size) { return new NetworkMessage[size]; }
    };
}
