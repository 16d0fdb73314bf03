/*
 * Runs one UDP super node inside this JVM over a temporary DB and plays its nodes from loopback
 * sockets. Each exchange is checked by the packets those sockets receive and by the files and
 * revisions left behind. Data packets go to port, JSON message parts to port+6 and full
 * replication packets to port+8, all from one sender socket. The super node and Revision are
 * singletons shared by every test, so files written by one test are part of the DB another sees. A
 * test that expects packets at a node calls register first.
 */
package org.lorvitix.replicator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorvitix.Launcher;
import org.lorvitix.core.proxy.ProxyIO;
import org.lorvitix.revision.Revision;

/**
 * The super node as the launcher starts it; the tests play its nodes over loopback.
 */
class UDPSuperNodeTest {

    @TempDir
    static Path dir;
    static Path db;
    static int port;
    /**
     * The single sending socket; where the super node answers comes from addresses inside the
     * packets, not from this socket.
     */
    static DatagramSocket sender;

    @BeforeAll
    static void startSuperNode() throws Exception {
        db = dir.resolve("db");
        // Alpha/1 fits in one packet; Alpha/2's 1500 random bytes need three, and Denied/1 exists
        // only to be left out.
        write("Alpha/1", "small".getBytes());
        write("Alpha/2", bytes(1500));
        write("Denied/1", "secret".getBytes());
        // Offsets 0 to 8 in steps of two must all be free.
        port = freePorts(0, 2, 4, 6, 8);
        // pathToDB gets the trailing separator DBProperties expects, the heartbeat is one second
        // and the Denied folder is excluded.
        Path settings = Files.writeString(dir.resolve("lorvitix.properties"), "superNodeHost=127.0.0.1\nsuperNodePort=" + port
                + "\npathToDB=" + db + File.separator + "\nheartbeat=1\nreplicationDeny=Denied\n");
        // Must precede the first DBProperties.getInstance in this JVM, since the settings are read
        // only once.
        System.setProperty("lorvitix.properties", settings.toString());
        // Recorded before the super node starts, so its whole-DB send can carry revision 4 for
        // Alpha/2.
        Revision.getInstance().setRevision("Alpha", 2, 4);
        UDPSuperNode.getInstance();
        sender = socket(0);
    }

    @Test
    void firstPacketRegistersTheNodeAndSendsTheWholeDB() throws Exception {
        List<UDPDataPacket> got = new ArrayList<>();
        register(got);
        // Confirm may arrive anywhere in the sequence, so it is dropped before the rest is checked
        // by position: request, start event, file parts, checksum.
        got.removeIf(p -> p.getAction() == UDPDataPacket.CONFIRM);
        assertEquals(UDPDataPacket.REQUEST_FROM_NODE, got.get(0).getAction());
        assertTrue(got.get(1).getEvent().contains("startFisrtConnectReplication"), got.get(1).getEvent());
        List<UDPDataPacket> files = got.subList(2, got.size() - 1);
        // Every non-denied file arrives as MODIFY parts; dbFiles is read now, so files left by
        // other tests are expected too.
        assertEquals(dbFiles(), join(files, UDPDataPacket.MODIFY));
        List<UDPDataPacket> big = files.stream().filter(p -> p.getId() == 2).collect(Collectors.toList());
        // Alpha/2 comes in three parts under one marker, carrying the stored revision and the
        // file's modification time.
        assertEquals(3, big.size());
        assertEquals(1, big.stream().map(UDPDataPacket::getMarker).distinct().count());
        assertEquals(4, big.get(0).getRevision());
        assertEquals(db.resolve("Alpha/2").toFile().lastModified(), big.get(0).getTimestamp());
        // The final checksum is the byte total of the files sent; with only Alpha/1 and Alpha/2 it
        // is 5 + 1500 = 1505.
        long checkSum = 0;
        for (String name : dbFiles().keySet()) {
            checkSum += db.resolve(name).toFile().length();
        }
        assertEquals(checkSum, got.get(got.size() - 1).getCheckSum());
    }

    @Test
    void addOrModifyWritesTheFileWhenItsRevisionIsNewer() throws Exception {
        TestNode node = register(new ArrayList<>());
        byte[] data = bytes(1000);
        // 1000 bytes split at 576: part 1 holds the last 424 bytes and is sent first, so the file
        // must be put together by part number, not arrival order.
        UDPDataPacket second = packet(UDPDataPacket.MODIFY, "Beta", 5, 1, node, Arrays.copyOfRange(data, 576, 1000));
        second.setNumber(1);
        second.setCount(2);
        UDPDataPacket first = packet(UDPDataPacket.MODIFY, "Beta", 5, 1, node, Arrays.copyOfRange(data, 0, 576));
        first.setCount(2);
        // Both parts must share a marker, since each packet call draws a new one.
        first.setMarker(second.getMarker());
        send(second.getSerailData(), port);
        send(first.getSerailData(), port);
        Path file = db.resolve("Beta/5");
        Launcher.await(() -> Files.exists(file) && Arrays.equals(data, Files.readAllBytes(file)));
        assertEquals(1_600_000_000_000L, Files.getLastModifiedTime(file).toMillis());
        assertEquals(1, Revision.getInstance().getRevision("Beta", 5));

        // Revision 1 is not newer than the stored 1, so this ADD is ignored; the pause gives the
        // super node time to handle it before the file is checked.
        send(packet(UDPDataPacket.ADD, "Beta", 5, 1, node, "stale".getBytes()).getSerailData(), port);
        Thread.sleep(500);
        assertArrayEquals(data, Files.readAllBytes(file));
        send(packet(UDPDataPacket.ADD, "Beta", 5, 2, node, "fresh".getBytes()).getSerailData(), port);
        Launcher.await(() -> "fresh".equals(new String(Files.readAllBytes(file))));
        assertEquals(2, Revision.getInstance().getRevision("Beta", 5));

        // Two files whose chunks came with the same marker
        for (int i = 0; i < 4; i++) {
            // i from 0 to 3 gives ids 6, 7, 6, 7, parts 0, 0, 1, 1 and contents 60, 70, 61, 71,
            // all under the marker Beta/5 already used; each file must still come out whole.
            UDPDataPacket chunk = packet(UDPDataPacket.ADD, "Beta", 6 + i % 2, 1, node, ("" + (6 + i % 2) + i / 2).getBytes());
            chunk.setNumber(i / 2);
            chunk.setCount(2);
            chunk.setMarker(first.getMarker());
            send(chunk.getSerailData(), port);
        }
        Launcher.await(() -> "6061".equals(content("Beta/6")) && "7071".equals(content("Beta/7")));
    }

    @Test
    void deleteRemovesTheFileAndItsRevision() throws Exception {
        TestNode node = register(new ArrayList<>());
        // The saved key is the file's full path, since pathToDB ends with the separator and
        // Revision joins it with class and id.
        Path file = write("Gamma/9", "gone".getBytes());
        Revision.getInstance().setRevision("Gamma", 9, 3);
        assertTrue(savedRevisions().containsKey(file.toString()));
        send(packet(UDPDataPacket.DELETE, "Gamma", 9, 0, node, null).getSerailData(), port);
        // Revision 0 is what getRevision gives when no record is left.
        Launcher.await(() -> !Files.exists(file) && Revision.getInstance().getRevision("Gamma", 9) == 0);
        // The record is gone from the saved file too, not only from memory.
        assertFalse(savedRevisions().containsKey(file.toString()));
    }

    @Test
    void checksumOfTheNodeEndsTheReplicationOrStartsItAgain() throws Exception {
        List<UDPDataPacket> got = new ArrayList<>();
        TestNode node = register(got);
        UDPDataPacket answer = packet(UDPDataPacket.CHECKSUM, null, 0, 0, node, null);
        // The node answers with the very sum it was sent, which is followed by the finish event.
        answer.setCheckSum(got.stream().filter(p -> p.getAction() == UDPDataPacket.CHECKSUM).findFirst().get().getCheckSum());
        send(answer.getSerailData(), port);
        List<UDPDataPacket> finish = node.until(UDPDataPacket.EVENT);
        assertTrue(finish.get(finish.size() - 1).getEvent().contains("finishFisrtConnectReplication"));

        // A sum off by one makes the super node start the whole replication again, from the
        // request packet to a new checksum.
        answer.setCheckSum(answer.getCheckSum() + 1);
        send(answer.getSerailData(), port);
        List<UDPDataPacket> again = node.until(UDPDataPacket.CHECKSUM);
        assertEquals(UDPDataPacket.REQUEST_FROM_NODE, again.get(0).getAction());
        assertEquals(dbFiles(), join(again.subList(2, again.size() - 1), UDPDataPacket.MODIFY));
    }

    @Test
    void jsonMessagesSendTheListedFilesToTheirAddress() throws Exception {
        Map<String, String> alpha = dbFiles();
        alpha.keySet().removeIf(name -> !name.startsWith("Alpha/"));
        DatagramSocket target = socket(0);
        // Host and port in the message say where the files go; sendMessage delivers the message in
        // two parts to port+6.
        sendMessage("{action:forceReplace, class:Alpha, host:127.0.0.1, port:" + target.getLocalPort() + ", files:[{id:1}, {id:2}]}");
        assertEquals(alpha, join(drain(target), UDPDataPacket.MODIFY));

        DatagramSocket other = socket(0);
        sendMessage("{action:forceAdd, class:Alpha, host:127.0.0.1, port:" + other.getLocalPort() + ", files:[{id:1}, {id:2}]}");
        List<UDPDataPacket> added = drain(other);
        assertEquals(alpha, join(added, UDPDataPacket.ADD));
        // forceAdd sends ADD parts with the force replace flag set.
        assertTrue(added.stream().allMatch(UDPDataPacket::isForceReplace));
    }

    @Test
    void fullReplicationPacketOfTheNodeFillsOrDeepChecksTheClass() throws Exception {
        // With neither checksum set, Alpha's files come to the given address as ADD: 1 part for
        // Alpha/1 plus 3 for Alpha/2, hence 4.
        DatagramSocket empty = socket(0);
        FullReplicationPacket frp = new FullReplicationPacket();
        frp.setClassName("Alpha");
        frp.setNodeAddress(empty.getLocalSocketAddress());
        send(frp.getSerialData(), port + 8);
        Map<String, String> alpha = dbFiles();
        alpha.keySet().removeIf(name -> !name.startsWith("Alpha/"));
        assertEquals(alpha, join(receive(empty, 4), UDPDataPacket.ADD));

        TestNode differs = new TestNode();
        // Differing sums bring a deepcheck JSON message to the node's message socket, at the node
        // address plus 8.
        frp.setSuperNodeCheckSum(5);
        frp.setNodeCheckSum(6);
        frp.setNodeAddress(differs.address());
        send(frp.getSerialData(), port + 8);
        UDPMessagePacket message = (UDPMessagePacket) read(differs.message);
        JSONObject json = new JSONObject(new String(message.getData(), StandardCharsets.UTF_8));
        assertEquals("deepcheck", json.getString("action"));
        assertEquals("Alpha", json.getString("class"));
        JSONArray list = json.getJSONArray("files");
        assertEquals(2, list.length());
        for (int i = 0; i < list.length(); i++) {
            File file = db.resolve("Alpha/" + list.getJSONObject(i).getLong("id")).toFile();
            // Each listed checkSum is modification time plus length, e.g. the 5-byte Alpha/1 gives
            // its time in milliseconds plus 5.
            assertEquals(file.lastModified() + file.length(), list.getJSONObject(i).getLong("checkSum"));
        }

        // Packets of a class that is alike on both sides take no thread each, once the pool has its own
        frp.setNodeCheckSum(5);
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            send(frp.getSerialData(), port + 8);
        }
        Thread.sleep(300);
        // The first round, one packet per processor, lets the pool reach its size before this
        // baseline; 30 more must then add fewer than 10 threads.
        int threads = Thread.activeCount();
        for (int i = 0; i < 30; i++) {
            send(frp.getSerialData(), port + 8);
        }
        Thread.sleep(300);
        assertTrue(Thread.activeCount() < threads + 10, threads + " then " + Thread.activeCount());
    }

    @Test
    void fullUpdateSendsEachNodeTheChecksumOfEachClass() throws Exception {
        TestNode node = register(new ArrayList<>());
        FullReplicationPacket frp;
        do {
            // Full replication packets keep arriving at the node's A+6, each naming a class;
            // Alpha's is awaited.
            frp = (FullReplicationPacket) read(node.fullReplication);
        } while (!frp.getClassName().equals("Alpha"));
        File[] alpha = db.resolve("Alpha").toFile().listFiles();
        // Length plus modification time, summed over Alpha's two files.
        assertEquals(alpha[0].length() + alpha[0].lastModified() + alpha[1].length() + alpha[1].lastModified(),
                frp.getSuperNodeCheckSum());
        assertEquals(port + 8, ((InetSocketAddress) frp.getSuperNodeAddress()).getPort());
    }

    @Test
    void circuitReplicationSendsTheFileOrItsDeleteToEveryNode() throws Exception {
        TestNode node = register(new ArrayList<>());
        File file = db.resolve("Alpha/2").toFile();
        // The revision 7 passed here is carried by each of Alpha/2's three parts.
        UDPSuperNode.getInstance().circuitReplication(file, "Alpha", 2, 7, UDPDataPacket.MODIFY);
        List<UDPDataPacket> got = receive(node.data, 3);
        assertEquals(Map.of("Alpha/2", Files.readString(file.toPath(), StandardCharsets.ISO_8859_1)), join(got, UDPDataPacket.MODIFY));
        assertEquals(7, got.get(0).getRevision());

        // A delete needs no file, only class and id.
        UDPSuperNode.getInstance().circuitReplication(null, "Alpha", 2, 8, UDPDataPacket.DELETE);
        UDPDataPacket delete = receive(node.data, 1).get(0);
        assertEquals(UDPDataPacket.DELETE, delete.getAction());
        assertEquals("Alpha", delete.getClassName());
        assertEquals(2, delete.getId());
    }

    @Test
    void deniedClassIsLeftOut() throws Exception {
        List<UDPDataPacket> got = new ArrayList<>();
        TestNode node = register(got);
        // Denied is left out of the whole-DB send, of a full replication request and of a circuit
        // replication alike.
        assertTrue(got.stream().noneMatch(p -> "Denied".equals(p.getClassName())));
        DatagramSocket empty = socket(0);
        FullReplicationPacket frp = new FullReplicationPacket();
        frp.setClassName("Denied");
        frp.setNodeAddress(empty.getLocalSocketAddress());
        send(frp.getSerialData(), port + 8);
        UDPSuperNode.getInstance().circuitReplication(db.resolve("Denied/1").toFile(), "Denied", 1, 9, UDPDataPacket.MODIFY);
        // For 2.5 seconds, more than two one-second heartbeats, no full replication packet may
        // name Denied.
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            assertFalse(((FullReplicationPacket) read(node.fullReplication)).getClassName().equals("Denied"));
        }
        empty.setSoTimeout(100);
        node.data.setSoTimeout(100);
        // Short timeouts turn silence into null, showing nothing came to either socket.
        assertNull(read(empty));
        assertNull(read(node.data));
    }

    /**
     * A node as the super node sees it: data at its address A, full replication
     * packets at A+6, JSON messages at A+8.
     */
    static class TestNode {

        final DatagramSocket data;
        final DatagramSocket fullReplication;
        final DatagramSocket message;

        TestNode() throws IOException {
            // Picks a base A whose A, A+6 and A+8 are free on loopback.
            int a = freePorts(0, 6, 8);
            data = socket(a);
            fullReplication = socket(a + 6);
            message = socket(a + 8);
        }

        /**
         * The data socket's address goes into packets; the other two sockets follow from it.
         */
        InetSocketAddress address() {
            return (InetSocketAddress) data.getLocalSocketAddress();
        }

        /**
         * Data packets up to the first one of the action.
         */
        List<UDPDataPacket> until(int action) throws Exception {
            // Reads one packet at a time, failing if none comes within the 5-second timeout.
            List<UDPDataPacket> got = new ArrayList<>();
            do {
                got.addAll(receive(data, 1));
            } while (got.get(got.size() - 1).getAction() != action);
            return got;
        }
    }

    /**
     * A new node, registered with the super node, after the whole DB and the confirm.
     */
    static TestNode register(List<UDPDataPacket> got) throws Exception {
        TestNode node = new TestNode();
        // The reply sequence ends with a checksum; confirm is read on if it has not come yet.
        send(UDPDataPacket.newRegisterPacket(node.address()).getSerailData(), port);
        got.addAll(node.until(UDPDataPacket.CHECKSUM));
        if (got.stream().noneMatch(p -> p.getAction() == UDPDataPacket.CONFIRM)) {
            got.addAll(node.until(UDPDataPacket.CONFIRM));
        }
        return node;
    }

    static UDPDataPacket packet(int action, String className, long id, long revision, TestNode from, byte[] data) {
        UDPDataPacket packet = new UDPDataPacket();
        packet.setAction(action);
        packet.setClassName(className);
        packet.setId(id);
        packet.setRevision(revision);
        packet.setCount(1);
        // A random marker keeps single-part files apart; callers set count, number and marker
        // themselves to split a file.
        packet.setMarker(new Random().nextLong());
        // Fixed time the written file's modification time is checked against.
        packet.setTimestamp(1_600_000_000_000L);
        packet.setData(data);
        packet.setServerSocketAddress(from.address());
        return packet;
    }

    /**
     * The message split over two packets, the second sent first.
     */
    static void sendMessage(String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        long marker = new Random().nextLong();
        // Part 1 (byte 20 to the end) goes first, then part 0 (the first 20); a 60-byte message
        // splits 20 and 40, and one under 20 bytes makes copyOfRange throw.
        for (int number = 1; number >= 0; number--) {
            UDPMessagePacket packet = new UDPMessagePacket();
            packet.setMarker(marker);
            packet.setCount(2);
            packet.setNumber(number);
            packet.setData(Arrays.copyOfRange(data, number * 20, number == 0 ? 20 : data.length));
            send(packet.getSerailData(), port + 6);
        }
    }

    /**
     * Files joined by marker in the order of their numbers, as class/id to content.
     */
    static Map<String, String> join(List<UDPDataPacket> packets, int action) {
        // Grouping by marker alone relies on each file the super node sends having its own marker.
        Map<Long, List<UDPDataPacket>> byMarker = packets.stream().collect(Collectors.groupingBy(UDPDataPacket::getMarker));
        Map<String, String> files = new TreeMap<>();
        for (List<UDPDataPacket> parts : byMarker.values()) {
            parts.sort(Comparator.comparing(UDPDataPacket::getNumber));
            StringBuilder content = new StringBuilder();
            for (int i = 0; i < parts.size(); i++) {
                // Each part must carry the action, numbers must run from 0 without gaps and each
                // count must equal the parts received.
                assertEquals(action, parts.get(i).getAction());
                assertEquals(i, parts.get(i).getNumber());
                assertEquals(parts.size(), parts.get(i).getCount());
                // ISO-8859-1 maps each byte to one char, so binary content compares exactly with
                // dbFiles, which reads the same way.
                content.append(new String(parts.get(i).getData(), StandardCharsets.ISO_8859_1));
            }
            files.put(parts.get(0).getClassName() + "/" + parts.get(0).getId(), content.toString());
        }
        return files;
    }

    /**
     * Object files of the classes that are not denied, as class/id to content.
     */
    static Map<String, String> dbFiles() throws IOException {
        Map<String, String> files = new TreeMap<>();
        // Only folders are scanned, so the revision file at the DB root is skipped.
        for (File classDir : db.toFile().listFiles(f -> f.isDirectory() && !f.getName().equals("Denied"))) {
            for (File file : classDir.listFiles()) {
                files.put(classDir.getName() + "/" + file.getName(), Files.readString(file.toPath(), StandardCharsets.ISO_8859_1));
            }
        }
        return files;
    }

    static Map<?, ?> savedRevisions() {
        return (Map<?, ?>) ProxyIO.read(db.resolve("revision").toString());
    }

    static List<UDPDataPacket> receive(DatagramSocket socket, int count) throws Exception {
        List<UDPDataPacket> got = new ArrayList<>();
        while (got.size() < count) {
            Object packet = read(socket);
            if (packet == null) {
                // A timeout mid-way fails with the packets so far.
                fail("Got " + got.size() + " of " + count + " packets: " + got);
            }
            got.add((UDPDataPacket) packet);
        }
        return got;
    }

    /**
     * Packets until the socket is quiet.
     */
    static List<UDPDataPacket> drain(DatagramSocket socket) throws Exception {
        List<UDPDataPacket> got = receive(socket, 1);
        // After the first packet, 500 ms of silence ends the drain; the timeout stays set on the
        // socket.
        socket.setSoTimeout(500);
        for (Object packet = read(socket); packet != null; packet = read(socket)) {
            got.add((UDPDataPacket) packet);
        }
        return got;
    }

    static Object read(DatagramSocket socket) throws Exception {
        // 65536 bytes hold any UDP datagram; the object stream reads one object and ignores the
        // trailing zeros.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new ObjectInputStream(new ByteArrayInputStream(packet.getData())).readObject();
    }

    static void send(byte[] buf, int port) throws IOException {
        sender.send(new DatagramPacket(buf, buf.length, new InetSocketAddress("127.0.0.1", port)));
    }

    /**
     * Port 0 takes any free port; the 5-second timeout makes read return null instead of blocking.
     */
    static DatagramSocket socket(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        socket.setSoTimeout(5000);
        return socket;
    }

    /**
     * A base port whose offsets are all free.
     */
    static int freePorts(int... offsets) {
        while (true) {
            // Random base from 20000 to 49999; if any offset fails to bind, another base is tried.
            int base = 20000 + new Random().nextInt(30000);
            List<DatagramSocket> sockets = new ArrayList<>();
            try {
                for (int offset : offsets) {
                    sockets.add(new DatagramSocket(new InetSocketAddress("127.0.0.1", base + offset)));
                }
                return base;
            } catch (IOException e) {
                continue;
            } finally {
                // Probe sockets are closed on success too, so the caller can bind the ports.
                sockets.forEach(DatagramSocket::close);
            }
        }
    }

    static byte[] bytes(int length) {
        byte[] data = new byte[length];
        // Seeded with the length, so a length always gives the same bytes.
        new Random(length).nextBytes(data);
        return data;
    }

    static String content(String name) throws IOException {
        Path file = db.resolve(name);
        // Null for a missing file, so an await keeps polling.
        return Files.exists(file) ? Files.readString(file) : null;
    }

    static Path write(String name, byte[] data) throws IOException {
        Path file = db.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, data);
    }
}
