/*
 * Tracks which dependants hang under each top id and sets their disabled flag from the top's
 * shouldDisableDependants. Dependants register through addDependant, which also subscribes the
 * manager to their change reports. When a change report arrives, onDependencyStateChanged
 * reapplies the state of that element's dependants and notifies the outer listeners once.
 */
package com.lorlavio.sfa.form.dependancy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DependencyManager implements DependencyListener, Serializable {
	/**
	 * Keyed by dependant id, so a later dependant with the same id replaces the earlier one.
	 */
	protected final HashMap<Integer, Dependant> allDependants;
	protected final Map<Integer, Set<Dependant>> idTopToDependants;
	protected final List<OnDependantsStateUpdatedListener> dependantsStateUpdatedListeners;
	/**
	 * Set during an update. If setDisabled triggers further change reports, those nested calls
	 * skip notification, and only the outermost call notifies listeners.
	 */
	protected boolean dontNotifyListeners = false;

	public DependencyManager() {
		allDependants = new HashMap<>();
		idTopToDependants = new HashMap<>();
		dependantsStateUpdatedListeners = new ArrayList<>();
	}

	public void addDependant(Dependant dependant) {
		allDependants.put(dependant.getId(), dependant);
		Integer idTop = dependant.getDependantTopId();
		if (idTop != null) {
			addDependancy(dependant, idTop);
		}
		dependant.addDependencyListener(this);
		// Updates run both with the new dependant as a top and for its own top, because either one
		// may register first. For example, if dependant 5 with top 3 is added after 3, it takes
		// 3's state at once.
		updateDependantsState(dependant.getId());
		if (idTop != null) {
			updateDependantsState(idTop);
		}
	}

	protected void addDependancy(Dependant dependant, Integer idTop) {
		if (!idTopToDependants.containsKey(idTop)) {
			Set<Dependant> set = new HashSet<>();
			idTopToDependants.put(idTop, set);
		}
		idTopToDependants.get(idTop).add(dependant);
	}

	@Override
	public void onDependencyStateChanged(int id) {
		boolean notifyListeners = !dontNotifyListeners;
		if (notifyListeners) {
			dontNotifyListeners = true;
		}
		boolean updated = updateDependantsState(id);
		if (notifyListeners) {
			dontNotifyListeners = false;
			if (updated) {
				for (OnDependantsStateUpdatedListener onDependantsStateUpdatedListener : dependantsStateUpdatedListeners) {
					onDependantsStateUpdatedListener.onDependantsStateUpdated();
				}
			}
		}

	}

	protected boolean updateDependantsState(int id) {
		// Both checks are needed: the id must be registered itself and must have dependants. This
		// returns true even when no flag actually changed.
		if (idTopToDependants.containsKey(id) && allDependants.containsKey(id)) {
			Dependant t = allDependants.get(id);
			Set<Dependant> set = idTopToDependants.get(id);
			boolean disabled = t.shouldDisableDependants();
			for (Dependant dependant : set) {
				dependant.setDisabled(disabled);
			}
			return true;
		}
		return false;
	}

	public interface OnDependantsStateUpdatedListener {
		public void onDependantsStateUpdated();
	}

	public void addOnDependantsStateUpdatedListener(OnDependantsStateUpdatedListener l) {
		dependantsStateUpdatedListeners.add(l);
	}
}
