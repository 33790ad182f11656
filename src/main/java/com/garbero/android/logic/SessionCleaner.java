/*
 * Deletes per-session directories under the app's garbero_sessions folder on a low-priority thread
 * started by the constructor. clean only queues the directory; run pulls entries off the queue
 * with a timed poll, then empties and removes each one, skipping any directory that still holds a
 * file whose name has the messages prefix. scheduleEnd clears the running flag and end also joins
 * the worker, which exits at its next loop check and leaves any still-queued directories
 * unprocessed.
 */
package com.garbero.android.logic;

import com.garbero.android.util.LibLog;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Removes session directories on a background worker thread.
 */
public final class SessionCleaner implements Runnable
{
    // How long the worker waits for the next queued directory.
    private static final int GARBAGE_POLL_TIMEOUT = 10; // seconds

    private static final String TAG = SessionCleaner.class.getSimpleName();

    private final Client client;
    private final BlockingQueue<File> directories = new LinkedBlockingQueue<File>();
    private final Thread thread;

    /**
     * volatile so the worker thread sees the write from scheduleEnd without further
     * synchronization.
     */
    private volatile boolean running = false;

    public SessionCleaner(Client client)
    {
        if (client == null) throw new IllegalArgumentException("Client must not be null");

        this.client = client;
        // Set before the thread starts, so the loop in run is entered on its first check.
        this.running = true;
        thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.setName("GarberoSessionCleaner");
        thread.start();
    }

    public Client getClient()
    {
        return client;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void scheduleEnd()
    {
        this.running = false;
    }

    public boolean clean(String sessionKey)
    {
        if (sessionKey == null || sessionKey.length() == 0)
        {
            throw new IllegalArgumentException("Session key must not be null or empty");
        }

        File sessionsDir = new File(client.getContext().getFilesDir(), "garbero_sessions");
        File dir = new File(sessionsDir, sessionKey);
        LibLog.v(TAG, "Enqueuing " + sessionKey + " for deletion");
        // The queue has no explicit capacity, so offer returns without blocking; the directory
        // need not exist, since a missing one is handled when the worker reaches it.
        return directories.offer(dir);
    }

    public void run()
    {
        while (running)
        {
            // The timed poll bounds the wait of a stopped cleaner: after scheduleEnd the loop
            // exits within about ten seconds even when nothing is queued.
            File dir = pollNextSessionDirectory();
            if (dir != null)
            {
                cleanSession(dir);
            }
        }
    }

    private File pollNextSessionDirectory()
    {
        File dir = null;
        try
        {
            dir = directories.poll(GARBAGE_POLL_TIMEOUT, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            // Interrupted; the caller polls again while running
        }
        return dir;
    }

    private void cleanSession(File dir)
    {
        LibLog.v(TAG, "Attempting to clean session " + dir.getName());
        deleteSessionFiles(dir);
        deleteSessionDirectory(dir);
    }

    private void deleteSessionFiles(File dir)
    {
        // list returns null when dir is missing or is not a directory; then nothing is deleted
        // here and the directory delete below fails with a warning.
        String[] files = dir.list();

        if (files != null)
        {
            // Any name starting with messages keeps the whole directory: no file in it is deleted,
            // and the later directory delete then fails because the directory is not empty. For
            // example ["has_crash", "meta"] is emptied, while ["messages1", "meta"] is left
            // intact.
            if (areMessagesPacketsAmong(files))
            {
                LibLog.w(TAG, "Attempted to clean up non-empty session directory " + dir.getAbsolutePath());
            }
            else
            {
                for (String file : files)
                {
                    // Attempt to delete
                    if (!new File(dir, file).delete())
                    {
                        LibLog.w(TAG, "Could not delete file " + file + " inside " + dir.getAbsolutePath());
                    }
                }
            }
        }
    }

    private boolean areMessagesPacketsAmong(String[] files)
    {
        boolean result = false;
        for (String file : files)
        {
            boolean isMessagePacket = file.startsWith("messages");
            boolean isCrashPacket = file.equals("has_crash");
            if (isMessagePacket && !isCrashPacket)
            {
                result = true;
                break;
            }
        }
        return result;
    }

    private void deleteSessionDirectory(File dir)
    {
        // File.delete removes a directory only when it is empty, so this succeeds only if every
        // file above was deleted.
        if (dir.delete())
        {
            LibLog.d(TAG, dir.getAbsolutePath() + " removed by cleaner");
        }
        else
        {
            LibLog.w(TAG, dir.getAbsolutePath() + " could not be removed by cleaner");
        }
    }

    /**
     * Stops the cleaner and waits for its worker thread to finish.
     */
    public void end()
    {
        scheduleEnd();
        LibLog.v(TAG, "Joining Cleaner worker thread...");
        while (true)
        {
            try
            {
                // Interrupts of the calling thread are swallowed and the join is retried, so end
                // returns only after the worker has exited.
                thread.join();
                break;
            }
            catch (InterruptedException e)
            {
                continue;
            }
        }
        LibLog.d(TAG, "Cleaner finished");
    }
}
