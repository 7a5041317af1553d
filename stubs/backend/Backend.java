// The backend replacement: the app's own server can't be had here, so this small program stands in
// for it. It listens on 127.0.0.1, speaks the app's wire format (NetworkPayload and NetworkMessage:
// little-endian, AES/CBC with the device key once activated) and answers from data.txt beside it.
// Its state lives in memory. On its standard input, "cancel" cancels every raised panic and "log"
// prints what each device has done.
//
//   java stubs/backend/Backend.java PORT stubs/backend/data.txt
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Backend {
    private static final byte[] PREAMBLE = {0x01, 0x03, 0x03, 0x07};

    /** A device activated here. */
    public static class Device {
        public int allocationId;
        int deviceKey;
        byte[] key;
        String[] person;
        public String pushToken;
        boolean inPanic;
        boolean cancelPending;
        final List<Object[]> fixes = new ArrayList<>(); // {Date time, Integer fixType, Double lat, Double lng}
        public final List<String> log = new ArrayList<>();
    }

    final Path dataDir;
    final List<String[]> records = new ArrayList<>();
    final Map<Integer, Device> devices = new HashMap<>();
    final Map<String, String> answers = new HashMap<>();   // recipient id -> option id
    final Map<String, Date> answeredOn = new HashMap<>();
    final Map<String, Boolean> streams = new HashMap<>();  // stream name -> active
    final SecureRandom random = new SecureRandom();
    int nextAllocationId = 1000;
    int nextMessageId = 1;
    public HttpServer server;

    public Backend(Path dataFile) throws Exception {
        dataDir = dataFile.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#"))
                records.add(line.split("\\|", -1));
        }
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(Path.of(args[1]));
        backend.start(Integer.parseInt(args[0]));
        System.out.println("Backend listening on 127.0.0.1:" + backend.server.getAddress().getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.trim().equals("cancel"))
                System.out.println("Panics to cancel: " + backend.cancelPanics());
            else if (line.trim().equals("log"))
                for (Device device : backend.devices())
                    System.out.println(device.allocationId + " " + device.person[3] + ": " + device.log);
        }
    }

    public void start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] reply;
            try {
                reply = handle(exchange.getRequestBody().readAllBytes());
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks every device in panic for a PanicCancel in its next reply; returns how many. */
    public synchronized int cancelPanics() {
        int count = 0;
        for (Device device : devices.values()) {
            if (device.inPanic) {
                device.cancelPending = true;
                count++;
            }
        }
        return count;
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    // ---------------------------------------------------------------------------------------
    // Data

    List<String[]> all(String kind) {
        List<String[]> result = new ArrayList<>();
        for (String[] record : records)
            if (record[0].equals(kind))
                result.add(record);
        return result;
    }

    String[] find(String kind, int field, String value) {
        for (String[] record : all(kind))
            if (record[field].equals(value))
                return record;
        return null;
    }

    static Date date(String text) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }

    byte[] file(String name) throws Exception {
        return Files.readAllBytes(dataDir.resolve(name));
    }

    // ---------------------------------------------------------------------------------------
    // Payloads

    synchronized byte[] handle(byte[] data) throws Exception {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        byte[] preamble = new byte[4];
        buf.get(preamble);
        if (!Arrays.equals(preamble, PREAMBLE))
            throw new IllegalArgumentException("bad preamble");
        byte protocol = buf.get();
        int payloadId = buf.getInt();
        int allocationId = buf.getInt();

        Device device = null;
        if (allocationId > 0) {
            device = devices.get(allocationId);
            if (device == null)
                throw new IllegalArgumentException("unknown allocation " + allocationId);
            byte[] iv = new byte[16];
            buf.get(iv);
            byte[] encrypted = new byte[buf.remaining()];
            buf.get(encrypted);
            buf = ByteBuffer.wrap(cipher(Cipher.DECRYPT_MODE, device.key, iv, encrypted)).order(ByteOrder.LITTLE_ENDIAN);
            buf.position(buf.position() + 1 + buf.get(buf.position()));
            byte[] signature = new byte[32];
            buf.get(signature);
            if (!Arrays.equals(signature, device.key) || buf.getInt() != device.deviceKey)
                throw new IllegalArgumentException("bad signature");
        }
        buf.getLong();
        int flags = buf.getInt();
        if (device != null && (flags & 1) != 0 && !device.inPanic) {
            device.inPanic = true;
            device.log.add("panic");
        }
        if (device != null && (flags & 2) != 0)
            device.log.add("immediate");

        List<Msg> replies = new ArrayList<>();
        int count = buf.get() & 0xFF;
        for (int i = 0; i < count; i++) {
            int length = buf.getInt();
            buf.getInt();
            buf.getLong();
            byte type = buf.get();
            int messageFlags = buf.getInt();
            byte[] content = new byte[length - 17];
            buf.get(content);
            Msg message = new Msg(type, messageFlags, content);
            if ((messageFlags & 8) != 0) {
                if (device != null)
                    device.log.add("ack " + type);
                continue;
            }
            Device activated = handleMessage(device, message, replies);
            if (activated != null)
                device = activated;
        }

        if (device != null && device.cancelPending) {
            device.cancelPending = false;
            device.inPanic = false;
            replies.add(new Msg((byte) 9, 0x01));
        }

        // Activation replies go out in clear: the device has no key until it reads them.
        boolean encrypt = allocationId > 0;
        return payload(protocol, payloadId, encrypt ? device : null, replies);
    }

    byte[] payload(byte protocol, int payloadId, Device device, List<Msg> messages) throws Exception {
        Msg body = new Msg((byte) 0, 0);
        if (device != null) {
            byte[] prefix = new byte[10];
            random.nextBytes(prefix);
            body.writeByte(prefix.length);
            body.out.write(prefix);
            body.out.write(device.key);
            body.writeInt(device.deviceKey);
        }
        body.writeLong(System.currentTimeMillis());
        body.writeInt(0);
        body.writeByte(messages.size());
        for (Msg message : messages) {
            byte[] content = message.out.toByteArray();
            body.writeInt(content.length + 17);
            body.writeInt(nextMessageId++);
            body.writeLong(System.currentTimeMillis());
            body.writeByte(message.type);
            body.writeInt(message.flags);
            body.out.write(content);
        }

        Msg head = new Msg((byte) 0, 0);
        head.out.write(PREAMBLE);
        head.writeByte(protocol);
        head.writeInt(payloadId);
        head.writeInt(device == null ? 0 : device.allocationId);
        if (device == null) {
            head.out.write(body.out.toByteArray());
        } else {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            head.out.write(iv);
            head.out.write(cipher(Cipher.ENCRYPT_MODE, device.key, iv, body.out.toByteArray()));
        }
        return head.out.toByteArray();
    }

    static byte[] cipher(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    // ---------------------------------------------------------------------------------------
    // Messages

    /** Handles one message from a device; returns the device when the message activated one. */
    Device handleMessage(Device device, Msg in, List<Msg> replies) throws Exception {
        if (in.type == 3)
            return activate(in, replies);
        if (device == null)
            throw new IllegalArgumentException("message " + in.type + " from a device not activated");

        switch (in.type) {
            case 2: // position
                readFix(device, in);
                break;
            case 10: // push token
                device.pushToken = new String(in.readBytes(in.readShort()), StandardCharsets.UTF_8);
                device.log.add("token");
                break;
            case 11: { // check-in
                String id = in.readString();
                String message = in.readBool() ? in.readString() : null;
                if (in.readBool())
                    readFix(device, in);
                String timer = in.readBool() ? in.readShort() + "h" + in.readShort() + "m" : null;
                Msg receipt = new Msg((byte) 11, 8);
                if (find("checkin", 1, id) == null) {
                    receipt.writeBool(false);
                    receipt.writeString("Unknown check-in definition.");
                } else {
                    String number = "R" + (100000 + device.log.size());
                    device.log.add("checkin " + id + " " + number + (message == null ? "" : " \"" + message + "\"") + (timer == null ? "" : " timer " + timer));
                    receipt.writeBool(true);
                    receipt.writeString(number);
                }
                replies.add(receipt);
                break;
            }
            case 5: { // check-out
                String id = in.readString();
                if (in.readBool())
                    readFix(device, in);
                Msg receipt = new Msg((byte) 5, 8);
                boolean known = find("checkin", 1, id) != null;
                String number = "R" + (100000 + device.log.size());
                receipt.writeInt(known ? 0 : 1);
                receipt.writeString(known ? number : "Unknown check-in definition.");
                if (known)
                    device.log.add("checkout " + id + " " + number);
                replies.add(receipt);
                break;
            }
            case 12: { // query current location
                Msg reply = new Msg((byte) 12, 0);
                Object[] fix = lastPlacedFix(device);
                reply.writeBool(fix != null);
                if (fix != null) {
                    reply.writeLong(((Date) fix[0]).getTime());
                    reply.writeDouble((Double) fix[2]);
                    reply.writeDouble((Double) fix[3]);
                    reply.writeInt((Integer) fix[1]);
                    reply.writeString(nearestPlace((Double) fix[2], (Double) fix[3]));
                }
                replies.add(reply);
                break;
            }
            case 13: { // location report
                int offset = in.readInt();
                int count = in.readInt();
                List<Object[]> newestFirst = new ArrayList<>(device.fixes);
                java.util.Collections.reverse(newestFirst);
                List<Object[]> page = newestFirst.subList(Math.min(offset, newestFirst.size()), Math.min(offset + count, newestFirst.size()));
                Msg reply = new Msg((byte) 13, 0);
                reply.writeInt(page.size());
                for (Object[] fix : page) {
                    reply.writeLong(((Date) fix[0]).getTime());
                    reply.writeInt((Integer) fix[1]);
                    reply.writeString("");
                    reply.writeString(fix[2] == null ? "Private" : nearestPlace((Double) fix[2], (Double) fix[3]));
                }
                replies.add(reply);
                break;
            }
            case 14: { // confirm message list
                Msg reply = new Msg((byte) 17, 0);
                List<String[]> messages = all("message");
                reply.writeShort(messages.size());
                for (String[] message : messages) {
                    reply.writeString(message[1]);
                    reply.writeString(message[2]);
                    reply.writeString(message[3]);
                    reply.writeLong(date(message[4]).getTime());
                    reply.writeLong(date(message[5]).getTime());
                    String answer = answers.get(message[1]);
                    reply.writeBool(answer != null);
                    if (answer != null) {
                        reply.writeString(find("option", 2, answer)[4]);
                        reply.writeLong(answeredOn.get(message[1]).getTime());
                    }
                }
                replies.add(reply);
                break;
            }
            case 15: { // confirm message data
                String recipientId = in.readString();
                String[] message = find("message", 1, recipientId);
                Msg reply = new Msg((byte) 18, 0);
                reply.writeBool(message != null);
                if (message == null) {
                    reply.writeString("Unknown message.");
                } else {
                    List<String[]> options = new ArrayList<>();
                    for (String[] option : all("option"))
                        if (option[1].equals(recipientId))
                            options.add(option);
                    reply.writeString(recipientId);
                    reply.writeString(message[2]);
                    reply.writeString(message[3]);
                    reply.writeLong(date(message[4]).getTime());
                    reply.writeLong(date(message[5]).getTime());
                    reply.writeByte(options.size());
                    for (String[] option : options) {
                        reply.writeString(option[2]);
                        reply.writeString(option[3]);
                        reply.writeString(option[4]);
                    }
                }
                replies.add(reply);
                break;
            }
            case 17: { // confirm message answer
                String recipientId = in.readString();
                String optionId = in.readString();
                String[] option = find("option", 2, optionId);
                Msg reply = new Msg((byte) 19, 0);
                boolean valid = option != null && option[1].equals(recipientId);
                reply.writeBool(valid);
                if (valid) {
                    answers.put(recipientId, optionId);
                    answeredOn.put(recipientId, new Date());
                    device.log.add("answer " + option[3]);
                } else {
                    reply.writeString("Unknown answer.");
                }
                replies.add(reply);
                break;
            }
            case 6: { // stream request
                String[] stream = all("stream").get(0);
                String name = "stream" + device.allocationId + "-" + (streams.size() + 1);
                streams.put(name, true);
                Msg reply = new Msg((byte) 14, 0);
                reply.writeBool(true);
                reply.writeString(Long.toHexString(random.nextLong()));
                reply.writeString(stream[1]);
                reply.writeInt(Integer.parseInt(stream[2]));
                reply.writeString(stream[3]);
                reply.writeString(name);
                device.log.add("stream " + name);
                replies.add(reply);
                break;
            }
            case 7: { // stream heartbeat
                String name = in.readString();
                boolean active = in.readBool();
                Msg reply = new Msg((byte) 15, 0);
                reply.writeBool(streams.containsKey(name));
                if (streams.containsKey(name))
                    streams.put(name, active);
                else
                    reply.writeString("Unknown stream.");
                replies.add(reply);
                break;
            }
            case 8: { // stream stop
                String name = in.readString();
                Msg reply = new Msg((byte) 16, 0);
                reply.writeBool(streams.remove(name) != null);
                device.log.add("stream stopped " + name);
                replies.add(reply);
                break;
            }
            default:
                device.log.add("unknown message " + in.type);
        }
        return null;
    }

    Device activate(Msg in, List<Msg> replies) throws Exception {
        byte mode = in.readByte();
        in.readString();
        String[] account = mode == 0
                ? find("invite", 1, in.readString())
                : find("login", 1, in.readString());
        String reason = null;
        if (account == null)
            reason = mode == 0 ? "The invite code is not valid." : "The user name is not known.";
        else if (mode == 1 && !account[2].equals(in.readString()))
            reason = "The password is not correct.";

        Msg reply = new Msg((byte) 3, 0);
        if (reason != null) {
            reply.writeBool(false);
            reply.writeString(reason);
            replies.add(reply);
            return null;
        }

        Device device = new Device();
        device.allocationId = nextAllocationId++;
        device.deviceKey = random.nextInt(Integer.MAX_VALUE);
        device.key = new byte[32];
        random.nextBytes(device.key);
        device.person = find("person", 1, account[account.length - 1]);
        devices.put(device.allocationId, device);

        String[] person = device.person;
        reply.writeBool(true);
        reply.writeString(person[2]);
        reply.writeInt(device.allocationId);
        reply.writeLong(date(person[6]).getTime());
        reply.writeBool(!person[7].equals("-"));
        if (!person[7].equals("-"))
            reply.writeLong(date(person[7]).getTime());
        reply.writeString(person[3]);
        reply.writeString(person[4]);
        reply.writeString(person[5]);
        reply.writeInt(device.deviceKey);
        reply.out.write(device.key);
        byte[] avatar = file(person[8]);
        reply.writeInt(avatar.length);
        reply.out.write(avatar);
        replies.add(reply);

        // The profile with its check-in definitions, the theme and the geofences follow as
        // persistent data, which the device acknowledges.
        String[] profile = all("profile").get(0);
        Msg profileMessage = persistent((byte) 6);
        profileMessage.writeString(profile[1]);
        profileMessage.writeString(profile[2]);
        profileMessage.writeInt(Integer.decode(profile[3]));
        profileMessage.writeByte(Integer.parseInt(profile[4]));
        profileMessage.writeByte(Integer.parseInt(profile[5]));
        profileMessage.writeInt(Integer.parseInt(profile[6]));
        profileMessage.writeInt(Integer.parseInt(profile[7]));
        List<String[]> checkins = all("checkin");
        profileMessage.writeInt(checkins.size());
        for (String[] checkin : checkins) {
            profileMessage.writeString(checkin[1]);
            profileMessage.writeString(checkin[2]);
            profileMessage.writeString(checkin[3]);
            profileMessage.writeInt(Integer.parseInt(checkin[4]));
            profileMessage.writeInt(Integer.parseInt(checkin[5]));
            profileMessage.writeInt(Integer.parseInt(checkin[6]));
        }
        replies.add(profileMessage);

        List<String[]> themes = all("theme");
        Msg themeMessage = persistent((byte) 1);
        themeMessage.writeBool(!themes.isEmpty());
        if (!themes.isEmpty()) {
            String[] theme = themes.get(0);
            for (int i = 1; i <= 5; i++)
                themeMessage.writeString(theme[i]);
            themeMessage.writeBool(!theme[6].equals("-"));
            if (!theme[6].equals("-")) {
                byte[] logo = file(theme[6]);
                themeMessage.writeInt(logo.length);
                themeMessage.out.write(logo);
            }
        }
        replies.add(themeMessage);

        List<String[]> fences = all("geofence");
        Msg fenceMessage = persistent((byte) 8);
        fenceMessage.writeShort(fences.size());
        for (String[] fence : fences) {
            fenceMessage.writeString(fence[1]);
            fenceMessage.writeByte(Integer.parseInt(fence[2]));
            fenceMessage.writeString(fence[3]);
            if (fence[2].equals("1"))
                fenceMessage.writeDouble(Double.parseDouble(fence[4]));
            String[] points = fence[5].split(";");
            fenceMessage.writeInt(points.length);
            for (int i = 0; i < points.length; i++) {
                String[] latLng = points[i].split(",");
                fenceMessage.writeInt(i);
                fenceMessage.writeDouble(Double.parseDouble(latLng[0]));
                fenceMessage.writeDouble(Double.parseDouble(latLng[1]));
            }
        }
        replies.add(fenceMessage);

        device.log.add("activated " + person[3]);
        return device;
    }

    /** A message of persistent data: its type and date come first, for the device's ack. */
    Msg persistent(byte type) {
        Msg message = new Msg(type, 0x10);
        message.writeByte(type);
        message.writeLong(System.currentTimeMillis());
        return message;
    }

    void readFix(Device device, Msg in) {
        int fixType = in.readByte();
        Date time = new Date(in.readLong());
        Double lat = null, lng = null;
        if (fixType != 6) {
            lat = in.readDouble();
            lng = in.readDouble();
            in.readInt();
        }
        device.fixes.add(new Object[]{time, fixType, lat, lng});
        device.log.add("fix " + fixType + (lat == null ? "" : " " + lat + "," + lng) + (device.inPanic ? " in panic" : ""));
    }

    Object[] lastPlacedFix(Device device) {
        for (int i = device.fixes.size() - 1; i >= 0; i--)
            if (device.fixes.get(i)[2] != null)
                return device.fixes.get(i);
        return null;
    }

    String nearestPlace(double lat, double lng) {
        String nearest = "";
        double best = Double.MAX_VALUE;
        for (String[] place : all("place")) {
            double dLat = Math.toRadians(Double.parseDouble(place[2]) - lat);
            double dLng = Math.toRadians(Double.parseDouble(place[3]) - lng) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < best) {
                best = distance;
                nearest = place[1];
            }
        }
        return nearest;
    }

    /** A network message: type, flags and little-endian content. */
    static class Msg {
        final byte type;
        final int flags;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer in;

        Msg(byte type, int flags) {
            this.type = type;
            this.flags = flags;
        }

        Msg(byte type, int flags, byte[] content) {
            this(type, flags);
            in = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
        }

        void writeLittleEndian(long value, int size) {
            for (int i = 0; i < size; i++)
                out.write((int) (value >> (8 * i)));
        }

        void writeByte(int value) { out.write(value); }
        void writeBool(boolean value) { out.write(value ? 1 : 0); }
        void writeShort(int value) { writeLittleEndian(value, 2); }
        void writeInt(int value) { writeLittleEndian(value, 4); }
        void writeLong(long value) { writeLittleEndian(value, 8); }
        void writeDouble(double value) { writeLittleEndian(Double.doubleToLongBits(value), 8); }

        void writeString(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeShort(bytes.length);
            out.write(bytes, 0, bytes.length);
        }

        byte readByte() { return in.get(); }
        boolean readBool() { return in.get() != 0; }
        short readShort() { return in.getShort(); }
        int readInt() { return in.getInt(); }
        long readLong() { return in.getLong(); }
        double readDouble() { return in.getDouble(); }

        byte[] readBytes(int length) {
            byte[] bytes = new byte[length];
            in.get(bytes);
            return bytes;
        }

        String readString() {
            return new String(readBytes(readShort() & 0xFFFF), StandardCharsets.UTF_8);
        }
    }
}
