/*
 * Tails the device log in a background thread and keeps the newest matching lines in memory for
 * other threads to read. run() starts logcat, reads it line by line into the bounded lines queue,
 * and sets idle once the backlog is drained. When logcat ends or fails, run() destroys the process
 * and retries after a minute. stop() only clears the running flag, which both loops check, so the
 * thread exits at its next check.
 */
package msc.loctracker.fieldservice.comm;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LogTailTask implements Runnable
    {
        public static final String TAG = "msc.loctracker.fieldservice.comm.u";
        private boolean running = true;
        private int maxLines = 16;

        /**
         * Volatile so readers on other threads see it. It turns true once reader.ready() first
         * reports no buffered output, and it is reset to false only when logcat is restarted.
         */
        public volatile boolean idle = false;

        /**
         * Thread-safe queue of the newest matching lines, oldest at the head; run() trims it to
         * maxLines after each add.
         */
        public final ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<String>();

        public LogTailTask(int maxLines)
        {
            this.maxLines = maxLines;
        }

        /**
         * Takes effect at the next isRunning() check. A readLine() that is blocked waiting for
         * logcat output keeps the thread there until a line arrives or the stream ends.
         */
        public synchronized void stop() {
            running = false;
        }

        synchronized private boolean isRunning() {
            return running;
        }

        @Override
        public void run()
        {
            Process proc = null;
            BufferedReader reader = null;

            // The outer loop restarts logcat whenever the inner read loop ends, whether the stream
            // closed or an IOException was thrown.
            while (isRunning())
            {
                String line = "";
                StringBuilder builder = new StringBuilder();
                try
                {
                    ArrayList<String> commandLine = new ArrayList<String>();
                    // Runs logcat with the time output format and a tag:priority filter spec,
                    // passed as separate arguments.
                    commandLine.add("logcat");
                    commandLine.add("-vtime");
                    commandLine.add("msc.loctracker:I");
                    proc = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
                    reader =
                            new BufferedReader(new InputStreamReader(proc.getInputStream()));

                    idle = false;
                    while (isRunning()) {
                        // once the backlog is drained, reads block waiting for new output
                        if (!reader.ready()) {
                            idle = true;
                        }
                        // A null line means logcat's output stream ended, which drops through to
                        // cleanup and a restart.
                        if ((line = reader.readLine()) == null) {
                            break;
                        }
                        // keep only the app's own log lines
                        if (!line.matches(".* [A-Z]/msc.*")) {
                            continue;
                        }
                        lines.add(line);
                        if (lines.size() > maxLines) {
                            lines.remove();
                        }
                    }
                }
                catch (IOException e)
                {
                    Log.e(TAG, "LogTailTaskRunner  IO error: " + e.getMessage());
                }
                finally
                {
                    // Destroys the logcat process before closing its reader, so each attempt's
                    // process is gone before the next one starts.
                    if (proc != null)
                    {
                        try
                        {
                            proc.destroy();
                            if (reader != null) {
                                reader.close();
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Waits 60000 ms (one minute) before restarting logcat, and skips the wait once
                // stop() has been called. An interrupt only cuts the wait short; the loop
                // condition is then rechecked.
                try
                {
                    if (isRunning()) {
                        Thread.sleep(60000);
                    }
                }
                catch (InterruptedException lossignore)
                {

                }
            }
        }
    }
