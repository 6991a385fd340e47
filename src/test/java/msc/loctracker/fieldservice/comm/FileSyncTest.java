package msc.loctracker.fieldservice.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStub;
import msc.loctracker.fieldservice.android.AppRun;

@RunWith(RobolectricTestRunner.class)
public class FileSyncTest {

    /**
     * A file-sync job lists the device's files by CRC, deletes what the job does not
     * want, keeps what matches, downloads the rest from the file server (a second back-end
     * stand-in: it speaks the file-sync protocol too, one connection at a time) and renames the
     * destination into place.
     */
    @Test
    public void fileSyncJobUpdatesTheMapsFolderFromTheFileServer() throws Exception {
        try (AppRun run = new AppRun("{}");
             BackendStub fileServer = new BackendStub(0, new File(run.files, "data.json"), run.files)) {
            byte[] map = new byte[5000];
            new Random(1).nextBytes(map);
            new File(run.files, "maps").mkdirs();
            Files.write(new File(run.files, "maps/new.map").toPath(), map);
            File device = Files.createTempDirectory("device").toFile();
            File staging = new File(device, "maps.new");
            new File(staging, "old").mkdirs();
            Files.write(new File(staging, "keep.dat").toPath(), "keep".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(staging, "old/old.dat").toPath(), "old".getBytes(StandardCharsets.UTF_8));

            JSONObject job = new JSONObject();
            job.put("tempDirPath", new File(device, "tmp").getPath());
            job.put("destinationPath", staging.getPath());
            for (String phase : new String[]{"runFileOpsPhase", "runDownloadsPhase", "runRenameDestinationPhase", "allowMobile"}) {
                job.put(phase, true);
            }
            job.put("destinationRenameTarget", "maps");
            job.put("wifiHost", "127.0.0.1");
            job.put("mobileHost", "127.0.0.1");
            job.put("wifiPort", fileServer.getPort());
            job.put("mobilePort", fileServer.getPort());
            job.put("jobId", 77);
            job.put("reportItems", Arrays.asList("/keep.dat;4;" + crc(new File(staging, "keep.dat")),
                    "/maps/new.map;5000;" + crc(new File(run.files, "maps/new.map"))));

            run.until(() -> run.app.isCommConnected());
            // the server hands the job over the link
            run.backend.send(24, job.toJSONString());
            run.until(() -> run.comm.getFileSyncManager() != null);
            FileSyncWorker worker = run.comm.getFileSyncManager();
            run.until(() -> !worker.running.get());

            assertNull(worker.lastError);
            assertEquals(11, worker.phase);
            File maps = new File(device, "maps");
            assertFalse(staging.exists());
            assertArrayEquals(map, Files.readAllBytes(new File(maps, "maps/new.map").toPath()));
            assertTrue(new File(maps, "keep.dat").exists());
            assertFalse(new File(maps, "old").exists());
            assertEquals(Arrays.asList("download /maps/new.map"),
                    fileServer.requests.stream().filter(r -> r.startsWith("download")).collect(Collectors.toList()));
        }
    }

    /**
     * The plan from the job's wanted list and the device's listing: same name, size and CRC is
     * kept, a changed file is deleted and downloaded again, a wanted folder is created, and a
     * name that leads out of the destination is dropped.
     */
    @Test
    public void fileListPlanRules() throws Exception {
        ArrayList<String> wanted = new ArrayList<>(Arrays.asList("/a.dat;3;1a", "/b.dat;5;2b", "/dir;0;ffffffff", "/../x.dat;1;3c"));
        ArrayList<String> existing = new ArrayList<>(Arrays.asList("/a.dat;3;1a", "/b.dat;5;99", "/old;0;ffffffff"));
        List<String> plan = FileSyncUtils.buildFileEntries(Files.createTempDirectory("maps").toString(), wanted, existing).stream()
                .map(e -> e.path + " " + e.action + (e.isDirectory ? " dir" : "")).collect(Collectors.toList());
        assertEquals(Arrays.asList("/a.dat RETAIN", "/b.dat DEL", "/old DEL dir", "/b.dat DOWNLOAD", "/dir CREATE dir"), plan);

        // deleting the last file keeps the destination folder
        File root = Files.createTempDirectory("maps").toFile();
        new File(root, "x.dat").createNewFile();
        assertNull(FileSyncUtils.deleteMarkedFiles(root.getPath(),
                FileSyncUtils.buildFileEntries(root.getPath(), new ArrayList<>(), new ArrayList<>(Arrays.asList("/x.dat;1;1")))));
        assertTrue(root.isDirectory());
    }

    private static String crc(File file) throws Exception {
        return Long.toHexString(FileSyncUtils.computeCrc32(file));
    }
}
