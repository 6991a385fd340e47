package msc.loctracker.fieldservice.comm;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.comm.FileEntry2.FileAction;

/**
 * Holds all the logic to execute the file sync workflow
 * Single instance of this class should be created per file sync session
 *
 */
public class FileSyncWorker implements Runnable
{
	/*
	 * Phase definitions to control the file sync workflow
	 */
	private static final int PHASE_START = 1;								// master phase that must be always first
	/**
	 * Phases 2 to 7 are entered through phase++, so their values must stay consecutive. Values 8
	 * and 9 have no case and are skipped by an explicit jump.
	 */
	private static final int PHASE_DIR_STOCK = 2;							// this phase and all below are just listed names
	private static final int PHASE_WAIT_FOR_UNINSTALL = 3;
	private static final int PHASE_FILE_CLEANUP = 4;
	private static final int PHASE_DOWNLOAD = 5;
	private static final int PHASE_DIR_RENAME = 6;
	private static final int PHASE_WAIT_FOR_LICENSE = 7;
	/**
	 * Entered only by assignment from PHASE_WAIT_FOR_LICENSE. Its phase++ must land on PHASE_END,
	 * so the two values must stay adjacent.
	 */
	private static final int PHASE_WAIT_FOR_INSTALL = 10;
	private static final int PHASE_END = 11;								// master phase that must be always last
	/*
	 * Config
	 */
	private static final long TIMEOUT_SLEEP_LONG = 2 * 1000; 
	/**
	 * Also sets the join timeouts: TIMEOUT_SLEEP_SHORT * 20 = 2000 ms per thread.
	 */
	private static final long TIMEOUT_SLEEP_SHORT = 100;
	/**
	 * At the 2 s license poll, 30 loops span about a minute. Reaching it only resets
	 * licenseWaitCount; the wait itself goes on.
	 */
	private static final int MAX_LICENSE_WAIT_LOOPS = 30;
	/*
	 * Worker thread definition
	 */
	private static final String LOG_TAG = "msc.loctracker.fieldservice.comm.p";
	/**
	 * Cleared by the loop itself to abort or finish, and by stop() from another thread.
	 */
	public AtomicBoolean running = new AtomicBoolean(true);
	private final Object waitLock = new Object();
	/*
	 * Control internals
	 */
	private final static Object PUMP_LOCK = new Object(); 
	/**
	 * Written only by the worker thread; volatile so other threads can read the current phase.
	 */
	public volatile int phase = 0;
	private int licenseWaitCount = 0;
	/*
	 * Feedback vars
	 */
	public volatile String status = null;
	public volatile String lastError = null;

	// the last download speed reading: when, and the bytes done then
	private long speedCheckedAt = 0;
	private long speedBytesDone = 0;
	/*
	 * Workhorse thread defs 
	 */
	private Thread checkerThread = null;
	private DirectoryListingTask existingFileChecker = null;
	private FileSyncClientPump syncPump = null;
	private SocketConnectionHandler connHandler = null;
	private Thread connHandlerThread = null;
	private Thread pumpThread = null;
	/*
	 * Worker vars
	 */
	private CommService commService;
	private final String tempDir;
	private String destDir; 
	private final boolean tempOnly;
	private final boolean useTempFiles;
	private final long requiredFreeSpace;
	private final boolean waitForUninstall;
	private final String uninstallPackage;
	private final boolean runFileOps;
	private final boolean runDownloads;
	private final boolean renameDest;
	private final String renameTo;
	private final boolean waitForLicense;
	private final boolean waitForInstall;
	private final String installPackage;
	private final String relativePath;
	private final boolean resumeEnabled;
	private final boolean verifyChecksum;
	private final String serverAddress;
	private final int serverPort;
	private final String authToken;
	private final int protocolVersion;
	private final long sessionKey;
	private final ArrayList<String> localFileList;
	private ArrayList<String> existingFileNames;
	private ArrayList<FileEntry2> fileOps;
	private ArrayList<FileEntry2> downloadEntries;
	/*
	 * Accessors
	 */
	public final String getFullPath() { return destDir + File.separator + relativePath; }
	public final String getUninstallPackage() { return this.uninstallPackage; }
	public String getInstallPackage() { return installPackage; }
	/**
	 * Creates only the last path level, and only when its parent exists. If the parent is missing,
	 * nothing is created and no error is returned. Returns null on success, or the error text.
	 */
	private final String createDirectories() {
		File f = new File(destDir);
		File g = new File(tempDir);
		if (!f.exists()) {
			if (f.getParentFile().exists()) {
				if (!f.mkdir()) {
					return "Error creating destination dir: " + destDir;
				}
			}
		}
		if (!g.exists()) {
			if (g.getParentFile().exists()) {
				if (!g.mkdir()) {
					return "Error creating temp file dir: " + tempDir;
				}
			}
		}
		return null;
	}
	/*
	 * Helpers for status dispatching
	 */
	private void sendStatus(int phase, String statustext) {
		FileSyncPacket packet = PacketCodec.buildStatusPacket(sessionKey, phase, statustext);
		byte[] buffer = PacketCodec.encodePacket(packet, false);
		commService.trySendData(buffer);
	}
	private void sendProgress(int phase, String statustext) {
		FileSyncPacket packet = PacketCodec.buildProgressPacket(sessionKey, phase, statustext);
		byte[] buffer = PacketCodec.encodePacket(packet, false);
		commService.trySendData(buffer);
	}
	private void sendMessage(String statustext) {
		FileSyncPacket packet = PacketCodec.buildMessagePacket(sessionKey, statustext);
		byte[] buffer = PacketCodec.encodePacket(packet, false);
		commService.trySendData(buffer);
	}
	private void sendFileList(boolean looks_ok, String text, long free, long down, long remove, ArrayList<String> fileList) {
		byte[] envelope = PacketCodec.buildFileListEnvelope(sessionKey, looks_ok, text, free, down, remove, fileList);
		/*
		 * Split the envelope to fit the transport framework payload and send
		 */
		int offset = 0;
		// Chunks of at most 480 bytes. A 1000 byte envelope goes out as 480 and 480 with type 18,
		// then 40 with type 19. Type 19 always marks the last chunk. An empty envelope sends
		// nothing.
		final int payloadSize = 480;
		while (offset != envelope.length) {
			// sliceChunk must return at least one byte while offset < length, or offset never
			// advances and the loop never ends.
			byte[] chunk = PacketCodec.sliceChunk(envelope, offset, payloadSize);
			offset += chunk.length;
			if (offset == envelope.length) {
				FileSyncPacket payload = PacketCodec.buildPacket((byte) 19, chunk);
				byte[] buffer = PacketCodec.encodePacket(payload, false);
				commService.trySendData(buffer);
			} else {
				FileSyncPacket payload = PacketCodec.buildPacket((byte) 18, chunk);
				byte[] buffer = PacketCodec.encodePacket(payload, false);
				commService.trySendData(buffer);
			}
		}
	}
	/*
	 * Takes the full configuration of the file sync session
	 */
	public FileSyncWorker(
		CommService commService,
		String tempDir,
		String destDir,
		boolean tempOnly,
		boolean useTempFiles,
		long requiredFreeSpace,
		boolean waitForUninstall,
		String uninstallPackage,
		boolean runFileOps,
		boolean runDownloads,
		boolean renameDest,
		String renameTo,
		boolean waitForLicense,
		boolean waitForInstall,
		String installPackage,
		String relativePath,
		boolean resumeEnabled,
		boolean verifyChecksum,
		String serverAddress,
		int serverPort,
		String authToken,
		int protocolVersion,
		long sessionKey,
		ArrayList<String> localFileList
	) {
		this.commService = commService;
		this.tempDir = tempDir;
		this.destDir = destDir;
		this.tempOnly = tempOnly;
		this.useTempFiles = useTempFiles;
		this.requiredFreeSpace = requiredFreeSpace;
		this.waitForUninstall = waitForUninstall;
		this.uninstallPackage = uninstallPackage;
		this.runFileOps = runFileOps;
		this.runDownloads = runDownloads;
		this.renameDest = renameDest;
		this.renameTo = renameTo;
		this.waitForLicense = waitForLicense;
		this.waitForInstall = waitForInstall;
		this.installPackage = installPackage;
		this.relativePath = relativePath;
		this.resumeEnabled = resumeEnabled;
		this.verifyChecksum = verifyChecksum;
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.authToken = authToken;
		this.protocolVersion = protocolVersion;
		this.sessionKey = sessionKey;
		// Kept by reference. buildFileEntries later removes matched entries from this same list,
		// so its size is only read as the full count in PHASE_START.
		this.localFileList = localFileList;
	}
	/*
	 * Main thread method which must execute all the necessary worker tasks
	 */
	public void run() {
		/*
		 * This is the main thread task
		 * We shall stay in this loop until the running flag is cleared
		 */
		phase = PHASE_START;
		// delay carries over between iterations and phases until a case changes it.
		long delay = TIMEOUT_SLEEP_SHORT;
		boolean waitCommand = false;
		while (running.get()) {
			/*
			 * Wait for something to do
			 */
			synchronized(waitLock) {
				try {
					// Interrupts are swallowed; the loop simply runs the next sequencer step
					// early.
					waitLock.wait(delay);
				} catch (InterruptedException e) {
					// NOP
				}
			}
			/*
			 * Exec sequencer
			 */
			switch (phase) {
			/*
			 * Start master phase will setup directories
			 */
			case PHASE_START: {
				String error = null;
				if ((error = createDirectories()) != null) {
					lastError = "Init failed with error: " + error;
					Log.e(LOG_TAG, lastError);
					sendStatus(phase, lastError);
					/* Register abort to exit the main loop */
					running.set(false);
				} else {
					status = "Total file items: " + localFileList.size();
					commService.broadcastSystemDownloadStatus();
					/* Next action: scanning existing files */
					phase++;
				}
				break;
			}
			/*
			 * Scan the existing files and check the free space
			 */
			case PHASE_DIR_STOCK: {
				// First pass starts the scan thread. Later passes poll its result once per second.
				if (existingFileChecker == null) {
					/*
					 * Start scan of files in destination dir to determine download actions
					 */
					existingFileChecker = new DirectoryListingTask(destDir);
					checkerThread = new Thread(existingFileChecker, "FileReportProcessorThread");
					checkerThread.start();
					/*
					 * Poll once per second while the scan runs
					 */
					delay = 1 * 1000;
				} else {
					/*
					 * Wait for the existing file scan to finish
					 */
					if (!existingFileChecker.done.get()) {
						status = "Existing file check in progress: " + existingFileChecker.folderCount + "/" + existingFileChecker.fileCount;
						sendProgress(phase, status);
						commService.broadcastSystemDownloadStatus();
					} else {
						/* 
						 * If so, process the results based on the received file list
						 */
						if (existingFileChecker.errorMessage == null) {
							/*
							 * Get existing files
							 */
							existingFileNames = existingFileChecker.results;
							if ((existingFileNames != null)) {
								/*
								 * See if there's enough space available
								 */
								long available = (new File(destDir)).getUsableSpace();
								// buildFileEntries removes matched names from localFileList.
								fileOps = FileSyncUtils.buildFileEntries(destDir, localFileList, existingFileNames);
								/*
								 * Build the download list and sum up the deletions
								 */
								downloadEntries = FileSyncUtils.filterByAction(fileOps, FileAction.DOWNLOAD);
								long totalDeleted = 0L;
								if (!tempOnly) {
									totalDeleted = FileSyncUtils.sumSizesByAction(FileSyncUtils.filterByAction(fileOps, FileAction.DEL), FileAction.DEL);
								} else {
									downloadEntries = FileSyncUtils.filterUniqueNames(tempDir, downloadEntries);
								}
								long totalDownload = FileSyncUtils.sumSizesByAction(downloadEntries, FileAction.DOWNLOAD);
								// Worked example without temp files: 1000 MB available, 300 MB to
								// download, 100 MB to delete, 800 MB left after the job. It must
								// be strictly greater than requiredFreeSpace to go on.
								long afterjob = available;
								if (tempOnly) {
									// Temp-only sessions delete nothing, so totalDeleted stays 0.
									// The download list here is already reduced to names that
									// occur only once.
									afterjob -= totalDownload;
								} else if (!useTempFiles) {
									afterjob = afterjob - totalDownload + totalDeleted;
								} else {
									/*
									 * Recalculate the list for unique count
									 */
									afterjob = afterjob - totalDownload + totalDeleted;
									long theDownloadsMaybe = FileSyncUtils.sumSizesByAction(FileSyncUtils.filterUniqueNames(tempDir, downloadEntries), FileAction.DOWNLOAD);
									afterjob += theDownloadsMaybe;
								}
								status = "Total download size: " + FileSyncUtils.formatMegabytes(totalDownload) + ", would delete: " + FileSyncUtils.formatMegabytes(totalDeleted)
										+ ", free space on volume: " + FileSyncUtils.formatMegabytes(available);
								if (afterjob > requiredFreeSpace) {
									sendFileList(true, status, available, totalDownload, totalDeleted, existingFileNames);
									phase++;
									delay = TIMEOUT_SLEEP_SHORT;
								} else {
									lastError = "Not enough free space left for planned operations";
									Log.e(LOG_TAG, lastError);
									sendFileList(false, lastError, available, totalDownload, totalDeleted, existingFileNames);
									sendStatus(phase, lastError);
									/* Register abort to exit the main loop */
									running.set(false);
								}
							}
						} else {
							/*
							 * If the checker terminated with error something bad happened with exiting files on the device,
							 * we shall abort here 
							 */
							if (running.get()) {
								lastError = "Existing file check failed with error: " + existingFileChecker.errorMessage;
								Log.e(LOG_TAG, lastError);
								sendStatus(phase, lastError);
							}
							/* Register abort to exit the main loop */
							running.set(false);
						}
					}
				}
				break;
			}
			/*
			 * Wait until the target package is uninstalled
			 */
			case PHASE_WAIT_FOR_UNINSTALL: {
				if (waitForUninstall) {
					status = "Waiting for target package uninstall";
					commService.broadcastSystemDownloadStatus();
					if (commService.isPackageInstalled(uninstallPackage)) {
						/*
						 * Only send the progress line on the first wait
						 */
						if (!waitCommand) {
							sendProgress(phase, status);
						}
						waitCommand = true;
						delay = TIMEOUT_SLEEP_LONG;
					} else {
						status = "Target package uninstalled, proceeding with file operations if enabled";
						sendProgress(phase, status);
						commService.broadcastSystemDownloadStatus();
						phase++;
						delay = TIMEOUT_SLEEP_SHORT;
					}
				} else {
					phase++;
				}
				break;
			}
			/*
			 * Delete marked files and recreate directories
			 */
			case PHASE_FILE_CLEANUP: {
				if (runFileOps) {
					if (!tempOnly) {
						/*
						 * Delete marked files and directory structures here
						 */
						FileSyncUtils.deleteMarkedFiles(destDir, fileOps);
				        /*
				         * Recreate directories
				         */
				        FileSyncUtils.createDirs(destDir, fileOps);
				        /*
				         * Report
				         */
				        status = "File operations complete, proceeding with downloads if required";
						sendProgress(phase, status);
						commService.broadcastSystemDownloadStatus();
						phase++;
						delay = TIMEOUT_SLEEP_SHORT;
					} else {
						/*
						 * No file operations for temp only sessions
						 */
						phase++;
						delay = TIMEOUT_SLEEP_SHORT;
					}
				} else {
					phase++;
				}
				break;
			}
			/*
			 * This phase will perform file downloading
			 */
			case PHASE_DOWNLOAD: {
				if (runDownloads) {
					// downloadEntries is always set here, because PHASE_DIR_STOCK only advances
					// after assigning it.
					if (downloadEntries.size() >  0) {
						/*
						 * If there are any jobs to do - create the job structures and initialize
						 */
						if (syncPump == null) {
							connHandler = new SocketConnectionHandler(PUMP_LOCK);
							syncPump = new FileSyncClientPump(
								/* Connection handler must be supplied */
								connHandler,
								PUMP_LOCK,
								/* Backref for relaying status updates etc. */
								commService,
								/* Job defs to use */
								downloadEntries,
								resumeEnabled,
								verifyChecksum,
								tempDir,
								destDir,
								/* File server address for data pump */
								serverAddress,
								serverPort,
								authToken,
								protocolVersion,
								/* Control flow */
								tempOnly
							);
							try {
								// The selector is opened before either thread starts. On failure
								// no thread exists and the session aborts.
								connHandler.open();
							} catch (IOException ex) {
								Log.e(LOG_TAG, "Selector init failed, will not work at all", ex);
								lastError = "Selector init failed, will not work at all: " + ex.getMessage();
								sendStatus(phase, lastError);
								/* Register abort to exit the main loop */
								running.set(false);
								delay = TIMEOUT_SLEEP_LONG;
								break;
							}
							connHandlerThread = new Thread(connHandler, "FileSyncConnHandlerThread");
							pumpThread = new Thread(syncPump, "FileSyncPumpThread");
							connHandlerThread.start();
							pumpThread.start();
							delay = TIMEOUT_SLEEP_LONG;
						} else {
							/*
							 * Monitor the running job
							 */
							if (syncPump.sizeKnown) {
								String netStatus = syncPump.status;
								String netType = ApplicationContextHandler.getInstance().getNetworkDescription();
								// Bytes to MB, rounded: 1572864 bytes gives 1.5 MB, which shows as
								// 2.
								long bytesDone = syncPump.getBytesDone();
								long now = SystemClock.elapsedRealtime();
								if (speedCheckedAt > 0 && now > speedCheckedAt) {
									CommService.currentSpeed = (int) ((bytesDone - speedBytesDone) * 1000 / 1024 / (now - speedCheckedAt));
								}
								speedCheckedAt = now;
								speedBytesDone = bytesDone;
								int megaDone = Math.round(((float) bytesDone) / (1024.0F * 1024.0F));
								int megaTotal = Math.round(((float)syncPump.total) / (1024.0F * 1024.0F));
								String infoline = "via " + netType + ", " + megaDone + "/" + megaTotal + "MB, current speed: " + CommService.currentSpeed + "KB/s";
								status = netStatus + " " + infoline; 
							} else {
								status = syncPump.status;
							}
							/*
							 * Job control 
							 */
							if (!syncPump.running) {
								if (syncPump.errorMessage != null) {
									lastError = "File download failed with: " + syncPump.errorMessage;
									Log.e(LOG_TAG, lastError);
									sendStatus(phase, lastError);
									/* Register abort to exit the main loop */
									running.set(false);
									delay = TIMEOUT_SLEEP_LONG;
									// This break leaves the switch, not a loop.
									break;
								} else {
									if (syncPump.finished) {
										status = "Downloads completed: " + Math.round(((float)syncPump.getBytesDone()) / (1024.0F * 1024.0F)) + "/" + Math.round(((float)syncPump.total) / (1024.0F * 1024.0F)) + "MB";
									}
									Log.i(LOG_TAG, status);
									sendProgress(phase, status);
									commService.broadcastSystemDownloadStatus();
									// The pump threads are joined before leaving the phase, so
									// they do not outlive the download step.
									stopSyncThreads();
									phase++;
									delay = TIMEOUT_SLEEP_SHORT;
									break;
								}
							} else {
								Log.i(LOG_TAG, status);
								sendProgress(phase, status);
								delay = TIMEOUT_SLEEP_LONG;
							}

						}
					} else {
						/*
						 * Immediately switch to next phase to avoid waits
						 */
						status = "No downloads are required";
						Log.i(LOG_TAG, status);
						sendProgress(phase, status);
						commService.broadcastSystemDownloadStatus();
						phase++;
					}
				} else {
					phase++;
				}
				break;
			}
			/*
			 * Rename the destination directory if requested
			 * NOTE: For now it's NOT reentrant !!!
			 */
			case PHASE_DIR_RENAME: {
				if (renameDest) {
					File from = new File(destDir);
					File to = new File(from.getParent() + File.separator + renameTo);
					if (renameTo != null) {
						try {
							PacketCodec.renameFile(from, to);
						} catch (IOException ex) {
							lastError = "Destination directory rename failed with: " + ex.getMessage();
							Log.e(LOG_TAG, lastError);
							sendStatus(phase, lastError);
							/* Register abort to exit the main loop */
							running.set(false);
							break;
						}
					}
					// Later phases and getFullPath use destDir, so the license check and
					// writeLicense follow the renamed directory.
					destDir = to.getAbsolutePath();
					phase++;
				} else {
					phase++;
				}
				break;
			}
			/*
			 * Wait for the Sygic license file to appear
			 */
			case PHASE_WAIT_FOR_LICENSE: {
				if (waitForLicense) {
					status = "Waiting for server to send us license";
					commService.broadcastSystemDownloadStatus();
					/*
				 	 * Count the waiting loops, wrapping at MAX_LICENSE_WAIT_LOOPS
				 	 */
					licenseWaitCount++;
					// Must match the path used by writeLicense.
					File license = new File(destDir + File.separator + "Maps" + File.separator + "content.lic");
					if (license.exists()) {
						/*
						 * Send this only when something happens
						 */
						status = "Sygic license found, proceeding to next phase";
						sendProgress(phase, status);
						commService.broadcastSystemDownloadStatus();
						// Jumps over the unused values 8 and 9.
						phase = PHASE_WAIT_FOR_INSTALL;
					} else {
						if (licenseWaitCount == MAX_LICENSE_WAIT_LOOPS) {
							licenseWaitCount = 0;
						}
					}
					delay = TIMEOUT_SLEEP_LONG;
				} else {
					phase = PHASE_WAIT_FOR_INSTALL;
				}
				break;
			}
			/*
			 * Wait until the target package is installed
			 */
			case PHASE_WAIT_FOR_INSTALL: {
				if (waitForInstall) {
					status = "Waiting for target package install";
					commService.broadcastSystemDownloadStatus();
					if (commService.isPackageInstalled(installPackage)) {
						status = "Target package installed, operations complete";
						sendProgress(phase, status);
						phase++;
						delay = TIMEOUT_SLEEP_SHORT;
					} else {
						// No limit: polls every 2 s until the package appears or stop() is called.
						delay = TIMEOUT_SLEEP_LONG;
					}
				} else {
					phase++;
				}
				break;
			}
			/*
			 * End master phase reports completion
			 */
			case PHASE_END: {
				status = "All FileSync operations complete";
				Log.i(LOG_TAG, status);
				sendMessage(status);
				/* Exit the main loop */
				running.set(false);
				break;
			}
			// Phase values without a case only loop at the current delay until running is cleared.
			default: {
				/* NOP */
				break;
			}
			}
		}
		/*
		 * Normal end at this point
		 */
		commService.buildDeviceInfo();
		commService.broadcastSystemDownloadStatus();
		// Only the scan thread is joined here; the download threads are stopped in PHASE_DOWNLOAD
		// or by stopSyncThreads.
		joinChecker();
		// Explicit cleanup
		commService.releaseWifiLock();
	}
	/*
	 * Writes the Sygic license blob
	 */
	public final boolean writeLicense(String license) {
		// Overwrites any existing file. FileWriter throws when the Maps directory is missing,
		// which returns false.
		File f = new File(destDir + File.separator + "Maps" + File.separator + "content.lic");
		try (FileWriter w = new FileWriter(f, false)) {
			w.write(license);
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	/*
	 * Cancel wrapper
	 */
	public void stop() {
		/* Set cancel flag */
		running.set(false);
		/* Stop parallel threads */
		if (existingFileChecker != null && checkerThread != null) {
			// The scan thread is interrupted first, so the join below can return before its 2 s
			// limit.
			checkerThread.interrupt();
		}
		joinChecker();
	}
	/*
	 * Protected join wrapper to handle exceptions properly
	 */
	public void joinChecker() {
		if (existingFileChecker != null) {
			if (checkerThread != null) {
				try {
					// Waits at most 2000 ms. The references are cleared even if the thread is
					// still alive.
					checkerThread.join(TIMEOUT_SLEEP_SHORT * 20);
				} catch (InterruptedException ex) {
					// NOP
				}
			}
			existingFileChecker = null;
			checkerThread = null;
		}
	}
	public void stopSyncThreads() {
		/* Stop parallel handler and pump threads */
		if (connHandler != null) {
			// The handler is stopped and joined before the pump.
			connHandler.stop();
			if (connHandlerThread != null) {
				try {
					connHandlerThread.join(TIMEOUT_SLEEP_SHORT * 20);
				} catch (InterruptedException ex) {
					// NOP
				}
			}
			connHandler = null;
			connHandlerThread = null;
		}
		if (syncPump != null) {
			syncPump.stop();
			if (pumpThread != null) {
				try {
					pumpThread.join(TIMEOUT_SLEEP_SHORT * 20);
				} catch (InterruptedException ex) {
					// NOP
				}
			}
			syncPump = null;
			connHandlerThread = null;
		}
	}
}
