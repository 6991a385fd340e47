/*
 * A task action that also carries a weight, left null until TaskAction.createForType sets it.
 */
package msc.loctracker.config;

public class ParcelLoadAction extends TaskAction {

	private Double weight;
	
	public ParcelLoadAction(PlannedTaskTagAction base) {
		super(base);
	}

	public Double getWeight() {
		return weight;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}
	
}
