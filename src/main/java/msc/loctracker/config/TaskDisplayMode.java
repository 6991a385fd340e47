package msc.loctracker.config;

/**
 * Explicit codes keep the integer value stable if constants are reordered.
 */
public enum TaskDisplayMode {
	SIMPLE(0), WITH_ATTRIBUTTES(1);
	
	public final int code;
	
	TaskDisplayMode(int code) {
		this.code = code;
	}
}
