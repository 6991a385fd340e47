/*
 * Checks the storage clean-up service: reports are inserted with a back-dated server time so they
 * look old, one of them gets a photo attribute and an upload row, and the service's handler is run
 * directly at points set by the shadow clock. The test counts synced reports after each run. The
 * server time, the report database and the shadow clock are shared across the steps, so their
 * order matters.
 */
package msc.loctracker.fieldservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import msc.loctracker.fieldservice.android.utils.database.AttributeDao;
import msc.loctracker.fieldservice.android.utils.database.FieldReportDao;
import msc.loctracker.fieldservice.android.utils.database.UploadItemDao;
import msc.loctracker.fieldservice.upload.UploadItem;
import msc.loctracker.fieldservice.upload.UploadState;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.ItemGroup;
import msc.loctracker.json.JsonMapper;
import msc.loctracker.model.Report;
import msc.loctracker.model.ReportSource;
import msc.loctracker.model.ReportStatus;
import msc.loctracker.model.ReportType;

/** The storage clean-up the app starts after each saved report. */
@RunWith(RobolectricTestRunner.class)
public class StorageCleanUpTest {

    private static List<Long> insert(int count, ReportStatus status, long hoursAgo) {
        // Back-dates the server time so the new reports are stamped as hoursAgo old, and restores
        // it afterwards so later code sees the present.
        ApplicationContextHandler.setServerTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo));
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ids.add(FieldReportDao.insert(new Report(0, ReportType.JOB_COMPLETE, null, null, new JSONObject(), status,
                    null, null, 0, 0, ReportSource.ANDROID_TABLET, null, null, null, null, null, "u" + i)));
        }
        ApplicationContextHandler.setServerTime(System.currentTimeMillis());
        return ids;
    }

    private static void cleanUp() {
        // Calls the handler on the test thread, so each run finishes before the next assertion.
        Robolectric.buildIntentService(StorageCleanUpService.class).create().get().onHandleIntent(new Intent());
    }

    /**
     * At most hourly, at most 20 expired (72 h) synced reports go per run and at least 50 synced
     * stay; young and unsent reports stay; a deleted report takes its uploaded file, upload row and
     * attributes with it.
     */
    @Test
    public void keepsFiftySyncedAndDeletesAtMostTwentyExpiredPerHour() throws Exception {
        // Removes leftover synced reports so the counts below come from these inserts alone.
        for (Report leftover : FieldReportDao.findSynced(null)) {
            FieldReportDao.deleteById(leftover.getId());
        }
        // There are 3 young and 82 old synced reports, 85 in all, plus 3 unsent ones that
        // findSynced does not count.
        List<Long> young = insert(3, ReportStatus.COMPLETE, 1);
        List<Long> old = insert(82, ReportStatus.COMPLETE, 73);
        List<Long> unsent = insert(3, ReportStatus.OUT_OF_SYNCH, 73);

        File photo = File.createTempFile("photo", ".jpg");
        ItemGroup<Attribute> group = JsonMapper.jsonToItemGroup((JSONObject) JSONValue.parse(
                "{\"al\":[{\"st\":0,\"tg\":\"photo\",\"tp\":4,\"dt\":\"a.jpg\",\"p1\":{\"md_fid\":\"F1\",\"md_ftid\":\"F2\"}}]}"));
        group.setSourceType(msc.loctracker.json.ReportType.APP_FIELD_REPORT);
        group.setSourceId(old.get(0));
        // Links the photo attribute, whose file id is F1, to the first old report; the upload row
        // below points F1 at the temp file.
        group.getItems().get(0).setMetaDataId(AttributeDao.insertMeta(group));
        assertTrue(AttributeDao.insertAttributeValues(group.getItems()));
        UploadItemDao.insertUpload(new UploadItem(0, "F1", "a.jpg", photo.getPath(), UploadState.NEW, new Date(), new Date()));

        // The first run inside the hour deletes nothing, so all 85 remain.
        cleanUp(); // within the first hour after boot
        assertEquals(85, FieldReportDao.findSynced(null).size());

        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        cleanUp();
        // Twenty expired reports go: 85 - 20 = 65.
        assertEquals(65, FieldReportDao.findSynced(null).size());
        assertNull(FieldReportDao.findById(old.get(0)));
        assertFalse(photo.exists());
        assertNull(UploadItemDao.findUploadBySourceId("F1"));
        assertTrue(AttributeDao.getMetasBySource(old.get(0), msc.loctracker.json.ReportType.APP_FIELD_REPORT).isEmpty());

        // A run less than an hour after the last one changes nothing.
        cleanUp(); // less than an hour later
        assertEquals(65, FieldReportDao.findSynced(null).size());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        cleanUp();
        // Up to 20 could go, but only 15 more can while 50 must stay: 65 - 15 = 50.
        assertEquals(50, FieldReportDao.findSynced(null).size());
        // The 50 that remain include all three young reports, and the unsent ones are never
        // removed.
        for (long id : young) assertNotNull(FieldReportDao.findById(id));
        for (long id : unsent) assertNotNull(FieldReportDao.findById(id));
    }
}
