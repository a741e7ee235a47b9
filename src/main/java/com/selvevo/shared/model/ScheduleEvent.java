package com.selvevo.shared.model;

/**
 * One switch point of a plan's weekly schedule. dayOfWeek is a full day name ("Monday") and
 * timeOfDay is "HHmm" on a 15-minute mark, or "2400" for the end of the day. Events come in on/off
 * pairs.
 */
public class ScheduleEvent {
	public boolean isPoweredOn;
	public String dayOfWeek;
	public String timeOfDay;

	public ScheduleEvent() {
	}

	public ScheduleEvent(boolean isPoweredOn, String dayOfWeek, String timeOfDay) {
		this.isPoweredOn = isPoweredOn;
		this.dayOfWeek = dayOfWeek;
		this.timeOfDay = timeOfDay;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ScheduleEvent)) return false;
		ScheduleEvent e = (ScheduleEvent) o;
		return isPoweredOn == e.isPoweredOn
			&& (dayOfWeek == null ? e.dayOfWeek == null : dayOfWeek.equals(e.dayOfWeek))
			&& (timeOfDay == null ? e.timeOfDay == null : timeOfDay.equals(e.timeOfDay));
	}

	@Override
	public int hashCode() {
		return (isPoweredOn ? 1 : 0) + 31 * ((dayOfWeek == null ? 0 : dayOfWeek.hashCode()) + 31 * (timeOfDay == null ? 0 : timeOfDay.hashCode()));
	}
}
