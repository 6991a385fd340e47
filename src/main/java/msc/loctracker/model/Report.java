/*
 * Holds one field report: ids linking it to a job and a trip, its type, source and status,
 * free-form JSON params, timestamps and optional config ids. Instances come either from the long
 * constructor or from another Report through the copy constructor, which FullReport uses to add
 * attachments. After construction only id, name, description, status and the two config ids can
 * change, through their setters.
 */
package msc.loctracker.model;

import java.util.Date;

import org.json.simple.JSONObject;

public class Report {
	private long id;
	private long jobId;
	private long subJobId;
	private String uuid;
	private ReportType type;
	private ReportSource source;
	private String name;
	private String description;
	private JSONObject params;
	private ReportStatus status;
	private Date updated;
	private Date created;
	private Date completedDate;
	private String tag;
	/**
	 * The boxed ids below are null when absent. The primitive ids above have no absent state, and
	 * ReportJson uses -1 for subJobId.
	 */
	private Long tripSyncId;
	private Long tripTaskSyncId;
	private Long extraId;
	private Long extraIdC;
	private Long fieldReportConfigId;
	private Long fieldReportCustomConfigId;

	private boolean flagged;

	/**
	 * extraIdC, fieldReportConfigId, fieldReportCustomConfigId and flagged are not parameters
	 * here, so they start null or false. Set the config ids through their setters.
	 */
	public Report(long id, ReportType type, String name, String description, JSONObject params, ReportStatus status,
			Date updated, Date created, long jobId, long subJobId, ReportSource source, Date completedDate, String tag,
			Long tripSyncId, Long tripTaskSyncId, Long extraId, String uuid) {
		super();
		this.id = id;
		this.jobId = jobId;
		this.subJobId = subJobId;
		this.type = type;
		this.source = source;
		this.name = name;
		this.description = description;
		this.params = params;
		this.status = status;
		this.updated = updated;
		this.created = created;
		this.completedDate = completedDate;
		this.tag = tag;
		this.tripSyncId = tripSyncId;
		this.tripTaskSyncId = tripTaskSyncId;
		this.extraId = extraId;
		this.uuid = uuid;
	}

	/**
	 * The copy is shallow: params and the Date objects are shared with the source, so editing one
	 * report's params shows in the other. This constructor also carries over extraIdC, the config
	 * ids and flagged, which the long constructor cannot set.
	 */
	public Report(Report r) {
		this.id = r.id;
		this.jobId = r.jobId;
		this.subJobId = r.subJobId;
		this.uuid = r.uuid;
		this.type = r.type;
		this.source = r.source;
		this.name = r.name;
		this.description = r.description;
		this.params = r.params;
		this.status = r.status;
		this.updated = r.updated;
		this.created = r.created;
		this.completedDate = r.completedDate;
		this.tag = r.tag;
		this.tripSyncId = r.tripSyncId;
		this.tripTaskSyncId = r.tripTaskSyncId;
		this.extraId = r.extraId;
		this.extraIdC = r.extraIdC;
		this.fieldReportConfigId = r.fieldReportConfigId;
		this.fieldReportCustomConfigId = r.fieldReportCustomConfigId;
		this.flagged = r.flagged;
		this.uuid = r.uuid;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ReportType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the report's own JSONObject, so changes made through it alter this report.
	 */
	public JSONObject getParams() {
		return params;
	}

	public ReportStatus getStatus() {
		return status;
	}

	public void setStatus(ReportStatus status) {
		this.status = status;
	}

	public Date getUpdated() {
		return updated;
	}

	public Date getCreated() {
		return created;
	}

	public long getJobId() {
		return jobId;
	}

	public ReportSource getSource() {
		return source;
	}

	public Date getCompletedDate() {
		return completedDate;
	}

	public Long getTripSyncId() {
		return tripSyncId;
	}

	public Long getTripTaskSyncId() {
		return tripTaskSyncId;
	}

	public Long getFieldReportConfigId() {
		return fieldReportConfigId;
	}

	public void setFieldReportConfigId(Long fieldReportConfigId) {
		this.fieldReportConfigId = fieldReportConfigId;
	}

	public Long getFieldReportCustomConfigId() {
		return fieldReportCustomConfigId;
	}

	public void setFieldReportCustomConfigId(Long fieldReportCustomConfigId) {
		this.fieldReportCustomConfigId = fieldReportCustomConfigId;
	}

	public String getUuid() {
		return uuid;
	}

}
