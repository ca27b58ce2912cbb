/*
 * What DependencyManager needs from an element that can depend on a top element or disable its own
 * dependants.
 */
package com.lorlavio.sfa.form.dependancy;

public interface Dependant {

	public int getId();

	public Integer getDependantTopId();

	public void setDisabled(boolean disabled);

	public Integer getAnswerTopId();

	public boolean shouldDisableDependants();

	public void addDependencyListener(DependencyListener dl);

}
