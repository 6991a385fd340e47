/*
 * Assembles a VersionedSections of attribute groups through chained calls and checks tag
 * uniqueness when built. addGroup opens a group and makes it current, and addAttribute appends to
 * that current group. addGroup must therefore be called first, or addAttribute throws
 * NullPointerException. build walks every group and attribute in insertion order and rejects any
 * tag seen twice. fromAttachments uses the builder to turn a list of files into one "attachment"
 * group, with each file's metadata in the system params of its attribute.
 */
package msc.loctracker.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeType;
import msc.loctracker.json.ItemGroup;
import msc.loctracker.json.VersionedSections;

public class EntityBuilder {
	/**
	 * Stays null until the first addGroup.
	 */
	private ItemGroup<Attribute> currentGroup = null;
	private Attribute currentAttribute = null;
	private VersionedSections<Attribute> groups;

	public EntityBuilder() {
		groups = new VersionedSections<Attribute>();
	}

	/**
	 * The tag must be non-null and at most 20 characters, so a 21-character tag throws. The group
	 * joins the result at once, which means duplicate tags surface only in build. currentAttribute
	 * is cleared so getCurrentAttribute returns null until the next addAttribute.
	 */
	public EntityBuilder addGroup(String tag, String label, String description) {
		if (tag == null) {
			throw new IllegalArgumentException("entity tag is required");
		}
		if (tag.length() > 20) {
			throw new IllegalArgumentException("tag length cannot exceed 20 characters: " + tag);
		}
		currentGroup = new ItemGroup<>();
		currentGroup.setTag(tag);
		currentGroup.setItems(new ArrayList<>());
		currentGroup.setLabel(label);
		currentGroup.setDescription(description);
		currentAttribute = null;

		groups.getGroups().add(currentGroup);
		return this;
	}

	/**
	 * The tag rule matches addGroup's, type is required, and data may be null. The attribute is
	 * added to whichever group was opened last.
	 */
	public EntityBuilder addAttribute(String tag, String label, String description, AttributeType type, Object data) {
		if (tag == null) {
			throw new IllegalArgumentException("attribute tag is required");
		}
		if (tag.length() > 20) {
			throw new IllegalArgumentException("tag length cannot exceed 20 characters: " + tag);
		}
		if (type == null) {
			throw new IllegalArgumentException("attribute data type is required");
		}

		currentAttribute = new Attribute();
		currentAttribute.setType(type);
		currentAttribute.setData(data);
		currentAttribute.setTag(tag);
		currentAttribute.setLabel(label);
		currentAttribute.setDescription(description);

		currentGroup.getItems().add(currentAttribute);
		return this;
	}

	/**
	 * One set holds both group and attribute tags, so a group "a" and an attribute "a" in any
	 * group clash. The builder's own sections object is returned, not a copy.
	 */
	public VersionedSections<Attribute> build() {
		Set<String> tags = new HashSet<String>();
		for (ItemGroup<Attribute> group : groups.getGroups()) {
			if (tags.contains(group.getTag())) {
				throw new IllegalArgumentException("duplicated tag " + group.getTag());
			}
			tags.add(group.getTag());
			for (Attribute a : group.getItems()) {
				if (tags.contains(a.getTag())) {
					throw new IllegalArgumentException("duplicated tag " + a.getTag());
				}
				tags.add(a.getTag());
			}
		}
		return groups;
	}

	/**
	 * Attribute tags are "attachment_" plus the list index, e.g. "attachment_0" and
	 * "attachment_1", so they never repeat or match the group tag. An empty list yields one empty
	 * group, and a null list throws NullPointerException.
	 */
	public static VersionedSections<Attribute> fromAttachments(List<Attachment> attachments) {
		EntityBuilder eb = new EntityBuilder();
		eb.addGroup("attachment", null, null);
		for (int i = 0; i < attachments.size(); i++) {
			Attachment a = attachments.get(i);
			if (a.isImage()) {
				eb.addAttribute("attachment_" + i, null, null, AttributeType.IMAGE,
						attachments.get(i).content);
			} else {
				eb.addAttribute("attachment_" + i, null, null, AttributeType.FILE, attachments.get(i).content);
			}
			// Every attachment gets md5, mime type, file id, size and name, and images also get a
			// type id and thumbnail size.
			eb.getCurrentAttribute().getSystemParams().put("md_file_md5", a.md5);
			eb.getCurrentAttribute().getSystemParams().put("md_file_mime", a.mimeType);
			eb.getCurrentAttribute().getSystemParams().put("md_fid", a.fileId);
			eb.getCurrentAttribute().getSystemParams().put("md_is", a.size);
			eb.getCurrentAttribute().getSystemParams().put("md_file_name", a.fileName);
			if (a.isImage()) {
				eb.getCurrentAttribute().getSystemParams().put("md_ftid", a.fileTypeId);
				eb.getCurrentAttribute().getSystemParams().put("md_its", a.thumbnailSize);
				// Width and height default to -1 and are stored only when positive, so unknown
				// dimensions are left out.
				if (a.width > 0) {
					eb.getCurrentAttribute().getSystemParams().put("md_iw", a.width);
				}
				if (a.height > 0) {
					eb.getCurrentAttribute().getSystemParams().put("md_ih", a.height);
				}
			}
		}
		return eb.build();
	}

	public Attribute getCurrentAttribute() {
		return currentAttribute;
	}

	public static class Attachment {
		public String content;
		public String fileName;
		public String fileId;
		public String fileTypeId;
		public int size;
		public int thumbnailSize;
		public String md5;
		public String mimeType;
		public int width = -1;
		public int height = -1;

		/**
		 * The MIME type decides the kind, e.g. "image/png" is an image, while "application/pdf" or
		 * null is not.
		 */
		public boolean isImage() {
			return mimeType != null && mimeType.startsWith("image");
		}
	}
}
