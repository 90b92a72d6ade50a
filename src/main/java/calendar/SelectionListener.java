/*
 * Callback pair that reports a chosen month or day as an int.
 */
package calendar;

public interface SelectionListener {
	public void onMonthSelected(int value);
	public void onDaySelected(int value);
}
