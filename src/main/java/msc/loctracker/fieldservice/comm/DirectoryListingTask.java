/*
 * Runs one directory listing on a worker thread. results takes the list that
 * FileSyncUtils.listFilesWithChecksums returns for rootPath, and the two counters are handed to
 * that call. done is set on success and also on IOException, where errorMessage gets the message
 * and results stays null, so a poller should wait for done and then check errorMessage.
 */
package msc.loctracker.fieldservice.comm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DirectoryListingTask implements Runnable {
   public static final String TAG = "msc.loctracker.fieldservice.comm.j";
   public final AtomicInteger fileCount = new AtomicInteger();
   public final AtomicInteger folderCount = new AtomicInteger();
   private final String rootPath;
   public ArrayList<String> results;
   public volatile String errorMessage = null;
   public AtomicBoolean done = new AtomicBoolean(false);

   public DirectoryListingTask(String rootPath) {
      this.rootPath = rootPath;
   }

   @Override
   public void run() {
      try {
         setResults(FileSyncUtils.listFilesWithChecksums(rootPath, fileCount, folderCount));
         done.set(true);
      } catch (IOException e) {
         errorMessage = e.getMessage();
         done.set(true);
      }
   }

   private synchronized void setResults(ArrayList<String> results) {
      this.results = results;
   }
}
