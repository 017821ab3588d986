/*
 * Answers UDP datagrams on the loopback address from in-memory state: a FAT-formatted RAM disk
 * filled at construction with generated JPEG, AVI and MP4 files, a table of element values, a
 * clock offset and a Wi-Fi block. One daemon thread reads each datagram and picks a handler by its
 * header and command byte, to read or write 512-byte sectors, report card info, log in, get or set
 * elements, or return Wi-Fi data. A second daemon sends rotating JPEG frames in pieces every 100
 * ms to the address picked by an element set. The disk, element table and Wi-Fi block are shared
 * by these threads and the hook methods, so most access to each happens under that object's lock.
 * Both loops stop only after close().
 */
package camera;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.RamDisk;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A stand-in for the dual-lens WiFi car camera, for runs and tests on 127.0.0.1.
 *
 * <p>It answers the app's DXT157 UDP requests on 127.0.0.1:port from its own state: an in-memory
 * 64 MiB FAT card image (bare FAT, no MBR) holding its logo LOGO.JPG and DCIM/100MEDIA with photos, an MJPEG+PCM AVI, a
 * small MP4, a file over 1 MiB, all made by code at start; a settings element table; a clock
 * offset; Wi-Fi info; a live-view sender. Integers are little-endian except the two the app
 * decodes by hand (the new-data serial and the card-info id-4 value, both big-endian).
 *
 * <p>Run: {@code java -cp <classes>:fat32-lib-0.6.5.jar camera.CameraStandIn [port]} (default port
 * 6000), then type hooks on stdin, one a line: newdata, drop N, mute, unmute, norear, unformatted,
 * quit. Tests use {@link #start(int)} (port 0 picks a free port) and the hook methods.
 */
public final class CameraStandIn implements Closeable {
    private static final int SECTOR = 512;
    private static final int IMAGE_BYTES = 64 << 20;
    private static final int SECTORS_PER_REPLY = 14;
    private static final int PIECE = 7168;
    private static final int AUDIO_RATE = 32000;
    private static final String MEDIA = "100MEDIA";
    private static final byte[] LOOPBACK = {127, 0, 0, 1};
    private static final byte[] MAC = {0x02, 0x00, 0x5E, 0x10, 0x00, 0x01};
    /** Element ids reported in card info (after id 0, the model) and by a query for all. */
    private static final int[] CARD_IDS = {68, 98, 103, 105, 112, 113, 114, 115, 117, 120, 121, 122, 141, 142};
    private static final int[] DEFAULT_LO = {2, 1, 0, 0, 1, 1, 0, 1, 1, 3, 0, 1, 0, 0};

    private final RamDisk disk = new RamDisk(IMAGE_BYTES);
    private final Map<Integer, int[]> elements = new LinkedHashMap<>();
    private final byte[] wifi = new byte[103];
    private final Set<SocketAddress> clients = ConcurrentHashMap.newKeySet();
    private final List<byte[]> liveFrames = new ArrayList<>();
    private final DatagramSocket socket;
    private final Thread receiver;
    private volatile SocketAddress lastClient;
    private volatile SocketAddress liveTarget;
    private volatile long clockOffsetMs;
    private volatile int dropPercent;
    private volatile boolean muted;
    private volatile boolean rearLens = true;
    private volatile long reportedSectors;
    private volatile boolean locked;
    private volatile boolean closed;
    private int nextNumber = 1;

    private CameraStandIn(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        for (int i = 0; i < 10; i++) {
            liveFrames.add(jpeg(picture(640, 480, new Color(30, 60 + 15 * i, 110), i)));
        }
        buildCard();
        for (int i = 0; i < CARD_IDS.length; i++) {
            elements.put(CARD_IDS[i], new int[]{0, DEFAULT_LO[i]});
        }
        System.arraycopy(LOOPBACK, 0, wifi, 0, 4);
        wifi[4] = 6;
        putText(wifi, 5, 6, "WCVR-CAM");
        putText(wifi, 38, 39, "12345678");
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        receiver = daemon("camera-udp", this::receiveLoop);
        daemon("camera-live", this::liveLoop);
    }

    public static CameraStandIn start(int port) throws IOException {
        return new CameraStandIn(port);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        closed = true;
        liveTarget = null;
        socket.close();
    }

    // ---- hooks ----

    /** Records a new small AVI into DCIM/100MEDIA and tells the last client (cmd 9). */
    public void newData() throws IOException {
        synchronized (disk) {
            FatFileSystem fs = FatFileSystem.read(disk, false);
            FsDirectory dcim = childDir(fs.getRoot(), "DCIM");
            FsDirectory media = childDir(dcim, MEDIA);
            int n = nextNumber++;
            List<byte[]> frames = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                frames.add(jpeg(picture(320, 240, new Color(40 * n % 200, 90, 60), n * 100 + i)));
            }
            addFile(media, String.format("VID_%04d.AVI", n), avi(frames, 320, 240, 10),
                    System.currentTimeMillis() + clockOffsetMs);
            media.flush();
            dcim.flush();
            fs.flush();
        }
        SocketAddress to = lastClient;
        if (to != null) {
            send(newDataPacket(), to);
        }
    }

    public void setDropPercent(int percent) {
        dropPercent = Math.max(0, Math.min(100, percent));
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setRearLens(boolean present) {
        rearLens = present;
    }

    /** The capacity the card info reports, in sectors (0 = the image's own), e.g. a small one for "no card". */
    public void setReportedSectors(long sectors) {
        reportedSectors = sectors;
    }

    /** Zeroes sector 0, so the card no longer mounts. */
    public void makeUnformatted() throws IOException {
        synchronized (disk) {
            disk.write(0, ByteBuffer.wrap(new byte[SECTOR]));
        }
    }

    // ---- UDP ----

    private void receiveLoop() {
        byte[] buf = new byte[65536];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                continue;
            }
            if (muted) {
                continue;
            }
            try {
                handle(Arrays.copyOf(buf, p.getLength()), p.getSocketAddress());
            } catch (Exception e) {
                System.err.println("camera stand-in: " + e);
            }
        }
    }

    private void handle(byte[] d, SocketAddress from) throws IOException {
        int length = d.length;
        if (length >= 3 && d[0] == 'C' && d[1] == 'A' && d[2] == 'M') {
            remember(from);
            send(cardInfo(), from);
            return;
        }
        if (length < 8 || !"DXT157".equals(new String(d, 0, 6, StandardCharsets.US_ASCII))) {
            return;
        }
        remember(from);
        d = Arrays.copyOf(d, Math.max(length, 52)); // missing request bytes read as 0
        ByteBuffer in = le(d);
        int cmd = d[7] & 0xFF;
        switch (cmd) {
            case 1 -> send(cardInfo(), from);
            case 4 -> readSectors(in.getInt(8) & 0xFFFFFFFFL, in.getInt(12) & 0xFFFFFFFFL, in.getInt(48), from);
            case 10 -> {
                synchronized (wifi) {
                    System.arraycopy(d, 48, wifi, 0, Math.max(0, Math.min(wifi.length, length - 48)));
                }
                send(wifiInfo(), from);
            }
            case 11 -> send(wifiInfo(), from);
            case 17 -> send(login(d), from);
            case 32 -> writeSectors(d, length, from);
            case 67 -> send(status(d[8], setElement(d, from)), from);
            case 68 -> send(query(d[11] & 0xFF), from);
            default -> send(status(cmd, 0), from);
        }
    }

    private void remember(SocketAddress from) {
        lastClient = from;
        clients.add(from);
    }

    private void send(byte[] data, SocketAddress to) {
        if (muted || closed) {
            return;
        }
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            System.err.println("camera stand-in: send to " + to + ": " + e);
        }
    }

    private boolean dropped() {
        return ThreadLocalRandom.current().nextInt(100) < dropPercent;
    }

    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer packet(int cmd, int length) {
        byte[] b = new byte[length];
        System.arraycopy("DXT157".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 6);
        b[6] = 1;
        b[7] = (byte) cmd;
        return le(b);
    }

    private static byte[] status(int type, int state) {
        ByteBuffer b = packet(67, 52);
        b.put(8, (byte) type).put(9, (byte) state);
        return b.array();
    }

    private long sectors() {
        return disk.getSize() / SECTOR;
    }

    private byte[] cardInfo() {
        ByteBuffer b = packet(1, 256);
        b.position(14);
        b.put(LOOPBACK).put(MAC).put("ST".getBytes(StandardCharsets.US_ASCII));
        b.put("Ver 3.1.2".getBytes(StandardCharsets.US_ASCII)); // NUL follows (zeroed)
        b.putInt(37, (int) (reportedSectors > 0 ? reportedSectors : sectors())).put(41, (byte) 0);
        byte[] name = "WCVR".getBytes(StandardCharsets.US_ASCII);
        b.position(42);
        b.put((byte) name.length).put(name).put((byte) 0).put((byte) (CARD_IDS.length + 1));
        b.put((byte) 0).put((byte) 8).put("GPDV6624".getBytes(StandardCharsets.US_ASCII));
        synchronized (elements) {
            for (int id : CARD_IDS) {
                int[] v = elements.get(id);
                b.put((byte) id).put((byte) 2).put((byte) v[0]).put((byte) v[1]);
            }
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] login(byte[] d) {
        String user = new String(d, 16, Math.min(d[14] & 0xFF, 16), StandardCharsets.US_ASCII);
        String pass = new String(d, 32, Math.min(d[15] & 0xFF, 16), StandardCharsets.US_ASCII);
        int state = user.equals("admin") && pass.equals("admin") ? 0
                : user.equals("guest") && pass.equals("guest") ? 1 : 2;
        ByteBuffer b = packet(17, 48);
        b.put(14, (byte) state);
        return b.array();
    }

    private byte[] wifiInfo() {
        ByteBuffer b = packet(11, 512);
        synchronized (wifi) {
            System.arraycopy(wifi, 0, b.array(), 48, wifi.length);
        }
        return b.array();
    }

    private static byte[] newDataPacket() {
        ByteBuffer b = packet(9, 48);
        b.position(8);
        b.put(LOOPBACK);
        b.order(ByteOrder.BIG_ENDIAN).putLong(12, System.currentTimeMillis());
        return b.array();
    }

    private void readSectors(long lba, long count, int transferId, SocketAddress to) throws IOException {
        long end = Math.min(sectors(), lba + count);
        for (long s = lba; s < end; s += SECTORS_PER_REPLY) {
            int n = (int) Math.min(SECTORS_PER_REPLY, end - s);
            ByteBuffer b = packet(4, 52 + n * SECTOR);
            b.putInt(8, (int) s).putShort(12, (short) n).putShort(14, (short) 52)
                    .putShort(16, (short) (n * SECTOR)).putInt(18, transferId);
            synchronized (disk) {
                disk.read(s * SECTOR, ByteBuffer.wrap(b.array(), 52, n * SECTOR));
            }
            if (!dropped()) {
                send(b.array(), to);
            }
        }
    }

    private void writeSectors(byte[] d, int length, SocketAddress from) throws IOException {
        ByteBuffer in = le(d);
        long lba = in.getInt(8) & 0xFFFFFFFFL;
        int count = in.getInt(12);
        long n = Math.min(Math.min(count, (length - 52) / SECTOR), sectors() - lba);
        if (n > 0) {
            synchronized (disk) {
                disk.write(lba * SECTOR, ByteBuffer.wrap(d, 52, (int) n * SECTOR));
            }
        }
        ByteBuffer ack = packet(32, 52);
        ack.putInt(8, (int) lba).putShort(12, (short) count).putShort(14, (short) 0);
        send(ack.array(), from);
        if (n > 0) {
            for (SocketAddress other : clients) {
                if (!other.equals(from)) {
                    send(newDataPacket(), other);
                }
            }
        }
    }

    // ---- elements, clock ----

    /** Handles an element set (cmd 67); returns the state: 0 ok, 1 refused. */
    private int setElement(byte[] d, SocketAddress from) {
        int func = d[8], id = d[11] & 0xFF, hi = d[12] & 0xFF, lo = d[13] & 0xFF;
        switch (func) {
            case 2 -> liveTarget = id == 1 ? from : null;
            case 6 -> locked = d[9] == (byte) 0xAA;
            case 1 -> {
                if (id == 141 && lo == 1 && !rearLens) {
                    return 1;
                }
                if (id >= 82 && id <= 85) {
                    setClock(id, hi, lo);
                    return 0;
                }
                if (id == 105) {
                    try {
                        reformat();
                    } catch (IOException e) {
                        System.err.println("camera stand-in: format: " + e);
                        return 1;
                    }
                    hi = 0;
                    lo = 1;
                }
                synchronized (elements) {
                    elements.put(id, new int[]{hi, lo});
                }
            }
            default -> { }
        }
        return 0;
    }

    private byte[] query(int id) {
        List<int[]> list = new ArrayList<>();
        synchronized (elements) {
            for (Map.Entry<Integer, int[]> e : elements.entrySet()) {
                if (id == 0 || id == e.getKey()) {
                    list.add(new int[]{e.getKey(), e.getValue()[0], e.getValue()[1]});
                }
            }
        }
        if (id == 0 || id == 80 || (id >= 82 && id <= 85)) {
            LocalDateTime t = cameraTime();
            int[][] clock = {{82, t.getYear() - 2000, t.getMonthValue()}, {83, t.getDayOfMonth(), 0},
                    {84, t.getHour(), t.getMinute()}, {85, t.getSecond(), 0}};
            for (int[] c : clock) {
                if (id == 0 || id == 80 || id == c[0]) {
                    list.add(c);
                }
            }
        }
        ByteBuffer b = packet(68, 12 + 4 * list.size());
        b.put(8, (byte) 1).put(9, (byte) 0).put(10, (byte) 0).put(11, (byte) list.size());
        b.position(12);
        for (int[] e : list) {
            b.put((byte) e[0]).put((byte) 2).put((byte) e[1]).put((byte) e[2]);
        }
        return b.array();
    }

    private LocalDateTime cameraTime() {
        return LocalDateTime.now().plus(Duration.ofMillis(clockOffsetMs));
    }

    private void setClock(int id, int hi, int lo) {
        LocalDateTime t = cameraTime();
        switch (id) {
            case 82 -> t = t.withYear(2000 + hi).withMonth(clamp(lo, 1, 12));
            case 83 -> t = t.withDayOfMonth(clamp(hi, 1, t.toLocalDate().lengthOfMonth()));
            case 84 -> t = t.withHour(clamp(hi, 0, 23)).withMinute(clamp(lo, 0, 59));
            default -> t = t.withSecond(clamp(hi, 0, 59));
        }
        clockOffsetMs = Duration.between(LocalDateTime.now(), t).toMillis();
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    // ---- live view ----

    private void liveLoop() {
        int frame = 0;
        while (!closed) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            SocketAddress to = liveTarget;
            if (to != null && !muted) {
                sendFrame(liveFrames.get(frame % liveFrames.size()), ++frame, to);
            }
        }
    }

    /** One frame: chunk "00dc" + LE32(n) + JPEG, cut in 7168-byte pieces, one cmd 66 each. */
    private void sendFrame(byte[] jpeg, int frameNumber, SocketAddress to) {
        int total = jpeg.length + 8;
        byte[] chunk = new byte[total];
        le(chunk).put("00dc".getBytes(StandardCharsets.US_ASCII)).putInt(jpeg.length).put(jpeg);
        for (int i = 0, off = 0; off < total; i++, off += PIECE) {
            int n = Math.min(PIECE, total - off);
            ByteBuffer b = packet(66, 24 + n);
            b.putInt(8, total).putShort(12, (short) i).putShort(14, (short) (i == 0 ? 32 : 24))
                    .putShort(16, (short) n).put(18, (byte) 0).put(19, (byte) 1).putInt(20, frameNumber);
            System.arraycopy(chunk, off, b.array(), 24, n);
            if (!dropped()) {
                send(b.array(), to);
            }
        }
    }

    // ---- card image ----

    private FatFileSystem format() throws IOException {
        SuperFloppyFormatter f = SuperFloppyFormatter.get(disk).setVolumeLabel("WCVR");
        try {
            f.setFatType(FatType.FAT32);
        } catch (IllegalArgumentException e) {
            f.setFatType(FatType.FAT16);
        }
        return f.format();
    }

    private void reformat() throws IOException {
        synchronized (disk) {
            FatFileSystem fs = format();
            fs.getRoot().addDirectory("DCIM");
            fs.flush();
        }
    }

    private void buildCard() throws IOException {
        synchronized (disk) {
            FatFileSystem fs = format();
            FsDirectory dcim = fs.getRoot().addDirectory("DCIM").getDirectory();
            addFile(fs.getRoot(), "LOGO.JPG", jpeg(picture(160, 120, new Color(240, 200, 40), 0)),
                    System.currentTimeMillis()); // the camera's logo, shown by the app at start
            FsDirectory media = dcim.addDirectory(MEDIA).getDirectory();
            long t = System.currentTimeMillis() - 86_400_000L; // a day ago, then 7 minutes apart
            Color[] colours = {new Color(200, 40, 40), new Color(40, 160, 60), new Color(40, 70, 200)};
            for (int i = 0; i < colours.length; i++) {
                addFile(media, String.format("IMG_%04d.JPG", nextNumber++),
                        jpeg(picture(320, 240, colours[i], i + 1)), t += 420_000);
            }
            List<byte[]> small = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                small.add(jpeg(picture(320, 240, new Color(90, 90, 30), i)));
            }
            addFile(media, String.format("VID_%04d.AVI", nextNumber++), avi(small, 320, 240, 10), t += 420_000);
            addFile(media, String.format("VID_%04d.MP4", nextNumber++), mp4(), t += 420_000);
            List<byte[]> big = new ArrayList<>();
            for (int size = 0; size < 1_600_000; ) { // 640x480 frames until the file passes 1.5 MiB
                byte[] f = liveFrames.get(big.size() % liveFrames.size());
                big.add(f);
                size += f.length + 6416;
            }
            addFile(media, String.format("VID_%04d.AVI", nextNumber++), avi(big, 640, 480, 10), t + 420_000);
            media.flush();
            dcim.flush();
            fs.flush();
        }
    }

    private static FsDirectory childDir(FsDirectory dir, String name) throws IOException {
        FsDirectoryEntry e = dir.getEntry(name);
        return (e != null ? e : dir.addDirectory(name)).getDirectory();
    }

    private static void addFile(FsDirectory dir, String name, byte[] data, long modified) throws IOException {
        FsDirectoryEntry e = dir.addFile(name);
        e.getFile().write(0, ByteBuffer.wrap(data));
        e.getFile().flush();
        e.setLastModified(modified);
    }

    // ---- media made by code ----

    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** A road scene with a number in seven-segment digits (no fonts needed) and a moving dot. */
    private static BufferedImage picture(int w, int h, Color sky, int number) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(sky);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.fillPolygon(new int[]{w * 2 / 5, w * 3 / 5, w, 0}, new int[]{h / 2, h / 2, h, h}, 4);
        g.setColor(Color.YELLOW);
        g.fillOval((number * w / 7) % (w - w / 10), h * 3 / 5, w / 10, h / 10);
        g.setColor(Color.WHITE);
        int size = h / 5, x = w / 20, t = Math.max(2, size / 8), dw = size / 2;
        for (char c : Integer.toString(number).toCharArray()) {
            int m = SEGMENTS[c - '0'];
            int[][] seg = {{x, 0, dw, t}, {x + dw - t, 0, t, size / 2}, {x + dw - t, size / 2, t, size / 2},
                    {x, size - t, dw, t}, {x, size / 2, t, size / 2}, {x, 0, t, size / 2}, {x, (size - t) / 2, dw, t}};
            for (int s = 0; s < 7; s++) {
                if ((m & (1 << s)) != 0) {
                    g.fillRect(seg[s][0], h / 20 + seg[s][1], seg[s][2], seg[s][3]);
                }
            }
            x += dw + 2 * t;
        }
        g.dispose();
        return img;
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, "jpg", out)) {
            throw new IOException("no JPEG writer");
        }
        return out.toByteArray();
    }

    /**
     * RIFF AVI: hdrl (avih, strl vids/mjpg + BITMAPINFOHEADER, strl auds/PCM + WAVEFORMAT 16-bit
     * mono 32 kHz), movi (00dc JPEG then 01wb PCM per frame; sizes kept even), idx1 with offsets
     * from the "movi" fourcc to each chunk header.
     */
    public static byte[] avi(List<byte[]> frames, int w, int h, int fps) {
        int n = frames.size(), samples = AUDIO_RATE / fps, pcmBytes = samples * 2, maxJpeg = 0, movi = 4;
        for (byte[] f : frames) {
            maxJpeg = Math.max(maxJpeg, f.length + 1 & ~1);
            movi += 16 + (f.length + 1 & ~1) + pcmBytes;
        }
        int hdrl = 4 + 64 + 124 + 100, idx = 32 * n;
        int riff = 4 + 8 + hdrl + 8 + movi + 8 + idx;
        ByteBuffer b = ByteBuffer.allocate(8 + riff).order(ByteOrder.LITTLE_ENDIAN);
        fcc(b, "RIFF").putInt(riff);
        fcc(b, "AVI ");
        fcc(b, "LIST").putInt(hdrl);
        fcc(b, "hdrl");
        fcc(b, "avih").putInt(56).putInt(1_000_000 / fps).putInt((maxJpeg + pcmBytes) * fps).putInt(0)
                .putInt(0x10).putInt(n).putInt(0).putInt(2).putInt(maxJpeg + 8).putInt(w).putInt(h)
                .put(new byte[16]);
        fcc(b, "LIST").putInt(116);
        fcc(b, "strl");
        fcc(b, "strh").putInt(56);
        fcc(fcc(b, "vids"), "mjpg").putInt(0).putInt(0).putInt(0).putInt(1).putInt(fps).putInt(0)
                .putInt(n).putInt(maxJpeg).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0)
                .putShort((short) w).putShort((short) h);
        fcc(b, "strf").putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24);
        fcc(b, "MJPG").putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        fcc(b, "LIST").putInt(92);
        fcc(b, "strl");
        fcc(b, "strh").putInt(56);
        fcc(b, "auds").putInt(1).putInt(0).putInt(0).putInt(0).putInt(1).putInt(AUDIO_RATE).putInt(0)
                .putInt(n * samples).putInt(pcmBytes).putInt(-1).putInt(2).putLong(0);
        fcc(b, "strf").putInt(16).putShort((short) 1).putShort((short) 1).putInt(AUDIO_RATE)
                .putInt(AUDIO_RATE * 2).putShort((short) 2).putShort((short) 16);
        fcc(b, "LIST").putInt(movi);
        int moviBase = b.position();
        fcc(b, "movi");
        int[][] index = new int[2 * n][];
        for (int i = 0; i < n; i++) {
            byte[] f = frames.get(i);
            int size = f.length + 1 & ~1;
            index[2 * i] = new int[]{0, b.position() - moviBase, size};
            fcc(b, "00dc").putInt(size).put(f).put(new byte[size - f.length]);
            index[2 * i + 1] = new int[]{1, b.position() - moviBase, pcmBytes};
            fcc(b, "01wb").putInt(pcmBytes);
            for (int s = 0; s < samples; s++) {
                b.putShort((short) (3000 * Math.sin(2 * Math.PI * 440 * (i * samples + s) / AUDIO_RATE)));
            }
        }
        fcc(b, "idx1").putInt(idx);
        for (int[] e : index) {
            fcc(b, e[0] == 0 ? "00dc" : "01wb").putInt(e[0] == 0 ? 0x10 : 0).putInt(e[1]).putInt(e[2]);
        }
        return b.array();
    }

    /** A tiny MP4: ftyp, moov (with mvhd) in the first bytes, then mdat. */
    private static byte[] mp4() {
        ByteBuffer b = ByteBuffer.allocate(24 + 116 + 8 + 256); // big-endian boxes
        b.putInt(24);
        fcc(fcc(b, "ftyp"), "isom").putInt(0x200);
        fcc(fcc(b, "isom"), "mp41");
        b.putInt(116);
        fcc(b, "moov").putInt(108);
        fcc(b, "mvhd").putInt(0).putInt(0).putInt(0).putInt(1000).putInt(1000).putInt(0x00010000)
                .putShort((short) 0x0100).put(new byte[10]);
        for (int m : new int[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) {
            b.putInt(m);
        }
        b.put(new byte[24]).putInt(2);
        b.putInt(8 + 256);
        fcc(b, "mdat");
        for (int i = 0; i < 256; i++) {
            b.put((byte) i);
        }
        return b.array();
    }

    private static ByteBuffer fcc(ByteBuffer b, String code) {
        return b.put(code.getBytes(StandardCharsets.US_ASCII));
    }

    private static void putText(byte[] to, int lengthAt, int textAt, String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        to[lengthAt] = (byte) t.length;
        System.arraycopy(t, 0, to, textAt, t.length);
    }

    private static Thread daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    // ---- command line ----

    public static void main(String[] args) throws Exception {
        CameraStandIn cam = start(args.length > 0 ? Integer.parseInt(args[0]) : 6000);
        System.out.println("Camera stand-in listening on UDP 127.0.0.1:" + cam.getPort() + " (card "
                + cam.sectors() + " sectors; stdin: newdata, drop N, mute, unmute, norear, unformatted, quit)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "newdata" -> cam.newData();
                    case "drop" -> cam.setDropPercent(Integer.parseInt(w[1]));
                    case "mute" -> cam.setMuted(true);
                    case "unmute" -> cam.setMuted(false);
                    case "norear" -> cam.setRearLens(false);
                    case "unformatted" -> cam.makeUnformatted();
                    case "quit" -> {
                        cam.close();
                        return;
                    }
                    case "" -> {
                        continue;
                    }
                    default -> {
                        System.out.println("unknown hook: " + line);
                        continue;
                    }
                }
                System.out.println("done: " + line.trim());
            } catch (Exception e) {
                System.out.println("failed: " + line.trim() + ": " + e);
            }
        }
        cam.receiver.join(); // stdin closed: keep serving until killed
    }
}
