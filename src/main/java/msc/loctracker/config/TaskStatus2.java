/*
 * Task states with fixed integer codes; fromCode returns null for any code no constant has, such
 * as -1.
 */
package msc.loctracker.config;

public enum TaskStatus2 {
	IN_PROGRESS_NOW(0), PENDING(1),
	COMPLETED(2);

	public final int code;


	private TaskStatus2(int code) {
		this.code = code;
	}

	public static TaskStatus2 fromCode(int code)
	{
		for(TaskStatus2 s: values())
		{
			if(s.code == code)
				return s;
		}
		return null;
	}


}
