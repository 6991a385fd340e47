/*
 * Converts FullReport objects to and from json-simple objects with short keys, one object per
 * report and arrays for lists. toJson writes every key, using null for absent values, epoch
 * milliseconds for dates and numeric codes for enums. fromJson reads the same keys, rebuilds a
 * Report and wraps it with its attachment sections, which JsonMapper converts in both directions.
 * fromJson throws when type, status, source or attachments are missing or unknown, so a report
 * written with any of these null does not read back.
 */
package msc.loctracker.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import msc.loctracker.json.Attribute;
import msc.loctracker.json.JsonMapper;
import msc.loctracker.json.VersionedSections;

public class ReportJson {
	/**
	 * exportFiles is only handed on to JsonMapper for each report's attachments.
	 */
	public static JSONArray toJsonArray(List<FullReport> items, boolean exportFiles) {
		JSONArray list = new JSONArray();
		for (FullReport r : items) {
			list.add(toJson(r, exportFiles));
		}
		return list;
	}

	public static JSONObject toJson(FullReport i, boolean exportFiles) {
		JSONObject rs = new JSONObject();
		rs.put("ri", i.getId());
		rs.put("rj1", i.getTripSyncId());
		rs.put("rj2", i.getTripTaskSyncId());
		rs.put("rj", i.getJobId());
		rs.put("rp", i.getParams());
		// Dates become milliseconds since the epoch, e.g. one second after the epoch is written as
		// 1000.
		rs.put("rc", i.getCreated() != null ? i.getCreated().getTime() : null);
		rs.put("ru", i.getUpdated() != null ? i.getUpdated().getTime() : null);
		rs.put("rd", i.getDescription());
		rs.put("rn", i.getName());
		rs.put("rs", i.getStatus() != null ? i.getStatus().code : null);
		rs.put("rt", i.getType() != null ? i.getType().code : null);
		rs.put("rr", i.getSource() != null ? i.getSource().code : null);
		rs.put("rct", i.getCompletedDate() != null ? i.getCompletedDate().getTime() : null);
		// Missing attachments are still written as an explicit "ra": null.
		if (i.getAttachments() != null) {
			rs.put("ra", JsonMapper.sectionsToJson(i.getAttachments(), exportFiles));
		} else {
			rs.put("ra", null);
		}
		rs.put("r_cnf_id", i.getFieldReportConfigId());
		rs.put("r_c_cnf_id", i.getFieldReportCustomConfigId());
		rs.put("r_uuid", i.getUuid());
		return rs;
	}

	/**
	 * Each element is cast to JSONObject, so any other element type throws ClassCastException.
	 */
	public static List<FullReport> fromJsonArray(JSONArray array) {
		List<FullReport> rs = new ArrayList<>();
		for (JSONObject o : (Iterable<JSONObject>) array) {
			rs.add(fromJson(o));
		}
		return rs;
	}

	/**
	 * "ri" and "rj" are unboxed to long, so a missing key throws NullPointerException and a
	 * non-integer value throws ClassCastException. Parsing with json-simple yields Long for
	 * integers.
	 */
	public static FullReport fromJson(JSONObject o) {
		long id = (long) o.get("ri");
		long jobId = (long) o.get("rj");
		Long jobIdA = null;
		// "rj1" and "rj2" are optional: a missing key or anything other than a Long gives null
		// instead of an error.
		Object jobIdADb = o.get("rj1");
		if (jobIdADb != null && jobIdADb  instanceof Long) {
			jobIdA = (Long) jobIdADb;
		}
		Long jobIdB = null;
		Object jobIdBDb = o.get("rj2");
		if (jobIdBDb != null && jobIdBDb  instanceof Long) {
			jobIdB = (Long) jobIdBDb;
		}
		ReportType type = null;
		// A missing or unknown type code ends in IllegalArgumentException, e.g. 11 matches no
		// ReportType. A non-Long value throws ClassCastException.
		Long typeCode = (Long) o.get("rt");
		if (typeCode != null) {
			type = ReportType.fromCode(typeCode.intValue());
		}
		if (type == null) {
			throw new IllegalArgumentException("Unknown field report type: " + typeCode);
		}
		String name = (String) o.get("rn");
		String description = (String) o.get("rd");
		JSONObject params = (JSONObject) o.get("rp");
		// Missing params become an empty object, so reports read here never hold null params.
		if (params == null) {
			params = new JSONObject();
		}
		ReportStatus status = null;
		Long statusCode = (Long) o.get("rs");
		if (statusCode != null) {
			status = ReportStatus.fromCode(statusCode.intValue());
		}
		if (status == null) {
			throw new IllegalArgumentException("Unknown field report status " + statusCode);
		}
		Long created = (Long) o.get("rc");
		Long updated = (Long) o.get("ru");
		Long completeDate = (Long) o.get("rct");
		VersionedSections<Attribute> attachments = null;
		// Attachments are required: a missing "ra" or one JsonMapper cannot turn into sections
		// throws.
		JSONObject attachmentsJson = (JSONObject) o.get("ra");
		if (attachmentsJson != null) {
			attachments = JsonMapper.jsonToSections(attachmentsJson);
		}
		if (attachments == null) {
			throw new IllegalArgumentException("Unknown field report attributes " + attachmentsJson);
		}
		ReportSource source = null;
		Long rsCode = (Long) o.get("rr");
		if (rsCode != null) {
			source = ReportSource.fromCode(rsCode.intValue());
		}
		if (source == null) {
			throw new IllegalArgumentException("Unknown field report source " + rsCode);
		}
		// Config ids accept any Number, e.g. an Integer 5 becomes 5L, unlike "rj1" and "rj2",
		// which must be Long.
		Long fieldReportConfigId = null;
		Object cnfIdDb = o.get("r_cnf_id");
		if (cnfIdDb != null && cnfIdDb instanceof Number) {
			fieldReportConfigId = ((Number) cnfIdDb).longValue();
		}
		Long fieldReportCustomConfigId = null;
		Object cConfIdDb = o.get("r_c_cnf_id");
		if (cConfIdDb != null && cConfIdDb instanceof Number) {
			fieldReportCustomConfigId = ((Number) cConfIdDb).longValue();
		}
		String uuid = null;
		Object uuidDb = o.get("r_uuid");
		if (uuidDb != null && uuidDb instanceof String) {
			uuid = (String) uuidDb;
		}

		// The JSON has no sub-job, tag or extraId keys, so these become -1, null and null. "rj1"
		// and "rj2" go into tripSyncId and tripTaskSyncId. The config ids are set afterwards
		// because the constructor has no parameters for them.
		Report r = new Report(id, type, name, description, params, status, updated != null ? new Date(updated) : null,
				created != null ? new Date(created) : null, jobId, -1, source,
				completeDate != null ? new Date(completeDate) : null, null, jobIdA, jobIdB, null, uuid);
		r.setFieldReportConfigId(fieldReportConfigId);
		r.setFieldReportCustomConfigId(fieldReportCustomConfigId);
		FullReport fr = new FullReport(r, attachments);
		return fr;
	}
}
