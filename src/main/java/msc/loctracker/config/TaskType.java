/*
 * Task kinds with fixed integer codes; fromCode yields null for an unmatched code.
 */
package msc.loctracker.config;

public enum TaskType {
	PLANNED_WITH_ORDER(0), PLANNED_DESTINATION(1), DEPOT_VISIT(2), REFUEL(3);
	
	public final int code;

	private TaskType(int code) {
		this.code = code;
	}
	
	public static TaskType fromCode(int code) {
		for(TaskType s: values())
			if(s.code == code)
				return s;
		return null;
	}
}
