/*
 * Extends Attribute with three more JsonParams groups, for style, validation and behavior. Each
 * starts empty and can be replaced through its setter.
 */
package msc.loctracker.json;

public class AttributeEx extends Attribute {
    
    private JsonParams styleParams = new JsonParams();
    
    private JsonParams validationParams = new JsonParams();
    
    private JsonParams behaviorParams = new JsonParams();

    public AttributeEx() {};
    
    /**
     * Copies other's fields and system params through super(other, false). The style, validation
     * and behavior params stay empty even when other is an AttributeEx.
     */
    public AttributeEx(Attribute other) {
    	super(other, false);
    }

	@Override
	public String toString() {
		return "AttributeEx [styleParams=" + styleParams.toJsonString()
				+ ", validationParams="
				+ validationParams.toJsonString() + ", behaviorParams="
				+ behaviorParams.toJsonString() + ", toString()="
				+ super.toString() + "]";
	}

	public JsonParams getBehaviorParams() {
		return behaviorParams;
	}

	public void setBehaviorParams(JsonParams behaviorParams) {
        this.behaviorParams = behaviorParams;
    }

    public JsonParams getStyleParams() {
        return styleParams;
    }

    public void setStyleParams(JsonParams styleParams) {
        this.styleParams = styleParams;
    }

    public JsonParams getValidationParams() {
		return validationParams;
	}

	public void setValidationParams(JsonParams validationParams) {
		this.validationParams = validationParams;
	}

}
