/*
 * Converts the attribute model to and from json-simple objects with short keys. Items map to
 * objects, and groups map to ItemBase fields plus an "al" item array. Sections map to a version
 * "v" with a group array "s", and the extended variants add style, validation and behavior param
 * objects. Readers fall back to defaults for missing keys, while the section and localized-text
 * readers turn any exception into a null result.
 */
package msc.loctracker.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonMapper {

	/**
	 * Optional fields are written only when present: a null tag or type, empty system params and
	 * false required or hidden flags are left out. Label and description are written only with
	 * withLabels, and data is stored as its string form.
	 */
	public static JSONObject toJsonItem(Attribute item, boolean withLabels) {
		JSONObject o = new JSONObject();
		o.put("si", item.getSynchId());
		if (item.getStatus() != null)
			o.put("st", item.getStatus().code);
		if (item.getTag() != null)
			o.put("tg", item.getTag());
		if (withLabels) {
			if (item.getLabel() != null)
				o.put("lb", item.getLabel());
			if (item.getDescription() != null)
				o.put("dc", item.getDescription());
		}
		if (item.getType() != null)
			o.put("tp", item.getType().code);
		if (item.getSystemParams() != null && !item.getSystemParams().isEmpty())
			o.put("p1", item.getSystemParams().getParams());
		if (item.getData() != null)
			o.put("dt", item.asString());
		if (item.isRequired())
			o.put("rq", item.isRequired());
		if (item.isHidden())
			o.put("hi", item.isHidden());
		return o;
	}

	/**
	 * Adds "p2", "p4" and "p3" for style, validation and behavior params, each only when non-null
	 * and non-empty; labels are always included.
	 */
	public static JSONObject extendedItemToJson(AttributeEx item) {
		JSONObject o = toJsonItem(item, true);
		if (item.getStyleParams() != null && !item.getStyleParams().isEmpty())
			o.put("p2", item.getStyleParams().getParams());
		if (item.getValidationParams() != null
				&& !item.getValidationParams().isEmpty())
			o.put("p4", item.getValidationParams().getParams());
		if (item.getBehaviorParams() != null
				&& !item.getBehaviorParams().isEmpty())
			o.put("p3", item.getBehaviorParams().getParams());
		return o;
	}

	@SuppressWarnings("unchecked")
	public static List<Attribute> jsonToItems(JSONArray array) {
		List<Attribute> items = new ArrayList<Attribute>();
		// Each element is cast to JSONObject, so a non-object element throws ClassCastException.
		for (Object o : array)
			items.add(jsonToItem((JSONObject) o));
		return items;
	}

	@SuppressWarnings("unchecked")
	public static List<AttributeEx> jsonToExtendedItems(JSONArray array) {
		List<AttributeEx> items = new ArrayList<AttributeEx>();
		for (Object o : array)
			items.add(jsonToExtendedItem((JSONObject) o));
		return items;
	}

	/**
	 * Missing keys fall back to defaults: -1 for the synch id and the status and type codes, and
	 * false for both flags. The fromCode and parse helpers decide what -1 or absent data becomes.
	 */
	public static Attribute jsonToItem(JSONObject o) {
		JsonParams json = new JsonParams(o);
		Attribute siv = new Attribute();
		siv.setSynchId(json.getLong("si", -1L));
		siv.setStatus(SyncStatus.fromCode(json.getInteger("st", -1)));
		siv.setTag(json.readString("tg"));
		siv.setLabel(json.readString("lb"));
		siv.setDescription(json.readString("dc"));
		siv.setType(AttributeType.fromCode(json.getInteger("tp", -1)));
		// The type must be set first because parseValue uses it to interpret the data string.
		siv.setData(Attribute.parseValue(json.readString("dt"), siv.getType()));
		siv.setSystemParams(new JsonParams(json.readParams("p1")));
		siv.setRequired(json.getBoolean("rq", false));
		siv.setHidden(json.getBoolean("hi", false));
		return siv;
	}

	public static AttributeEx jsonToExtendedItem(JSONObject o) {
		JsonParams json = new JsonParams(o);
		// Builds the base attribute first and wraps it in AttributeEx, then adds the three extra
		// param bags read from the same object.
		Attribute siv = jsonToItem(o);
		AttributeEx v = new AttributeEx(siv);
		v.setStyleParams(new JsonParams(json.readParams("p2")));
		v.setValidationParams(new JsonParams(json.readParams("p4")));
		v.setBehaviorParams(new JsonParams(json.readParams("p3")));
		return v;
	}

	public static ItemBase jsonToItemBase(JSONObject o) {
		JsonParams json = new JsonParams(o);
		ItemBase group = new ItemBase();
		// Missing "id" and "si" become -1. The description is read from "ds" here, while items use
		// "dc".
		group.setId(json.getLong("id", -1L));
		group.setSourceId(json.getLong("si", -1L));
		group.setSourceType(ReportType.fromCode(json.getInteger("sr",
				-1)));
		group.setTag(json.readString("tg"));
		group.setLabel(json.readString("lb"));
		group.setDescription(json.readString("ds"));
		group.setParams(new JsonParams(json.readParams("sp")));
		return group;
	}

	public static JSONObject itemBaseToJson(ItemBase item, boolean withLabels) {
		JSONObject o = new JSONObject();
		// The id and source id are always written; the other fields are written only when present.
		o.put("id", item.getId());
		o.put("si", item.getSourceId());
		if (item.getSourceType() != null)
			o.put("sr", item.getSourceType().code);
		if (item.getTag() != null)
			o.put("tg", item.getTag());

		if (withLabels) {
			if (item.getLabel() != null)
				o.put("lb", item.getLabel());
			if (item.getDescription() != null)
				o.put("ds", item.getDescription());
		}
		if (item.getParams() != null && !item.getParams().isEmpty())
			o.put("sp", item.getParams().getParams());
		return o;
	}

	public static ItemGroup<Attribute> jsonToItemGroup(JSONObject o) {
		ItemBase group = jsonToItemBase(o);
		List<Attribute> items = new ArrayList<Attribute>();
		// A missing or null "al" leaves the group with an empty item list, which matches the
		// writers that omit "al" for groups without items.
		if (o.containsKey("al")) {
			JSONArray array = (JSONArray) o.get("al");
			if (array != null)
				items = jsonToItems(array);
		}
		return new ItemGroup<Attribute>(group, items);
	}

	public static ItemGroup<AttributeEx> jsonToExtendedItemGroup(JSONObject o) {
		ItemBase group = jsonToItemBase(o);
		List<AttributeEx> items = new ArrayList<AttributeEx>();
		if (o.containsKey("al")) {
			JSONArray array = (JSONArray) o.get("al");
			if (array != null)
				items = jsonToExtendedItems(array);
		}
		return new ItemGroup<AttributeEx>(group, items);
	}

	public static JSONObject itemGroupToJson(ItemGroup<Attribute> group,
			boolean withLabels) {
		JSONObject o = itemBaseToJson(group, withLabels);
		JSONArray array = new JSONArray();
		for (Attribute item : group.getItems())
			array.add(toJsonItem(item, withLabels));
		// The array is left out when empty, and the readers turn its absence back into an empty
		// list.
		if (!array.isEmpty())
			o.put("al", array);
		return o;
	}

	public static JSONObject extendedItemGroupToJson(ItemGroup<AttributeEx> group) {
		JSONObject o = itemBaseToJson(group, true);
		JSONArray array = new JSONArray();
		for (AttributeEx item : group.getItems())
			array.add(extendedItemToJson(item));
		if (!array.isEmpty())
			o.put("al", array);
		return o;
	}

	public static JSONObject sectionsToJson(VersionedSections<Attribute> sections,
			boolean withLabels) {
		JSONObject o = new JSONObject();
		JSONArray array = new JSONArray();
		for (ItemGroup<Attribute> group : sections.getGroups())
			array.add(itemGroupToJson(group, withLabels));
		// The version is written as an int; json-simple parsing returns whole numbers as Long,
		// which is why the readers cast "v" to Long.
		o.put("v", sections.getVersion());
		o.put("s", array);
		return o;
	}

	public static JSONObject extendedSectionsToJson(VersionedSections<AttributeEx> sections) {
		JSONObject o = new JSONObject();
		JSONArray array = new JSONArray();
		for (ItemGroup<AttributeEx> group : sections.getGroups())
			array.add(extendedItemGroupToJson(group));
		o.put("v", sections.getVersion());
		o.put("s", array);
		return o;
	}

	@SuppressWarnings("unchecked")
	public static VersionedSections<Attribute> jsonToSections(JSONObject o) {
		VersionedSections<Attribute> sections = new VersionedSections<Attribute>();
		// Any failure, such as a missing "v" causing a null unboxing or a non-object group entry,
		// discards the partial result and returns null.
		try {
			sections.setVersion(((Long) o.get("v")).intValue());
			JSONArray array = (JSONArray) o.get("s");
			if (array != null) {
				List<ItemGroup<Attribute>> list = new ArrayList<ItemGroup<Attribute>>();
				for (int i = 0; i < array.size(); i++)
					list.add(jsonToItemGroup((JSONObject) array.get(i)));
				sections.setGroups(list);
			}
		} catch (Exception e) {
			return null;
		}
		return sections;
	}

	@SuppressWarnings("unchecked")
	public static VersionedSections<AttributeEx> jsonToExtendedSections(JSONObject o) {
		VersionedSections<AttributeEx> sections = new VersionedSections<AttributeEx>();
		// Follows the same structure and null-on-failure rule as jsonToSections, but builds
		// extended groups.
		try {
			sections.setVersion(((Long) o.get("v")).intValue());
			JSONArray array = (JSONArray) o.get("s");
			if (array != null) {
				List<ItemGroup<AttributeEx>> list = new ArrayList<ItemGroup<AttributeEx>>();
				for (int i = 0; i < array.size(); i++)
					list.add(jsonToExtendedItemGroup((JSONObject) array.get(i)));
				sections.setGroups(list);
			}
		} catch (Exception e) {
			return null;
		}
		return sections;
	}

	@SuppressWarnings("unchecked")
	public static LocalizedText jsonToLocalizedText(JSONObject o) {
		// Expects an object keyed by language, where each value maps text codes to values. Values
		// are stored by toString and nulls stay null; a non-object language entry makes the whole
		// result null.
		try {
			Map<String, StringParams> texts = new HashMap<String, StringParams>();
			for (Object lang : o.keySet()) {
				JSONObject text = (JSONObject) o.get(lang);
				Map<String, String> values = new HashMap<String, String>();
				for (Object code : text.keySet()) {
					Object value = text.get(code);
					values.put(code.toString(), value != null ? value
							.toString() : null);
				}
				StringParams textParams = new StringParams(values);
				texts.put(lang.toString(), textParams);
			}
			return new LocalizedText(texts);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reverses jsonToLocalizedText, writing one nested object per language.
	 */
	public static JSONObject localizedTextToJson(LocalizedText localizedText) {
		JSONObject o = new JSONObject();
		for (String lang : localizedText.getTexts().keySet()) {
			StringParams textParams = localizedText.getTexts().get(lang);
			JSONObject text = new JSONObject();
			for (String code : textParams.getValues().keySet()) {
				text.put(code, textParams.get(code));
			}
			o.put(lang, text);
		}
		return o;
	}

	public static JSONArray attributesToJson(List<AttributesUiController> items) {
		JSONArray array = new JSONArray();
		for (AttributesUiController item : items) {
			array.add(attributeToJson(item));
		}
		return array;
	}

	public static JSONObject attributeToJson(AttributesUiController item) {
		JSONObject o = new JSONObject();
		// Every key is written even when its value is null, and custom params are written as their
		// underlying JSONObject.
		o.put("auic_tt", item.getTitle());
		o.put("auic_tg", item.getTag());
		o.put("auic_tp", item.getType());
		o.put("auic_pr", item.getCustomParams() != null ? item
				.getCustomParams().getParams() : null);
		return o;
	}

	public static List<AttributesUiController> jsonToAttributes(JSONArray array) {
		List<AttributesUiController> items = new ArrayList<>();
		for (Object o : array) {
			// Non-object entries are skipped rather than failing.
			if (o instanceof JSONObject) {
				items.add(jsonToAttribute((JSONObject) o));
			}
		}
		return items;
	}

	/**
	 * The type stays -1 unless "auic_tp" is a Long. The title and custom params are set only when
	 * their values have the expected types, so a missing params object keeps the empty bag from
	 * the constructor.
	 */
	public static AttributesUiController jsonToAttribute(JSONObject o) {
		String tag = (String) o.get("auic_tg");
		Object typeObj = o.get("auic_tp");
		int type = -1;
		if (typeObj != null && typeObj instanceof Long) {
			type = ((Long) typeObj).intValue();
		}
		AttributesUiController item = new AttributesUiController(tag, type);
		Object cpObj = o.get("auic_pr");
		if (cpObj != null && cpObj instanceof JSONObject) {
			item.setCustomParams(new JsonParams((JSONObject) cpObj));
		}
		Object titleObj = o.get("auic_tt");
		if (titleObj != null && titleObj instanceof String) {
			item.setTitle((String) titleObj);
		}
		return item;
	}

}
