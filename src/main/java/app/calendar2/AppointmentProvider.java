package app.calendar2;

/** The entries of a calendar question by day; month is 0-based as in Calendar. */
public interface AppointmentProvider {
	/** All entries of the day, in the order they start. */
	Appointment[] getAppointments(int year, int month, int day);

	boolean hasAppointments(int year, int month, int day);

	/** The day's all-day entries. */
	Appointment[] getDayAppointments(int year, int month, int day);

	/**
	 * The day's timed entries laid out in columns: entries in one column do not overlap, and each
	 * entry's day span covers the free columns to its right.
	 */
	Appointment[][] getWeekGrid(int year, int month, int day);
}
