package com.selvevo.shared.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A savings plan: which appliances follow which weekly on/off schedule between two dates. The
 * field names are the JSON keys of /plan/Retrieve and /plan/Set. Dates are "yyyy-MM-dd".
 */
public class Plan {
	public int id;
	public String name;
	public String description;
	public int priority;
	public String startDate;
	public String endDate;
	public ScheduleEvent[] scheduleEvents;
	public Appliance[] appliances;

	public Plan() {
	}

	/**
	 * Compares by value. Appliances count as equal when their ids match in the same order, since
	 * the plan editor may pick the same appliance from another list. Schedule events count as
	 * equal in any order, since the editor rebuilds them Sunday first.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Plan)) return false;
		Plan p = (Plan) o;
		return id == p.id && priority == p.priority
			&& Objects.equals(name, p.name) && Objects.equals(description, p.description)
			&& Objects.equals(startDate, p.startDate) && Objects.equals(endDate, p.endDate)
			&& sameEvents(scheduleEvents, p.scheduleEvents)
			&& Arrays.equals(applianceIds(), p.applianceIds());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {id, name, startDate, endDate});
	}

	private static boolean sameEvents(ScheduleEvent[] a, ScheduleEvent[] b) {
		if (a == null || b == null) return a == b;
		List<ScheduleEvent> rest = new ArrayList<>(Arrays.asList(b));
		for (ScheduleEvent e : a) {
			if (!rest.remove(e)) return false;
		}
		return rest.isEmpty();
	}

	private int[] applianceIds() {
		if (appliances == null) return null;
		int[] ids = new int[appliances.length];
		for (int i = 0; i < appliances.length; i++) ids[i] = appliances[i].id;
		return ids;
	}
}
