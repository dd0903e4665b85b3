/*
 * Holds one parsed mapping rule: its name, the source and target message names, and the list of
 * assigns a converter walks. The setters do no checking, so any field, including the assign list,
 * stays null until it is set.
 */
package bxt.msgp.mapping.rule;

import java.util.List;

/**
 * Mapping rule: its name, source and target message names, and its assigns in order.
 */
public class MappingProperty {

	private String name;

	private String source;

	private String target;

	/**
	 * The converter applies assigns in this list's order, which also sets the key order of its
	 * output.
	 */
	private List<AssignProperty> assigns;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public List<AssignProperty> getAssigns() {
		return this.assigns;
	}

	public void setAssigns(List<AssignProperty> assigns) {
		this.assigns = assigns;
	}

	@Override
	public String toString() {
		return "MappingProperty [name=" + this.name + ", source=" + this.source + ", target="
				+ this.target + ", assigns=" + this.assigns + "]";
	}
}
