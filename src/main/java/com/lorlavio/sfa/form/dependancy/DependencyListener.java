/*
 * Callback through which a dependant reports, by id, that its state changed.
 */
package com.lorlavio.sfa.form.dependancy;

public interface DependencyListener {

	void onDependencyStateChanged(int id);

}
