/*
 * Drives one client TCP connection through a java.nio Selector on its own thread. Callers open the
 * selector, hand over a connecting non-blocking channel with attachChannel, and queue outgoing
 * bytes with send or sendWithFlag. run registers the channel, moves queued bytes into the
 * connection's single pending write, and then handles connect, write and read readiness. Incoming
 * bytes are split by PacketCodec.splitPacket and posted to the events queue along with connect and
 * disconnect notices. One static 4096-byte buffer serves every read and write.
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

public class SocketConnectionHandler implements Runnable {
   public static final String TAG = "msc.loctracker.fieldservice.comm.n";
   public ConcurrentLinkedQueue<ServerTcpEvent> events = new ConcurrentLinkedQueue<>();
   /**
    * Any thread can add to this queue through sendWithFlag; only run drains it, and
    * resetConnection clears it.
    */
   private ConcurrentLinkedQueue<OutgoingWrite> sendQueue = new ConcurrentLinkedQueue<>();
   /**
    * Only the run thread sets this, through setConnected. A send found while it is false is
    * dropped by run.
    */
   private boolean connected = false;
   private Selector selector;
   /**
    * Holds a channel waiting for registration. attachChannel sets it, and the next loop pass
    * consumes it.
    */
   private SocketChannel channel = null;
   private boolean running = true;
   private Object lock = null;
   /**
    * Static direct buffer used by both readFromChannel and writeToChannel. Its 4096-byte capacity
    * bounds the read remainder plus new bytes, and also the size of a merged write.
    */
   private static final ByteBuffer readBuffer = ByteBuffer.allocateDirect(4096);

   public SocketConnectionHandler(Object lock) {
      this.lock = lock;
   }

   /**
    * Must be called before run or send, since both use selector.
    */
   public void open() throws IOException {
      selector = Selector.open();
   }

   /**
    * Called at the start of each loop pass on the run thread. OP_CONNECT makes a later select
    * report when finishConnect can complete. The field is cleared so the channel is registered
    * only once.
    */
   private final synchronized void registerChannel () throws ClosedChannelException {
      if (channel != null) {
         channel.register(selector, SelectionKey.OP_CONNECT);
         channel = null;
      }
   }

   /**
    * Stores the channel and returns true only when none is waiting. A second call before
    * registration drops both channels from this object and returns false.
    */
   public final synchronized boolean attachChannel (SocketChannel channel) {
      if (this.channel == null) {
         this.channel = channel;
         return true;
      }
      else {
         Log.e(TAG, "Assert about socket channel states is broken");
         this.channel = null;
         return false;
      }
   }

   /**
    * run calls this when registration throws ClosedChannelException, so the closed channel is
    * forgotten instead of retried.
    */
   public final synchronized void detachChannel () {
      channel = null;
   }

   private synchronized void setConnected (boolean value) {
      connected = value;
   }

   private final boolean isConnected() {
      return connected;
   }

   /**
    * Notifies the shared lock after each add, so a thread waiting on that lock wakes up.
    */
   private void postEvent (ServerTcpEvent event) {
      events.add(event);
      synchronized (lock) {
         lock.notify();
      }
   }

   /**
    * Clearing the send queue means bytes queued for the lost connection are never sent on a later
    * one.
    */
   private void resetConnection () {
      setConnected(false);
      sendQueue.clear();
      postEvent(new ServerTcpEvent(null, ServerTcpEvent.EventType.disconnect, null, null));
   }

   public boolean send(byte[] data) {
      return sendWithFlag(data, false);
   }

   /**
    * Always returns true. wakeup cuts short a select in progress, so run picks up the bytes
    * without waiting for the 10 ms timeout.
    */
   public boolean sendWithFlag(byte[] data, boolean closeAfterSend) {
      sendQueue.add(new OutgoingWrite(null, data, closeAfterSend));
      selector.wakeup();
      return true;
   }

   /**
    * Returns the first non-null attachment among the registered keys. Only a connected key is
    * given a ConnectionState, so with one connection this is that connection's state.
    */
   private ConnectionState findConnectionState () {
      Iterator <SelectionKey> keys = selector.keys().iterator();
      while (keys.hasNext()) {
         SelectionKey key = keys.next();
         ConnectionState state = (ConnectionState) key.attachment();
         if (state != null) {
            return state;
         }
      }
      return null;
   }

   @Override
   public void run() {
      Log.i(TAG, "starting");

      // Each pass registers a handed-over channel, moves queued sends into the pending write,
      // selects for up to 10 ms, and then handles the ready keys.
      while (isRunning()) {
         try {
            registerChannel();
         } catch (ClosedChannelException e) {
            detachChannel();
         }
         
         // The head of sendQueue is polled only after it has been placed in the pending write or
         // discarded, which keeps the send order.
         for (; ; ) {
            OutgoingWrite write = sendQueue.peek();
            if (write != null) {
               if (isConnected()) {
                  ConnectionState state = findConnectionState();
                  if (state != null) {
                     // With no pending write, the head becomes the pending write and its close
                     // flag is ORed in. Adding OP_WRITE makes select report the key as writable.
                     if (state.getPendingWrite() == null) {
                        if (state.getKey().isValid()) {
                           state.setPendingWrite(write.getData());
                           state.setCloseAfterWrite(state.getCloseAfterWrite() || write.getCloseAfterWrite());
                           state.getKey().interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                           sendQueue.poll();
                        }
                     } else {
                        if (state.getKey().isValid()) {
                           // Append the new data to the write that is still pending
                           byte[] previous = state.getPendingWrite();
                           byte[] sentFromServer = write.getData();
                           byte[] merged = null;
                           // Example: 3000 pending bytes plus 1500 queued bytes make 4500, which
                           // is above the 4096 bytes writeToChannel can copy, so the queued bytes
                           // wait for a later pass.
                           if (previous != null && sentFromServer != null
                                 && previous.length + sentFromServer.length > readBuffer.capacity()) {
                              // Too large to merge; leave it queued until the pending write is sent
                              break;
                           }
                           
                           // Example: 1000 pending bytes and 500 new bytes become one 1500-byte
                           // array with the older bytes first.
                           if (previous != null && sentFromServer != null) {
                              merged = new byte[previous.length + sentFromServer.length];
                              System.arraycopy(previous, 0, merged, 0, previous.length);
                              System.arraycopy(sentFromServer, 0, merged, previous.length, sentFromServer.length);
                              state.setPendingWrite(merged);
                           } else {
                              // When only one side is non-null, that side becomes the pending
                              // write.
                              if (previous != null) {
                                 state.setPendingWrite(previous);
                              }
                              if (sentFromServer != null) {
                                 state.setPendingWrite(sentFromServer);
                              }
                           }
                           
                           // The close request is sticky: if either the pending write or the
                           // merged one asked to close, the merged write closes after it is sent.
                           if (state.getCloseAfterWrite() || write.getCloseAfterWrite()) {
                              state.setCloseAfterWrite(true);
                           } else {
                              state.setCloseAfterWrite(false);
                           }
                           state.getKey().interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                           sendQueue.poll();
                        }
                     }
                  }
               } else {
                  // Sends queued while disconnected are discarded one per pass of this inner loop.
                  Log.i(TAG, "Server disconnected before we could send it packet");
                  sendQueue.poll();
               }
            }
            else {
               break;
            }
         }

         int delta;
         try {
            // The 10 ms timeout makes a newly attached channel register promptly even without a
            // wakeup. Zero ready keys starts the next pass.
            delta = selector.select(10);
            if (delta == 0) {
               continue;
            }
         } catch (IOException e) {
            Log.i(TAG, e.getMessage(), e);
            continue;
         }

         Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
         while (keys.hasNext()) {
            SelectionKey key = keys.next();
            if (key.isValid() && key.isConnectable()) {
               SocketChannel channel = (SocketChannel) key.channel();
               try {
                  // When finishConnect returns false, connected stays false and a connect event
                  // with a null address is posted.
                  if (channel.finishConnect()) {
                     // TCP_NODELAY turns off Nagle's algorithm, so small writes go out at once.
                     // 131072 bytes is 128 KiB.
                     channel.socket().setTcpNoDelay(true);
                     channel.socket().setReceiveBufferSize(131072);
                     // findConnectionState later finds the state attached here. Interest stays at
                     // OP_READ until a send adds OP_WRITE.
                     ConnectionState state = new ConnectionState();
                     state.setKey(key);
                     key.attach(state);
                     key.interestOps(SelectionKey.OP_READ);
                     setConnected(true);
                     // Only this path posts a connect event with a non-null host address; both
                     // failure paths pass null.
                     postEvent(new ServerTcpEvent(null, ServerTcpEvent.EventType.connect, null, channel.socket().getInetAddress().getHostAddress()));
                  }
                  else {
                     setConnected(false);
                     postEvent(new ServerTcpEvent(null, ServerTcpEvent.EventType.connect, null, null));
                  }
               } catch (IOException e) {
                  // Closing the channel cancels its key, so the failed connect is not selected
                  // again.
                  if (channel != null) {
                     try {
                        channel.close();
                     } catch (IOException e1) { }
                  }
                  setConnected(false);
                  Log.e(TAG, e.getMessage());
                  postEvent(new ServerTcpEvent(null, ServerTcpEvent.EventType.connect, null, null));
               }
            }
            // Write runs before read in the same pass. Each step rechecks isValid because an
            // earlier step may have closed the channel.
            if (key.isValid() && key.isWritable()) {
               writeToChannel(key);
            }
            if (key.isValid() && key.isReadable()) {
               readFromChannel(key);
            }
            // Selected keys must be removed explicitly, or the next select would report them
            // again.
            keys.remove();
         }
      }

      // Closing the selector deregisters the key; the socket is not closed here.
      if (selector != null) {
         try {
            selector.close();
         } catch (IOException e) {
            // consume
         }
      }
      Log.i(TAG, "FileSyncConnHandler tear down complete");
   }

   /**
    * Rebuilds the incoming stream: the remainder from the previous read goes into the buffer
    * first, then the new bytes. The whole is split into packets, each posted with the state's
    * sourceId, and any leftover is stored in the state for the next call.
    */
   private void readFromChannel (SelectionKey key) {
      ConnectionState state = (ConnectionState) key.attachment();
      state.setLastActivity(System.currentTimeMillis());

      SocketChannel channel = (SocketChannel) key.channel();
      int readBytes = 0;
      readBuffer.clear();
      byte[] readRemainder = state.getReadRemainder();
      state.setReadRemainder(null);
      String sourceId = state.getSourceId();
      if (readRemainder != null) {
         // The remainder fills the front of the buffer, so a 1000-byte remainder leaves room for
         // at most 3096 new bytes in this read.
         readBuffer.put(readRemainder);
      }

      byte[] unreadData = null;
      try {
         readBytes = channel.read(readBuffer);

         if (readBytes > 0) {
            // After flip the limit equals the remainder plus the bytes read, so copy holds the
            // whole unconsumed stream.
            readBuffer.mark();
            readBuffer.flip();
            byte[] copy = new byte[readBuffer.limit()];
            readBuffer.get(copy);
            for (;;) {
               // A null result means the data could not be split; the connection is then marked to
               // close after its next successful write. Otherwise index 0 is a packet to post and
               // index 1 is the bytes after it.
               ArrayList<byte[]> result = PacketCodec.splitPacket(copy);
               if (result != null) {
                  if (result.get(0) != null) {
                     byte[] data = result.get(0);
                     postEvent(new ServerTcpEvent(sourceId, ServerTcpEvent.EventType.packet, data, null));
                     unreadData = result.get(1);
                  }
               }
               else {
                  Log.i(TAG, "Bad data read from connection");
                  state.setCloseAfterWrite(true);
               }

               if (result != null) {
                  unreadData = result.get(1);
               }
               else {
                  unreadData = null;
               }

               // Keep splitting only while whole packets come out and data is left over
               if (result == null || result.get(0) == null || unreadData == null) {
                  break;
               }
               copy = unreadData;
            }

            readBuffer.clear();
            if (unreadData != null) {
               readBuffer.put(unreadData);
            }
         }
      } catch (IOException e) {
         Log.i(TAG, "IO exception while reading from socket!");
         Log.i(TAG, "Forcibly closing socket");
         Log.i(TAG, e.toString());

         if (state != null) {
            Log.i(TAG, "Connection with server disconnected");
            resetConnection();
         }

         try {
            channel.socket().close();
         }
         catch (IOException e1) {
            Log.i(TAG, e1.getMessage());
         }
      }

      // Only a non-null leftover is saved; attaching the same state object again leaves the key's
      // attachment as it was.
      if (unreadData != null) {
         state.setReadRemainder(unreadData);
         key.attach(state);
      }

      // A negative count means end of stream: the peer has closed, so the connection is reset and
      // the socket closed.
      if (readBytes < 0) {
         if (state != null) {
            Log.i(TAG, "Connection with server disconnected");
            resetConnection();
         }
         try {
            channel.socket().close();
         }
         catch (IOException e) {
            Log.i(TAG, e.getMessage());
         }
      }
   }

   /**
    * Copies the pending write into the shared 4096-byte buffer, clears it from the state, and
    * calls write until the buffer is empty, since a non-blocking write can send only part of the
    * data.
    */
   private void writeToChannel (SelectionKey key) {
      ConnectionState state = (ConnectionState)key.attachment();
      if (state != null) {
         String sourceId = state.getSourceId();
         byte[] input = state.getPendingWrite();
         readBuffer.clear();
         readBuffer.put(input);
         readBuffer.flip();
         state.setPendingWrite(null);

         SocketChannel channel = (SocketChannel) key.channel();
         boolean writeSuccess = true;

         while (readBuffer.hasRemaining() && writeSuccess) {
            try {
               channel.write(readBuffer);
            } catch (IOException e) {
               Log.i(TAG, e.toString());
               writeSuccess = false;
            }
         }

         if (!writeSuccess) {
            Log.i(TAG, "There was error while writing to socket, probably tablet client is already disconnected?");
            resetConnection();
            try { channel.socket().close(); } catch (IOException e) { Log.i(TAG, e.getMessage());}
         }

         // The close runs only after a successful write, since a failed write has already reset
         // and closed the connection. resetConnection posts a disconnect event and drops queued sends.
         if (writeSuccess && state.getCloseAfterWrite()) {
            try {
               ((SocketChannel)key.channel()).socket().close();
            } catch (IOException t) {
               Log.i(TAG, t.getMessage());
            } finally {
               resetConnection();
            }
         } else {
            // Removing OP_WRITE stops select from reporting the idle socket as writable on every
            // pass. run adds it back when the next send becomes the pending write.
            if (writeSuccess && key.isValid()) {
               key.interestOps(SelectionKey.OP_READ);
            }
         }
      }
   }

   /**
    * Takes effect at the next loop test, after which run closes the selector. It is synchronized
    * along with isRunning, so the change is visible to the run thread.
    */
   public synchronized void stop() {
      running = false;
   }

   private synchronized boolean isRunning() {
      return running;
   }
}
