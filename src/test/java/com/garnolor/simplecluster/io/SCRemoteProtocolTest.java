/*
 * Runs two SCRemoteProtocol ends over a real loopback socket pair and checks that what one end
 * sends arrives at the other. Single commands, data blocks and results must arrive in order, and
 * streams long enough to span several chunks must come back whole, with and without chunk
 * compression. Compression has to be agreed before any stream is opened: sendChunkCompression and
 * flush on the sender, then receiveChunkCompression on the receiver.
 */
package com.garnolor.simplecluster.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garnolor.dqc.commons.logging.loggers.StderrLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SCRemoteProtocolTest {
    private Socket a;
    private Socket b;
    private SCRemoteProtocol pa;
    private SCRemoteProtocol pb;

    @Before
    public void connect() throws Exception {
        // A backlog of 1 is enough for the single connection. The listening socket closes once the
        // connection is accepted, while both connected sockets stay open until close().
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            a = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
            b = ss.accept();
        }
        pa = new SCRemoteProtocol(a.getInputStream(), a.getOutputStream(), new StderrLogger("a"));
        pb = new SCRemoteProtocol(b.getInputStream(), b.getOutputStream(), new StderrLogger("b"));
    }

    @After
    public void close() throws Exception {
        a.close();
        b.close();
    }

    @Test
    public void commandsDataAndResultsArriveInOrder() throws Exception {
        // Everything is sent before anything is received. These few small messages fit in the
        // socket buffers, so the sender does not block.
        pa.sendInput();
        pa.sendData(new byte[] {1, 2, 3});
        pa.flush();
        pa.sendOk();
        pa.sendErr("broken");
        // A null error text arrives as a fixed description, while a null result stands for OK, so
        // an error is never mistaken for success.
        pa.sendErr(null);

        assertEquals(SCRemoteProtocol.CMD_INPUT, pb.receiveCmd());
        assertArrayEquals(new byte[] {1, 2, 3}, pb.receiveData());
        assertNull(pb.receiveResult());
        assertEquals("broken", pb.receiveResult());
        assertEquals("No error description.", pb.receiveResult());
    }

    @Test
    public void chunkedStreamLongerThanOneChunkComesBackWhole() throws Exception {
        sendAndReceive(false);
    }

    @Test
    public void compressedChunkedStreamComesBackWhole() throws Exception {
        // The flag is flushed and read before either stream is created, so both ends use the same
        // compression setting for the stream that follows.
        pa.sendChunkCompression(true);
        pa.flush();
        pb.receiveChunkCompression();
        sendAndReceive(true);
    }

    @Test
    public void compressedChunkedStreamOfIncompressibleDataComesBackWhole() throws Exception {
        pa.sendChunkCompression(true);
        pa.flush();
        pb.receiveChunkCompression();
        // Random bytes hardly compress, so this checks that data which cannot shrink still arrives
        // whole with compression on.
        sendAndReceive(false);
    }

    private void sendAndReceive(boolean compressible) throws Exception {
        // 40000 bytes span more than one chunk, so the stream has to be split on sending and
        // joined on receiving.
        byte[] data = new byte[40000];
        // The fixed seed 1 gives the same data on every run. Compressible data uses only the four
        // letters a to d.
        Random r = new Random(1);
        for (int i = 0; i < data.length; i++) {
            data[i] = compressible ? (byte) ('a' + r.nextInt(4)) : (byte) r.nextInt(256);
        }
        // The receiver runs on another thread because the writer would block once the socket
        // buffers fill. readAllBytes returns once the sender's stream is closed.
        CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
            try (InputStream is = pb.createInputStreamToReceiveData()) {
                return is.readAllBytes();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Writing byte by byte leaves the chunk boundaries to the stream itself. Closing the
        // stream ends it for the reader.
        try (OutputStream os = pa.createOutputStreamToSendData()) {
            for (byte x : data) {
                os.write(x);
            }
        }
        assertArrayEquals(data, received.get());
    }
}
