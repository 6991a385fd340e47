/*
 * Task lifecycle states with fixed numeric codes 0 to 7 used for storage; fromCode scans all
 * constants and returns null for any other code.
 */
package msc.loctracker.config;

public enum TaskStatus {

	NOT_ASSIGNED(0),
	ASSINGED(1),
	ACCEPTED(2),
	IN_PROGRESS_NOW(3),
	PENDING(4),
	CANCELED(5),
	FINISHED(6),
	REJECTED(7);
	
	public final int code;
	
	private TaskStatus(int code) {
		this.code = code;
	}
	
	public static TaskStatus fromCode(int code) {
		TaskStatus[] values = TaskStatus.values();
		for(TaskStatus el: values) {
			if(el.code == code) {
				return el;
			}
		}
		return null;
	}
	
}
