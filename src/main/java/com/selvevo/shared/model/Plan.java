package com.selvevo.shared.model;

import java.util.Arrays;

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
	 * the plan editor may pick the same appliance from another list.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Plan)) return false;
		Plan p = (Plan) o;
		return id == p.id && priority == p.priority
			&& eq(name, p.name) && eq(description, p.description)
			&& eq(startDate, p.startDate) && eq(endDate, p.endDate)
			&& Arrays.equals(scheduleEvents, p.scheduleEvents)
			&& Arrays.equals(applianceIds(), p.applianceIds());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {id, name, startDate, endDate});
	}

	private int[] applianceIds() {
		if (appliances == null) return null;
		int[] ids = new int[appliances.length];
		for (int i = 0; i < appliances.length; i++) ids[i] = appliances[i].id;
		return ids;
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
