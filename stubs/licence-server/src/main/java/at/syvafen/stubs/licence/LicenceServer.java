package at.syvafen.stubs.licence;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * Stand-in for the licence server. It is a DNS server on loopback that answers every TXT query
 * with the refusal "invalid", never with a key or an active licence, and logs each query.
 */
public final class LicenceServer implements AutoCloseable {
    public static final int DEFAULT_PORT = 10053;
    /**
     * The system property that LicenseManager reads in place of its fixed server address.
     */
    public static final String SERVER_PROPERTY = "license.dns.server";
    private static final String REFUSAL = "invalid";
    private static final Logger log = Logger.getLogger(LicenceServer.class.getName());

    private final DatagramSocket socket;

    private LicenceServer(DatagramSocket socket) {
        this.socket = socket;
        Thread thread = new Thread(this::serve, "licence-server");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Starts the server on the loopback port; 0 takes a free one.
     */
    public static LicenceServer start(int port) throws SocketException {
        LicenceServer server = new LicenceServer(new DatagramSocket(port, InetAddress.getLoopbackAddress()));
        log.info("Licence server stand-in listening on UDP 127.0.0.1:" + server.getPort());
        return server;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /**
     * Points every licence look-up of this JVM at this server: the JNDI DNS provider's server and
     * the address LicenseManager uses in place of its fixed one.
     */
    public LicenceServer useForLicenceLookups() {
        System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + getPort());
        System.setProperty(SERVER_PROPERTY, "127.0.0.1:" + getPort());
        return this;
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] answer = answer(new Message(Arrays.copyOf(packet.getData(), packet.getLength())));
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    log.log(Level.WARNING, "Bad licence query", e);
                }
            }
        }
    }

    private static byte[] answer(Message query) {
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.AA);
        Record question = query.getQuestion();
        if (question != null) {
            response.addRecord(question, Section.QUESTION);
            if (question.getType() == Type.TXT) {
                response.addRecord(new TXTRecord(question.getName(), DClass.IN, 0, REFUSAL), Section.ANSWER);
            }
            log.info("Answered " + Type.string(question.getType()) + " " + question.getName() + " with "
                    + (question.getType() == Type.TXT ? REFUSAL : "no record"));
        }
        return response.toWire();
    }

    @Override
    public void close() {
        socket.close();
    }
}
