/*
 * Extends Report with the report's attachment sections. The base fields are copied through
 * Report's copy constructor, and the given sections object is kept as is.
 */
package msc.loctracker.model;

import msc.loctracker.json.Attribute;
import msc.loctracker.json.VersionedSections;

public class FullReport extends Report {
	private VersionedSections<Attribute> attachments;

	public FullReport(Report r, VersionedSections<Attribute> attachments) {
		super(r);
		this.attachments = attachments;
	}

	public VersionedSections<Attribute> getAttachments() {
		return attachments;
	}
}
