/*
 * Checks that two attribute strings are dates, parsed by DateFormatUtils.parseDate with its flag
 * set, and that the first is not after the second.
 */
package validation;

import app.util.DateFormatUtils;
import app.validation.AnswerValidator;

import java.util.Date;

public class DateRangeValidator extends AnswerValidator {

  public static String validateDateRange(String firstAttribute, String secondAttribute) {
    if(firstAttribute==null || secondAttribute==null) return "Attributes can not be null.";
    Date firstDate, secondDate;
    try { firstDate = DateFormatUtils.parseDate(firstAttribute, true); }
    catch(RuntimeException e) { return "First attribute is not a date of format yyyy-MM-dd."; }
    try { secondDate = DateFormatUtils.parseDate(secondAttribute, true); }
    catch(RuntimeException e) { return "Second attribute is not a date of format yyyy-MM-dd."; }
    // Equal dates pass, since only a strictly later start is rejected.
    if(firstDate.after(secondDate))
      return "Begin of date range is not allowed to be after end of date range.";
    else return null;
  }

}
