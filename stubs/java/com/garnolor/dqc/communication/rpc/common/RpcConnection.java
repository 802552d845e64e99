// Stand-in for the host's RPC transport: one TCP socket carries calls in both directions. Each
// message is an Object[] written with java.beans.XMLEncoder behind its length; a call blocks
// until its reply, and fails once the peer is gone.
package com.garnolor.dqc.communication.rpc.common;

import com.garnolor.dqc.communication.logging.CommunicationLoggerAdapter;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

public class RpcConnection implements IRpcConnection {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final INamingContainer services;
    private final CommunicationLoggerAdapter log;
    private final Map<Long, CompletableFuture<Object[]>> pending = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong();
    private volatile boolean closed = false;

    public RpcConnection(Socket socket, INamingContainer services, CommunicationLoggerAdapter log) throws IOException {
        this.socket = socket;
        this.services = services;
        this.log = log;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
        Thread reader = new Thread(this::readLoop, "rpc-" + socket.getRemoteSocketAddress());
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        try {
            while (true) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                Object[] msg;
                try (XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(data), null, null, getClass().getClassLoader())) {
                    msg = (Object[]) dec.readObject();
                }
                if ("call".equals(msg[0])) {
                    Thread t = new Thread(() -> serve(msg));
                    t.setDaemon(true);
                    t.start();
                } else {
                    CompletableFuture<Object[]> f = pending.remove(msg[1]);
                    if (f != null) {
                        f.complete(msg);
                    }
                }
            }
        } catch (IOException e) {
            log.debug("RPC connection ended: " + e);
        } finally {
            close();
        }
    }

    /** Answers a call: {"call", id, interface, method, args}; a null method asks whether the interface is served. */
    private void serve(Object[] call) {
        Object result = null;
        String error = null;
        Object service = services.getService((String) call[2]);
        try {
            if (call[3] == null) {
                result = service != null;
            } else {
                Object[] args = (Object[]) call[4];
                Method m = findMethod(Class.forName((String) call[2]), (String) call[3], args == null ? 0 : args.length);
                InvocationContext.setCurrentConnection(this);
                result = m.invoke(service, args);
            }
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            error = cause.toString();
        } finally {
            InvocationContext.setCurrentConnection(null);
        }
        try {
            send(new Object[] {"reply", call[1], result, error});
        } catch (IOException e) {
            log.warn("Cannot send RPC reply.", e);
        }
    }

    private static Method findMethod(Class<?> iface, String name, int argCount) throws NoSuchMethodException {
        for (Method m : iface.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argCount) {
                return m;
            }
        }
        throw new NoSuchMethodException(iface.getName() + "." + name);
    }

    private void send(Object[] msg) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (XMLEncoder enc = new XMLEncoder(bos)) {
            enc.writeObject(msg);
        }
        synchronized (out) {
            out.writeInt(bos.size());
            bos.writeTo(out);
            out.flush();
        }
    }

    private Object call(String iface, String method, Object[] args) {
        String name = method == null ? "lookup of " + iface : method;
        long id = nextId.incrementAndGet();
        CompletableFuture<Object[]> f = new CompletableFuture<>();
        pending.put(id, f);
        try {
            if (closed) {
                throw new IOException("Connection closed.");
            }
            send(new Object[] {"call", id, iface, method, args});
            Object[] reply = f.get();
            if (reply[3] != null) {
                throw new RpcException("Remote call " + name + " failed: " + reply[3], null);
            }
            return reply[2];
        } catch (IOException | ExecutionException e) {
            throw new RpcException("Remote call " + name + " failed.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RpcException("Remote call " + name + " interrupted.", e);
        } finally {
            pending.remove(id);
        }
    }

    public <T> T lookup(Class<T> iface) throws RemoteException {
        try {
            if (!Boolean.TRUE.equals(call(iface.getName(), null, null))) {
                return null;
            }
        } catch (RpcException e) {
            throw new RemoteException(e.getMessage(), e);
        }
        return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode")
                        ? System.identityHashCode(proxy) : "RPC proxy of " + iface.getName();
            }
            return call(iface.getName(), m.getName(), args);
        }));
    }

    public void disconnect(long timeoutMillis) throws RemoteException {
        close();
    }

    private void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            log.debug("Error when closing RPC socket: " + e);
        }
        for (CompletableFuture<Object[]> f : pending.values()) {
            f.completeExceptionally(new IOException("Connection closed."));
        }
    }
}
