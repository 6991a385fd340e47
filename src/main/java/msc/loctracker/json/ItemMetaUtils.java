/*
 * Static helpers over attribute definitions and values. Most read one flag, number or string from
 * an item's system or behavior params with a fixed default. Others join value texts, parse pair
 * and triple lists, copy fields between lists by tag, compare section layouts by tag and type, and
 * pick items that carry file references. Callers pass AttributeEx definitions where behavior
 * params are read and plain Attribute values elsewhere.
 */
package msc.loctracker.json;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

/**
 * Group of utilities for reading item meta parameters
 * used for attribute behavior.
 */
public class ItemMetaUtils {

	/**
	 * Walks the definitions in group order. For each one whose system params set attributeFlag, it
	 * finds the value with the same tag in values and appends its data text followed by the
	 * separator; empty or missing values are skipped. The final trim strips only whitespace:
	 * values "A" and "B" give "A B" with separator " " but "A, B," with ", ".
	 */
	public static String collectItemTexts(String attributeFlag, String separator, VersionedSections<AttributeEx> items, VersionedSections<Attribute> values) {
		StringBuilder sb = new StringBuilder();
		for(ItemGroup<AttributeEx> g : items.getGroups()) {
			for(Attribute item : g.getItems()) {
				if(item.getSystemParams().getBoolean(attributeFlag, false)) {
					Attribute value = values.findItem(item.getTag());
					if(value != null && !value.isEmpty()) {						
						sb.append(value.getData().toString());
						if(separator!=null)
							sb.append(separator);
					}
				}				
			}
		}
		return sb.toString().trim();
	}

	public static String findMetaValue(String idParam, AttributeEx item) {
		// Each entry is an array whose first element is an id and whose second is the value. The
		// first entry whose id equals idParam wins; non-array entries and arrays with fewer than
		// two elements are skipped, and null means no match.
		JSONArray array = item.getSystemParams().getArrayOr("md_ib13", new JSONArray());
		for(Object child : array) {
			if(child instanceof JSONArray) {
				JSONArray childArray = (JSONArray)child;
				if(childArray.size() > 1) {
					if (childArray.get(0) != null && childArray.get(0).equals(idParam)) {
						return (String)childArray.get(1);
					}
				}
			}
		}
		return null;
	}

	public static List<String[]> getMetaTriples(AttributeEx item) {
		JSONArray array = item.getBehaviorParams().getArrayOr("md_ib13", new JSONArray());
		List<String[]> triples = parseTriples(array);
		return triples;
	}

	/**
	 * Keeps the first three elements of every nested array of length three or more, ignoring any
	 * further elements. Shorter arrays and non-array entries are skipped, and each kept element is
	 * cast to String.
	 */
	public static List<String[]> parseTriples(JSONArray array) {
		List<String[]> triples = new ArrayList<String[]>();
		for(Object child : array) {
			if(child instanceof JSONArray) {
				JSONArray childArray = (JSONArray)child;
				if(childArray.size() > 2) {
					triples.add(new String[] {(String)childArray.get(0), (String)childArray.get(1), (String)childArray.get(2)});
				}
			}
		}
		return triples;
	}

	/**
	 * Copies item fields from "from" list into "to" list by matching tags.
	 */
	public static void copyItemFields(List<Attribute> from, List<Attribute> to,	boolean value, boolean params) {
		// Items without a tag, or whose tag is not found in to, are ignored. Only the first
		// matching target receives the data and, when params is set, the same system params
		// object.
		for (Attribute item : from) {
			if(item.getTag() == null) continue;
			Attribute toItem = findItemByTag(to, item.getTag());
			if (toItem != null) {
				if (value)
					toItem.setData(item.getData());
				if (params)
					toItem.setSystemParams(item.getSystemParams());
			}
		}
	}

	public static Attribute findItemByTag(List<Attribute> items, String tag) {
		for (Attribute item : items) {
			if(item.getTag() == null) continue;
			if (item.getTag().equals(tag)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Checks one direction only: each item of g2, except hidden ones when skipHidden is set, must
	 * have a same-tag item of equal type in g1. Extra items in g1 do not cause a mismatch.
	 */
	public static boolean itemGroupsMatch(ItemGroup<? extends Attribute> g1, ItemGroup<? extends Attribute> g2,	boolean skipHidden) {
		for (Attribute i : g2.getItems()) {
			if (i.isHidden() && skipHidden) continue;
			Attribute fo = g1.findItemByTag(i.getTag());
			if (fo == null)
				return false;
			if (fo.getType() != i.getType())
				return false;
		}
		return true;
	}

	public static boolean sectionsMatch(VersionedSections<? extends Attribute> s1, VersionedSections<? extends Attribute> s2, boolean skipHidden) {
		// Groups are paired by position, so the same groups in a different order give false.
		if (s1.getGroups().size() != s2.getGroups().size())
			return false;
		int index = 0;
		for (ItemGroup<? extends Attribute> g2 : s2.getGroups()) {
			ItemGroup<? extends Attribute> g1 = s1.getGroups().get(index);
			if (!itemGroupsMatch(g1, g2, skipHidden))
				return false;
			index++;
		}
		return true;
	}

	public static boolean isPresetNow(AttributeEx item) {
		return item.getBehaviorParams().getBoolean("md_ib14", false);
	}

	public static Integer getMeasureUnit(Attribute item) {
		return item.getSystemParams().getInteger("md_mu", null);
	}
	
	public static boolean hasFileIds(Attribute item) {
		return item.getSystemParams().hasKey("md_fid")
				&& item.getSystemParams().hasKey("md_ftid");
	}

	public static String getFileId(Attribute item) {
		return item.getSystemParams().getString("md_fid", null);
	}
	
	public static String getFileTypeId(Attribute item) {
		return item.getSystemParams().getString("md_ftid", null);
	}

	public static String getFileBundleId(Attribute item) {
		return item.getSystemParams().getString("md_fbid", null);
	}

	public static boolean isImageCropped(AttributeEx item) {
		return item.getBehaviorParams().getBoolean("md_icrp", false);
	}

	public static boolean isImageGrayscale(AttributeEx item) {
		return item.getBehaviorParams().getBoolean("md_igsc", false);
	}

	public static boolean isImageBlackWhite(AttributeEx item) {
		return item.getBehaviorParams().getBoolean("md_ibw", false);
	}

	public static Integer getImageMaxHeight(AttributeEx item) {
		return item.getBehaviorParams().getInteger("md_imh", null);
	}

	public static Integer getImageMaxWidth(AttributeEx item) {
		return item.getBehaviorParams().getInteger("md_imw", null);
	}

	public static Integer getImageQuality(AttributeEx item) {
		return item.getBehaviorParams().getInteger("md_iq", null);
	}

	public static Double getCameraAspectRatio(AttributeEx item) {
		return item.getBehaviorParams().getDouble("md_ib9", null);
	}

	public static Integer getCameraFocusMode(AttributeEx item) {
		return item.getBehaviorParams().getInteger("md_ib7", null);
	}
	
	public static Integer getCameraFlashMode(AttributeEx item) {
		return item.getBehaviorParams().getInteger("md_ib8", null);
	}

	public static boolean isCamera2Enabled(AttributeEx item) {
		return item.getBehaviorParams().getBoolean("md_ib6", false);
	}
	
	public static boolean isPickFromGalleryAllowed(AttributeEx item) {
		return item.getBehaviorParams().getBoolean("md_ib1", false);
	}

	public static boolean isBlackAndWhiteControlsVisible(AttributeEx item) {
		// True only when the black-and-white flag and "md_ib2" are both set.
		return isImageBlackWhite(item) && item.getBehaviorParams().getBoolean("md_ib2", false);
	}

	public static boolean isBlackAndWhiteControlsAutoSelected(AttributeEx item) {
		return item.getBehaviorParams().getBoolean("md_ib3", false);
	}

	public static boolean isScannerEnabled(AttributeEx item) {
		return item.getBehaviorParams().getBoolean("md_ib11", false);
	}

	public static Integer getBlackAndWhiteTilesSize(AttributeEx item) {
		return item.getBehaviorParams().getInteger("md_ib5", null);
	}
	
	public static Integer getThresholdStepSize(AttributeEx item) {
		return item.getBehaviorParams().getInteger("md_ib4", null);
	}
	
	public static Integer getCameraOrientation(AttributeEx item) {
		return item.getBehaviorParams().getInteger("md_ib10", null);
	}
	
	public static boolean isPrefillable(AttributeEx item) {
		return item.getBehaviorParams().getBoolean("md_ib17", false);
	}

	public static String getFileName(Attribute item) {
		return item.getSystemParams().getString("md_file_name", null);
	}

	public static String getThumbnailPath(Attribute item) {
		// Empty items give null; otherwise the item's string value gets the "_th" suffix.
		if(!item.isEmpty())
			return toThumbnailPath(item.asString());
		else
			return null;
	}

	/**
	 * Inserts the suffix into the file name before its extension, or appends it if there is no extension.
	 */
	private static String insertSuffix(String path, String suffix) {
		if(path == null) return null;
		StringBuilder sb = new StringBuilder(path);
		// Uses the last dot, so "photos/img.jpg" becomes "photos/img_th.jpg" and "img" becomes
		// "img_th".
		int index = sb.lastIndexOf(".");
		if(index != -1) sb.insert(index, suffix);
		else sb.append(suffix);
		return sb.toString();
	}
	
	public static String toThumbnailPath(String path) {
		return insertSuffix(path, "_th");
	}

	public static List<Attribute> selectDownloadableItems(List<Attribute> items) {
		List<Attribute> downloadableItems = new ArrayList<Attribute>();
		for (Attribute i : items) {
			// An item qualifies when it is non-empty and either has both file id keys, or is of
			// FILE type and has "md_fid".
			if(!i.isEmpty() && (hasFileIds(i) || isFileItem(i))) downloadableItems.add(i);
		}
		return downloadableItems;
	}

	/**
	 * Selects non-empty items which have file ids.
	 */
	public static List<Attribute> filterItemsWithFileIds(List<Attribute> items) {
		List<Attribute> downloadableItems = new ArrayList<Attribute>();
		for (Attribute i : items) {
			if(!i.isEmpty() && hasFileIds(i)) downloadableItems.add(i);
		}
		return downloadableItems;
	}

	private static boolean isFileItem(Attribute item) {
		return !item.isEmpty() && item.getType() == AttributeType.FILE && item.getSystemParams().hasKey("md_fid");
	}

}
