/*
 * Runs a central UDP replication hub that keeps the folders under the database path in step with
 * every node that has sent it a data packet. Five sockets on the base port and offsets 2, 4, 6 and
 * 8 split the traffic: data packets from nodes, file chunks to nodes, outgoing full-update
 * requests, incoming JSON message chunks and incoming full-replication replies. A node's first
 * data packet adds it to the shared node set and starts a push of every file, followed by a
 * length-based checksum handshake. A scheduled task then compares per-folder checksums with each
 * node and either fills empty folders or sends a deep-check file list. Files travel as serialized
 * packets of at most 576 payload bytes grouped by a marker, and received chunks are written only
 * when their revision is newer than the local one.
 */
package org.lorvitix.replicator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lorvitix.core.DBProperties;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lorvitix.revision.Revision;

/**
 * Serwer zapewniający centralizacje kopiowania plików z insntacji na których
 * działają UDPReplicator. Ten serwer jest widoczny dla wszystkich klientów i
 * wobec tego musi być odpowiednio wydajny.
 *
 */
public class UDPSuperNode {

    /**
     * Lazily created single instance assigned by getInstance under the class lock; because the
     * constructor binds all sockets and starts the listener threads, creating it is what starts
     * the server.
     */
    private static UDPSuperNode self = null;
    /**
     * Bound to the configured super node host and port; it only receives, and each datagram must
     * hold one serialized UDPDataPacket.
     */
    private DatagramSocket datagramSocket;
    /**
     * Bound to base port plus 2; file chunks, deletes, CONFIRM, EVENT and CHECKSUM packets sent to
     * nodes leave through it, reached via clientSocketRef.
     */
    private DatagramSocket clientSocket;
    /**
     * Bound to base port plus 4; sends FullReplicationPacket requests and chunked JSON message
     * packets to nodes.
     */
    private DatagramSocket fullUpdateSocket;
    /**
     * Bound to base port plus 6; receives UDPMessagePacket chunks that are reassembled into JSON
     * requests.
     */
    private DatagramSocket messageSocket;
    /**
     * Bound to base port plus 8; its local address is written into each outgoing
     * FullReplicationPacket, so node replies come back here.
     */
    private DatagramSocket fullReplicationIncomeSocket;

    /**
     * Loop condition shared by the three receive threads; each loop also ends when an exception
     * escapes its outer try, such as a failing receive.
     */
    private boolean hasMore = true;
    /**
     * Addresses nodes report inside their data packets; Set.add returning true is what marks a
     * node as new and starts its first full push, and the full update and circuitReplication
     * iterate over it while the receive thread may still add to it.
     */
    private CopyOnWriteArraySet<SocketAddress> nodesAddressSet = new CopyOnWriteArraySet<>();
    /**
     * Holds chunks of multi-part files until every chunk with the same marker, id and class is
     * present; the data handler removes them once the file is written or rejected.
     */
    private CopyOnWriteArraySet<UDPDataPacket> dataPacketSet = new CopyOnWriteArraySet<>();
    /**
     * Holds JSON message chunks until all chunks sharing a marker have arrived; the message
     * handler removes them after dispatch.
     */
    private CopyOnWriteArraySet<UDPMessagePacket> messagePacketSet = new CopyOnWriteArraySet<>();

    /// Przechowuje checksum wszystkich klas. Te dane są używane w pełnej replikacji
    /// Call updateCheckSum for update
    private ConcurrentHashMap<String, Long> checksumMap = new ConcurrentHashMap<>();

    /// Przechowuje fast checksum wszystkich klas (brak zliczania czasu modyfikacji).
    /// Te dane są używane by zliczyć ogólną sumę kontrolną wszystkich plików na
    /// danej instancji. Ci dane używane przez klientow by okrelić pełnoketość
    /// kopii plików na serwerze nadrzędnym. Suma powinna być odpowiednia dopiero
    /// po wykocaniu się pierwszej replikacji (First client connect replication).
    /// Call fastUpdateCheckSum before using!
    private ConcurrentHashMap<String, Long> fastCheckSumMap = new ConcurrentHashMap<>();

    /// Ten cech sumy używany jest do określenia zgodności danych pomiędzy plikami
    /// na różnych instancjach
    private ConcurrentHashMap<SocketAddress, Long> nodesChecksumMap = new ConcurrentHashMap<>();

    /**
     * Set while a full update round runs, so a scheduled run that starts before the flag is
     * cleared returns at once; the catch blocks clear it too so that an error does not block later
     * rounds.
     */
    private AtomicBoolean isBusyFullUpdate = new AtomicBoolean(false);

    /// Pula wątków
    private ExecutorService messageExecutor;
    /**
     * Runs handlers for deserialized data packets and raw full-replication replies; the pool is
     * fixed to the processor count, so extra tasks wait in its queue.
     */
    private ExecutorService dataExecutor;
    /**
     * Holds clientSocket; the send paths read the socket from here rather than from the field.
     */
    private AtomicReference<DatagramSocket> clientSocketRef = new AtomicReference<>();

    /// Ta lista przechowuje zadani do obstugi pełnej replikacji
    private CopyOnWriteArraySet<Callable<String>> callableTaskList = new CopyOnWriteArraySet<>();

    /**
     * Each entry is a one-key map from class folder name to the node address whose checksum for
     * that folder differed; deepCheckRequestSender sends a file list for each entry and then
     * removes it.
     */
    private CopyOnWriteArraySet<Map<String, SocketAddress>> deepCheckedClassesList = new CopyOnWriteArraySet<>();

    /**
     * Maximum payload bytes per chunk; a file of n bytes goes out as n / 576 + 1 chunks, e.g. 1200
     * bytes gives 3 chunks of 576, 576 and 48 bytes, while exactly 1152 bytes gives 3 chunks with
     * an empty last one.
     */
    private int packetLength = 576;

    /**
     * Pobiera cehcksum dla bazy
     */
    private void updateCheckSum() {
        // Walks only the first level of the database folder: each subfolder not named in the deny
        // list gets one value, the sum over its plain files of length plus last-modified millis;
        // e.g. files of 10 and 20 bytes modified at 1000 and 2000 give 3030. Nested folders are
        // not entered, and existing entries are overwritten by put.
        Date startDate = new Date();
        Path p = Paths.get(DBProperties.getInstance().getPathToDB());
        for (File dir : p.toFile().listFiles()) {
            if (!dir.isFile()) {
                boolean isDeny = false;
                for (String s : DBProperties.getInstance().getReplicationDeny()) {
                    if (s.equals(dir.getName())) {
                        isDeny = true;
                        break;
                    }
                }
                if (isDeny == false) {
                    Logger.getGlobal().log(Level.INFO, "Scan {0}", dir);
                    long len = 0;
                    for (File f : dir.listFiles()) {
                        if (!f.isDirectory()) {
                            len += f.length() + f.lastModified();
                        }
                    }
                    checksumMap.put(dir.getName(), len);
                }
            }
        }
        // Elapsed time is integer-divided into whole seconds, so a scan shorter than one second
        // logs 0s.
        Logger.getGlobal().log(Level.INFO, "Checksum update time = " + (new Date().getTime() - startDate.getTime()) / 1000 + "s");
    }

    /**
     * Wykonuje aktualizację fastCheckSumMap
     */
    private void fastUpdateCheckSum() {
        // Same folder walk as updateCheckSum but adds only file lengths, so the value ignores
        // modification times; e.g. files of 10 and 20 bytes give 30 whatever their timestamps.
        // checkConsistency calls it right before reading fastCheckSumMap.
        Date startDate = new Date();
        Path p = Paths.get(DBProperties.getInstance().getPathToDB());
        for (File dir : p.toFile().listFiles()) {
            if (!dir.isFile()) {
                boolean isDeny = false;
                for (String s : DBProperties.getInstance().getReplicationDeny()) {
                    if (s.equals(dir.getName())) {
                        isDeny = true;
                        break;
                    }
                }
                if (isDeny == false) {
                    Logger.getGlobal().log(Level.INFO, "Scan {0}", dir);
                    long len = 0;
                    for (File f : dir.listFiles()) {
                        if (!f.isDirectory()) {
                            len += f.length();
                        }
                    }
                    fastCheckSumMap.put(dir.getName(), len);
                }
            }
        }
        Logger.getGlobal().log(Level.INFO, "Fast checksum update time = " + (new Date().getTime() - startDate.getTime()) / 1000 + "s");
    }

    /**
     * Ta metoda należy do klasy singletona. Konstruktor startuje serwer.
     *
     */
    private UDPSuperNode() {
        // All five sockets and both pools are created before startServer because the listener
        // threads use them; any failure, such as a port already in use, is logged and rethrown as
        // IllegalStateException, so self stays null and a later getInstance tries again. With base
        // port 9000 the layout is 9000 data in, 9002 to nodes, 9004 full update out, 9006 messages
        // in, 9008 full replication replies in.
        try {
            //Dla clientow
            SocketAddress serverSocketAddress = new InetSocketAddress(DBProperties.getInstance().getSuperNodeHost(),
                    DBProperties.getInstance().getSuperNodePort());
            datagramSocket = new DatagramSocket(serverSocketAddress);
            // Each socket asks for send and receive buffers of 2048 * 1024 = 2097152 bytes.
            datagramSocket.setSendBufferSize(2048 * 1024);
            datagramSocket.setReceiveBufferSize(2048 * 1024);

            //Kanał przesyłania plików do clientów
            int port = DBProperties.getInstance().getSuperNodePort() + 2;
            // Node-facing output channel; every send to a node in this class goes out through
            // clientSocketRef, which points at this socket.
            clientSocket = new DatagramSocket(new InetSocketAddress(DBProperties.getInstance().getSuperNodeHost(), port));
            clientSocket.setSendBufferSize(2048 * 1024);
            clientSocket.setReceiveBufferSize(2048 * 1024);
            clientSocketRef.set(clientSocket);
            
            //Kanał wychodzący do pełnej rplikacji
            port = DBProperties.getInstance().getSuperNodePort() + 4;
            fullUpdateSocket = new DatagramSocket(new InetSocketAddress(DBProperties.getInstance().getSuperNodeHost(), port));
            fullUpdateSocket.setSendBufferSize(2048 * 1024);
            fullUpdateSocket.setReceiveBufferSize(2048 * 1024);

            //Kanał przyjmowania wiadomości (json)
            port = DBProperties.getInstance().getSuperNodePort() + 6;
            messageSocket = new DatagramSocket(new InetSocketAddress(DBProperties.getInstance().getSuperNodeHost(), port));
            messageSocket.setSendBufferSize(2048 * 1024);
            messageSocket.setReceiveBufferSize(2048 * 1024);

            //Kanał przychodzący dla pełnej replikacji
            port = DBProperties.getInstance().getSuperNodePort() + 8;
            fullReplicationIncomeSocket = new DatagramSocket(new InetSocketAddress(DBProperties.getInstance().getSuperNodeHost(), port));
            fullReplicationIncomeSocket.setSendBufferSize(2048 * 1024);
            fullReplicationIncomeSocket.setReceiveBufferSize(2048 * 1024);

            // Both pools get one thread per available processor, e.g. 8 threads each on an
            // eight-core host.
            messageExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            dataExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        } catch (Exception e) {
            Logger.getGlobal().log(Level.SEVERE, null, e);
            throw new IllegalStateException(e);
        }
        startServer();
    }

    /**
     * Udostępnienia singletona.
     */
    public synchronized static UDPSuperNode getInstance() {
        // Synchronized, so two concurrent first calls cannot build two instances and try to bind
        // the same ports twice.
        if (self == null) {
            self = new UDPSuperNode();
        }
        return self;
    }

    /**
     * Strumień obiektów przyjmujący tylko klasy pakietów replikacji i klasy JDK.
     */
    private static ObjectInputStream packetInputStream(ByteArrayInputStream bais) throws IOException {
        // Wraps every incoming datagram's bytes; anything in the 64 KB buffer after the serialized
        // object is left unread.
        return new ObjectInputStream(bais) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Leading '[' characters and one 'L' are stripped so arrays are checked by element
                // type: "[Ljava.lang.String;" becomes "java.lang.String;" and "[I" becomes "I", a
                // single letter. Only such single letters or names in the java. and org.lorvitix.
                // packages reach the default resolver; any other class makes readObject throw
                // InvalidClassException, which the callers log before dropping the datagram.
                String name = desc.getName().replaceFirst("^\\[+L?", "");
                if (name.length() == 1 || name.startsWith("java.") || name.startsWith("org.lorvitix.")) {
                    return super.resolveClass(desc);
                }
                throw new InvalidClassException(desc.getName(), "Class not allowed in packet");
            }
        };
    }

    /**
     * Czy nazwa klasy wskazuje folder leżący wprost w folderze bazy.
     */
    private static boolean isClassFolder(String className) {
        // Normalizes both paths so "." and ".." collapse, then accepts the name only when its
        // parent is the database folder itself: "users" resolves to db/users and passes, "a/b" has
        // parent db/a and fails, and "../x" lands beside db and fails. Handlers for received
        // packets and JSON call this before building a path from a class name.
        Path db = Paths.get(DBProperties.getInstance().getPathToDB()).normalize();
        return db.equals(db.resolve(className).normalize().getParent());
    }

    /**
     * Nasłuchuje portu serwera
     */
    private void startServer() {
        // Data receive loop: one thread deserializes each datagram from datagramSocket and hands
        // the packet to dataExecutor, so disk writes in the handlers do not hold up the next
        // receive.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    while (hasMore) {
                        // 65536 bytes covers the largest possible UDP payload, so no datagram is
                        // truncated on receive.
                        byte[] buf = new byte[65536];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        datagramSocket.receive(packet);
                        ByteArrayInputStream bais = new ByteArrayInputStream(packet.getData());
                        ObjectInputStream ois = null;
                        UDPDataPacket dataPacket = null;
                        try {
                            ois = packetInputStream(bais);
                            dataPacket = (UDPDataPacket) ois.readObject();
                        } catch (IOException | ClassNotFoundException e) {
                            // A datagram that does not deserialize through the filtered stream is
                            // logged and dropped, and the loop waits for the next one.
                            Logger.getGlobal().log(Level.WARNING, null, e);
                            continue;
                        }
                        // The node is identified by the address it reports inside the packet, not
                        // by the datagram's source; the first packet from a new address starts a
                        // full push on its own thread before this packet is queued for handling.
                        Logger.getGlobal().log(Level.INFO, "Recieve data packet {0}", dataPacket);

                        // Nowy węzeł
                        if (nodesAddressSet.add(dataPacket.getServerSocketAddress())) {
                            //Uruchom pełną replikację dla klienta
                            new Thread(firstConnectReplication(dataPacket.getServerSocketAddress())).start();
                        }
                        // Dołóż do pool obsługi
                        dataExecutor.execute(putDataPacketHandler(dataPacket));
                    }
                } catch (Exception e) {
                    // An exception reaching here, such as a closed socket, ends the loop and with
                    // it this receive thread.
                    Logger.getGlobal().log(Level.SEVERE, null, e);
                }
            }
        };
        // Each listener gets its own single-thread executor, so the three loops run side by side
        // and startServer returns at once.
        Executors.newSingleThreadExecutor().execute(r);
        Logger.getGlobal().log(Level.INFO, "UDPSuperNode started.");

        //Cykliczna pełna replikacja
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(fullUpdate(),
                0, DBProperties.getInstance().getHeartbeat(), TimeUnit.SECONDS);
        // The full update was scheduled just above with no initial delay and a period of heartbeat
        // seconds; a run that starts while another is still busy returns at once through
        // isBusyFullUpdate.
        Logger.getGlobal().log(Level.INFO, "UDPSuperNode started full replication with timeout {0}", DBProperties.getInstance().getHeartbeat());

        //Nowy wątek servera odpowiedzialny za przyjmowanie wiadomości
        Runnable rMessage = new Runnable() {
            @Override
            public void run() {
                try {
                    while (hasMore) {
                        byte[] buf = new byte[65536];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        messageSocket.receive(packet);
                        UDPMessagePacket messagePacket = null;
                        try (ByteArrayInputStream bais = new ByteArrayInputStream(packet.getData())) {
                            try (ObjectInputStream ois = packetInputStream(bais)) {
                                messagePacket = (UDPMessagePacket) ois.readObject();
                            }
                        } catch (IOException | ClassNotFoundException e) {
                            // A broken or disallowed message chunk is logged and skipped without
                            // touching messagePacketSet.
                            Logger.getGlobal().log(Level.SEVERE, null, e);
                            continue;
                        }
                        // Added before its handler is queued, so whichever handler runs after the
                        // last chunk arrives finds every chunk of that marker, this one included.
                        messagePacketSet.add(messagePacket);
                        Logger.getGlobal().log(Level.INFO, "Recieve message packet {0}", messagePacket);
                        messageExecutor.execute(putMessagePacketHandler(messagePacket));
                    }
                } catch (Exception e) {
                    Logger.getGlobal().log(Level.SEVERE, null, e);
                }
            }
        };
        Executors.newSingleThreadExecutor().execute(rMessage);
        Logger.getGlobal().log(Level.INFO, "Message server starded");

        //Nowy wątek servera odpowiedzialny za przyjmowanie zapytań z danymi pełnej replikacji
        Runnable rFullReplicationIncome = new Runnable() {
            @Override
            public void run() {
                try {
                    while (hasMore) {
                        // A fresh buffer per datagram is required here because the DatagramPacket
                        // itself, with its array, is handed to another thread and parsed later.
                        byte[] buf = new byte[65536];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        fullReplicationIncomeSocket.receive(packet);
                        // Deserialization happens in the pool, so this thread only receives.
                        dataExecutor.execute(putFullReplicationPacketHandler(packet));
                    }
                } catch (Exception e) {
                    Logger.getGlobal().log(Level.SEVERE, null, e);
                }
            }
        };
        Executors.newSingleThreadExecutor().execute(rFullReplicationIncome);
        Logger.getGlobal().log(Level.INFO, "Full replication income server starded");
    }

    /**
     * Parsuje przychodzące wiadomości replication income packet
     *
     * @param packet Pakiet przychodzący
     */
    private Runnable putFullReplicationPacketHandler(DatagramPacket packet) {
        // Handles a node's reply to a FullReplicationPacket: after the deny list and folder checks
        // it only queues work, a folder fill or a deep check, which the next
        // deepCheckRequestSender run carries out; nothing is sent from here.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                FullReplicationPacket frpResponse;
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(packet.getData());
                    ObjectInputStream ois = packetInputStream(bais);
                    frpResponse = (FullReplicationPacket) ois.readObject();
                    Logger.getGlobal().log(Level.INFO, "Response FullReplicationPacket = {0}", frpResponse);
                } catch (IOException | ClassNotFoundException e) {
                    Logger.getGlobal().log(Level.WARNING, null, e);
                    return;
                }

                //Jeżeli repliczkacja dla klasy jest zabroniona, to wyjdź
                for (String s : DBProperties.getInstance().getReplicationDeny()) {
                    if (s.equals(frpResponse.getClassName())) {
                        Logger.getGlobal().log(Level.INFO, "Replication for class {0} is deny", frpResponse.getClassName());
                        return;
                    }
                }
                // The class name comes from the node and later becomes a path, so anything other
                // than a direct subfolder of the database folder is dropped.
                if (!isClassFolder(frpResponse.getClassName())) {
                    return;
                }

                //Jeżeli u klienta brakuje Nag Dir to wysyłaj to co mamy
                if (frpResponse.getNodeCheckSum() == 0) {
                    // The queued callable sends every file of the folder as ADD chunks; it only
                    // runs inside deepCheckRequestSender, so the fill waits for that step of a
                    // full update round.
                    callableTaskList.add(fillClassFolderNode(frpResponse.getClassName(), frpResponse.getNodeAddress()));
                    return;
                }

                //Jeżeli cheksumy się rożnią więc musimy przeprowadzić bardziej
                //dokładne prównanie
                if (frpResponse.getSuperNodeCheckSum() != frpResponse.getNodeCheckSum()) {
                    // A one-entry map keeps the folder name together with the node address;
                    // because HashMap equality compares entries, repeated replies for the same
                    // folder and node collapse into one set element.
                    Map<String, SocketAddress> map = new HashMap<>();
                    map.put(frpResponse.getClassName(), frpResponse.getNodeAddress());
                    deepCheckedClassesList.add(map);
                }
            }
        };
        return r;
    }

    /**
     * Parsuje przychodzące wiadomości JSON
     *
     * @param messagePacket Przychodzący pakiet
     */
    private Runnable putMessagePacketHandler(UDPMessagePacket messagePacket) {
        // Every arriving chunk queues this task, but only a task that finds as many chunks with
        // the packet's marker as its count assembles and dispatches the JSON; tasks that find
        // fewer do nothing.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<UDPMessagePacket> list = new ArrayList<>();
                    for (UDPMessagePacket udpmp : messagePacketSet) {
                        if (udpmp.getMarker() == messagePacket.getMarker()) {
                            list.add(udpmp);
                        }
                    }
                    // Completion test: a message sent as 3 chunks is handled once the third
                    // distinct chunk is present, whatever order the chunks arrived in.
                    if (list.size() == messagePacket.getCount()) {
                        // Sorting by chunk number restores the sender's order before the bytes are
                        // joined.
                        Collections.sort(list, new Comparator<UDPMessagePacket>() {
                            @Override
                            public int compare(UDPMessagePacket o1, UDPMessagePacket o2) {
                                return Integer.compare(o1.getNumber(), o2.getNumber());
                            }
                        });
                        // Only the first chunk is logged here, decoded with the platform charset;
                        // the full text is logged after UTF-8 decoding below.
                        Logger.getGlobal().log(Level.INFO, Thread.currentThread().getName() + " Complite {0}", new String(list.get(0).getData()));

                        // Total size is computed first so one array holds all chunks; e.g. chunks
                        // of 576, 576 and 48 bytes give 1200.
                        int len = 0;
                        for (UDPMessagePacket p : list) {
                            len += p.getData().length;
                        }
                        byte[] dst = new byte[len];

                        int dstPos = 0;
                        for (UDPMessagePacket p : list) {
                            System.arraycopy(p.getData(), 0, dst, dstPos, p.getData().length);
                            dstPos += p.getData().length;
                        }

                        // Decoding happens only after joining, so a multi-byte UTF-8 character
                        // split across two chunks is rebuilt intact.
                        String str = new String(dst, "utf-8");
                        Logger.getGlobal().log(Level.INFO, "Recieve request JSON = {0}", str);

                        // Only the "action" key picks the path: "forceReplace" and "forceAdd" are
                        // handled and any other value is ignored, though its chunks are still
                        // removed below.
                        JSONObject jsonObject = new JSONObject(str);
                        String action = jsonObject.getString("action");
                        switch (action) {
                            case "forceReplace": {
                                forceReplace(jsonObject);
                                break;
                            }
                            case "forceAdd": {
                                forceAdd(jsonObject);
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        // usuń elementy
                        ArrayList<UDPMessagePacket> removeList = new ArrayList<>();
                        // Chunks of this marker are removed after dispatch even for an unknown
                        // action; a JSON or encoding error jumps to the catch and skips this
                        // removal.
                        for (UDPMessagePacket udpmp : messagePacketSet) {
                            if (udpmp.getMarker() == messagePacket.getMarker()) {
                                removeList.add(udpmp);
                            }
                        }
                        if (!removeList.isEmpty()) {
                            messagePacketSet.removeAll(removeList);
                        }
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    Logger.getGlobal().log(Level.SEVERE, null, e);
                }
            }
        };
        return r;
    }

    /**
     * Wykonuje forceReplace JSON zawiera list plików określonej klasy
     *
     * @param jsonObject JSON zawierający listę plików
     */
    private void forceReplace(JSONObject jsonObject) {
        // Expects "class", "host", "port" and "files", an array of objects with a numeric "id";
        // each listed file is read from db/class/id and sent to host:port as MODIFY chunks
        // carrying the local revision and modification time. An empty list or a class name that is
        // not a direct subfolder returns without sending.
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("files");
            if (jsonArray.length() == 0 || !isClassFolder(jsonObject.getString("class"))) {
                return;
            }
            // The destination comes from the JSON fields, not from the address the message
            // datagrams came from.
            InetSocketAddress nodeSocketAddress = new InetSocketAddress(jsonObject.getString("host"), jsonObject.getInt("port"));
            for (int i = 0; i < jsonArray.length(); i++) {
                long id = jsonArray.getJSONObject(i).getLong("id");
                Path p = Paths.get(DBProperties.getInstance().getPathToDB(), jsonObject.getString("class"), id + "");
                // A missing or unreadable file throws here, and because the catch sits outside the
                // loop, ids later in the list are not sent.
                byte[] data = Files.readAllBytes(p);
                long timestamp = p.toFile().lastModified();

                // Current millis plus 0 to 999 gives this file's chunks a shared marker; the
                // receiver groups chunks by marker together with id and class.
                long marker = new Date().getTime() + (long) (Math.random() * 1000);
                // With 1200 bytes, c = 3 and the else branch sends ranges [0,576), [576,1152) and
                // [1152,1200), advancing start by 576 each time.
                int c = data.length / packetLength + 1;
                int start = 0;
                for (int j = 0; j < c; j++) {
                    UDPDataPacket dataPacket = new UDPDataPacket();
                    dataPacket.setAction(UDPDataPacket.MODIFY);
                    dataPacket.setClassName(jsonObject.getString("class"));
                    dataPacket.setCount(c);
                    dataPacket.setId(id);
                    dataPacket.setMarker(marker);
                    dataPacket.setNumber(j);
                    dataPacket.setRevision(Revision.getInstance().getRevision(jsonObject.getString("class"), id));
                    dataPacket.setTimestamp(timestamp);
                    // With a single chunk the whole array is sent and start is not used.
                    if (c == 1) {
                        dataPacket.setData(Arrays.copyOfRange(data, 0, data.length));
                    } else {
                        int end = start + packetLength;
                        if (end > data.length) {
                            end = data.length;
                        }
                        dataPacket.setData(Arrays.copyOfRange(data, start, end));
                        start += packetLength;
                    }
                    byte[] buf = dataPacket.getSerailData();
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, nodeSocketAddress);
                    Logger.getGlobal().log(Level.INFO, "Try send force replace data packet {0}", dataPacket);
                    // Sent from clientSocket, base port plus 2.
                    clientSocketRef.get().send(packet);
                }
            }
        } catch (JSONException | IOException e) {
            Logger.getGlobal().log(Level.SEVERE, null, e);
        }
    }

    /**
     * Wykonuje forceAdd JSON zawiera list plików określonej klasy
     *
     * @param jsonObject JSON zawierający listę plików
     */
    private void forceAdd(JSONObject jsonObject) {
        // Same input fields, checks and chunking as forceReplace; the packets differ only in
        // carrying the ADD action and the force-replace flag set to true.
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("files");
            if (jsonArray.length() == 0 || !isClassFolder(jsonObject.getString("class"))) {
                return;
            }
            InetSocketAddress nodeSocketAddress = new InetSocketAddress(jsonObject.getString("host"), jsonObject.getInt("port"));
            for (int i = 0; i < jsonArray.length(); i++) {
                long id = jsonArray.getJSONObject(i).getLong("id");
                Path p = Paths.get(DBProperties.getInstance().getPathToDB(), jsonObject.getString("class"), id + "");
                byte[] data = Files.readAllBytes(p);
                long timestamp = p.toFile().lastModified();

                long marker = new Date().getTime() + (long) (Math.random() * 1000);
                int c = data.length / packetLength + 1;
                int start = 0;
                for (int j = 0; j < c; j++) {
                    UDPDataPacket dataPacket = new UDPDataPacket();
                    dataPacket.setAction(UDPDataPacket.ADD);
                    dataPacket.setClassName(jsonObject.getString("class"));
                    dataPacket.setCount(c);
                    dataPacket.setId(id);
                    dataPacket.setMarker(marker);
                    dataPacket.setNumber(j);
                    dataPacket.setForceReplace(true);
                    dataPacket.setRevision(Revision.getInstance().getRevision(jsonObject.getString("class"), id));
                    dataPacket.setTimestamp(timestamp);
                    if (c == 1) {
                        dataPacket.setData(Arrays.copyOfRange(data, 0, data.length));
                    } else {
                        int end = start + packetLength;
                        if (end > data.length) {
                            end = data.length;
                        }
                        dataPacket.setData(Arrays.copyOfRange(data, start, end));
                        start += packetLength;
                    }
                    byte[] buf = dataPacket.getSerailData();
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, nodeSocketAddress);
                    Logger.getGlobal().log(Level.INFO, "Try send force replace data packet {0}", dataPacket);
                    clientSocketRef.get().send(packet);
                }
            }
        } catch (JSONException | IOException e) {
            Logger.getGlobal().log(Level.SEVERE, null, e);
        }
    }

    /**
     * Rozpoczyna pełną aktualizację
     */
    private Runnable fullUpdate() {
        // Builds the scheduled task: one round refreshes checksumMap, sends every known node one
        // FullReplicationPacket per class folder, then runs deepCheckRequestSender on the replies
        // collected so far. Replies arrive on another thread, so work they queue may only be done
        // in a later round.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Jeżeli metoda działa w danej chwili
                    if (isBusyFullUpdate.get()) {
                        return;
                    }
                    // From here the flag stays set until deepCheckRequestSender finishes or the
                    // catch below runs.
                    isBusyFullUpdate.set(true);
                    Logger.getGlobal().log(Level.INFO, "Full update from super node started...");
                    updateCheckSum(); //Suma kontrolna dla daniej klasy całkowita
                    //Wysyłanie żądania wszystkim klientom 
                    for (SocketAddress clientSocketAddress : nodesAddressSet) {
                        //Dla każdej klasy możemy ozbneczać sumę kontrolną
                        for (String className : checksumMap.keySet()) {
                            FullReplicationPacket frpSend = new FullReplicationPacket();
                            frpSend.setClassName(className);
                            frpSend.setSuperNodeCheckSum(checksumMap.get(className));
                            // The node replies to this address, where
                            // putFullReplicationPacketHandler parses the answer.
                            frpSend.setSuperNodeAddress(fullReplicationIncomeSocket.getLocalSocketAddress());

                            //Ostatni ofset używany dla odbierania wiadomości przez client
                            InetSocketAddress isa = (InetSocketAddress) clientSocketAddress;
                            // Nodes take these requests on their reported port plus 6; e.g. a node
                            // reporting port 7000 receives them on 7006.
                            SocketAddress nodeAddress = new InetSocketAddress(isa.getHostString(), isa.getPort() + 6);
                            byte[] b = frpSend.getSerialData();
                            Logger.getGlobal().log(Level.INFO, "Send FullReplicationPacket = {0}", frpSend);
                            DatagramPacket packet = new DatagramPacket(b, b.length, nodeAddress);

                            fullUpdateSocket.send(packet);
                        }
                    }
                    // Runs the fills and deep checks queued by replies and clears the busy flag
                    // when done.
                    deepCheckRequestSender();
                } catch (Exception e) {
                    // An error in the send loop skips deepCheckRequestSender, so the flag is
                    // cleared here instead.
                    isBusyFullUpdate.set(false);
                    Logger.getGlobal().log(Level.SEVERE, null, e);
                }
            }
        };
        return r;
    }

    /**
     * Wysyła żądania o pełnej synchronizacji jeżeli było takie zapotrzebowanie.
     * Wysyłane za pomocą JSON.
     */
    private void deepCheckRequestSender() {
        // Works in a fixed order: first the queued folder fills, then one deep-check file list for
        // each folder whose checksums differed. The busy flag is cleared at the end whether or not
        // either list had work.
        try {
            // Dla klas gdzie nugka folde
            if (!callableTaskList.isEmpty()) {
                int processors = Runtime.getRuntime().availableProcessors();
                Logger.getGlobal().log(Level.INFO, "Processors count = {0}", processors);
                // Citcuit filling nodes
                try {
                    // Snapshot of the queued fills; only these are removed afterwards, so a
                    // callable queued while they run stays for the next round.
                    List<Callable<String>> taskList = new ArrayList<>(callableTaskList);
                    // A temporary pool per round: invokeAll blocks until each fill has finished,
                    // then the pool is shut down.
                    ExecutorService fillExecutor = Executors.newFixedThreadPool(processors);
                    List<Future<String>> resultList = fillExecutor.invokeAll(taskList);
                    fillExecutor.shutdown();
                    for (Future<String> f : resultList) {
                        // Each result is the "class, address, true" or "class, address, false"
                        // text built by fillClassFolderNode.
                        Logger.getGlobal().log(Level.INFO, "{0}", f.get());
                    }
                    // On interruption or an execution error this removal is skipped, so the same
                    // fills run again in the next round.
                    callableTaskList.removeAll(taskList); //usuń wykonane wątki
                } catch (InterruptedException | ExecutionException e) {
                    Logger.getGlobal().log(Level.WARNING, null, e);
                }
            }

            //Dla klas gdzie sumy kontrolne się rużnią
            if (!deepCheckedClassesList.isEmpty()) {
                CopyOnWriteArraySet<Map<String, SocketAddress>> removeList = new CopyOnWriteArraySet<>();
                for (Map<String, SocketAddress> map : deepCheckedClassesList) {
                    // Builds text such as {action:deepcheck, class:users, files:[{id:42,
                    // checkSum:1100}]} with unquoted keys and values; the single map key is read
                    // three times through toArray.
                    String json = "{action:deepcheck, class:" + map.keySet().toArray(new String[1])[0] + ", files:";
                    String checkedFileList = getCheckedFileList(map.keySet().toArray(new String[1])[0]);
                    json = json + checkedFileList + "}";
                    Logger.getGlobal().log(Level.INFO, "Deep check JSON = {0}", json);
                    InetSocketAddress isa = (InetSocketAddress) map.get(map.keySet().toArray(new String[1])[0]);
                    // Deep-check messages go to the node's reported port plus 8, e.g. 7008 for a
                    // node at 7000.
                    SocketAddress nodeMessageAddress = new InetSocketAddress(isa.getHostString(), isa.getPort() + 8);

                    // getBytes uses the platform default charset.
                    byte[] data = json.getBytes();
                    long marker = new Date().getTime() + (long) (Math.random() * 1000);
                    // Same split as for files: a 1300-byte JSON makes c = 3 chunks of 576, 576 and
                    // 148 bytes, all with one marker.
                    int c = data.length / packetLength + 1;
                    int start = 0;
                    for (int i = 0; i < c; i++) {
                        UDPMessagePacket udpmp = new UDPMessagePacket();
                        udpmp.setCount(c);
                        udpmp.setNumber(i);
                        udpmp.setMarker(marker);
                        if (c == 1) {
                            udpmp.setData(Arrays.copyOfRange(data, 0, data.length));
                        } else {
                            int end = start + packetLength;
                            if (end > data.length) {
                                end = data.length;
                            }
                            Logger.getGlobal().log(Level.INFO, "Deep request chunk {0} = {1}", new Object[]{i, new String(Arrays.copyOfRange(data, start, end))});
                            udpmp.setData(Arrays.copyOfRange(data, start, end));
                            start += packetLength;
                        }
                        byte[] buf = udpmp.getSerailData();
                        DatagramPacket packet = new DatagramPacket(buf, buf.length, nodeMessageAddress);
                        Logger.getGlobal().log(Level.INFO, "Try send message packet {0}", udpmp);
                        fullUpdateSocket.send(packet);
                    }
                    // Collected for removal only after its chunks went out; an exception before
                    // removeAll leaves every entry, sent or not, for the next round.
                    removeList.add(map);
                }
                deepCheckedClassesList.removeAll(removeList);
            }
            // Cleared only after both steps, which lets the next scheduled round start.
            isBusyFullUpdate.set(false);
        } catch (Exception e) {
            isBusyFullUpdate.set(false);
            Logger.getGlobal().log(Level.WARNING, null, e);
        }
    }

    /**
     * Zwaraca listę plików oraz sumę kontrolną dla klasy w formacie JSON
     *
     * @param className Nazwa klasy
     * @return JSON array
     */
    private String getCheckedFileList(String className) {
        // Writes one {id, checkSum} object per plain file in the folder, using the
        // length-plus-modified-time sum of updateCheckSum per file; e.g. file 42 of 100 bytes
        // modified at 1000 gives {id:42, checkSum:1100}. Objects are comma-separated and a folder
        // without files gives [].
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        Path p = Paths.get(DBProperties.getInstance().getPathToDB(), className);
        boolean isFirst = true;
        for (File f : p.toFile().listFiles()) {
            if (!f.isDirectory()) {
                long checkSum = f.lastModified() + f.length();
                if (isFirst) {
                    stringBuilder.append("{id:").append(f.getName()).append(", checkSum:").append(checkSum).append("}");
                    isFirst = false;
                } else {
                    stringBuilder.append(", {id:").append(f.getName()).append(", checkSum:").append(checkSum).append("}");
                }
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Zapełnia pusty NAG folder. Ta metoda zwraca byty callable i jest
     * uruchamiana później..
     *
     * @param className Nazwa klasy
     * @param clientSocketAddress Dokąd wysłać
     * @return Callable
     */
    private Callable<String> fillClassFolderNode(String className, SocketAddress clientSocketAddress) {
        // Does no work until called; when run it sends each entry listed in the folder as ADD
        // chunks to the given address through clientSocket, with local revision and modification
        // time. The first name that does not parse as a long, or the first read failure, ends the
        // loop and the result ends in false; otherwise it ends in true.
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                String result = className + ", " + clientSocketAddress;
                try {
                    Path p = Paths.get(DBProperties.getInstance().getPathToDB(), className);
                    for (File f : p.toFile().listFiles()) {
                        byte[] data = Files.readAllBytes(f.toPath());
                        long marker = new Date().getTime() + (long) (Math.random() * 1000);
                        long timestamp = f.lastModified();
                        int c = data.length / packetLength + 1;
                        int start = 0;
                        for (int i = 0; i < c; i++) {
                            UDPDataPacket dataPacket = new UDPDataPacket();
                            dataPacket.setAction(UDPDataPacket.ADD);
                            dataPacket.setClassName(className);
                            dataPacket.setCount(c);
                            dataPacket.setId(Long.parseLong(f.getName()));
                            dataPacket.setRevision(Revision.getInstance().getRevision(className, Long.parseLong(f.getName())));
                            dataPacket.setMarker(marker);
                            dataPacket.setNumber(i);
                            dataPacket.setTimestamp(timestamp);
                            if (c == 1) {
                                dataPacket.setData(Arrays.copyOfRange(data, 0, data.length));
                            } else {
                                int end = start + packetLength;
                                if (end > data.length) {
                                    end = data.length;
                                }
                                dataPacket.setData(Arrays.copyOfRange(data, start, end));
                                start += packetLength;
                            }
                            byte[] buf = dataPacket.getSerailData();
                            DatagramPacket packet = new DatagramPacket(buf, buf.length, clientSocketAddress);
                            Logger.getGlobal().log(Level.INFO, "Try send data packet {0}", dataPacket);
                            clientSocketRef.get().send(packet);
                        }
                    }
                    result = result + ", " + true;
                } catch (IOException | NumberFormatException e) {
                    Logger.getGlobal().log(Level.SEVERE, null, e);
                    result = result + ", " + false;
                }
                return result;
            }
        };
        return callable;
    }

    /**
     * Rozsyła plik na wszystkie nody
     *
     * @param file Plik
     * @param className Nagłówek plików i klas
     * @param id Identyfikator plik
     * @param revision Numer wesji pliku
     * @param action Co zrboić z tym plikiem lub bytem dlai obsproy pliku
     */
    public void circuitReplication(File file, String className, long id, long revision, int action) {
        //Jezeli replikacja dla klasy jet zabroniona, to wyjdź
        for (String s : DBProperties.getInstance().getReplicationDeny()) {
            // Matching against the deny list uses exact, case-sensitive equals, so a denied class
            // sends nothing to any node.
            if (s.equals(className)) {
                Logger.getGlobal().log(Level.INFO, "Replication for class {0} is deny", className);
                return;
            }
        }
        // Nodes are handled one after another; a failure for one node is logged and the loop moves
        // on to the next.
        for (SocketAddress clientSocketAddress : nodesAddressSet) {
            // Usunięcie pliku
            if (action == UDPDataPacket.DELETE) {
                try {
                    // A DELETE packet carries only action, class and id, with no count, marker or
                    // data; the receiver removes db/class/id.
                    UDPDataPacket dataPacket = new UDPDataPacket();
                    dataPacket.setAction(action);
                    dataPacket.setClassName(className);
                    dataPacket.setId(id);
                    byte[] buf = dataPacket.getSerailData();
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, clientSocketAddress);
                    Logger.getGlobal().log(Level.INFO, "Try send delete data packet {0}", dataPacket);
                    clientSocketRef.get().send(packet);
                } catch (Exception e) {
                    Logger.getGlobal().log(Level.SEVERE, className, e);
                }
                continue;
            }

            try {
                // The file is read again for each node and gets a fresh marker each time.
                byte[] data = Files.readAllBytes(file.toPath());
                long marker = new Date().getTime() + (long) (Math.random() * 1000);
                long timestamp = file.lastModified();
                // A 0-byte file gives c = 1 and one empty chunk, so an empty file still reaches
                // the nodes.
                int c = data.length / packetLength + 1;
                int start = 0;
                for (int i = 0; i < c; i++) {
                    UDPDataPacket dataPacket = new UDPDataPacket();
                    dataPacket.setAction(action);
                    dataPacket.setClassName(className);
                    dataPacket.setCount(c);
                    dataPacket.setId(id);
                    dataPacket.setMarker(marker);
                    dataPacket.setNumber(i);
                    dataPacket.setTimestamp(timestamp);
                    dataPacket.setRevision(revision);
                    if (c == 1) {
                        dataPacket.setData(Arrays.copyOfRange(data, 0, data.length));
                    } else {
                        int end = start + packetLength;
                        if (end > data.length) {
                            end = data.length;
                        }
                        dataPacket.setData(Arrays.copyOfRange(data, start, end));
                        start += packetLength;
                    }
                    byte[] buf = dataPacket.getSerailData();
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, clientSocketAddress);
                    Logger.getGlobal().log(Level.INFO, "Try send circuit replication data packet {0}", dataPacket);
                    clientSocketRef.get().send(packet);
                }
            } catch (Exception e) {
                Logger.getGlobal().log(Level.SEVERE, className, e);
            }
        }
    }

    /**
     * Obsuga danych przychodzących
     *
     * @param dataPacket Pakiet przychodzący
     */
    private Runnable putDataPacketHandler(UDPDataPacket dataPacket) {
        // Dispatches on action: CHECKSUM, REGISTER and CONFIRM are answered or ignored before any
        // path is built, DELETE removes a file, and every other action is treated as file content
        // that is written only when the packet's revision is above the local one.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // CHECKSUM is the node's reply to checkConsistency: its value is compared with the
                // total stored for that node, a mismatch restarts the full push, and a match sends
                // the finish event.
                if (dataPacket.getAction() == UDPDataPacket.CHECKSUM) {
                    Long checkSum = nodesChecksumMap.get(dataPacket.getServerSocketAddress());
                    // No stored total means checkConsistency has not run for this address, so the
                    // packet is dropped.
                    if (checkSum == null) {
                        return;
                    }
                    if (checkSum.longValue() != dataPacket.getCheckSum()) {
                        // The retry ends in checkConsistency again, so the push repeats until the
                        // node reports the same total.
                        new Thread(firstConnectReplication(dataPacket.getServerSocketAddress())).start();
                    } else {
                        try {
                            //Wysyłamy do klienta zakończenie
                            UDPDataPacket p = new UDPDataPacket();
                            p.setAction(UDPDataPacket.EVENT);
                            p.setEvent("{eventType:push, eventValue:string, eventData:finishFisrtConnectReplication}");
                            DatagramPacket packet = new DatagramPacket(p.getSerailData(), p.getSerailData().length, dataPacket.getServerSocketAddress());
                            clientSocketRef.get().send(packet);
                        } catch (Exception e) {
                            Logger.getGlobal().log(Level.SEVERE, dataPacket.toString(), e);
                        }
                    }
                    return;
                }
                if (dataPacket.getAction() == UDPDataPacket.REGISTER) {
                    try {
                        UDPDataPacket dataPacketResponse = new UDPDataPacket();
                        dataPacketResponse.setAction(UDPDataPacket.CONFIRM);
                        // REGISTER is answered with an empty CONFIRM sent to the address given
                        // inside the packet.
                        DatagramPacket packet = new DatagramPacket(dataPacketResponse.getSerailData(), dataPacketResponse.getSerailData().length, dataPacket.getServerSocketAddress());
                        clientSocketRef.get().send(packet);
                    } catch (Exception e) {
                        Logger.getGlobal().log(Level.WARNING, null, e);
                    }
                    return;
                }
                if (dataPacket.getAction() == UDPDataPacket.CONFIRM) {
                    return;
                }
                // Every later branch builds a path from the class name, so names that are not
                // direct subfolders stop here.
                if (!isClassFolder(dataPacket.getClassName())) {
                    return;
                }
                if (dataPacket.getAction() == UDPDataPacket.DELETE) {
                    Path p = Paths.get(DBProperties.getInstance().getPathToDB(), dataPacket.getClassName(), "" + dataPacket.getId());
                    try {
                        // deleteIfExists returns false for a missing file; the revision store is
                        // told about the deletion either way.
                        boolean success = Files.deleteIfExists(p);
                        Revision.getInstance().setDeleted(p.toString());
                        Logger.getGlobal().log(Level.INFO, "Replication remove file {0} is {1}", new Object[]{p, success});
                    } catch (Exception e) {
                        Logger.getGlobal().log(Level.WARNING, null, e);
                    }
                    return;
                }
                Path pDir = Paths.get(DBProperties.getInstance().getPathToDB(), dataPacket.getClassName());
                // A missing class folder is created with mkdir, one level only; if that fails the
                // write below throws and is logged.
                if (!pDir.toFile().exists()) {
                    boolean success = pDir.toFile().mkdir();
                    if (!success) {
                        Logger.getGlobal().log(Level.WARNING, "Can't create dir {0}", pDir);
                    }
                }
                if (dataPacket.getCount() == 1) {
                    try {
                        Path p = Paths.get(DBProperties.getInstance().getPathToDB(), dataPacket.getClassName(), "" + dataPacket.getId());
                        // Only a strictly higher revision is written, so an equal or older copy
                        // arriving again, for example in a repeated push, changes nothing.
                        if (Revision.getInstance().getRevision(dataPacket.getClassName(), dataPacket.getId()) < dataPacket.getRevision()) {
                            Files.write(p, dataPacket.getData(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                            // The sender's modification time is copied so that length-plus-time
                            // sums computed here match the sender's for the same file.
                            Files.setLastModifiedTime(p, FileTime.fromMillis(dataPacket.getTimestamp()));
                            Revision.getInstance().setRevision(dataPacket.getClassName(), dataPacket.getId(), dataPacket.getRevision());
                        }
                    } catch (Exception e) {
                        Logger.getGlobal().log(Level.WARNING, null, e);
                    }
                } else {
                    // The chunk is stored first so this task's own scan counts it.
                    dataPacketSet.add(dataPacket);
                    ArrayList<UDPDataPacket> list = new ArrayList<>();
                    Iterator<UDPDataPacket> it = dataPacketSet.iterator();
                    while (it.hasNext()) {
                        UDPDataPacket p = it.next();
                        // Chunks belong together only when marker, id and class all match, so two
                        // files whose markers happen to be equal are still kept apart.
                        if (p.getMarker() != dataPacket.getMarker() || p.getId() != dataPacket.getId() || !dataPacket.getClassName().equals(p.getClassName())) {
                            continue;
                        }
                        list.add(p);
                    }
                    // For c = 3 the write happens in the task that finds the third chunk present.
                    if (list.size() == dataPacket.getCount()) {
                        Collections.sort(list, new Comparator<UDPDataPacket>() {
                            @Override
                            public int compare(UDPDataPacket o1, UDPDataPacket o2) {
                                return Integer.compare(o1.getNumber(), o2.getNumber());
                            }
                        });
                        // Total length first, then each chunk copied in number order into one
                        // array.
                        int len = 0;
                        for (UDPDataPacket p : list) {
                            len += p.getData().length;
                        }
                        byte[] b = new byte[len];
                        int dstPos = 0;
                        for (UDPDataPacket p : list) {
                            System.arraycopy(p.getData(), 0, b, dstPos, p.getData().length);
                            dstPos += p.getData().length;
                        }
                        Path p = Paths.get(DBProperties.getInstance().getPathToDB(), dataPacket.getClassName(), "" + dataPacket.getId());
                        try {
                            if (Revision.getInstance().getRevision(dataPacket.getClassName(), dataPacket.getId()) < dataPacket.getRevision()) {
                                Files.write(p, b, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                                Files.setLastModifiedTime(p, FileTime.fromMillis(dataPacket.getTimestamp()));
                                Revision.getInstance().setRevision(dataPacket.getClassName(), dataPacket.getId(), dataPacket.getRevision());
                            }

                        } catch (Exception e) {
                            Logger.getGlobal().log(Level.WARNING, null, e);
                        }

                        //Usuń pakiety tego pliku o takim samym markerze
                        CopyOnWriteArraySet<UDPDataPacket> removePacketSet = new CopyOnWriteArraySet<>();
                        // Chunks of this file are removed only after a complete set was written or
                        // rejected; incomplete sets stay in dataPacketSet.
                        for (UDPDataPacket pd : dataPacketSet) {
                            if (pd.getMarker() == dataPacket.getMarker() && pd.getId() == dataPacket.getId() && dataPacket.getClassName().equals(pd.getClassName())) {
                                removePacketSet.add(pd);
                            }
                        }
                        dataPacketSet.removeAll(removePacketSet);
                    }
                }
            }
        };
        return r;
    }

    /**
     * Przeprowadza pełną replikację danej instancji. Real task
     *
     * @param nodeSocketAddress Instancja
     * @return Runanble Watek
     */
    private Runnable firstConnectReplication(SocketAddress nodeSocketAddress) {
        // Pushes the whole database to one node: a REQUEST_FROM_NODE packet and a start event,
        // then every plain file of each non-denied top-level folder as MODIFY chunks with its
        // local revision, and finally checkConsistency, which starts the checksum handshake. If
        // the two opening sends fail the error is logged and the file push still runs.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    //Pierwsza wiadomosc dla druku
                    UDPDataPacket p = new UDPDataPacket();
                    p.setAction(UDPDataPacket.REQUEST_FROM_NODE);
                    DatagramPacket packet = new DatagramPacket(p.getSerailData(), p.getSerailData().length, nodeSocketAddress);
                    Logger.getGlobal().log(Level.INFO, "Try send first connect data packet {0}", p);
                    clientSocketRef.get().send(packet);

                    //Zablokuwanie deep check
                    UDPDataPacket dataPacket = new UDPDataPacket();
                    dataPacket.setAction(UDPDataPacket.EVENT);
                    dataPacket.setEvent("{eventType:push, eventValue:string, eventData:startFisrtConnectReplication}");
                    packet = new DatagramPacket(dataPacket.getSerailData(), dataPacket.getSerailData().length, nodeSocketAddress);
                    clientSocketRef.get().send(packet);
                } catch (Exception e) {
                    Logger.getGlobal().log(Level.SEVERE, null, e);
                }
                Path dbDir = Paths.get(DBProperties.getInstance().getPathToDB());
                // Only folders directly under the database path are scanned; plain files at that
                // level are skipped.
                for (File dir : dbDir.toFile().listFiles()) {
                    if (dir.isDirectory()) {
                        String className = dir.getName();
                        boolean isDeny = false;
                        for (String s : DBProperties.getInstance().getReplicationDeny()) {
                            if (className.equals(s)) {
                                Logger.getGlobal().log(Level.INFO, "Replication for class {0} deny", className);
                                isDeny = true;
                            }
                        }
                        if (isDeny) {
                            continue;
                        }
                        for (File file : dir.listFiles()) {
                            if (!file.isDirectory()) {
                                try {
                                    // A file that cannot be read or whose name is not a long is
                                    // logged and skipped, and the rest of the folder still goes
                                    // out.
                                    byte[] data = Files.readAllBytes(file.toPath());
                                    long timestamp = file.lastModified();
                                    long marker = new Date().getTime() + (long) (Math.random() * 1000);
                                    int c = data.length / packetLength + 1;
                                    int start = 0;
                                    for (int j = 0; j < c; j++) {
                                        UDPDataPacket dataPacket = new UDPDataPacket();
                                        dataPacket.setAction(UDPDataPacket.MODIFY);
                                        dataPacket.setClassName(className);
                                        dataPacket.setCount(c);
                                        dataPacket.setId(Long.parseLong(file.getName()));
                                        dataPacket.setMarker(marker);
                                        dataPacket.setNumber(j);
                                        dataPacket.setRevision(Revision.getInstance().getRevision(className, Long.parseLong(file.getName())));
                                        dataPacket.setTimestamp(timestamp);
                                        if (c == 1) {
                                            dataPacket.setData(Arrays.copyOfRange(data, 0, data.length));
                                        } else {
                                            int end = start + packetLength;
                                            if (end > data.length) {
                                                end = data.length;
                                            }
                                            dataPacket.setData(Arrays.copyOfRange(data, start, end));
                                            start += packetLength;
                                        }
                                        byte[] buf = dataPacket.getSerailData();
                                        DatagramPacket packet = new DatagramPacket(buf, buf.length, nodeSocketAddress);
                                        Logger.getGlobal().log(Level.INFO, "Try send first connect data packet {0}", dataPacket);
                                        clientSocketRef.get().send(packet);
                                    }
                                } catch (IOException | NumberFormatException e) {
                                    Logger.getGlobal().log(Level.WARNING, className, e);
                                }
                            }
                        }
                    }
                }
                // Wysyłamy do klienta sumę kontrolną nadręczną 
                checkConsistency(nodeSocketAddress);
            }
        };
        return r;
    }

    /**
     * Wysyła wiadomość w JSON formacie
     *
     * @param json JSON wiadomość
     * @param nodeSocketAddress Instancja
     */
    private void sendMessagePacket(String json, SocketAddress nodeSocketAddress) {
        // Splits the text into message chunks the same way as deepCheckRequestSender and sends
        // each to the node's port plus 8 from fullUpdateSocket; a failing chunk is logged and the
        // remaining chunks are still tried.
        byte[] data = json.getBytes();
        long marker = new Date().getTime() + (long) (Math.random() * 1000);
        int c = data.length / packetLength + 1;

        int start = 0;
        for (int i = 0; i < c; i++) {
            UDPMessagePacket udpmp = new UDPMessagePacket();
            udpmp.setCount(c);
            udpmp.setNumber(i);
            udpmp.setMarker(marker);
            if (c == 1) {
                udpmp.setData(Arrays.copyOfRange(data, 0, data.length));
            } else {
                //End pointer
                int end = start + packetLength;
                if (end > data.length) {
                    end = data.length;
                }
                Logger.getGlobal().log(Level.INFO, "Deep request chunk {0} = {1}", new Object[]{i, new String(Arrays.copyOfRange(data, start, end))});
                udpmp.setData(Arrays.copyOfRange(data, start, end));
                start += packetLength;
            }
            try {
                byte[] buf = udpmp.getSerailData();

                // A node address that is not an InetSocketAddress throws here for every chunk, and
                // each failure is only logged.
                InetSocketAddress isa = (InetSocketAddress) nodeSocketAddress;
                SocketAddress nodeMessageAddress = new InetSocketAddress(isa.getHostString(), isa.getPort() + 8);

                DatagramPacket packet = new DatagramPacket(buf, buf.length, nodeMessageAddress);
                Logger.getGlobal().log(Level.INFO, "Try send message packet {0}", udpmp);
                fullUpdateSocket.send(packet);
            } catch (Exception e) {
                Logger.getGlobal().log(Level.WARNING, json, e);
            }
        }
    }

    /**
     * Wykonuje sprawdzenie zgodności z instancją
     *
     * @param nodeSocketAddress Instancja
     */
    private void checkConsistency(SocketAddress nodeSocketAddress) {
        // Refreshes fastCheckSumMap, adds its values into one total, stores the total for this
        // node and sends it in a CHECKSUM packet; e.g. folders summing to 30 and 1200 give 1230.
        // The node's CHECKSUM reply is compared with the stored total in putDataPacketHandler.
        fastUpdateCheckSum(); //update
        long checkSum = 0;
        for (String className : fastCheckSumMap.keySet()) {
            //Jeżeli klasa ma dany parametr w black liście
            for (String s : DBProperties.getInstance().getReplicationDeny()) {
                if (s.equals(className)) {
                    continue;
                }
            }
            checkSum += fastCheckSumMap.get(className);
        }

        // Stored before sending, so a reply that arrives quickly finds a value instead of being
        // dropped.
        nodesChecksumMap.put(nodeSocketAddress, checkSum);
        UDPDataPacket dataPacket = new UDPDataPacket();
        dataPacket.setAction(UDPDataPacket.CHECKSUM);
        dataPacket.setCheckSum(checkSum);
        try {
            DatagramPacket packet = new DatagramPacket(dataPacket.getSerailData(), dataPacket.getSerailData().length, nodeSocketAddress);
            clientSocketRef.get().send(packet);
        } catch (Exception e) {
            Logger.getGlobal().log(Level.SEVERE, null, e);
        }
    }

}
