/*
 * Turns a TripTask's two JSON bags into typed fields for one trip stop: location, logist and
 * driver comments, tag actions, load weights, document lists, fuel figures and routing
 * restrictions. The constructor shares the source task's bags and calls readFields, which fills
 * every derived field from systemParams and paramsTabletEditable in one pass. These fields are a
 * snapshot, so after the bags change, reload must run before the getters reflect it.
 * setDriverComment and addTag write only into paramsTabletEditable, while the two field-report
 * methods write the bag and then re-read just the report list.
 */
package msc.loctracker.config;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import msc.loctracker.json.JsonParams;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DetailedTripTask extends TripTask 
{
	/**
	 * Typed actions picked out of the tags by parseTags; each stays null unless its tag is
	 * present, and the load and unload weights feed recalculateWeights.
	 */
	private ParcelLoadAction parcelLoad;
	private ParcelUnloadAction parcelUnload;
	private TaskAction restStop;
	private RefuelAction refuel;
	private TruckRestrictions sygicOptions;
	private DrivingRestrictions drivingRestrictions;
	private TaskRecord crtInfo;
	
	/**
	 * Kept in neither JSON bag, so copy carries these two over by hand.
	 */
	private String customKey;
	private String customSubKey;
	
	//LOGIST DATA
	private Date logistDate;
	private String logistTimeComment;
	private Double fuelVolumeOverride;
	private Double fuelVolumePrediction;
	private Double fuelVolumePredictionAfter;
	/**
	 * Filled by recalculateWeights: weight before the stop, weight after loading and unloading
	 * there, and the size of that net change.
	 */
	private Double weightToThisPoint;
	private Double weightAfterPoint;
	private Double absoluteWeight;
	private boolean weightInPercent;
	private Double weightTotalCapacity;
	
	
	private Double latitude;
	private Double longitude;
	private String name;
	private String address;
	private LocationType locationType;  //address, client, poi,place
	private Long locationId;
	private String logistComment;
	private Long logistCommentStamp;
	private String driverComment;
	private Long driverCommentStamp;
	/**
	 * Null rather than empty when the JSON holds no entries, so callers must check for null.
	 */
	private List<DocumentFile> logistFiles;
	private List<DocumentFile> driverFiles;
	private List<TaskDocument> driverFieldReports;
	private Map<String, PlannedTaskTagAction> tagsMap; //from TaskAction, mapped by tag
	/**
	 * Formats coordinates for getLocationLabel with a dot as decimal separator and at most six
	 * fraction digits.
	 */
	private DecimalFormat numberFormat;
	
	@Override
	public Object clone()
	{
		return copy();
	}
	
	/**
	 * super(pt) copies pt's field values and its bag references, so this task and pt share the
	 * same JSON until copy or a setter replaces it; readFields needs those bags, which is why it
	 * follows super.
	 */
	public DetailedTripTask(TripTask pt)
	{
		super(pt);
		readFields();
		numberFormat = new DecimalFormat();
		numberFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
		numberFormat.setMaximumFractionDigits(6);
	}
	
	public DetailedTripTask()
	{
		this(new TripTask());
	}

	private void readFields()
	{
		// When locationInfo is absent the location fields are not reset, so on a reload they keep
		// the values read earlier.
		JsonParams locParams = systemParams.getJsonParamsOr("locationInfo", null);
		if(locParams != null)
		{
			locationId = locParams.getLong("id", null);
			latitude = locParams.getDouble("latitude", null);
			longitude = locParams.getDouble("longitude", null);
			name = locParams.getString("name", null);
			address = locParams.getString("address", null);
			locationType = LocationType.fromName(locParams.getString("type", null));
			//default to address when the type is missing or unknown
			if(locationType == null)
				locationType = LocationType.ADDRESS;
		}
		logistComment = systemParams.getString("logist_comment", null);
		logistCommentStamp = systemParams.getLong("logist_comment_stamp", null);
		// logist_date is read as epoch milliseconds; a missing key gives a null date.
		logistDate = systemParams.getNumber("logist_date", null) != null ? new Date(systemParams.getNumber("logist_date", null).longValue())  : null;
		logistTimeComment = systemParams.readString("logist_time_comment");
		driverComment = paramsTabletEditable.getString("driver_comment", null);
		driverCommentStamp = paramsTabletEditable.getLong("driver_comment_stamp", null);
		JSONArray jtags = systemParams.getArrayOr("tags", null);
		// Missing tags_data or tags_model default to empty params, so a tag without a model entry
		// is still built.
		JsonParams tagsData = systemParams.getJsonParamsOr("tags_data", new JsonParams());
		JsonParams tagsModel = paramsTabletEditable.getJsonParamsOr("tags_model", new JsonParams());
		parseTags(jtags, tagsModel, tagsData);
		// Must follow parseTags, since the weights come from the load and unload actions it just
		// set.
		recalculateWeights();
		JSONArray jfiles = systemParams.getArrayOr("logist_files", new JSONArray());
		List<DocumentFile> logistFiles = DocumentFile.fromJsonArray(jfiles);
		if(logistFiles.isEmpty())
			this.logistFiles = null;
		else
			this.logistFiles = logistFiles;
		JSONArray jDfiles = paramsTabletEditable.getArrayOr("driver_files", new JSONArray());
		List<DocumentFile> driverFiles = DocumentFile.fromJsonArray(jDfiles);
		if(driverFiles.isEmpty())
			this.driverFiles = null;
		else
			this.driverFiles = driverFiles;
		this.fuelVolumeOverride = systemParams.getDouble("fuel_volume_override_at_this_pt", null);
		this.fuelVolumePrediction = systemParams.getDouble("fuel_volume_prediction_at_this_pt", null);
		this.fuelVolumePredictionAfter = systemParams.getDouble("fuel_volume_prediction_after_this_pt", null);
		readSygicOptions();
		readDrivingRestrictions();
		readCrtInfo();
		readDriverFieldReports();
	}
	
	private void readDriverFieldReports() {
		List<TaskDocument> driverFieldReports = TaskDocument
				.fromJsonArray(paramsTabletEditable.getArrayOr("driver_field_reports", new JSONArray()));
		if (driverFieldReports.isEmpty())
			this.driverFieldReports = null;
		else
			this.driverFieldReports = driverFieldReports;
	}

	private void readSygicOptions()
	{
		JSONObject json = systemParams.getParamsOr("sygicOptions", null);
		this.sygicOptions = json != null ? TruckRestrictions.fromJson(json) : null;
	}
	private void readDrivingRestrictions()
	{
		JSONObject json = systemParams.getParamsOr("drivingRestrictions", null);
		this.drivingRestrictions = json != null ? DrivingRestrictions.fromJson(json) : null;
	}
	
	private void readCrtInfo()
	{
		JSONObject json = systemParams.getParamsOr("crtInfo", null);
		this.crtInfo = json!=null ? TaskRecord.fromJson(json) : null;
	}
	
	public void recalculateWeights()
	{
		Double w1 = systemParams.getDouble("weight_to_this_pt", null);
		// Unload weight is negated so loads add and unloads subtract. Example: weight_to_this_pt
		// 10, load 4, unload 6 give net change 4 + (-6) = -2, weightAfterPoint 8 and
		// absoluteWeight 2; with neither action weightAfterPoint equals weightToThisPoint.
		Double unloadW = parcelUnload != null ? parcelUnload.getWeight() : null;
		unloadW = unloadW!=null ? Double.valueOf(unloadW* -1) : unloadW;
		Double loadW = parcelLoad != null ? parcelLoad.getWeight() : null;
		Double wloadUnld = sumWeights(loadW, unloadW);
		Double w2 = sumWeights(w1, wloadUnld);
		this.weightInPercent = systemParams.getBoolean("weight_in_percent", false);
		this.weightTotalCapacity = systemParams.getDouble("weight_total_capacity", null);
		this.weightToThisPoint = w1;
		this.weightAfterPoint = w2;
		this.absoluteWeight = wloadUnld!=null ? Math.abs(wloadUnld) : null;
	}
	
	/**
	 * A null operand counts as missing, not zero: (null, 3) gives 3, and only (null, null) gives
	 * null.
	 */
	public static Double sumWeights(Double weight1, Double weight2)
	{
		if(weight1!=null && weight2!=null)
			return weight1.doubleValue() + weight2.doubleValue();
		else
			if(weight2!=null)
				return weight2.doubleValue();
			else if(weight1!=null)
				return weight1.doubleValue();
		return null;
	}
	
	private void parseTags(JSONArray jtags, JsonParams tagsModelData, JsonParams tagsData)
	{
		// Reset first so a reload drops actions whose tags are gone.
		this.parcelLoad = null;
		this.parcelUnload = null;
		this.restStop = null;
		this.refuel = null;
		// Null when systemParams has no tags array, empty when the array is empty; getTags turns
		// both into an empty list.
		Map<String, PlannedTaskTagAction> tagsMap = null;
		if(jtags!=null)
		{
			tagsMap = new HashMap<>();
			for(Object tagObj: jtags)
			{
				if(tagObj == null)
					continue;
				PlannedTaskTagAction ta;
				// A model entry in tags_model wins; without one a bare action carrying only the
				// tag name is used.
				JSONObject tagModelJs = tagsModelData.readParams(tagObj.toString());
				if(tagModelJs != null)
					ta = PlannedTaskTagAction.fromJson(tagModelJs);
				else
				{
					ta = new PlannedTaskTagAction();
					ta.setTag(tagObj.toString());
				}
				// The map stores this TaskAction as a PlannedTaskTagAction, so TaskAction must be
				// one. A tag naming a known ActionType also fills its typed field; a repeated tag
				// overwrites both, so the last one counts.
				TaskAction action = TaskAction.create(ta, tagsData.getParams());
				ActionType type = ActionType.parse(tagObj.toString());
				if(type != null)
				{
					if(type == ActionType.PARCEL_LOAD)
						parcelLoad = (ParcelLoadAction)action;
					else if(type == ActionType.PARCEL_UNLOAD)
							parcelUnload = (ParcelUnloadAction)action;
					else if(type == ActionType.REFUEL)
						refuel = (RefuelAction)action;
					else if(type == ActionType.REST)
						restStop = action;
				}
				tagsMap.put(tagObj.toString(), action);

			}
		}
		this.tagsMap = tagsMap;
	}
	

	/**
	 * Writes only paramsTabletEditable, so getDriverComment keeps the old value until reload. An
	 * empty comment is passed on as null, and a null stamp leaves any stored stamp as it is.
	 */
	public void setDriverComment(String driverComment, Long stamp) {
		if(driverComment!= null && !driverComment.isEmpty())
		{
			this.paramsTabletEditable.putOrRemove("driver_comment", driverComment);
		}
		else
			this.paramsTabletEditable.putOrRemove("driver_comment", null);
		if(stamp!=null)
			this.paramsTabletEditable.putOrRemove("driver_comment_stamp", stamp);
	}
	
	/**
	 * add tag and persist to json field
	 */
	public boolean addTag(PlannedTaskTagAction newTag)
	{
		// Returns false and writes nothing for a null tag. The model replaces any with the same
		// tag in tags_model, but tagsMap and the typed actions see it only after reload.
		if(newTag.getTag() != null)
		{
			JSONObject tagModelMap = paramsTabletEditable.getParamsOr("tags_model", new JSONObject());
			tagModelMap.put(newTag.getTag().toString(), newTag.toJson());
			paramsTabletEditable.put("tags_model", tagModelMap);
			return true;
		}
		else
			return false;
	}

	public void reload()
	{
		//re-read fields
		readFields();
	}
	
	/**
	 * true replaces each missing coordinate with 0.0, false keeps nulls: latitude 54.7 with no
	 * longitude gives {54.7, 0.0} or {54.7, null}.
	 */
	public Double[] getCoordinates(boolean nullIfAbsent)
	{
		Double[] retval = {this.latitude, this.longitude};
		if(nullIfAbsent)
		{
			if(retval[0]==null)
				retval[0] = 0d;
			if(retval[1]==null)
				retval[1] = 0d;
		}
		return retval;
	}
	
	/**
	 * Gives "name. address", skipping a blank name; with neither it returns an empty string, never
	 * null.
	 */
	public String getFullAddress()
	{
		StringBuilder sb = new StringBuilder();
		if(this.name != null && !this.name.trim().isEmpty())
		{
			sb.append(this.name);
			sb.append(". ");
		}
		if(this.address != null)
			sb.append(this.address);
		return sb.toString();
	}
	
	/**
	 * Without name or address it falls back to coordinates, e.g. 54.1234567 and 25.3 become
	 * "54.123457, 25.3"; lacking either coordinate it is empty.
	 */
	public String getLocationLabel() {
		String locName = getFullAddress();
		if ((locName == null || locName.isEmpty())) {
			Double[] coords = getCoordinates(false);
			if(coords[0] != null && coords[1] != null)
				locName = numberFormat.format(coords[0]) + ", " + numberFormat.format(coords[1]);
			else
				locName = "";
		}
		return locName;
	}
	
	public boolean isPlannedFromCar()
	{
		return getSystemParams().getBoolean("plannedFromCar", false);
	}
	
	public boolean isCompleted()
	{
		return this.getStatus() == TaskStatus2.COMPLETED;
	}
	
	/**
	 * Re-parsing the serialised bags gives the copy its own JSON, so later edits to one task no
	 * longer show in the other.
	 */
	public DetailedTripTask copy()
	{
		DetailedTripTask copy = new DetailedTripTask(this);
		copy.setSystemParams(JsonParams.parseOrEmpty(systemParams.toJsonString()));
		copy.setParamsTabletEditable(JsonParams.parseOrEmpty(paramsTabletEditable.toJsonString()));
		copy.setCustomKey(customKey);
		copy.setCustomSubKey(customSubKey);
		return copy;
	}
	
	public PlannedTaskTagAction getFirstTag()
	{
		// getTags comes from a HashMap, so this is first in hash order, not necessarily first in
		// the tags array.
		List<PlannedTaskTagAction> tags = this.getTags();
		return tags.isEmpty() == false ? tags.get(0) : null;
	}

	/**
	 * Reports are unique by uuid, but a null uuid never matches, so such a report is always added.
	 * The list is written to driver_field_reports and re-read, so the field becomes a newly parsed
	 * list.
	 */
	public boolean addDriverFieldReport(TaskDocument report) {
		List<TaskDocument> files = this.driverFieldReports;
		if (files == null)
			files = new ArrayList<>();
		// field reports MUST be unique by uuid!
		boolean exists = false;
		for (TaskDocument df : files) {
			if (df.getUuid() != null && report.getUuid() != null
					&& df.getUuid().equals(report.getUuid())) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			files.add(report);
			paramsTabletEditable.put("driver_field_reports",
					!files.isEmpty() ? TaskDocument.toJsonArray(files) : null);
			readDriverFieldReports();
			return true;
		} else
			return false;
	}
	
	/**
	 * Removes the first report whose uuid equals fileUuid, writes the rest back and re-reads; with
	 * no reports, no match or a null fileUuid it returns null and leaves the JSON alone. Removing
	 * the last report stores null.
	 */
	public TaskDocument removeDriverFieldReport(String fileUuid) {
		List<TaskDocument> files = this.driverFieldReports;
		if (files == null)
			return null;
		TaskDocument toRemove = null;
		for (Iterator<TaskDocument> iter = files.iterator(); iter.hasNext();) {
			TaskDocument df = iter.next();
			if (df.getUuid() != null && df.getUuid().equals(fileUuid)) {
				toRemove = df;
				iter.remove();
				break;
			}
		}
		if (toRemove != null) {
			paramsTabletEditable.put("driver_field_reports",
					!files.isEmpty() ? TaskDocument.toJsonArray(files) : null);
			readDriverFieldReports();
		}
		return toRemove;
	}
	
	
	public boolean hasLogistFiles()
	{
		return this.logistFiles!=null && !this.logistFiles.isEmpty();
	}
	
	public String getLogistComment() {
		return logistComment;
	}

	public String getDriverComment() {
		return driverComment;
	}

	/**
	 * A new list on every call, empty rather than null when there are no tags.
	 */
	public List<PlannedTaskTagAction> getTags() {
		Map<String, PlannedTaskTagAction> map = this.tagsMap;
		return map!=null ? new ArrayList<>(map.values()) : new ArrayList<>();
	}

	public Long getLogistCommentStamp() {
		return logistCommentStamp;
	}

	public List<DocumentFile> getLogistFiles() {
		return logistFiles;
	}
	
	public Double getAbsoluteWeight()
	{
		return absoluteWeight;
	}

	public boolean isWeightInPercent() {
		return weightInPercent;
	}

	public Date getLogistDate() {
		return logistDate;
	}
	
	public String getLogistTimeComment() {
		return logistTimeComment;
	}
	
	public String getCustomKey() {
		return customKey;
	}

	public void setCustomKey(String customKey) {
		this.customKey = customKey;
	}

	public TruckRestrictions getSygicOptions() {
		return sygicOptions;
	}
	public DrivingRestrictions getDrivingRestrictions() {
		return drivingRestrictions;
	}
	
	public JSONObject getVehicleProfileSnapshot()
	{
		return systemParams.getParamsOr("vehicleProfileSnapshot", null);
	}

	public void setCustomSubKey(String customSubKey) {
		this.customSubKey = customSubKey;
	}

	public boolean isSygicOptionsOverrideOnTablet() {
		return systemParams.getBoolean("sygicOptionsOverrideOnTablet", false);
	}
	
	public JSONArray getWaypointsIndexes()
	{
		return systemParams.getArrayOr("waypointsIndexes", null);
	}

	public boolean isSygicPlanDisabled() {
		return systemParams.getBoolean("sygicPlanDisabled", false);
	}

	public List<TaskDocument> getDriverFieldReports() {
		return driverFieldReports;
	}

	public boolean isSyncable() {
		
		return false;
	}

	/**
	 * One-based position of the task's stop within its order. A task without an order stop gives
	 * 0; RouteStop overrides this.
	 */
	public int getPosition() {
		return 0;
	}
	
	
	
}
