package app.calendar2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/** The entries CalendarScreen reads from its answers. */
public class AppointmentStore implements AppointmentProvider {
	private final List<Appointment> all = new ArrayList<Appointment>();

	public void add(Appointment appointment) {
		all.add(appointment);
	}

	private List<Appointment> day(int year, int month, int day, int kind) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		List<Appointment> res = new ArrayList<Appointment>();
		for (Appointment a : all) {
			c.setTime(a.getDate());
			if (c.get(Calendar.YEAR) != year || c.get(Calendar.MONTH) != month || c.get(Calendar.DAY_OF_MONTH) != day) continue;
			if (kind == 1 && !a.isAllDay() || kind == 2 && a.isAllDay()) continue;
			res.add(a);
		}
		Collections.sort(res, new Comparator<Appointment>() {
			public int compare(Appointment x, Appointment y) {
				long d = x.startMillis() - y.startMillis();
				return d < 0 ? -1 : d > 0 ? 1 : 0;
			}
		});
		return res;
	}

	public Appointment[] getAppointments(int year, int month, int day) {
		return day(year, month, day, 0).toArray(new Appointment[0]);
	}

	public boolean hasAppointments(int year, int month, int day) {
		return !day(year, month, day, 0).isEmpty();
	}

	public Appointment[] getDayAppointments(int year, int month, int day) {
		return day(year, month, day, 1).toArray(new Appointment[0]);
	}

	private static boolean overlaps(Appointment a, List<Appointment> column) {
		for (Appointment b : column) {
			if (a.startMillis() < b.endMillis() && b.startMillis() < a.endMillis()) return true;
		}
		return false;
	}

	public Appointment[][] getWeekGrid(int year, int month, int day) {
		List<List<Appointment>> columns = new ArrayList<List<Appointment>>();
		for (Appointment a : day(year, month, day, 2)) {
			List<Appointment> free = null;
			for (List<Appointment> column : columns) {
				if (!overlaps(a, column)) {
					free = column;
					break;
				}
			}
			if (free == null) {
				free = new ArrayList<Appointment>();
				columns.add(free);
			}
			free.add(a);
		}
		Appointment[][] grid = new Appointment[columns.size()][];
		for (int i = 0; i < grid.length; i++) {
			grid[i] = columns.get(i).toArray(new Appointment[0]);
			for (Appointment a : grid[i]) {
				int span = 1;
				while (i + span < columns.size() && !overlaps(a, columns.get(i + span))) span++;
				a.daySpan = span;
			}
		}
		return grid;
	}
}
