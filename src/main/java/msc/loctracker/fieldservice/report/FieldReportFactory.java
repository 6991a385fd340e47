/*
 * Assembles a FullReport from a stored Report and the attribute data filed under it.
 * loadReportById looks the report up by id and hands it to buildReport. buildReport fetches the
 * report's metas with source type APP_FIELD_REPORT and loads all their attributes in one call
 * keyed by meta id. It then wraps each meta and its attributes in an ItemGroup, keeping meta
 * order. Both methods return null when the report is missing or has no metas.
 */
package msc.loctracker.fieldservice.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import msc.loctracker.model.FullReport;
import msc.loctracker.model.Report;
import msc.loctracker.fieldservice.android.utils.database.AttributeDao;
import msc.loctracker.fieldservice.android.utils.database.FieldReportDao;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.ItemBase;
import msc.loctracker.json.ItemGroup;
import msc.loctracker.json.ReportType;
import msc.loctracker.json.VersionedSections;

public class FieldReportFactory {
    private static final String TAG = "msc.loctracker.fieldservice.b.b";

    public static FullReport loadReportById(long reportId) {
        Report report = FieldReportDao.findById(reportId);
        if (report == null) return null;
        return buildReport(report);
    }

    public static FullReport buildReport(Report report) {
        List<ItemBase> reportMetas = AttributeDao.getMetasBySource(report.getId(), ReportType.APP_FIELD_REPORT);
        // A report without metas yields null rather than a FullReport with no groups, so callers
        // must handle null from both methods.
        if (reportMetas.isEmpty()) {
            return null;
        }
        List<Long> metasIds = new ArrayList<>();
        for (ItemBase meta : reportMetas) {
            metasIds.add(meta.getId());
        }
        // One lookup for all meta ids instead of one per meta; the map is keyed by meta id.
        Map<Long, ArrayList<Attribute>> attributes = AttributeDao.getAttributesByMetaIds(metasIds);
        List<ItemGroup> groups = new ArrayList<>();
        for (ItemBase meta : reportMetas) {
            List<Attribute> metaAttributes = attributes.get(meta.getId());
            // Metas with no attributes in the map still get a group, with an empty list, so group
            // count always equals meta count.
            if (metaAttributes == null) {
                metaAttributes = new ArrayList<Attribute>();
            }
            ItemGroup group = new ItemGroup(meta, metaAttributes);
            groups.add(group);
        }
        VersionedSections sections = new VersionedSections();
        sections.setGroups(groups);
        return new FullReport(report, sections);
    }
}
