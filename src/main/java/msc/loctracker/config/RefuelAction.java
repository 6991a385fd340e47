/*
 * A task action carrying the refuel volume and full-tank flag, either of which is null when the
 * tag's details lack a valid value.
 */
package msc.loctracker.config;

public class RefuelAction extends TaskAction {

	private Double volume;
	private Boolean fullTank;
	
	public RefuelAction(PlannedTaskTagAction base, Double volume, Boolean fullTank) {
		super(base);
		this.volume = volume;
		this.fullTank = fullTank;
	}

	public Double getVolume() {
		return volume;
	}

	public Boolean getFullTank() {
		return fullTank;
	}

}
