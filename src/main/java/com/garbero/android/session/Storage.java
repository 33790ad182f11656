package com.garbero.android.session;

import android.util.Log;
import android.util.Pair;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.SessionInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.common.tuples.Quadruple;
import com.garbero.android.logic.Client;
import com.garbero.android.logic.Constants;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores message packets for upload and handles message files of previous/crashed sessions. The
 * layout of the storage directory is
 * 
 * <pre>
 * {files-dir}/garbero_sessions
 * -- {session-key}
 *    -- login_data, app_data, initial_condition, bootstrap   (session data)
 *    -- has_crash                                           (crash flag)
 *    -- {type}{index}_{message-id}{.ext}                    (attachment)
 *    -- messages_{random}                                   (message packet)
 * </pre>
 * 
 * Message packets and attachments are stored in the same directory.
 */
public final class Storage {

  public static final String TAG = Storage.class.getSimpleName();
  /** Directory containing all sessions. */
  public static final String SESSIONS_DIR = "garbero_sessions";
  /** Name of the file containing the login data. */
  public static final String LOGIN_DATA_FILE = "login_data";
  /** Name of the file containing information on the application. */
  public static final String APP_DATA_FILE = "app_data";
  /** Name of the file containing the initial condition. */
  public static final String INITIAL_CONDITION_FILE = "initial_condition";
  /** Name of the file containing the bootstrap information. */
  public static final String BOOTSTRAP_FILE = "bootstrap";
  /** Name of file indicating that the session crashed. */
  public static final String CRASH_FILE = "has_crash";

  /** Prefix for message packets. */
  public static final String MESSAGES_PREFIX = "messages";

  /** Reference to the client to which this storage instance belongs. */
  private final Client client;
  /** Session data. */
  private SessionInfo sessionInfo;
  /**
   * Directory in which messages are stored. Can be changed when adapting to updated session key.
   */
  private File storageDirectory = null;
  /** Packet file currently being written to. */
  private File currentPacketFile = null;
  /** Writer for the current packet file. */
  private OutputStreamWriter currentPacketWriter = null;
  /** Size of current packet file. */
  private long currentPacketSize = 0;

  private TestCycle testCycle;

  public Storage(Client client, double timestamp, String email, String password, String appKey,
      Version appVersion, Tree initialCondition, String sessionKey, Bootstrap bootstrap,
      TestCycle testCycle) {
    LibLog.v(TAG, "Creating storage object for new session " + sessionKey);
    this.client = client;

    SessionInfo si =
        new SessionInfo(timestamp, email, password, appKey, appVersion, initialCondition,
            sessionKey, bootstrap, testCycle);
    updateSessionInfo(si);
  }

  public Storage(Client client, SessionInfo sessionInfo) {
    if (sessionInfo == null)
      throw new IllegalArgumentException("Session info must not be null");
    LibLog.v(TAG, "Creating storage object for new session " + sessionInfo.getSessionKey());
    this.client = client;
    updateSessionInfo(sessionInfo);
  }

  /**
   * Restores a stored session from its directory. Fields missing on disk fall back to the
   * near-empty SessionInfo built here.
   */
  public Storage(Client client, String sessionKey, TestCycle testCycle) {
    this.testCycle = testCycle;
    LibLog.v(TAG, "Creating storage object for stored session " + sessionKey);
    this.client = client;
    sessionInfo = new SessionInfo();
    getSessionInfo().setSessionKey(sessionKey);
    getSessionInfo().setTestCycle(testCycle);
    ensureDirectory(sessionKey);
    readData();
  }

  public Client getClient() {
    return client;
  }

  public String getSessionKey() {
    return getSessionInfo() == null ? null : getSessionInfo().getSessionKey();
  }

  public double getTimestamp() {
    return getSessionInfo() == null ? Double.NaN : getSessionInfo().getTimestamp();
  }

  public String getEmail() {
    return getSessionInfo() == null ? null : getSessionInfo().getEmail();
  }

  public String getPassword() {
    return getSessionInfo() == null ? null : getSessionInfo().getPassword();
  }

  public String getAppKey() {
    return getSessionInfo() == null ? null : getSessionInfo().getAppKey();
  }

  public Version getAppVersion() {
    return getSessionInfo() == null ? null : getSessionInfo().getAppVersion();
  }

  public String getInitialCondition() {
    return getSessionInfo() == null ? null : getSessionInfo().getInitialCondition();
  }

  public Bootstrap getBootstrap() {
    return getSessionInfo() == null ? null : getSessionInfo().getBootstrap();
  }

  public void updateSessionInfo(SessionInfo sessionInfo) {
    if (sessionInfo == null)
      throw new IllegalArgumentException("New session info must not be null");
    // An empty SessionInfo is installed first so changeSessionKey sees no previous key and skips
    // creating a directory for it. If a directory already exists, it is still renamed to the new
    // key. The real info is only set afterwards, and saveData then writes into the directory for
    // the new key. The test cycle field follows the new info, as in setTestCycle.
    this.sessionInfo = new SessionInfo();
    changeSessionKey(sessionInfo.getSessionKey());
    this.sessionInfo = sessionInfo;
    this.testCycle = sessionInfo.getTestCycle();
    saveData();
  }

  private void ensureDirectory(String sessionKey) {
    // This only acts while no directory is set; later calls keep the current path even if the key
    // differs. A false result from mkdirs is expected when the directory is already there.
    if (storageDirectory == null) {
      getSessionInfo().setSessionKey(sessionKey);
      File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
      storageDirectory = new File(sessionsDir, sessionKey);
      if (!storageDirectory.mkdirs()) {
        LibLog.d(TAG, "Failed to create storage directory " + storageDirectory.getAbsolutePath()
            + "; might already exist");
      } else
        LibLog.v(TAG, "Created storage directory " + storageDirectory.getAbsolutePath());
    }
  }

  private void readData() {
    Quadruple<Double, String, String, TestCycle> loginData = readLoginData();
    Pair<String, Version> appData = readApplicationData();
    String initialCondition = readInitialCondition();
    Bootstrap bootstrap = readBootstrap();
    sessionInfo =
        new SessionInfo(loginData.first, loginData.second, loginData.third, appData.first,
            appData.second, initialCondition, getSessionInfo().getSessionKey(), bootstrap,
            loginData.fourth);
  }

  /**
   * The file holds one value per line: timestamp, test cycle id, test cycle name. Any parse
   * failure, including a missing line, falls back to the in-memory values. It also overwrites the
   * testCycle field.
   */
  private Quadruple<Double, String, String, TestCycle> readLoginData() {
    String[] loginData = Files.readLines(new File(storageDirectory, LOGIN_DATA_FILE));
    double timestamp;
    if (loginData != null && loginData.length > 0)
      try {
        timestamp = Double.parseDouble(loginData[0]);
        testCycle = new TestCycle(Integer.parseInt(loginData[1]), loginData[2]);
      } catch (Exception e) {
        timestamp = getSessionInfo().getTimestamp();
        testCycle = getSessionInfo().getTestCycle();
      }
    else {
      LibLog.w(TAG, "Could not read login data for session " + getSessionInfo().getSessionKey());
      timestamp = getSessionInfo().getTimestamp();
      testCycle = getSessionInfo().getTestCycle();
    }
    // e-mail and password are not stored on disk
    return Quadruple.<Double, String, String, TestCycle> create(timestamp, "", "", testCycle);
  }

  private Pair<String, Version> readApplicationData() {
    String[] appData = Files.readLines(new File(storageDirectory, APP_DATA_FILE));
    String appKey;
    Version appVersion;
    // The file holds three lines: app key, version number, version name.
    if (appData != null && appData.length > 0) {
      appKey = appData[0];
      appVersion = new Version(Integer.parseInt(appData[1]), appData[2]);
    } else {
      LibLog.w(TAG, "Could not read application data for session "
          + getSessionInfo().getSessionKey());
      appKey = getSessionInfo().getAppKey();
      appVersion = getSessionInfo().getAppVersion();
    }
    return Pair.create(appKey, appVersion);
  }

  private String readInitialCondition() {
    String initialCondition = Files.readFile(new File(storageDirectory, INITIAL_CONDITION_FILE));
    if (initialCondition == null) {
      LibLog.w(TAG, "Could not read initial condition for session "
          + getSessionInfo().getSessionKey());
      initialCondition = getSessionInfo().getInitialCondition();
    }
    return initialCondition;
  }

  /**
   * The file holds the permissions on the first line and the update flag on the second. When the
   * flag is true, the remaining lines are read by parseBootstrapWithUpdate.
   */
  private Bootstrap readBootstrap() {
    String[] bs = Files.readLines(new File(storageDirectory, BOOTSTRAP_FILE));
    Bootstrap bootstrap;
    if (bs != null && bs.length > 0) {
      int permissions = Integer.parseInt(bs[0]);
      boolean update = Boolean.parseBoolean(bs[1]);
      if (update)
        bootstrap = parseBootstrapWithUpdate(permissions, bs);
      else
        bootstrap = new Bootstrap(permissions);
    } else {
      LibLog.w(TAG, "Could not read bootstrap for session " + getSessionInfo().getSessionKey());
      bootstrap = getSessionInfo().getBootstrap();
    }
    return bootstrap;
  }

  /**
   * Expected layout is line 3 "number name", optional line 4 the update link, and lines 5 onwards
   * the change log. For example, "12 1.2.0" becomes a version with number 12 and name "1.2.0". The
   * change log is rejoined with newlines because it may span several lines.
   */
  private Bootstrap parseBootstrapWithUpdate(int permissions, String[] bs) {
    // The limit of 2 keeps any spaces inside the version name intact.
    String[] currVersion = bs[2].split(" ", 2);
    Version currentVersion = new Version(Integer.parseInt(currVersion[0]), currVersion[1]);
    String updateLink;
    if (bs.length > 3)
      updateLink = bs[3];
    else
      updateLink = null;
    String changeLog = null;
    if (bs.length > 4) {
      String[] cl = new String[bs.length - 4];
      System.arraycopy(bs, 4, cl, 0, cl.length);
      changeLog = Strings.join(cl, "\n");
    }
    return updateLink != null ? new Bootstrap(permissions, currentVersion, updateLink, changeLog)
        : new Bootstrap(permissions, currentVersion);
  }

  private void saveData() {
    saveLoginData();
    saveApplicationData();
    saveInitialCondition();
    saveBootstrap();
  }

  private void saveLoginData() {
    // E-mail and password must be present for the file to be written, even though neither is
    // written to it.
    if (getSessionInfo().getEmail() != null && getSessionInfo().getPassword() != null
        && getSessionInfo().getTestCycle() != null) {
      try {
        FileWriter fw = new FileWriter(new File(storageDirectory, LOGIN_DATA_FILE), false);
        try {
          // Line order must match readLoginData.
          fw.write(Double.toString(getSessionInfo().getTimestamp()) + "\n");
          fw.write(getSessionInfo().getTestCycle().id + "\n");
          fw.write(getSessionInfo().getTestCycle().name + "\n");
        } catch (Exception e) {
          Log.e(TAG, "Failed to write login data", e);
        } finally {
          fw.close();
        }
      } catch (IOException e) {
        LibLog.e(TAG, "Could not write login data to file.");
      }
    }
  }

  private void saveApplicationData() {
    if (getSessionInfo().getAppKey() != null && getSessionInfo().getAppVersion() != null) {
      try {
        FileWriter fw = new FileWriter(new File(storageDirectory, APP_DATA_FILE), false);
        try {
          // Line order must match readApplicationData.
          fw.write(getSessionInfo().getAppKey() + "\n");
          fw.write(getSessionInfo().getAppVersion().getNumber() + "\n");
          fw.write(getSessionInfo().getAppVersion().getName() + "\n");
        } finally {
          fw.close();
        }
      } catch (IOException e) {
        LibLog.e(TAG, "Could not write application data to file.");
      }
    }
  }

  private void saveInitialCondition() {
    if (getSessionInfo().getInitialCondition() != null) {
      try {
        FileWriter fw = new FileWriter(new File(storageDirectory, INITIAL_CONDITION_FILE), false);
        try {
          fw.write(getSessionInfo().getInitialCondition());
        } finally {
          fw.close();
        }
      } catch (IOException e) {
        LibLog.e(TAG, "Could not write initial condition to file.");
      }
    }
  }

  private void saveBootstrap() {
    if (getSessionInfo().getBootstrap() != null) {
      try {
        // Layout must match readBootstrap and parseBootstrapWithUpdate.
        FileWriter fw = new FileWriter(new File(storageDirectory, BOOTSTRAP_FILE), false);
        try {
          Bootstrap bs = getSessionInfo().getBootstrap();
          fw.write(Integer.toString(bs.getPermissions()) + "\n");
          fw.write(Boolean.toString(bs.hasUpdate()) + "\n");
          if (bs.hasUpdate()) {
            Version ver = bs.getCurrentVersion();
            fw.write(Integer.toString(ver.getNumber()) + " " + ver.getName() + "\n");
            if (bs.getUpdateLink() != null) {
              fw.write(bs.getUpdateLink() + "\n");
              // The change log is only written after a link, because the reader takes line 4 as
              // the link and only later lines as the change log.
              if (bs.getChangeLog() != null) {
                fw.write(bs.getChangeLog() + "\n");
              }
            }
          }
        } finally {
          fw.close();
        }
      } catch (IOException e) {
        LibLog.e(TAG, "Could not write bootstrap to file.");
      }
    }
  }

  /**
   * Change the session key to the given key. Messages stored so far are moved to the directory
   * corresponding to the new session key.
   * 
   * @param sessionKey
   *          New session key.
   */
  public void changeSessionKey(String sessionKey) {
    LibLog.v(TAG, "Changing session key from "
        + (getSessionInfo().getSessionKey() != null ? getSessionInfo().getSessionKey() : "<none>")
        + " to " + sessionKey);
    if (sessionKey == null || sessionKey.length() == 0)
      throw new IllegalArgumentException("Session key must not be null or empty.");
    // The old key's directory is created first so there is something to rename; without it the
    // rename below would have no source.
    if (getSessionInfo().getSessionKey() != null)
      ensureDirectory(getSessionInfo().getSessionKey());
    getSessionInfo().setSessionKey(sessionKey);
    if (storageDirectory != null) {
      File newStorage = new File(storageDirectory.getParentFile(), sessionKey);
      if (!storageDirectory.renameTo(newStorage))
        LibLog.e(TAG, "Could not rename storage directory for session with (new) key=" + sessionKey);
      else if (currentPacketFile != null)
        // The open packet moved with the directory; its writer keeps writing to it there.
        currentPacketFile = new File(newStorage, currentPacketFile.getName());
    }
    // Clearing the field forces ensureDirectory to rebuild the path from the new key. It also
    // creates the directory if the rename failed.
    storageDirectory = null;
    ensureDirectory(sessionKey);

    LibLog.v(TAG, "Session key changed to " + getSessionInfo().getSessionKey());
  }

  /**
   * Checks if the session connected to the storage object crashed.
   * 
   * @return True if the session crashed, false otherwise.
   */
  public boolean hasCrashed() {
    if (storageDirectory == null)
      throw new IllegalStateException("No storage directory");
    File crashFile = new File(storageDirectory, CRASH_FILE);
    return crashFile.exists();
  }

  /**
   * Sets the crash status of the current session.
   * 
   * @param crashed
   *          Crashed status of current session.
   */
  public void setCrashFlag(boolean crashed) {
    if (storageDirectory == null)
      throw new IllegalStateException("No storage directory");
    // The file is touched only when the flag changes; its existence alone marks the crash.
    File crashFile = new File(storageDirectory, CRASH_FILE);
    boolean crashFileExists = crashFile.exists();
    if (crashed && !crashFileExists) {
      createCrashFile(crashFile);
    } else if (!crashed && crashFileExists) {
      deleteCrashFile(crashFile);
    }
  }

  private void createCrashFile(File crashFile) {
    try {
      // A false result means the file appeared between the check and the creation.
      if (!crashFile.createNewFile()) {
        LibLog.w(TAG, "Failed to flag the session " + getSessionInfo().getSessionKey()
            + " as crashed");
      }
    } catch (IOException e) {
      return;
    }
  }

  private void deleteCrashFile(File crashFile) {
    if (!crashFile.delete()) {
      LibLog.w(TAG, "Failed to remove the crash flag from session "
          + getSessionInfo().getSessionKey());
    }
  }

  /**
   * Stores a message without id or attachments; returns a packet closed for size, or null.
   */
  public File storeMessage(String message) {
    return storeMessage(null, message, null);
  }

  /**
   * Stores the given message.
   * 
   * @param id
   *          Message id.
   * @param message
   *          Message to store.
   * @param attachments
   *          Attachment files; they are moved into the storage directory.
   * @return Packet which has been closed due to exceeding the size limit; or null otherwise.
   */
  public File storeMessage(String id, String message, List<Pair<String, File>> attachments) {
    File res = null;
    // The limit is checked before writing, so a packet is closed once adding this message would
    // reach 409600 characters (400 * 1024). For example, with 409000 characters already written, a
    // 700-character message gives 409700, so the current packet is returned and the message goes
    // into a fresh one. Counts are string lengths in characters, not bytes on disk.
    if (currentPacketSize + message.length() >= Constants.MAX_MESSAGES_SIZE) {
      // The file is captured before closePacket clears the field; null when no packet was open,
      // and then there is nothing to close.
      res = currentPacketFile;
      if (res != null)
        closePacket();
    }
    ensurePacket();
    writeMessageContent(message);
    if (attachments != null) {
      moveMessageAttachments(id, attachments);
    }
    return res;
  }

  private void writeMessageContent(String message) {
    try {
      currentPacketWriter.write(message);
      currentPacketWriter.write(",");
      currentPacketWriter.flush();
      // The trailing comma is counted too, so each message adds its length plus one.
      currentPacketSize += message.length() + 1;
    } catch (IOException e) {
      LibLog.e(TAG, "Could not write message to packet.");
    }
  }

  /**
   * Stores the message's associated attachments.
   * 
   * The list's pair elements consist of an attachment type (like prefix) as the first element and
   * the file containing the contents as the second element. The position of the attachment in the
   * list is appended to the type to get a unique attachment name.
   * 
   * @param messageId
   *          Associated message id.
   * @param attachments
   *          Reference to list of attachment files. See method description for details.
   */
  private void moveMessageAttachments(String messageId, List<Pair<String, File>> attachments) {
    // Targets are named type, list index, underscore, message id and the source extension. For
    // example, type "log" at index 0 for id "42" with "a.txt" gives "log0_42" plus the extension
    // from Files.getExtension. Missing sources and existing targets are skipped so nothing is
    // overwritten.
    for (Pair<String, File> e : attachments) {
      File attachmentFile =
          new File(storageDirectory, e.first + attachments.indexOf(e) + "_" + messageId
              + Files.getExtension(e.second.getName()));
      if (!e.second.exists()) {
        LibLog.e(TAG, "File " + e.second + " does not exist");
        continue;
      }
      if (attachmentFile.exists()) {
        LibLog.e(TAG, "File " + attachmentFile + " already exists");
        continue;
      }
      if (!e.second.renameTo(attachmentFile)) {
        LibLog.e(TAG,
            "Failed to move attachment file from " + e.second + " to "
                + attachmentFile.getAbsolutePath());
      }
    }
  }

  /**
   * Closes the current packet if it contains any messages.
   * 
   * @return Closed packet file, if one was closed.
   */
  public File nextPacket() {
    // A packet is opened first, so an open packet exists after this call even when nothing is
    // returned. An empty packet stays open rather than being closed.
    ensurePacket();
    File prevPacketFile;
    if (currentPacketSize == 0)
      prevPacketFile = null;
    else {
      prevPacketFile = currentPacketFile;
      closePacket();
      LibLog.v(TAG, "Closing message packet " + prevPacketFile.getName());
    }
    return prevPacketFile;
  }

  /**
   * Ensure that a packet is available.
   */
  private void ensurePacket() {
    // Packet names start with MESSAGES_PREFIX, which getPackets and the session listings filter
    // on. If opening fails, the fields stay unset, so the next call tries again.
    if (currentPacketFile == null) {
      String packet = Strings.randomString();
      File packetFile = new File(storageDirectory, MESSAGES_PREFIX + "_" + packet);
      LibLog.v(TAG, "Starting new package file " + packetFile.getName());
      OutputStreamWriter fw;
      try {
        if (!packetFile.createNewFile()) {
          LibLog.w(TAG, "Failed to 'touch' the new packet file " + packetFile.getName());
        }
        fw = new FileWriter(packetFile, false);
      } catch (IOException e) {
        LibLog.e(TAG, "Could not open messages file for writing.");
        return;
      }
      currentPacketFile = packetFile;
      currentPacketWriter = fw;
      // A new packet always starts at size zero; the size tracks only what this object wrote.
      currentPacketSize = 0;
    }
  }

  /**
   * Closes the current packet.
   */
  private void closePacket() {
    // Callers must check for an open packet first.
    if (currentPacketFile == null)
      throw new IllegalStateException("There is no current packet.");
    try {
      currentPacketWriter.flush();
      currentPacketWriter.close();
    } catch (IOException e) {
      LibLog.w(TAG, "Could not correctly close FileWriter for packet " + currentPacketFile.getName());
    }
    currentPacketFile = null;
    currentPacketWriter = null;
    currentPacketSize = 0;
  }

  /**
   * Get list of all packets for the current session. The current packet is closed first.
   * 
   * @return Array of message packets for current session.
   */
  public File[] getPackets() {
    if (getSessionInfo().getSessionKey() == null)
      throw new IllegalStateException("No session key available.");
    ensureDirectory(getSessionInfo().getSessionKey());
    // The open packet is closed first so every returned file is complete and no writer still holds
    // it.
    if (currentPacketFile != null)
      closePacket();
    File[] res = storageDirectory.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.startsWith(MESSAGES_PREFIX);
      }
    });
    // listFiles returns null when the directory cannot be read; an empty array is returned
    // instead.
    if (res == null)
      res = new File[0];
    return res;
  }

  /**
   * Get files attached to the message identified by the given id. The result contains Pairs, where
   * the first element describes the type of the file and the second element is a File object
   * representing the attachment itself.
   * 
   * @param id
   *          Message id.
   * @return List of files attached to the message.
   */
  public List<Pair<String, File>> getAttachments(final String id) {
    List<Pair<String, File>> res = new ArrayList<Pair<String, File>>();
    if (storageDirectory != null) {
      File[] files = storageDirectory.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
          // Matches names ending in "_" plus the id and the extension, as moveMessageAttachments
          // names the attachments, so neither a longer id nor a packet matches.
          return filename.endsWith("_" + id + Files.getExtension(filename));
        }
      });
      // By name, so each type's files come in the order of their index ("screenshot0_", "overlay1_",
      // "screenshot2_"), the order in which the server's upload URLs pair with them.
      Arrays.sort(files);
      for (File file : files) {
        // The part before "_" plus the id is the type followed by its list index, for example
        // "log0".
        String[] splitted = file.getName().split("_" + id);
        String type = splitted[0];
        res.add(new Pair<String, File>(type, file));
      }
      return res;
    }
    return res;
  }

  /**
   * Get a list of all the available session keys from sessions that have message packets available
   * for sending.
   * 
   * @param client
   *          Client connected to these packets.
   * @return List of session keys.
   */
  public static String[] listCurrentSessions(Client client) {
    if (client == null)
      throw new IllegalArgumentException("Client must not be null");
    File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
    // A missing sessions directory makes list return null, which becomes an empty array below.
    String[] res = sessionsDir.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, final String filename) {
        File sessionDir = new File(dir, filename);
        String[] msgFiles = sessionDir.list(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String filename) {
            return filename.startsWith(MESSAGES_PREFIX);
          }
        });
        // An entry that is not a readable directory gives null and is not listed.
        return msgFiles != null && msgFiles.length > 0;
      }
    });
    if (res == null)
      res = new String[0];
    return res;
  }

  /**
   * Get a list of all the available session keys from sessions that are flagged as crashed.
   * 
   * @param client
   *          Client connected to these packets.
   * @return List of session keys.
   */
  public static String[] listCrashedSessions(Client client) {
    if (client == null)
      throw new IllegalArgumentException("Client must not be null");
    File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
    String[] res = sessionsDir.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, final String filename) {
        File sessionDir = new File(dir, filename);
        String[] crashFiles = sessionDir.list(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String filename) {
            return filename.equals(CRASH_FILE);
          }
        });
        return crashFiles != null && crashFiles.length > 0;
      }
    });
    if (res == null)
      res = new String[0];
    return res;
  }

  /**
   * Get a list of all the available session keys from complete sessions: sessions without any
   * message packets to be sent.
   * 
   * @param client
   *          Client connected to these packets.
   * @return List of session keys.
   */
  public static String[] listCompletedSessions(Client client) {
    if (client == null)
      throw new IllegalArgumentException("Client must not be null");
    File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
    String[] res = sessionsDir.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, final String filename) {
        File sessionDir = new File(dir, filename);
        String[] msgFiles = sessionDir.list(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String filename) {
            return filename.startsWith(MESSAGES_PREFIX);
          }
        });
        // Unlike listCurrentSessions, an entry whose listing is null counts as completed.
        return msgFiles == null || msgFiles.length == 0;
      }
    });
    if (res == null)
      res = new String[0];
    return res;
  }

  /**
   * Returns the test cycle of the current session encapsulated by this Storage.
   * 
   * @return Test cycle of the current session.
   */
  public TestCycle getTestCycle() {
    return testCycle;
  }

  /**
   * Updates the test cycle fields to the current test cycle of the session encapsulated by this
   * Storage.
   */
  public void setTestCycle(TestCycle testCycle) {
    this.testCycle = testCycle;
    // The field and the session info are both kept in step; getTestCycle reads the field.
    sessionInfo.setTestCycle(testCycle);
  }

  /**
   * Returns the session info object of current session.
   */
  public SessionInfo getSessionInfo() {
    return sessionInfo;
  }

}
