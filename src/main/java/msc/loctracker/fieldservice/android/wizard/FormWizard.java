/*
 * Builds a tree of UI form fields from a versioned form definition, then writes the entered values
 * back into that definition. The constructor settles the mode, base path and defaults, then calls
 * buildPages. buildPages turns each item group into a PageGroup: createField makes its child
 * fields, buildChoiceMap makes its choice components, the controller items become field sets, and
 * itemsByKey supplies the header image answers. Widget ids come from one counter, which is reset
 * to 10000 on each build. saveValues clears every attribute through clearValues, then parses each
 * field's string into the attribute whose tag equals the field's title.
 */
package msc.loctracker.fieldservice.android.wizard;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.wizard.form.Answer;
import msc.loctracker.fieldservice.android.wizard.form.BooleanField;
import msc.loctracker.fieldservice.android.wizard.form.CompoundTextField;
import msc.loctracker.fieldservice.android.wizard.form.Component;
import msc.loctracker.fieldservice.android.wizard.form.Condition;
import msc.loctracker.fieldservice.android.wizard.form.FieldList;
import msc.loctracker.fieldservice.android.wizard.form.FieldSet;
import msc.loctracker.fieldservice.android.wizard.form.FormController;
import msc.loctracker.fieldservice.android.wizard.form.FormField;
import msc.loctracker.fieldservice.android.wizard.form.FormItem;
import msc.loctracker.fieldservice.android.wizard.form.ImageControl;
import msc.loctracker.fieldservice.android.wizard.form.PageGroup;
import msc.loctracker.fieldservice.android.wizard.form.SpinnerField;
import msc.loctracker.fieldservice.android.wizard.form.TextControl;
import msc.loctracker.fieldservice.android.wizard.ui.DateValidator;
import msc.loctracker.fieldservice.android.wizard.ui.NumberValidator;
import msc.loctracker.fieldservice.encode.ProcessingConfig;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeEx;
import msc.loctracker.json.AttributesUiController;
import msc.loctracker.json.FormGroup;
import msc.loctracker.json.ItemGroup;
import msc.loctracker.json.ItemMetaUtils;
import msc.loctracker.json.JsonParams;
import msc.loctracker.json.LocalizedText;
import msc.loctracker.json.StyleParam;
import msc.loctracker.json.ValidationParam;
import msc.loctracker.json.VersionedSections;
import msc.loctracker.preferences.MeasurementUnitPreference;

public class FormWizard extends FormController {

	private static final String wizardPackage = "msc.loctracker.fieldservice.android.wizard.a";
	private String mode = null;

	/**
	 * Next widget id handed out by nextId; reset to 10000 at the start of each buildPages run, so
	 * ids are unique only within one build.
	 */
	int idCounter;

	private VersionedSections<AttributeEx> form;
	private String basePath;
	private LocalizedText translator;
	private String localeTag;
	/**
	 * Controllers that buildPages turns into one fresh FieldSet per group, keyed by each
	 * controller's tag.
	 */
	private List<AttributesUiController> items;
	/**
	 * Answers looked up by tag for page header images; the constructor swaps null for an empty
	 * map, so buildPages looks them up without a null check.
	 */
	private Map<String, Answer> itemsByKey;
	private JsonParams settings;

	/**
	 * Delegates with a null itemsByKey, which the full constructor replaces with an empty map.
	 */
	public FormWizard(Context context, VersionedSections<AttributeEx> form,
			String mode, String basePath, LocalizedText translator, String localeTag,
			List<AttributesUiController> items, JsonParams settings) {
		this(context, form, mode, basePath, translator, localeTag, items, null, settings);
	}

	public FormWizard(Context context, VersionedSections<AttributeEx> form,
					  String mode, String basePath, LocalizedText translator, String localeTag,
					  List<AttributesUiController> items, Map<String, Answer> itemsByKey, JsonParams settings) {
		super(context, null);

		this.basePath = basePath;
		this.translator = translator;
		this.localeTag = localeTag;
		this.items = items;
		this.itemsByKey = itemsByKey == null ? new HashMap<String, Answer>() : itemsByKey;
		this.settings = settings == null ? new JsonParams() : settings;

        // Normalizes the caller's mode: "WIZARD_MODE_EDIT" gives "edit", "readonly" stays
        // "readonly", and null or any other string, even "edit", gives "create"; mode is therefore
        // never null afterwards.
        this.mode = "create";  // default
		if (mode != null) {
			if (mode.equals("WIZARD_MODE_EDIT")) {
				this.mode = "edit";
			} else if (mode.equals("readonly")) {
				this.mode = "readonly";
			}
		}

		// basePath must not be null here; a trailing slash is added so that, for example, "photos"
		// becomes "photos/" before image and signature fields receive it.
		if (!this.basePath.endsWith("/")) {
			this.basePath = this.basePath + "/";
		}

		// form must be set before buildPages runs, because buildPages reads it; the result fills
		// the inherited fields list.
		this.form = form;
		fields = buildPages();
	}
	

	public boolean isReadOnly() {
		return mode.equals("readonly");
	}

	public boolean isCreate() {
		return mode.equals("create");
	}

	/**
	 * Post-increment: the first call after a reset returns 10000 and the next returns 10001.
	 */
	private int nextId() {
		return idCounter++;
	}

	private void resetIdCounter() {
		idCounter = 10000;
	}

	private FieldList buildPages() {
		FieldList page = new FieldList();
	
		resetIdCounter();
		
		if (form != null) {					
			for (ItemGroup<AttributeEx> g : form.getGroups()) {
				// Without a translator the raw label is used; a null title becomes "" so PageGroup
				// always gets a string.
				String gTitle = translator != null ? translator.getWithFallback(localeTag, g.getLabel(), true) : g.getLabel();

                if (gTitle == null) {
                    gTitle = "";
                }

                String groupDescription = translator != null ?
                        translator.getWithFallback(localeTag, g.getDescription(), true) : g.getDescription();

				if (g.getItems().size() > 0) {
                    PageGroup pg = new PageGroup(this, gTitle);
                    pg.setWeight(g.getId());
                    pg.setTitle(g.getTag());
                    pg.setDescription(groupDescription);

					// Counts fields inside this group only and becomes each field's request code,
					// so it restarts at 0 in every group.
					int currentNum = 0;

                    //Extract children
                    Map<String, Component> componentsCapture = buildChoiceMap(g, translator, localeTag);

					//Extract FieldSets
					Map<Object, FieldSet> fieldsCapture = new LinkedHashMap<Object, FieldSet>();
					boolean fieldSetsCaptured = false;

					// Each controller becomes a FieldSet stored under its tag; a later controller
					// with the same tag replaces the earlier set's value.
					if (items != null) {
						for(AttributesUiController item : items) {

							int maxSelected = 0;
							org.json.simple.JSONArray params = null;

							// "cp1" defaults to 0 and "cp2" is a list of component keys; each key
							// is matched by toString against this group's components, and keys
							// with no component are skipped.
							if (item.getCustomParams() != null) {
								maxSelected = item.getCustomParams().getInteger("cp1", 0);
								params = item.getCustomParams().getArrayOr("cp2", (org.json.simple.JSONArray) null);
							}

							List<Component> captureList = new ArrayList<Component>();

							if (params != null) {
								for(Object param : params) {
									Component c = componentsCapture.get(param.toString());
									if (c != null) {
										captureList.add(c);
										// Set only when a FieldSet actually gains a component or
										// field; if it stays false, no field sets are given to the
										// page.
										fieldSetsCaptured = true;
									}
								}
							}

							String headerTitle = null;
							// A header title exists only for a non-empty controller title, and it
							// is translated with getText rather than getWithFallback.
							if (!TextUtils.isEmpty(item.getTitle())) {
								headerTitle = item.getTitle();
								if (translator != null) {
									headerTitle = translator.getText(localeTag, headerTitle);
								}
							}

							FieldSet f = new FieldSet(item.getType(),
									new ArrayList<FormField>(), captureList, maxSelected,
									headerTitle, item, translator, localeTag);
							fieldsCapture.put(item.getTag(), f);
						}
					}

					for (AttributeEx attributeEx : g.getItems()) {

						// The attribute tag stored as the field title is the key saveValues later
						// passes to findItem, so it must stay unchanged.
						FormField ff = createField(attributeEx, this, gTitle, g);
                        ff.setRequired(attributeEx.isRequired());
                        ff.setTimestamp(attributeEx.getId());
                        ff.setTitle(attributeEx.getTag());
						ff.setRequestCode(currentNum);

						applyTabletLayout(attributeEx, ff);
						// Links the field to the first component whose tag set contains this
						// attribute's tag.
						attachToGroup(componentsCapture, attributeEx, ff);

						// "md_ib12" lists FieldSet tags; the field is added to every set it names,
						// so one field can appear in several sets.
						org.json.simple.JSONArray fixedHeightCapture = attributeEx.getBehaviorParams()
								.getArrayOr("md_ib12", (org.json.simple.JSONArray)null);

						if (fixedHeightCapture != null) {
							for (Object o : fixedHeightCapture) {
								FieldSet fp = fieldsCapture.get(o);
								if (fp != null) {
									fp.getFields().add(ff);
									fieldSetsCaptured = true;
								}
							}
						}

						pg.addChild(ff);
						currentNum++;
					}

					// A component stays visible only if it was not already hidden and some
					// FieldSet contains its key; for example, a key that no controller lists in
					// "cp2" ends up hidden.
					if (!componentsCapture.isEmpty()) {
						for (Component c : componentsCapture.values()) {
							boolean add  = false;

							for (FieldSet f : fieldsCapture.values()) {
								if (f.findComponent(c.getKey()) != null) {
									add = true;
									break;
								}
							}

							if (c.isHidden() || !add) {
								c.setHidden(true);
							}
						}

                        pg.setComponents(componentsCapture);
                        // Called after the hiding loop, so it sees the final hidden flags.
                        pg.saveVisibleComponents();
					}

					if (fieldSetsCaptured) {
						List<FieldSet> fp = new ArrayList<FieldSet>();

						// Sets with neither fields nor components are dropped from the page.
						for (FieldSet ff : fieldsCapture.values()) {
							if (ff.countFields() > 0 || ff.countComponents() > 0) {
								fp.add(ff);
							}
						}

						pg.setFieldSets(fp);
					}

					// Header image tags are resolved to answers and unknown tags are skipped; a
					// Condition is still built when no tag matches, giving an empty list.
					List<String> headerImages = g.getHeaderImages();
					if (!headerImages.isEmpty()) {
						List<Answer> answersList = new ArrayList<Answer>();
						for (String tag : headerImages) {
							Answer a = itemsByKey.get(tag);
							if (a != null) {
								answersList.add(a);
							}
						}
						pg.setHeaderImages(new Condition(answersList));
					}

					page.add(pg);
				} else {//Process standalone field
					if (!g.getItems().isEmpty()) {
						AttributeEx ee = g.getItems().get(0);
						FormField ff = createField(ee, this,
								gTitle, g);
                        ff.setRequired(ee.isRequired());
                        ff.setTimestamp(ee.getId());
                        ff.setTitle(ee.getTag());

						applyTabletLayout(ee, ff);
						page.add(ff);
					}
				}
				
			}
		}
		
		return page;
	}

	/**
	 * Copies tablet style params onto the field. Missing booleans become false, missing margins
	 * become 0, and missing weights become -1; long margins are narrowed with intValue.
	 */
	private static void applyTabletLayout(AttributeEx item, FormField ff) {
		Boolean bool = item.getStyleParams().readBoolean(StyleParam.TABLET_SPACER_ON_TOP.value);
		ff.setSpacerOnTop(bool != null ? bool : false);

		Long l = item.getStyleParams().readLong(StyleParam.TABLET_MARGIN_TOP.value);
		ff.setMarginTop(l != null ? l.intValue() : 0);

		l = item.getStyleParams().readLong(StyleParam.TABLET_MARGIN_BOTTOM.value);
		ff.setMarginBottom(l != null ? l.intValue() : 0);

		l = item.getStyleParams().readLong(StyleParam.TABLET_MARGIN_LEFT.value);
		ff.setMarginLeft(l != null ? l.intValue() : 0);

		l = item.getStyleParams().readLong(StyleParam.TABLET_MARGIN_RIGHT.value);
		ff.setMarginRight(l != null ? l.intValue() : 0);

		ff.setReadOnly(item.getStyleParams().getBoolean(
				StyleParam.TABLET_PRESERVE_LINE.value, false));

		ff.setEnabled(item.getStyleParams().getBoolean(
				StyleParam.TABLET_LINE_BR.value, false));

		ff.setWeight(item.getStyleParams().getDouble(
				StyleParam.TABLET_PRESERVE_LINE_WEIGHT.value, -1.));

		ff.setScale(item.getStyleParams().getDouble(
				StyleParam.TABLET_PRESERVE_LINE_LABEL_WEIGHT.value, -1.));

		ff.setImportant(item.getStyleParams().getBoolean(
				StyleParam.TABLET_LABEL_BOLD.value, false));
	}

	/**
	 * Builds one field for the attribute's type and returns null for any type the switch does not
	 * list. Each case takes a different number of ids from nextId: 1 for BOOLEAN, DATE, NUMERIC
	 * and TEXT, 2 for SELECT_ONE, 3 for BARCODE and SIGNATURE, and 4 for IMAGE.
	 */
	private FormField createField(AttributeEx item, FormController controller,
			String gTitle, ItemGroup<AttributeEx> group) {

		FormField ff = null;
		String label = item.getLabel();

		// If the translation comes back null the raw label is kept, and a null label becomes "".
		if (translator != null && label != null) {
			String tmp = translator.getWithFallback(localeTag, label, true);
			if (tmp != null) {
				label = tmp;
			}
		} else {
			label = item.getLabel();
		}

		if (label == null) {
			label = "";
		}

		String description = translator != null ?
				translator.getWithFallback(localeTag, item.getDescription(), true) : item.getDescription();

		switch (item.getType()) {
		case BARCODE:
			ff = new CompoundTextField(controller, gTitle)
					.setSummaryTitle(label)
					.setIndex(nextId())
					.setScanButtonId(nextId())
					.setClearButtonId(nextId())
					.setText(item.getBarcodeValue(), item.getSystemParams().getString(
							"md_bt", (String) null))
					.withDescription(description);
			break;
		case BOOLEAN:
			ff = new BooleanField(controller, gTitle).setSummaryTitle(label)
					.setIndex(nextId()).setValue(item.getBooleanValue());
			break;
		case DATE:
			String format = item.getStyleParams().readString(
					StyleParam.COMMON_STYLE_DATE_TIME_PATTERN.value);
			boolean preset_now = ItemMetaUtils.isPresetNow(item);
			TextControl dateField = new TextControl(controller, gTitle, new DateValidator(format, TimeZone.getDefault()))
					.setLabel(label).setHelpText(description).setIndex(nextId());
			// The stored date is read from getEntityId as epoch milliseconds. When it is absent, a
			// preset-now date is filled with server time only in create mode, so an empty date in
			// edit mode stays empty.
			Date value = item.getEntityId() != null ? new Date(item.getEntityId()) : null;
			if (value == null && preset_now && isCreate()) {
				value = new Date(ApplicationContextHandler.getServerTime());
			}
			// With a validator the date is formatted with the given pattern; otherwise
			// Date.toString is used, and a null date stays null.
			if (dateField.hasValidator()) {
				dateField.setValue(dateField.getValidator().format(value));
			} else {
				dateField.setValue(value != null ? value.toString() : null);
			}
			ff = dateField;
			break;
		case IMAGE:
			// Every null image setting maps to -1, except the threshold step size, which maps to
			// 0; thresholdingUIEnabled simply copies the auto-selected flag.
			ProcessingConfig config = new ProcessingConfig();
			config.scanner = ItemMetaUtils.isScannerEnabled(item);
			config.maxHeightInPx = ItemMetaUtils.getImageMaxHeight(item) != null ?
					ItemMetaUtils.getImageMaxHeight(item) : -1;
			config.maxWidthInPx = ItemMetaUtils.getImageMaxWidth(item) != null ?
					ItemMetaUtils.getImageMaxWidth(item) : -1;
			config.jpegQuality = ItemMetaUtils.getImageQuality(item) != null ?
					ItemMetaUtils.getImageQuality(item) : -1;
			config.crop = ItemMetaUtils.isImageCropped(item);
			config.toBlackAndWhite = ItemMetaUtils.isImageBlackWhite(item);
			config.toGreyScale = ItemMetaUtils.isImageGrayscale(item);
			config.toBlackAndWhiteControlsVisible = ItemMetaUtils.isBlackAndWhiteControlsVisible(item);
			config.toBlackAndWhiteTilesSize = ItemMetaUtils.getBlackAndWhiteTilesSize(item) != null ?
					ItemMetaUtils.getBlackAndWhiteTilesSize(item) : -1;
			config.toBlackAndWhiteControlsAutoSelected = ItemMetaUtils.isBlackAndWhiteControlsAutoSelected(item);
			config.toBlackAndWhiteControlsThresholdStepSize = ItemMetaUtils.getThresholdStepSize(item) != null ?
					ItemMetaUtils.getThresholdStepSize(item) : 0;
			config.allowPickFromGallery = ItemMetaUtils.isPickFromGalleryAllowed(item);
			config.camera2Enabled = ItemMetaUtils.isCamera2Enabled(item);
			config.cameraControlAspectRatio = ItemMetaUtils.getCameraAspectRatio(item) != null?ItemMetaUtils.getCameraAspectRatio(item):-1;
			config.cameraControlFlashMode = ItemMetaUtils.getCameraFlashMode(item) != null?ItemMetaUtils.getCameraFlashMode(item):-1;
			config.cameraControlFocusMode = ItemMetaUtils.getCameraFocusMode(item) != null?ItemMetaUtils.getCameraFocusMode(item):-1;
			config.cameraOrientation = ItemMetaUtils.getCameraOrientation(item) != null?ItemMetaUtils.getCameraOrientation(item):-1;
			config.thresholdAdd = 0;
			config.thresholdingUIEnabled = config.toBlackAndWhiteControlsAutoSelected;

			ff = new ImageControl(controller, gTitle, basePath).setCaption(label)
					.setIndex(nextId())
					.setTakePictureId(nextId())
					.setClearPictureId(nextId())
					.setPickPictureId(nextId())
					.setValue(item.getImageValue())
					.setProcessingConfig(config);
			break;
		case NUMERIC:
			Double doubleValue = null;

			// The lower and upper bounds come from the greater-than and less-than validation
			// params and stay null when absent.
			Double minDouble = item.getValidationParams().getDouble(
					ValidationParam.VALIDATE_NUMBER_GT.value, (Double) null);

			Double maxDouble = item.getValidationParams().getDouble(
					ValidationParam.VALIDATE_NUMBER_LT.value, (Double) null);

			Integer min_digits = item.getStyleParams().readInteger(
					StyleParam.COMMON_STYLE_MAX_FRACTION_DIGITS.value);

			Integer max_digits = item.getStyleParams().readInteger(
					StyleParam.COMMON_STYLE_MAX_FRACTION_DIGITS.value);
            MeasurementUnitPreference unitPref = ApplicationContextHandler.getInstance().getUnitsFormat();
			Integer measureUnit = ItemMetaUtils.getMeasureUnit(item);

			TextControl numberField = new TextControl(controller, gTitle,
					new NumberValidator(label, minDouble, maxDouble, min_digits, max_digits,
							new Locale(localeTag), measureUnit, unitPref))
					.setLabel(label).setHelpText(description).setIndex(nextId());
			// With a validator the stored number is formatted for the locale and unit; otherwise
			// it is string-concatenated, and null stays null.
			if (numberField.hasValidator()) {
				numberField.setValue(numberField.getValidator().format(item.getNumericValue()));
			} else {
				numberField.setValue(item.getNumericValue() != null ? "" + item.getNumericValue() : null);
			}
			ff = numberField;
			break;
		case SELECT_ONE:
			// Options come from the group param array named by "md_sitems" when that key is set,
			// otherwise from the attribute's own triples; this local list hides the items field.
			String listId = item.getSystemParams().readString("md_sitems");
			List<String[]> items = null;
			if (listId != null) {
				items = ItemMetaUtils.parseTriples(group.getParams().getArrayOr(listId, new org.json.simple.JSONArray()));
			} else {
				items = ItemMetaUtils.getMetaTriples(item);
			}

			if (translator != null) {
				for (String[] triple : items) {
					// Only the middle element of each triple is translated, and it is changed in
					// place.
					triple[1] = translator.getWithFallback(localeTag, triple[1], true);
				}
			}

			String defLabel = ApplicationContextHandler.getInstance().getString(
					R.string.order_string_unknown);
			// A placeholder row with a null first element, the unknown label and "" is put first,
			// so three options become four entries.
			items.add(0, new String[]{null, defLabel, ""});
			ff = new SpinnerField(controller, gTitle)
					.setSummaryTitle(label)
					.withDescription(description)
					.setIndex(nextId())
					.setOtherTextId(nextId())
					.setValue(item.getFileValue(), item.getSystemParams().getString(
							"md_sito", (String) null))
					.setOptions(items);
			break;
		case SIGNATURE:
			ff = new FormItem(controller, gTitle, basePath).setCaption(label)
					.setIndex(nextId()).setTakeSignatureButtonId(nextId())
					.setClearButtonId(nextId()).setValue(item.getSignatureValue());
			break;
		case TEXT:
			ff = new TextControl(controller, gTitle, null).setLabel(label)
					.setHelpText(description).setIndex(nextId())
					.setValue(item.getTextValue());
			break;
		default:
			break;
		}

		return ff;
	}



	/**
	 * Starts from a clean form: every attribute is nulled first, so a field whose value is null
	 * leaves its attribute empty. Page children are parsed by their validator when they have one,
	 * and otherwise by Attribute.parseValue for the attribute's type. Standalone fields always use
	 * parseValue. The same form object is returned.
	 */
	public VersionedSections saveValues(List<FormField> conf) {

		clearValues();
		
		for (FormField ff : conf) {
			if (ff instanceof PageGroup) {
				for (FormField ffi : ((PageGroup) ff).getChildren()) {
					String value = ffi.getValue();

					if (value != null) {
						Attribute item = form.findItem(ffi.getTitle());
						if (item != null) {
							if (ffi.hasValidator()) {
								item.setData(ffi.getValidator().parse(value));
							} else {
								item.setData(Attribute
								.parseValue(value, item.getType()));
							}
						}

						// These keys match what createField reads back: "md_sito" for the
						// spinner's other text and "md_bt" for the barcode secondary text; images
						// also record their real width and height under "md_iw" and "md_ih".
						if (ffi instanceof SpinnerField) {
							SpinnerField sf = (SpinnerField) ffi;
							item.getSystemParams().put(
								"md_sito",
								sf.getOtherText());
						} else if (ffi instanceof CompoundTextField) {
							CompoundTextField ctf = (CompoundTextField) ffi;
							item.getSystemParams().put(
									"md_bt",
									ctf.getSecondaryText());
						} else if (ffi instanceof ImageControl) {
							ImageControl ic = (ImageControl) ffi;
							ProcessingConfig config = ic.getProcessingConfig();
							if (config != null) {
								item.getSystemParams().put(
										"md_iw",
										Integer.valueOf(config.realImageWidth));
								item.getSystemParams().put(
										"md_ih",
										Integer.valueOf(config.realImageHeight));
							}
						}
					}
				}
			} else {
				String value = ff.getValue();

				if (value != null) {
					Attribute item = form.findItem(ff.getTitle());
					if (item != null) {
						item.setData(Attribute.parseValue(value, item.getType()));
					}
				}
			}
		}

		return form;
	}

	public VersionedSections getForm() {
		return form;
	}

	/**
	 * Sets every attribute's data to null; does nothing when there is no form.
	 */
	public void clearValues() {
		if (form != null) {
			for (ItemGroup<AttributeEx> ig : form.getGroups()) {
				for (AttributeEx item : ig.getItems()) {
					item.setData(null);
				}
			}
		}
	}

	/**
	 * Makes one Component per named child view group and skips unnamed ones; the child's values
	 * become its tag set. A later child with the same name replaces the earlier one, and HashMap
	 * order is unspecified.
	 */
	private static Map<String, Component> buildChoiceMap(ItemGroup<AttributeEx> g, LocalizedText translator, String localeTag) {
		Map<String, Component> captureMap = new HashMap<String, Component>();

		FormGroup fg = g.getViewGroup();
		if (fg != null && fg.getChildren() != null) {
			List<FormGroup> children = fg.getChildren();
			for (FormGroup fgc : children) {
				if (fgc.getName() != null) {
					Set<String> tags = new HashSet<String>();
					if (fgc.getValues() != null) {
						tags.addAll(fgc.getValues());
					}
					String value = fgc.getTitle();
					// The title is translated with fallback, a null translation keeps the raw
					// title, and null becomes "".
					if (translator != null && value != null) {
						String tmp = translator.getWithFallback(localeTag, value, true);
						if (tmp != null) {
							value = tmp;
						}
					} else {
						value = fgc.getTitle();
					}
					if (value == null) {
						value = "";
					}
					Component c = new Component(fgc.getName(), null, value, tags);
					captureMap.put(c.getKey(), c);
				}
			}
		}

		return captureMap;
	}

	/**
	 * Attaches the field to at most one component, the first match in HashMap iteration order;
	 * buildPages ignores the returned flag.
	 */
	private static boolean attachToGroup(Map<String, Component> components, AttributeEx item, FormField ff) {
		for(Component c : components.values()) {
			if (c.getTags().contains(item.getTag())) {
				c.attach(ff);
				return true;
			}
		}
		return false;
	}
}
