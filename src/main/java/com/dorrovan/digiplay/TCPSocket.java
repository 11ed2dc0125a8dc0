/*
 * Bridges one TCP connection per native handle thiz to the game: connect runs run on its own
 * thread, which opens the socket and loops reading, while write queues copies that GameActivity's
 * thread pool sends. Connect, read and disconnect events are posted to the async queue and
 * delivered through haxeOnTCPSocketEvent with thiz. Read buffers come from a shared pool of
 * 1024-byte arrays and return to it once the handler has seen them.
 */
package com.dorrovan.digiplay;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TCPSocket implements Runnable {
    /**
     * Registry keyed by thiz: the constructor adds, close removes, and run checks membership
     * before reporting a disconnect.
     */
    static ConcurrentHashMap<Long, TCPSocket> sockets = new ConcurrentHashMap<>();
    static List<byte[]> bufferPool = new ArrayList<>();

    long thiz;
    Socket socket;
    String host;
    int port;
    OutputStream out;
    InputStream in;
    boolean closed;
    boolean closedByConnection;
    boolean connected;
    /**
     * Pending outgoing copies, guarded by their own lock.
     */
    List<byte[]> writeBuffers = new ArrayList<byte[]>();
    Runnable writeRunnable;
    int eventPutPtr;
    int eventGetPtr;

    static final int CONNECT = 0;
    static final int DISCONNECT = 1;
    static final int READ = 2;

    public TCPSocket(long thiz) {
        this.thiz = thiz;
        sockets.put(thiz, this);
        writeRunnable = new Runnable() {
            @Override
            public void run() {
                // Each write schedules this runnable, so several copies may run; each removes
                // entries under the lock, so each array is written once, in queue order of
                // removal.
                while(!closed) {
                    byte[] data;
                    synchronized (writeBuffers) {
                        if (writeBuffers.isEmpty()) {
                            break;
                        }
                        data = writeBuffers.remove(0);
                    }
                    if (data == null)
                        break;
                    try {
                        // Write errors are swallowed and post no event.
                        out.write(data);
                        out.flush();
                    } catch (Exception e) {
                    }
                }
            }
        };
    }

    public void connect(String url, int port) {
        try {
            this.host = url;
            this.port = port;
            new Thread(this).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * closed is set before the streams close so the loops stop and postEvent drops later events;
     * each close has its own try so a null or failing stream does not skip the rest.
     */
    public void close() {
        sockets.remove(thiz);
        closed = true;
        try {
            socket.close();
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            out.close();
        } catch (Exception e) {
        }
    }

    public void write(byte[] buffer, int size) {
        if(closed||size==0) return;
        // Copies the first size bytes so the caller can reuse its buffer at once.
        final byte[] data = new byte[size];
        System.arraycopy(buffer,0,data,0,size);

        synchronized (writeBuffers) {
            writeBuffers.add(data);
        }
        GameActivity.threadPool.execute(writeRunnable);
    }

    public void run() {
        try {
            socket = new Socket(host, port);
            socket.setKeepAlive(true);
            // A read that waits over 30000 ms throws, ending the loop and being reported as a
            // disconnect.
            socket.setSoTimeout(30000);
            socket.setTcpNoDelay(true);

            in = socket.getInputStream();
            out = socket.getOutputStream();

            postEvent(CONNECT, null, 0);

            while (!closed) {
                byte[] buffer = getBuffer();
                int len = in.read(buffer);
                // End of stream returns -1; the buffer goes back to the pool since no event owns
                // it.
                if (len <= 0) {
                    releaseBuffer(buffer);
                    break;
                }
                postEvent(READ, buffer, len);
            }
        } catch (Exception e) {
            Log.e("TcpSocket", "exception", e);
        }
        // Only an end the game did not ask for posts DISCONNECT; after close() the socket is
        // already closed and unregistered.
        if (!closed && sockets.containsKey(thiz)) {
            closedByConnection = true;
            postEvent(DISCONNECT, null, 0);
        }
        close();
    }

    void postEvent(final int type, final byte[] buffer, final int length) {
        if (closed) return;
        GameActivity.I.postAsyncEvent(new AsyncEvent() {
            public void handleAsync() {
                try {
                    GameActivity.haxeOnTCPSocketEvent(thiz, type, buffer, length);
                } catch (Exception ex) {
                    Log.e("TCPSocket", "exception", ex);
                }
                // The buffer returns to the pool after the handler, so the handler must not keep
                // it.
                if (buffer != null) {
                    releaseBuffer(buffer);
                }
            }
        });
    }

    static byte[] getBuffer() {
        synchronized (bufferPool) {
            // A single READ therefore carries at most 1024 bytes.
            return bufferPool.isEmpty() ? new byte[1024] : bufferPool.remove(0);
        }
    }

    static void releaseBuffer(byte[] buffer) {
        if (buffer == null) return;
        synchronized (bufferPool) {
            bufferPool.add(buffer);
        }
    }

    public static TCPSocket getByThiz(long thiz) {
        return sockets.get(thiz);
    }
}
