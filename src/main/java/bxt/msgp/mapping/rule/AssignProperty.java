package bxt.msgp.mapping.rule;

/**
 * One assign of a mapping rule: copies the source key to the target key, through a sub rule when
 * mappingRuleId is set.
 */
public class AssignProperty {

	private String source;

	private String target;

	/**
	 * Null means a plain copy. Otherwise it names the rule applied to a map value, or to each map
	 * of a list value.
	 */
	private String mappingRuleId;

	public String getSource() {
		return this.source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return this.target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getMappingRuleId() {
		return this.mappingRuleId;
	}

	public void setMappingRuleId(String mappingRuleId) {
		this.mappingRuleId = mappingRuleId;
	}

	@Override
	public String toString() {
		return "AssignProperty [source=" + this.source + ", target=" + this.target
				+ ", mappingRuleId=" + this.mappingRuleId + "]";
	}
}
