/*
 * Runs a single-threaded NIO client loop that connects to a server, sends queued byte packets and
 * splits incoming bytes into packets, and reports each connect, disconnect and packet as a
 * ServerTcpEvent. Other threads hand in a connecting SocketChannel with attachChannel() and queue
 * data with sendPacket(), and the loop thread picks both up on its next pass. Events go into the
 * public outgoing queue, and each one is followed by a notify on the shared monitor so a consumer
 * waiting there wakes up. open() must run before run() or sendPacket(), because both use the
 * selector it creates.
 */
package msc.loctracker.fieldservice.comm;

import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ClientConnHandler implements Runnable {
    public static final String TAG = "msc.loctracker.fieldservice.comm.a";

    /**
     * Used for both reads and writes, so reading and writing must stay on the loop thread. A
     * remainder carried over plus one read must fit in 4096 bytes.
     */
    private static final ByteBuffer readBuffer = ByteBuffer.allocateDirect(4096);
    private Selector selector;
    private Lock lock = new ReentrantLock();
    private Object monitor;
    public ConcurrentLinkedQueue<ServerTcpEvent> outgoing = new ConcurrentLinkedQueue<>();
    /**
     * Writes queued by sendPacket() and not yet given to a connection. It is guarded by lock, not
     * by this object's monitor.
     */
    private ArrayList<OutgoingWrite> pending = new ArrayList<>();

    private boolean connected = false;
    /**
     * Hand-off slot for a channel that is still connecting. attachChannel() fills it and
     * registerChannel() empties it on the loop thread.
     */
    private SocketChannel channel = null;
    private boolean running = true;

    public ClientConnHandler(Object monitor) {
        this.monitor = monitor;
    }

    public void open() throws IOException {
        selector = Selector.open();
    }

    /**
     * Called on the loop thread because registering with the selector belongs there. After
     * registration the slot is cleared, so each channel is registered only once.
     */
    private synchronized void registerChannel() throws ClosedChannelException {
        if(channel != null) {
            channel.register(selector, SelectionKey.OP_CONNECT);
            channel = null;
        }
    }

    /**
     * If a channel is already waiting, the slot is emptied and false is returned. Both the waiting
     * channel and the new one are dropped rather than one replacing the other.
     */
    public synchronized boolean attachChannel(SocketChannel socketChannel) {
        if(channel == null) {
            channel = socketChannel;
            return true;
        }
        else {
            Log.e(TAG, "Assert about socket channel states is broken");
            channel = null;
            return false;
        }
    }

    private void enqueue(ServerTcpEvent event) {
        outgoing.add(event);
        synchronized (monitor) {
            monitor.notify();
        }
    }

    /**
     * Marks the handler as not connected, throws away every queued write, and posts a disconnect
     * event with no payload.
     */
    private void disconnect() {
        setConnected(false);
        clearPending();
        enqueue(new ServerTcpEvent(null, ServerTcpEvent.EventType.disconnect, null, null));
    }

    public synchronized void clearChannel() {
        channel = null;
    }

    private synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }
    private synchronized boolean isConnected() {
        return connected;
    }

    public boolean sendPacket(byte[] data) {
        return sendPacket(data, false);
    }

    /**
     * Always returns true, because queuing cannot fail. wakeup() makes a blocked select() return
     * early, so the write is staged on this pass instead of after the timeout.
     */
    public boolean sendPacket(byte[] data, boolean closeAfterWrite) {
        //add pending write to channel
        try{
            lock.lock();
            pending.add(new OutgoingWrite(null, data, closeAfterWrite));
        }finally {
            lock.unlock();
        }
        selector.wakeup();
        return true;
    }

    /**
     * Puts back the writes that could not be staged. They go ahead of any sendPacket() calls made
     * while the lock was released, so send order is kept.
     */
    private void restorePending(ArrayList<OutgoingWrite> drainedPending) {
        try {
            lock.lock();
            drainedPending.addAll(pending);
            pending.clear();
            pending.addAll(drainedPending);
        } finally {
            lock.unlock();
        }
    }

    private ArrayList<OutgoingWrite> drainPending() {
        ArrayList<OutgoingWrite> result = new ArrayList<>();
        try {
            lock.lock();
            result.addAll(pending);
            pending.clear();
        } finally {
            lock.unlock();
        }
        return result;
    }

    private void clearPending() {
        drainPending();
    }

    /**
     * Keys that are still connecting have no attachment and are skipped. Only the first attached
     * key is returned, so writes always go to a single connection.
     */
    private ConnectionState findConnectionState() {
        ConnectionState result = null;
        for (SelectionKey key : selector.keys()) {
            ConnectionState state = (ConnectionState) key.attachment();
            if(state != null) {
                result = state;
                break;
            }
        }
        return result;
    }

    @Override
    public void run() {
        Log.i(TAG, "starting");
        // Each pass registers a newly attached channel, closes idle connections, stages queued
        // writes, and then waits on select() and handles the ready keys.
        while(isRunning()) {
            try {
                registerChannel();
            } catch (ClosedChannelException e) {
                clearChannel();
            }
            Iterator<SelectionKey> keys = selector.keys().iterator();
            while (keys.hasNext()) {
                SelectionKey key = keys.next();
                ConnectionState connectionState = (ConnectionState)key.attachment();
                if(connectionState != null) {
                    long lastActivity = connectionState.getLastActivity();
                    // A value of 0 means nothing has been read yet, so a connection that has never
                    // received data is never timed out. Otherwise the limit is 61 * 6000 = 366000
                    // ms since the last read.
                    if ((lastActivity != 0) && (System.currentTimeMillis() - lastActivity > 61 * 6000)) {
                        Log.e(TAG, "Closing socket due to activity timeout!");
                        SocketChannel socketChannel = (SocketChannel) key.channel();
                        try {
                            socketChannel.socket().close();
                        } catch(IOException e) {
                            Log.e(TAG, e.getMessage());
                        } finally {
                            disconnect();
                        }
                    }
                }
            }
            //process queue of writes
            ArrayList<OutgoingWrite> pingWrites = drainPending();
            Iterator<OutgoingWrite> iterator = pingWrites.iterator();
            while (iterator.hasNext()) {
                OutgoingWrite pingWrite = iterator.next();
                if(isConnected()) {
                    ConnectionState connectionState = findConnectionState();
                    // A connection holds one write at a time. While a write is still pending, this
                    // one stays in the list and is restored for a later pass.
                    if(connectionState != null && connectionState.getPendingWrite() == null && connectionState.getKey().isValid()) {
                        connectionState.setPendingWrite(pingWrite.getData());
                        // The flag is ORed, so once a close-after-write has been asked for, a
                        // later normal write does not clear it.
                        connectionState.setCloseAfterWrite(connectionState.getCloseAfterWrite() || pingWrite.getCloseAfterWrite());
                        // Adding OP_WRITE makes the next select() report the key as writable, and
                        // writeToChannel() then sends the data.
                        connectionState.getKey().interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        iterator.remove();
                    }
                } else {
                    //server already disconnected, so drop pending ping
                    Log.i(TAG, "Server disconnected before we could send it packet");
                    iterator.remove();
                }
            }
            // The timeout is computed after delivered and dropped writes have been removed. Any
            // write still waiting shortens the wait to 100 ms so it is retried soon.
            int timeout = pingWrites.isEmpty() ? 1000 : 100;
            restorePending(pingWrites);
            try {
                int keyCount = selector.select(timeout);
                // No ready keys means there is nothing to handle, so the loop goes straight back
                // to the idle check and the write staging.
                if (keyCount == 0) continue;
            } catch(IOException e) {
                Log.i(TAG, e.getMessage(), e);
                continue;
            }
            Iterator<SelectionKey> it = selector.selectedKeys().iterator();
            while (it.hasNext()) {
                SelectionKey key = it.next();
                if (key.isValid() && key.isConnectable()) {
                    SocketChannel socketChannel = (SocketChannel) key.channel();
                    try {
                        // A connection is only treated as live after finishConnect() succeeds. At
                        // that point a ConnectionState is attached, which is what
                        // findConnectionState() and the idle check look for.
                        if(socketChannel.finishConnect()) {
                            socketChannel.socket().setTcpNoDelay(true);
                            ConnectionState clientState = new ConnectionState();
                            clientState.setKey(key);
                            key.attach(clientState);
                            key.interestOps(SelectionKey.OP_READ);
                            setConnected(true);
                            enqueue(new ServerTcpEvent(null,
                                    ServerTcpEvent.EventType.connect,
                                    null,
                                    socketChannel.socket().getInetAddress().getHostAddress()));
                        } else {
                            // A connect event with a null address signals a failed connect. The
                            // same form is used in the exception branch below.
                            setConnected(false);
                            enqueue(
                                    new ServerTcpEvent(
                                            null,
                                            ServerTcpEvent.EventType.connect,
                                            null,
                                            null));
                        }
                    } catch(IOException e) {
                        if(socketChannel != null) {
                            try {
                                socketChannel.close();
                            } catch(IOException ignored) {

                            }
                        }
                        setConnected(false);
                        Log.e(TAG, e.getMessage());
                        enqueue(new ServerTcpEvent(null, ServerTcpEvent.EventType.connect, null, null));
                    }
                }
                // Writing is handled before reading for the same key. writeToChannel() may close
                // the channel, so each step checks isValid() again.
                if (key.isValid() && key.isWritable()) {
                    writeToChannel(key);
                }
                if (key.isValid() && key.isReadable()) {
                    readFromChannel(key);
                }
                // The selector never clears selectedKeys itself, so without this remove the key
                // would be handled again on the next pass.
                it.remove();
            }
        }
        // Once running is false, closing the selector releases it together with its registrations.
        if(selector!= null) {
            try {
                selector.close();
            } catch (IOException ignored) {
            }
        }
        Log.i(TAG, "ClientConnHandler tear down complete");
    }

    /**
     * Bytes left over from the previous call go first in the buffer, so an incomplete packet is
     * finished by the new bytes.
     */
    private void readFromChannel(SelectionKey key) {
        byte[] remainder = null;
        ConnectionState connectionState = (ConnectionState)key.attachment();
        connectionState.setLastActivity(System.currentTimeMillis());
        SocketChannel socketChannel = (SocketChannel) key.channel();
        int readInBuffer = 0;
        ((Buffer) readBuffer).clear();
        byte[] lastRemainder = connectionState.getReadRemainder();
        connectionState.setReadRemainder(null);
        String targetId = connectionState.getSourceId();
        if (lastRemainder != null) {
            readBuffer.put(lastRemainder); //previous leftover while reading packet
        }
        try {
            while((readInBuffer = socketChannel.read(readBuffer)) > 0) {
                ((Buffer) readBuffer).mark();
                ((Buffer) readBuffer).flip();
                // The copy includes any remainder put into the buffer earlier, not only the bytes
                // that were just read.
                byte[] data = new byte[readBuffer.limit()];
                readBuffer.get(data);
                byte[] packet;
                byte[] packetFragment;
                byte[] remaining =  data;
                // keep splitting while a complete packet is followed by more bytes
                do {
                    packet = remaining;
                    packetFragment = null;
                    // A null result means the data could not be parsed. Otherwise item 0, when it
                    // is not null, is a complete packet and item 1 holds the bytes still to be
                    // split.
                    ArrayList<byte[]> splitResult = PacketCodec.splitPacket(packet);
                    if(splitResult == null) {
                        Log.i(TAG, "Bad data read from connection");
                        // The connection is not closed at once. It is closed after the next
                        // completed write.
                        connectionState.setCloseAfterWrite(true);
                        remaining = null;
                    } else {
                        if(splitResult.get(0) != null) {
                            packetFragment = splitResult.get(0);
                            enqueue(new ServerTcpEvent(targetId, ServerTcpEvent.EventType.packet, packetFragment, null));
                        }
                        remaining = splitResult.get(1);
                    }
                } while (packetFragment != null && remaining != null);
                remainder = remaining;
                ((Buffer) readBuffer).clear();
                if(remainder != null) {
                    // The remainder goes back at the start of the cleared buffer, so the next
                    // read() in this loop appends to it.
                    readBuffer.put(remainder);
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "IO exception while reading from socket!");

            Log.i(TAG, "Forcibly closing socket");
            Log.i(TAG, e.toString());
            if(connectionState != null) {
                Log.i(TAG, "Connection with server disconnected");
                disconnect();
            }

            try {
                socketChannel.socket().close();
            } catch (IOException e1) {
                Log.i(TAG, e1.getMessage());
            }
        }

        if(remainder != null) {
            // incomplete packet, keep it for the next read
            connectionState.setReadRemainder(remainder);
            key.attach(connectionState);
        }

        // A negative count from read() means the server closed the stream, so the connection is
        // reported as gone and the socket is closed.
        if(readInBuffer < 0) {
            if(connectionState != null) {
                Log.i(TAG, "Connection with server disconnected");
                disconnect();
            }
            try {
                socketChannel.socket().close();
            } catch (IOException e) {
                Log.i(TAG, e.getMessage());
            }
        }
    }

    /**
     * The pending write is cleared before sending so findConnectionState() can stage the next one.
     * After a successful write, interest goes back to OP_READ only; otherwise the key would be
     * reported writable on every pass.
     */
    private void writeToChannel(SelectionKey key) {
        String targetId;
        byte[] toWrite;
        ConnectionState connectionState = (ConnectionState)key.attachment();
        boolean writeOk;
        if(connectionState == null) {
            return;
        }
        targetId = connectionState.getSourceId();
        toWrite = connectionState.getPendingWrite();
        writeOk = true;
        ((Buffer) readBuffer).clear();
        readBuffer.put(toWrite);
        ((Buffer) readBuffer).flip();
        connectionState.setPendingWrite((byte[])null);
        //attempt write
        SocketChannel socketChannel = (SocketChannel) key.channel();
        while(readBuffer.hasRemaining() && writeOk) {
            try {
                socketChannel.write(readBuffer);
            } catch (IOException e) {
                Log.i(TAG, e.toString());
                writeOk = false;
            }
        }
        if(!writeOk) {
            Log.i(TAG, "There was error while writing to socket, probably tablet client is already disconnected?");
            disconnect();
            try {
                socketChannel.socket().close();
            } catch (IOException e) {
                Log.i(TAG, e.getMessage());
            }
        }
        // A close-after-write that was asked for, whether by sendPacket() or after bad input,
        // takes effect only once the whole buffer has been sent.
        if(writeOk && connectionState.getCloseAfterWrite()) {
            try {
                ((SocketChannel) key.channel()).socket().close();
            } catch (IOException e) {
                Log.i(TAG, e.getMessage());
            } finally {
                disconnect();
            }
        } else if(writeOk){
            if(key.isValid()) {
                key.interestOps(SelectionKey.OP_READ);
            }
        }
    }

    private synchronized boolean isRunning() {
        return running;
    }
}
