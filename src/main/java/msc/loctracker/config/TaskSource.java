/*
 * Origins a task can have, each with a fixed integer code.
 */
package msc.loctracker.config;

public enum TaskSource {
	
	LOCTRACKER_UI(0),
	FIELD_SERVICE_INTEGRATION_WS(1);
	
	public final int code;

	private TaskSource(int code) {
		this.code = code;
	}


}
