/*
 * Describes a report form definition: its type, version, extended attribute sections, optional
 * dictionary, UI controllers and result params, plus two display flags. toJson writes it as
 * short-keyed JSON, and fromJson(String) parses text and hands the object to fromJson(JSONObject),
 * which rebuilds it. The two flags are not constructor arguments, so fromJson sets them through
 * setters after construction. Once built, the definition checks submitted form attributes, either
 * through ItemMetaUtils or with its own tag-and-type comparison, and looks up attributes by tag.
 */
package msc.loctracker.model;

import java.util.HashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeEx;
import msc.loctracker.json.AttributesUiController;
import msc.loctracker.json.ItemGroup;
import msc.loctracker.json.ItemMetaUtils;
import msc.loctracker.json.JsonMapper;
import msc.loctracker.json.JsonParams;
import msc.loctracker.json.LocalizedText;
import msc.loctracker.json.VersionedSections;

public class Submission {
	private ReportType type;
	private String version;
	private VersionedSections<AttributeEx> attributes;
	private LocalizedText dictionary;
	private List<AttributesUiController> uiComponents;
	private JsonParams result;
	private boolean forceRefresh;
	private boolean editDisabled;

	public Submission(ReportType type, String version, VersionedSections<AttributeEx> attributes,
			LocalizedText dictionary, List<AttributesUiController> uiComponents,JsonParams result) {
		super();
		this.type = type;
		this.version = version;
		this.attributes = attributes;
		this.dictionary = dictionary;
		this.uiComponents = uiComponents;
		this.result = result;
	}

	/**
	 * The type is read without a null check, so a null type throws NullPointerException. The flags
	 * are always written, while dictionary, UI controllers and result appear only when present and
	 * non-empty.
	 */
	public JSONObject toJson() {
		JSONObject root = new JSONObject();
		root.put("ve", getVersion());
		root.put("tp", getType().code);
		root.put("ag", JsonMapper.extendedSectionsToJson(attributes));
		root.put("rwd", forceRefresh);
		root.put("ede", editDisabled);
		if (dictionary != null) {
			root.put("dc", JsonMapper.localizedTextToJson(dictionary));
		}
		if (uiComponents != null && !uiComponents.isEmpty()) {
			root.put("UIc", JsonMapper.attributesToJson(uiComponents));
		}
		if (result != null && !result.isEmpty()) {
			root.put("rs", result.getParams());
		}
		return root;
	}

	/**
	 * Malformed text throws ParseException. Valid JSON that is not an object throws
	 * ClassCastException.
	 */
	public static Submission fromJson(String submissionJson) throws ParseException {
		return fromJson((JSONObject) JSONValue.parseWithException(submissionJson));
	}

	/**
	 * A missing "tp" throws NullPointerException when unboxed, and an unknown code throws
	 * MissingResourceException. "ag" must decode to at least one group or a
	 * MissingResourceException is thrown.
	 */
	public static Submission fromJson(JSONObject root) {
		String version = (String) root.get("ve");
		ReportType type = ReportType.fromCode(((Long) root.get("tp")).intValue());
		if (type == null) {
			throw new MissingResourceException("unknown type", ReportType.class.getName(), "tp");
		}
		VersionedSections<AttributeEx> attributes = JsonMapper.jsonToExtendedSections((JSONObject) root.get("ag"));
		if (attributes == null || attributes.getGroups().isEmpty()) {
			throw new MissingResourceException("missing attribs", VersionedSections.class.getName(), "ag");
		}

		JSONObject dictionaryJson = (JSONObject) root.get("dc");
		LocalizedText dictionary = dictionaryJson != null ? JsonMapper.jsonToLocalizedText(dictionaryJson) : null;
		// A "UIc" value that is not an array is ignored and leaves the controllers null.
		Object uiComponentsJson = root.get("UIc");
		List<AttributesUiController> uiComponents = uiComponentsJson != null && uiComponentsJson instanceof JSONArray
				? JsonMapper.jsonToAttributes((JSONArray) uiComponentsJson) : null;

		// A non-object "rs" throws ClassCastException at the cast, while a missing one gives a
		// null result.
		JSONObject resultJson = (JSONObject) root.get("rs");
		JsonParams result = resultJson != null && resultJson instanceof JSONObject ? new JsonParams(resultJson) : null;

		Submission rs = new Submission(type, version, attributes, dictionary, uiComponents,result);
		// The flags are taken only when the values are Booleans. Any other value or a missing key
		// leaves them false.
		Object ede = root.get("ede");
		if (ede != null && ede instanceof Boolean) {
			rs.setEditDisabled((Boolean) ede);
		}
		Object rwd = root.get("rwd");
		if (rwd != null && rwd instanceof Boolean) {
			rs.setForceRefresh((Boolean) rwd);
		}
		return rs;
	}

	/**
	 * The whole check is delegated to ItemMetaUtils.sectionsMatch, with this definition's sections
	 * as the second argument.
	 */
	public boolean validateAttributes(VersionedSections<Attribute> formAttribs) {
		return ItemMetaUtils.sectionsMatch(formAttribs, attributes, true);
	}
	/**
	 * Each visible, non-empty form attribute must carry a tag naming a definition attribute of the
	 * same type, e.g. a form "a" of IMAGE against a definition "a" of FILE gives false. Definition
	 * attributes absent from the form are not checked, and a form with nothing visible gives true.
	 */
	public boolean attributesMatch(VersionedSections<Attribute> formAttribs) {
		for (Attribute f : formAttribs.getAllItems()) {
			if (f.isHidden() || f.isEmpty()) continue; 
			if (f.getTag() != null) {
				AttributeEx at = attributes.findItem(f.getTag());
				if (at != null) {
					if (at.getType() != f.getType())
						return false;
				} else
					return false;
			} else
				return false;
		}
		return true;
	}

	/**
	 * Merges the header image tags of every group into one set, so a tag used by two groups
	 * appears once.
	 */
	public Set<String> collectTags() {
		Set<String> tags = new HashSet<String>();
		for (ItemGroup<AttributeEx> g : attributes.getGroups()) {
			tags.addAll(g.getHeaderImages());
		}
		return tags;
	}

	public VersionedSections<AttributeEx> getAttributes() {
		return attributes;
	}

	public ReportType getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	public LocalizedText getDictionary() {
		return dictionary;
	}

	public List<AttributesUiController> getUiComponents() {
		return uiComponents;
	}

	/**
	 * Returns null when no sections are set. Only the constructor allows that, because fromJson
	 * rejects missing sections.
	 */
	public AttributeEx findAttribute(String tag) {
		return attributes != null ? attributes.findItem(tag) : null;
	}

	public boolean isForceRefresh() {
		return forceRefresh;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	public void setEditDisabled(boolean editDisabled) {
		this.editDisabled = editDisabled;
	}

	public JsonParams getResult() {
		return result;
	}
}
