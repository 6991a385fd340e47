/*
 * Names where a change came from, each with a fixed numeric code for storage.
 */
package msc.loctracker.config;

public enum IntegrationSource {

	LOCTRACKER_UI(0),
	FIELD_SERVICE_INTEGRATION_WS(1);
	
	public final int code;
	
	private IntegrationSource(int code) {
		this.code = code;
	}
}
