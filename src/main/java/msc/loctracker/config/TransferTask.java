/*
 * Builds a map of handover submissions from a task's JSON data, one for each report type whose
 * toString text is a key in data. The copy constructor fills the map once; getAct and the named
 * getters read that map, while readAct parses data afresh on every call.
 */
package msc.loctracker.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

import msc.loctracker.model.ReportType;
import msc.loctracker.model.Submission;

public class TransferTask extends TaskBase {

	private Map<ReportType, Submission> transferActs = new HashMap<ReportType, Submission>();
	
	public TransferTask() {
		// nothing
	}
	
	public TransferTask(TaskBase clone) {
		super(clone);
		
		// Only keys that parse into a Submission are stored, so a type with unreadable data is
		// absent from getTypes.
		if(this.data != null) {
			for(ReportType rt: ReportType.values()) {
				if(data.containsKey(rt.toString())) {
					Submission act = readAct(rt);
					if(act != null) {
						this.transferActs.put(rt, act);
					}
				}
			}
		}
	}
	
	public Submission readAct(ReportType rt) {
		// Any exception while reading, including one from a null data object, is swallowed and
		// gives null.
		try {
			Object actJO = data.get(rt.toString());
			if(actJO == null || !(actJO instanceof JSONObject)) {
				return null;
			}
			JSONObject actJ = (JSONObject) actJO;
			Submission a = Submission.fromJson(actJ);
			return a;
			
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Joins the type texts with semicolons and no trailing separator, so two types give two texts
	 * with one semicolon between them, in HashSet iteration order, which is unspecified.
	 */
	public String joinedTypes() {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(ReportType el: getTypes()) {
			if(el == null) {
				continue;
			}
			if(!first) {
				sb.append(";");
			}
			sb.append(el.toString());
			
			first = false;
		}
		
		return sb.toString();
	}
	
	public Set<ReportType> getTypes() {
		// A fresh set, so callers can change it without touching the stored acts.
		Set<ReportType> copy = new HashSet<ReportType>(transferActs.keySet());
		return copy;
	}
	
	public Submission getAct(ReportType type) {
		return transferActs.get(type);
	}
	
	public Submission getTruckAct() {
		return transferActs.get(ReportType.TRANSFER_ACT_TRUCK);
	}
	
	public Submission getTrailerAct() {
		return transferActs.get(ReportType.TRANSFER_ACT_TRAILER);
	}
	
	public Submission getCardsAct() {
		return transferActs.get(ReportType.TRANSFER_ACT_CARDS);
	}
	
	public Submission getVanAct() {
		return transferActs.get(ReportType.TRANSFER_ACT_VAN);
	}
}
