/*
 * Appends byte chunks to a file on a worker thread. enqueueData puts a list of chunks on a
 * lock-free queue and notifies the shared lock. run writes each list through
 * PacketCodec.concatenate and, when the queue is empty, waits up to 100 ms on the lock. The loop
 * ends only once running is cleared and the queue is empty, so data queued before stop or a
 * closing enqueue still reaches the file. An I/O error is kept in errorMessage, which later
 * enqueue calls return.
 */
package msc.loctracker.fieldservice.comm;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncFileWriter implements Runnable {
   public static final String TAG = "msc.loctracker.fieldservice.comm.h";
   private AtomicBoolean running = new AtomicBoolean(true);
   private Object lock = null;
   private File file = null;
   private ConcurrentLinkedQueue<ArrayList<byte[]>> pendingWrites = new ConcurrentLinkedQueue<>();
   public volatile String errorMessage = null;

   public AsyncFileWriter (File file, Object lock) {
      this.file = file;
      this.lock = lock;
   }

   public String enqueueData(ArrayList<byte[]> data, boolean closeAfterWrite) {
      if (errorMessage == null) {
         // While more than three lists are queued, the producer sleeps 1 ms per check, and it
         // stops waiting once the writer records an error.
         while (pendingWrites.size() > 3 && errorMessage == null) {
            try { Thread.sleep(1); Log.w(TAG, "Waiting for I/O");} catch (InterruptedException e) {};
         }
         if (errorMessage != null) {
            return errorMessage;
         }
         // The data is queued before running is cleared, so run still drains a closing write.
         pendingWrites.add(data);
         if (closeAfterWrite) {
            running.set(false);
         }
         synchronized (lock) {
            lock.notify();
         }
         return null;
      }
      else {
         return errorMessage;
      }
   }

   public final boolean isQueueEmpty() {
      return pendingWrites.isEmpty();
   }

   public final void stop() {
      running.set(false);
      synchronized (lock) {
         lock.notify();
      }
   }

   @Override
   public void run() {

      // The file is opened in append mode, so each run adds to the existing contents.
      try (FileOutputStream stream = new FileOutputStream(file, true)) {
         while (running.get() || !pendingWrites.isEmpty()) {
            if (pendingWrites.isEmpty()) {
               synchronized (lock) {
                  try {
                     if (pendingWrites.isEmpty()) {
                        // The emptiness check is repeated under the lock so a notify that came
                        // just before is not waited out. The 100 ms timeout lets running be
                        // rechecked without a notify.
                        lock.wait(100);
                     }
                  } catch (InterruptedException e) { }
               }
            }

            if (!pendingWrites.isEmpty()) {
               stream.write(PacketCodec.concatenate(pendingWrites.remove()));
            }
         }
         // The stream is flushed and then fsynced so the queued bytes reach storage before run
         // returns.
         stream.flush();
         stream.getFD().sync();
      } catch (IOException e) {
         Log.e(TAG, e.getMessage());
         errorMessage = e.getMessage();
         running.set(false);
      }
   }
}
