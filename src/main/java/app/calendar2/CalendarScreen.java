/*
 * Shows a question as a calendar and builds its appointments from the screen's answers.
 * getGroupAnswers drives the refresh in a fixed order: it groups the answers, then loadRange reads
 * the optional date range, then loadSelectedDate turns the stored selection text into a selected
 * date and a view mode, and finally addAppointments validates each appointment answer and keeps
 * those inside the range. View modes are 0 for month, 1 for day and 2 for week. nextViewMode
 * cycles through them and skips any view the style disables. The fields rangeStart, rangeEnd,
 * selectedDate and viewMode are shared by these steps, and getReplyArray and setSelectedDateString
 * write the selection back as a date followed by a view letter.
 */
package app.calendar2;

import app.form3.FormAttributes;
import app.form3.PositionFactory;
import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.manager.ManagerFactory;
import app.bus.EventBus;
import app.model2.Border;
import app.model2.Color2;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.quiz.model.QuizItem;
import app.reply.AnswerOptions;
import app.reply.NavigationAnswer;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;
import app.error.ProtocolException;
import app.text2.TextCodec;
import app.util.ColorUtils;
import app.util.DateFormatUtils;
import app.util.StringUtil;
import field.AnswerGroupModel;
import validation.DateRangeValidator;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

/**
 * Implements QuizItem mostly by passing each call to the matching member of AnswerGroupModel or to
 * the wrapped question.
 */
public class CalendarScreen extends AnswerGroupModel implements QuizItem {
    /**
     * Replaced by a new store on every addAppointments call, so appointments from an earlier
     * refresh never remain.
     */
    private AppointmentStore appointments;
    /**
     * Raw text 0 of the kind-69 answer while hasDateRange holds, and null otherwise; set only by
     * loadRange.
     */
    private String rangeStart;
    /**
     * Raw text 1 of the kind-69 answer, kept and cleared together with rangeStart.
     */
    private String rangeEnd;
    /**
     * 0 means month, 1 day and 2 week, matching suffixFor and the canShow checks.
     */
    private byte viewMode;
    /**
     * Null until loadSelectedDate or setSelectedDateString runs. After that it is normally a
     * padded date in year-month-day form.
     */
    private String selectedDate;
    /**
     * Formats the appointments' time labels and date text in addAppointments.
     */
    private TextCodec formatter;

    @Override
    public byte getWeekStartMode() {
        // The calendarMonthviewStyle option (customizing id 1032), which AppSettings reads as getCalendarMonthviewStyle().
        return styleBuilder.getCalendarMonthviewStyle();
    }

    @Override
    public String getTextClientKey() {
        // Null when the screen has no kind-72 answer.
        final PreparedAnswer navigationAnswer = this.answerLookup.findByKind((byte) 72);
        return (navigationAnswer != null) ? navigationAnswer.getClientKey() : null;
    }

    @Override
    public String getStartDate() {
        return this.rangeStart;
    }

    @Override
    public String getEndDate() {
        return this.rangeEnd;
    }

    @Override
    public String getAnswerClientKey() {
        // Client key of the kind-69 answer, the same answer whose texts define the date range.
        final PreparedAnswer endRangeAnswer = this.answerLookup.findByKind((byte) 69);
        return (endRangeAnswer == null) ? null : endRangeAnswer.getClientKey();
    }

    @Override
    public short getTextKey() {
        final PreparedReply navigationAnswer = this.answerLookup.findByKind((byte) 72);
        // -1 stands for "no kind-72 answer", since answer ids are shorts.
        return (navigationAnswer != null) ? navigationAnswer.getAnswerId() : -1;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isDateBased() {
        return true;
    }

    @Override
    public boolean acceptsTextInput() {
        return false;
    }

    @Override
    public String getSelectedDateString() {
        return this.selectedDate;
    }

    @Override
    public void resetState() {
        // Sets both of the base class's flags to true.
        this.setAllFlags(true, true);
    }

    @Override
    public boolean isSelectionEnabled() {
        return super.isSelectionEnabled();
    }

    @Override
    public short getAnswerKey() {
        // Same kind-69 answer as getAnswerClientKey, returning its id instead, or -1 when it is
        // absent.
        final PreparedReply beginRangeAnswer = this.answerLookup.findByKind((byte) 69);
        return (beginRangeAnswer != null) ? beginRangeAnswer.getAnswerId() : -1;
    }

    @Override
    protected PreparedReply createReply(final AnswerRecord record) {
        return super.createReply(record);
    }

    @Override
    public PreparedAnswer getCurrentAnswer() {
        return super.getCurrentAnswer();
    }

    @Override
    protected void loadAnswerDefs(final AnswerRecord[] currentUserAnswers) {
        // Adds the user's stored answer records directly, which is why initializeAnswers below has
        // nothing to do.
        this.addAnswers(currentUserAnswers);
    }

    @Override
    public byte getSwitchViewType() {
        // -1 means the toggle is hidden. Otherwise it reports the view the toggle would switch to,
        // without changing viewMode.
        if (!isSwitchViewVisible()) {
            return -1;
        }
        return this.nextViewMode(this.viewMode);
    }

    /**
     * A range counts only when the kind-69 answer exists and validateDateRange returns null for
     * its texts 0 and 1. Null from the validator means no error was found.
     */
    private boolean hasDateRange() {
        final PreparedAnswer endRangeAnswer = this.answerLookup.findByKind((byte) 69);
        if (endRangeAnswer == null) {
            return false;
        }
        final String lookupTextBeforeMark = FormAttributes.lookupTextBeforeMark(0, endRangeAnswer, this.replacementMap);
        final String lookupTextBeforeMark2 = FormAttributes.lookupTextBeforeMark(1, endRangeAnswer, this.replacementMap);
        return DateRangeValidator.validateDateRange(lookupTextBeforeMark, lookupTextBeforeMark2) == null;
    }

    @Override
    public void processReply(final PreparedReply preparedReply) {
        // The base class handles the reply first, then the selection may be replaced.
        super.processReply(preparedReply);
        // After a post-leave state, the selection is rebuilt from the answer whose key matches the
        // reply, wrapped as a NavigationAnswer with false.
        if (this.stateTracker.isPostLeave()) {
            final PreparedAnswer preparedAnswer = this.answerLookup.findByKey(preparedReply.getKey());
            this.selection = new NavigationAnswer(preparedAnswer, false);
        }
    }

    @Override
    protected void initializeAnswers() {
    }

    public boolean isTimed() {
        return false;
    }

    public boolean isNavigable() {
        return false;
    }

    @Override
    public String getAdditionalClientKey() {
        final PreparedAnswer selectionAnswer = this.answerLookup.findByKind((byte) 71);
        return (selectionAnswer != null) ? selectionAnswer.getClientKey() : null;
    }

    public boolean isReadOnlyMode() {
        // Read-only exactly when requests are disabled. It forces month view in getViewType and
        // hides the view toggle.
        return !this.isRequestEnabled();
    }

    /**
     * The store is created here, so getAppointmentProvider never returns null, even before getGroupAnswers.
     */
    public CalendarScreen(final int n, final boolean b, final ManagerFactory managerFactory, final EventOptions eventOptions, final AnswerOptions answerOptions, final Question question, final DataAccessManager dataAccessManager, final EventBus eventBus) {
		// The base constructor runs first. The fields below are then set explicitly before the
		// screen is used.
		super(n, b, managerFactory, eventOptions, answerOptions, question, dataAccessManager, eventBus);
        this.viewMode = 0;
        this.selectedDate = null;
        this.rangeStart = null;
        this.rangeEnd = null;
        this.appointments = null;
        // Taken from the factory once and used for every later appointment label.
        this.formatter = managerFactory.getResourceProvider();
        this.appointments = new AppointmentStore();
    }

    @Override
    public boolean isEventEnabled() {
        // Needs both a kind-72 answer and a selectedDate that normalizes to a real date.
        return this.answerLookup.findByKind((byte) 72) != null && this.hasDateValue();
    }

    @Override
    public void handleAnswerError(final short answerId, final String clientKey) throws Exception {
        // Failed answers are removed from the group by id and client key.
        super.removeAnswer(answerId, clientKey);
    }

    public void onDetach() {
    }

    @Override
    public Color2 getBackgroundColor() {
        return PositionFactory.createSeedC((ManagerFactory) environment);
    }

    @Override
    public String getHeaderText() {
        final PreparedAnswer preparedAnswer = this.answerLookup.findByKind((byte) 72);
        // A caption set through setCaption takes precedence. Without one, the kind-72 answer's
        // label is used, or the screen's own label when that answer is missing.
        String text = this.titleText;
        if (text == null) {
            text = (preparedAnswer == null) ? this.getLabel() : preparedAnswer.getLabel();
        }
        // Placeholders in the chosen text are replaced from replacementMap before it is shown.
        return StringUtil.replaceWithMap(this.replacementMap, text);
    }

    @Override
    public boolean isActionBarVisible() {
        // The action bar appears only when a kind-71 answer exists.
        return this.answerLookup.findByKind((byte) 71) != null;
    }

    @Override
    public PreparedAnswer[][] getGroupAnswers(final Enumeration enumeration) {
        // The order below matters: loadRange must fill rangeStart and rangeEnd before
        // loadSelectedDate clamps the selection, and addAppointments filters against the same
        // range.
        final PreparedAnswer[][] buildAnswerGrid = this.groupAnswersEnum(enumeration);
        this.loadRange();
        this.loadSelectedDate();
        // With retained state, the kind-70 answer's reply text is rewritten to the parsed date
        // plus its view letter. For example, a day-view selection becomes the date followed by
        // "D".
        if (this.styleBuilder.calendarRetainState() != 0) {
            final PreparedReply selectionReply = this.answerLookup.findByKind((byte) 70);
            if (selectionReply != null) {
                selectionReply.setReplyText(this.suffixFor(this.selectedDate));
            }
        }
        // Only the second part of the grouped answers is read as appointments.
        this.addAppointments(buildAnswerGrid[1]);
        return buildAnswerGrid;
    }

    private void addAppointments(final PreparedAnswer[] answers) {
        this.appointments = new AppointmentStore();
        Date rangeStartDate = null;
        // Both range dates are parsed once, outside the loop, and used as the filter bounds for
        // every appointment.
        Date rangeEndDate = null;
        // Without a valid range, both range dates stay null and no entry is filtered out.
        if (this.hasDateRange()) {
            rangeStartDate = DateFormatUtils.parseDate(this.rangeStart, true);
            rangeEndDate = DateFormatUtils.parseDate(this.rangeEnd, true);
        }
        for (int i = 0; i < answers.length; ++i) {
            final PreparedAnswer preparedAnswer = answers[i];
            // Only answers whose extended flags are 0 are treated as appointments. Any others are
            // ignored silently.
            if (preparedAnswer.getExtFlags() == 0) {
                // Each failure below throws. The catch reports it and moves to the next answer, so
                // one bad appointment does not stop the others.
                try {
                    // Value 0 is the date, 1 and 2 are the begin and end times, 3 is the title and
                    // 4 is the color.
                    final String dateValue = FormAttributes.lookupValueBeforeMark(0, preparedAnswer, this.replacementMap);
                    if (!DateFormatUtils.isDate(dateValue)) {
                        throw new Exception("Invalid appointment date: " + dateValue + ". Must be defined in format YYYY-MM-DD");
                    }
                    final String beginValue = FormAttributes.lookupValueBeforeMark(1, preparedAnswer, this.replacementMap);
                    // A blank begin time is allowed here. The rule at the time-pair check decides
                    // whether blank begin and end times go together.
                    if (!StringUtil.isBlank(beginValue) && !DateFormatUtils.isTime(beginValue)) {
                        throw new Exception("Invalid appointment beginTime: " + beginValue + ". Must be defined in format HH:MM");
                    }
                    final String endValue = FormAttributes.lookupValueBeforeMark(2, preparedAnswer, this.replacementMap);
                    if (!StringUtil.isBlank(endValue) && !DateFormatUtils.isTime(endValue)) {
                        throw new Exception("Invalid appointment endTime: " + endValue + ". Must be defined in format HH:MM");
                    }
                    final String dateString = DateFormatUtils.normalizeDate(dateValue);
                    final String beginTime = DateFormatUtils.normalizeTime(beginValue);
                    final String endTime = DateFormatUtils.normalizeTime(endValue);
                    final String title = StringUtil.replaceWithMap(this.replacementMap, FormAttributes.lookupValueBeforeMark(3, preparedAnswer, this.replacementMap));
                    final String colorValue = FormAttributes.lookupValueBeforeMark(4, preparedAnswer, this.replacementMap);
                    // The begin and end times must both be blank or both be set. A blank begin
                    // with a set end is rejected even though each value passed its own check.
                    if (StringUtil.isBlank(beginTime) != StringUtil.isBlank(endTime)) {
                        throw new Exception("Both, begin and end time of an appointment have to be set or null.");
                    }
                    final Date day = DateFormatUtils.parseDate(dateString, true);
                    // The parsed day is formatted again so it can be joined with a time as
                    // "dayTtime" for parseDateTime.
                    final String dayString = DateFormatUtils.formatDate(day, null, false);
                    Date begin;
                    if (StringUtil.isBlank(beginTime)) {
                        begin = null;
                    }
                    else {
                        begin = DateFormatUtils.parseDateTime(dayString + "T" + beginTime, true);
                    }
                    Date end;
                    if (StringUtil.isBlank(endTime)) {
                        end = null;
                    }
                    else {
                        end = DateFormatUtils.parseDateTime(dayString + "T" + endTime, true);
                    }
                    // An end time of midnight means the end of the appointment's day.
                    if (end != null && StringUtil.equalsNullSafe(endTime, "00:00") && !StringUtil.equalsNullSafe(beginTime, "00:00")) {
                        end = new Date(end.getTime() + 86400000L);
                    }
                    // An end earlier than the begin, such as 10:00 to 09:00, is rejected. Equal
                    // times are accepted.
                    if (begin != null && end != null && end.before(begin)) {
                        throw new Exception("Invalid appointment endTime: " + endTime + ". Must be before beginTime: " + beginTime);
                    }
                    final Color2 textStyle = PositionFactory.createPlacement(preparedAnswer, styleBuilder, environment.getCustomizationManager(), environment.getPlatform().getProfile());
                    final byte alignment = FormAttributes.resolveUpperByte(preparedAnswer, styleBuilder);
                    final Border outerInsets = FormAttributes.buildOuterInsetsFromDefaults(preparedAnswer, styleBuilder);
                    final Border innerInsets = FormAttributes.buildInsetsFromDefaults(preparedAnswer, styleBuilder);
                    // A blank or unparsable color value falls back to the screen style's accent
                    // color.
                    int color = ColorUtils.parseColorOrDefault(colorValue, this.getStyle().getAccentColor());
                    // On a sealed profile the chosen color is inverted.
                    if (environment.getPlatform().getProfile().isSealed()) {
                        color = ColorUtils.invert(color);
                    }
                    // Labels exist only for set times, so all-day appointments get null labels.
                    final String beginLabel = StringUtil.isBlank(beginTime) ? null : this.formatter.parse(beginTime);
                    final String endLabel = StringUtil.isBlank(endTime) ? null : this.formatter.parse(endTime);
                    final String dDate = this.formatter.mask(dateString, (byte)0);
                    // Highlighting follows the answer's read-only flag: editable answers are
                    // highlighted.
                    final boolean highlighted = !preparedAnswer.isReadOnly();
                    // The loop index is passed in, so each appointment keeps its position in the
                    // answer array even when earlier answers were skipped.
                    final Appointment appointment = new Appointment(i, day, begin, end, title, textStyle, alignment, color, beginLabel, endLabel, dDate, outerInsets, innerInsets, highlighted);
                    if (this.hasDateRange()) {
                        if (!this.hasDateRange()) {
                            continue;
                        }
                        // The bounds are inclusive: an appointment on the start or end day is
                        // kept.
                        if (appointment.getDate().before(rangeStartDate)) {
                            continue;
                        }
                        if (appointment.getDate().after(rangeEndDate)) {
                            continue;
                        }
                    }
                    this.appointments.add(appointment);
                }
                catch (Exception ex) {
                    final String message = ex.getMessage();
                    // The error carries the screen's muid, boxed as an Integer, together with the
                    // exception's message.
                    final int screenId = this.helper.getMuid();
                    final Integer muid = new Integer(screenId);
                    this.errorHandler.handleException(new ProtocolException((short)277, message, (byte)2, muid));
                }
            }
        }
    }

    // The view can only be toggled when at least two view modes are available.
    @Override
    public boolean isSwitchViewVisible() {
        int i = 0;
        int enabledCount = 0;
        while (true) {
            final byte[] viewModes = { 0, 1, 2 };
            // Mode 0 needs the month view, 1 the day view and 2 the week view to be enabled.
            if ((viewModes[i] == 0) ? this.canShowMonth() : ((viewModes[i] == 1) ? this.canShowDay() : (viewModes[i] == 2 && this.canShowWeek()))) {
                // Counting stops at the second enabled view, and the request check below decides
                // the result. With fewer than two enabled views, the loop ends after the last mode
                // and returns false.
                if (++enabledCount >= 2) {
                    break;
                }
            }
            if (++i >= viewModes.length) {
                return false;
            }
        }
        return this.isRequestEnabled() && !this.isReadOnlyMode();
    }

    @Override
    public void onEnabledChanged(final boolean enabled) {
        // A selection is created only when none exists yet. The enabled argument is not read.
        if (super.selection == null) {
            final PreparedAnswer preparedAnswer = this.answerLookup.findByKind((byte) 72);
            if (preparedAnswer != null) {
                // Uses the kind-72 answer with the same NavigationAnswer form as processReply.
                super.selection = new NavigationAnswer(preparedAnswer, false);
            }
        }
    }

    @Override
    public void applyAnswerReply(final PreparedAnswer preparedAnswer, final PreparedReply preparedReply) {
        // Passes the pair to the base class's applyAnswerState unchanged.
        this.applyAnswerState(preparedAnswer, preparedReply);
    }

    // View mode suffix: D = day, W = week, M = month.
    private String suffixFor(final String date) {
        switch (this.viewMode) {
            case 1: {
                return date + "D";
            }
            case 2: {
                return date + "W";
            }
            // The default case covers view 0 and any other value, so an unexpected mode is written
            // as month.
            default: {
                return date + "M";
            }
        }
    }

    @Override
    public byte getViewType() {
        // Read-only screens always report month view, whatever viewMode holds.
        if (this.isReadOnlyMode()) {
            return 0;
        }
        return this.viewMode;
    }

    /**
     * Accepts text with exactly two hyphens that does not end in "M" or "W", or any text ending in
     * "D". The trailing "D" is removed before normalizing.
     */
    private boolean parseDaySpec(final String spec) {
        if (StringUtil.isBlank(spec)) {
            return false;
        }
        final boolean hasDayPart = StringUtil.countChar(spec, '-') == 2;
        if ((!hasDayPart && !spec.endsWith("D")) || spec.endsWith("M") || spec.endsWith("W")) {
            return false;
        }
        final String normalizeDate = this.normalizeDate(spec.endsWith("D") ? spec.substring(0, spec.length() - 1) : spec);
        // An unreadable date still counts as a day spec and falls back to today. So a spec ending
        // in "D" always selects day view.
        this.selectedDate = ((normalizeDate == null) ? this.currentDateString() : normalizeDate);
        return true;
    }

    private boolean parseWeekSpec(final String spec) {
        // Requires two hyphens and a trailing "W". parseDaySpec then sets selectedDate from the
        // text without the "W".
        if (!StringUtil.isBlank(spec) && StringUtil.countChar(spec, '-') == 2 && spec.endsWith("W")) {
            return this.parseDaySpec(spec.substring(0, spec.length() - 1));
        }
        return false;
    }

    private boolean canShowWeek() {
        // Any nonzero style value enables a view, and the same holds for the month and day checks.
        return this.styleBuilder.calendarWeekViewEnabled() != 0;
    }

    private boolean canShowMonth() {
        return this.styleBuilder.calendarMonthViewEnabled() != 0;
    }

    private boolean parseMonthSpec(String spec) {
        // Hyphens are counted before the trailing "M" is removed. Removing the "M" does not change
        // the count.
        final int hyphenCount = (spec != null) ? StringUtil.countChar(spec, '-') : 0;
        // Accepts text ending in "M" with any hyphen count, or text with exactly one hyphen. Text
        // ending in "D" or "W" is always refused.
        if (StringUtil.isBlank(spec) || ((hyphenCount != 1 && (hyphenCount != 2 || !spec.endsWith("M"))) && !spec.endsWith("M")) || spec.endsWith("D") || spec.endsWith("W")) {
            return false;
        }
        if (spec.endsWith("M")) {
            spec = spec.substring(0, spec.length() - 1);
        }
        switch (hyphenCount) {
            case 1: {
                try {
                    final int year = Integer.parseInt(StringUtil.substringBefore(spec, "-"));
                    final int month = Integer.parseInt(StringUtil.substringAfter(spec, "-"));
                    // Year and month are padded and day 01 is added, so "123-4" becomes
                    // "0123-04-01". parseDate then checks that the result is a real date, and an
                    // invalid month falls back to today.
                    spec = StringUtil.leftPadZeros(4, String.valueOf(year)) + "-" + StringUtil.leftPadZeros(2, String.valueOf(month)) + "-" + StringUtil.leftPadZeros(2, String.valueOf(1));
                    DateFormatUtils.parseDate(spec, true);
                    this.selectedDate = spec;
                }
                catch (Exception ex) {
                    this.selectedDate = this.currentDateString();
                }
                return true;
            }
            case 2: {
                final String normalizeDate = this.normalizeDate(spec);
                this.selectedDate = ((normalizeDate == null) ? this.currentDateString() : normalizeDate);
                return true;
            }
            // A trailing "M" with no hyphen or with more than two hyphens selects month view on
            // today's date.
            default: {
                this.selectedDate = this.currentDateString();
                return true;
            }
        }
    }

    @Override
    public String getNavigationTitle() {
        // Uses the same kind-71 answer whose presence isActionBarVisible reports.
        return this.answerLookup.findByKind((byte) 71).getLabel();
    }

    @Override
    public short getAdditionalKey() {
        final PreparedReply navigationReply = this.answerLookup.findByKind((byte) 71);
        // -1 when the screen has no kind-71 answer.
        return (navigationReply != null) ? navigationReply.getAnswerId() : -1;
    }

    private byte nextViewMode(byte mode) {
        // With every view disabled, month is returned as the fallback.
        if (!this.canShowMonth() && !this.canShowDay() && !this.canShowWeek()) {
            return 0;
        }
        // Candidates start one past the given mode and wrap modulo 3, and at most three are tried.
        mode = (byte)((mode + 1) % 3);
        int steps = 0;
        while (true) {
            byte disabled = 0;
            Label_0114: {
                // An enabled candidate leaves the switch and is returned at once. A disabled one
                // breaks to the labeled block's end and the next mode is tried. For example, from
                // 0 with day disabled and week enabled, 1 is skipped and 2 is returned. If only
                // month is enabled, 1 and 2 are skipped and 0 comes back.
                switch (mode) {
                    case 0: {
                        if (!this.canShowMonth()) {
                            disabled = 1;
                            break Label_0114;
                        }
                        break;
                    }
                    case 1: {
                        if (!this.canShowDay()) {
                            disabled = 1;
                            break Label_0114;
                        }
                        break;
                    }
                    case 2: {
                        if (!this.canShowWeek()) {
                            disabled = 1;
                            break Label_0114;
                        }
                        break;
                    }
                }
                return mode;
            }
            if (disabled == 0) {
                return mode;
            }
            mode = (byte)((mode + 1) % 3);
            ++steps;
            if (steps < 3) {
                continue;
            }
            break;
        }
        return 0;
    }

    @Override
    public void setSelectedDateString(final String date) {
        // Input that does not normalize to a real date is ignored. Valid input is stored in the
        // form the caller gave.
        if (this.normalizeDate(date) != null) {
            this.selectedDate = date;
            // With retained state, the new date is mirrored into the kind-70 reply text with the
            // current view letter, as getGroupAnswers does.
            if (this.styleBuilder.calendarRetainState() != 0) {
                final PreparedReply selectionReply = this.answerLookup.findByKind((byte) 70);
                if (selectionReply != null) {
                    selectionReply.setReplyText(this.suffixFor(this.selectedDate));
                }
            }
        }
    }

    private boolean canShowDay() {
        return this.styleBuilder.calendarDayViewEnabled() != 0;
    }

    public void loadRange() {
        // When no valid range exists, both bounds are cleared, so a stale range from an earlier
        // refresh cannot clamp the selection.
        if (!this.hasDateRange()) {
            this.rangeStart = null;
            this.rangeEnd = null;
        }
        else {
            final PreparedAnswer preparedAnswer = this.answerLookup.findByKind((byte) 69);
            this.rangeStart = FormAttributes.lookupTextBeforeMark(0, preparedAnswer, this.replacementMap);
            this.rangeEnd = FormAttributes.lookupTextBeforeMark(1, preparedAnswer, this.replacementMap);
        }
    }

    private String currentDateString() {
        // The device clock is used unless the settings are timed. Then the settings' current
        // sequence gives the milliseconds.
        final Calendar calendar = Calendar.getInstance();
        if (this.settings.isTimed()) {
            calendar.setTimeInMillis(this.settings.currentSequence());
        }
        // Calendar field 1 is YEAR, 2 is MONTH, which counts from zero and so gets one added, and
        // 5 is DAY_OF_MONTH. Month and day are padded to two digits, but the year is not.
        final int year = calendar.get(1);
        final int month = calendar.get(2) + 1;
        final int day = calendar.get(5);
        return new StringBuffer().append(year).append("-").append(StringUtil.leftPadZeros(2, String.valueOf(month))).append("-").append(StringUtil.leftPadZeros(2, String.valueOf(day))).toString();
    }

    /**
     * Keeps viewMode unless its view is disabled, in which case the next enabled view is chosen.
     * Values outside 0 to 2 are left as they are.
     */
    private void updateViewMode() {
        switch (this.viewMode) {
            case 0: {
                if (!this.canShowMonth()) {
                    this.viewMode = this.nextViewMode((byte)0);
                    return;
                }
                return;
            }
            case 2: {
                if (!this.canShowWeek()) {
                    this.viewMode = this.nextViewMode((byte)2);
                    return;
                }
                return;
            }
            case 1: {
                if (!this.canShowDay()) {
                    this.viewMode = this.nextViewMode((byte)1);
                    return;
                }
                return;
            }
            default: {
            }
        }
    }

    private String normalizeDate(final String date) {
        try {
            // The year is the text before the first hyphen. The month and day are split at the
            // next hyphen in the rest of the text.
            final int year = Integer.parseInt(StringUtil.substringBefore(date, "-"));
            final String monthAndDay = StringUtil.substringAfter(date, "-");
            final int month = Integer.parseInt(StringUtil.substringBefore(monthAndDay, "-"));
            final int day = Integer.parseInt(StringUtil.substringAfter(monthAndDay, "-"));
            // Each part is padded, so "123-4-5" becomes "0123-04-05". parseDate then confirms the
            // result is a real date.
            final String normalized = StringUtil.leftPadZeros(4, String.valueOf(year)) + "-" + StringUtil.leftPadZeros(2, String.valueOf(month)) + "-" + StringUtil.leftPadZeros(2, String.valueOf(day));
            DateFormatUtils.parseDate(normalized, true);
            return normalized;
        }
        catch (Exception ex) {
            return null;
        }
    }

    private String stripTimeZone(String value) {
        // The text is cut at the first "Z".
        if (!StringUtil.isBlank(value) && value.contains("Z")) {
            value = value.substring(0, value.indexOf("Z"));
        }
        // If a colon remains, the text is also cut at the first "+", or at the last "-" when there
        // is no "+". For example, "…T10:00+01:00" becomes "…T10:00".
        if (!StringUtil.isBlank(value) && value.contains(":")) {
            int cut;
            if ((cut = value.indexOf("+")) == -1) {
                cut = value.lastIndexOf("-");
            }
            if (cut != -1) {
                value = value.substring(0, cut);
            }
        }
        return value;
    }

    @Override
    public AppointmentProvider getAppointmentProvider() {
        return this.appointments;
    }

    public void loadSelectedDate() {
        final PreparedAnswer selectionAnswer = this.answerLookup.findByKind((byte) 70);
        // The selection text is the kind-70 answer's reply text. When that answer is missing, it
        // is treated as blank.
        String selectDate = (selectionAnswer != null) ? this.stripTimeZone(selectionAnswer.getReplyText()) : null;
        if (StringUtil.isBlank(selectDate)) {
            this.selectedDate = this.currentDateString();
            this.viewMode = 0;
        }
        else if (selectDate.length() == 1) {
            if (selectDate.endsWith("D")) {
                this.viewMode = 1;
            }
            else if (selectDate.endsWith("W")) {
                this.viewMode = 2;
            }
            else {
                this.viewMode = 0;
            }
            this.selectedDate = this.currentDateString();
        }
        else if (this.parseDaySpec(selectDate)) {
            this.viewMode = 1;
        }
        else if (this.parseWeekSpec(selectDate)) {
            this.viewMode = 2;
        }
        else if (this.parseMonthSpec(selectDate)) {
            this.viewMode = 0;
        }
        else {
            this.selectedDate = this.currentDateString();
            this.viewMode = 0;
        }
        // Runs after parsing, so a view chosen by the text is replaced when the style disables it.
        this.updateViewMode();
        if (!this.hasDateRange()) {
            return;
        }
        // The bounds stay null unless loadRange has run. getGroupAnswers calls loadRange first, so
        // the clamp applies there.
        if (this.rangeStart != null || this.rangeEnd != null) {
            try {
                final Date selected = DateFormatUtils.parseDate(this.selectedDate, true);
                final Date start = DateFormatUtils.parseDate(this.rangeStart, true);
                final Date end = DateFormatUtils.parseDate(this.rangeEnd, true);
                // A selection outside the inclusive range is moved. Today is used if it lies
                // inside the range, and the range start otherwise.
                if (selected.getTime() < start.getTime() || selected.getTime() > end.getTime()) {
                    final Calendar calendar = Calendar.getInstance();
                    if (this.settings.isTimed()) {
                        calendar.setTimeInMillis(this.settings.currentSequence());
                    }
                    // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
                    // Zeroing them compares today from its start, like the parsed range dates.
                    calendar.set(11, 0);
                    calendar.set(12, 0);
                    calendar.set(13, 0);
                    calendar.set(14, 0);
                    final Date today = calendar.getTime();
                    if (today.getTime() < start.getTime() || today.getTime() > end.getTime()) {
                        // The range start is formatted in UTC and passed through stripTimeZone
                        // before it is stored.
                        this.selectedDate = this.stripTimeZone(DateFormatUtils.formatDate(start, TimeZone.getTimeZone("UTC"), true));
                    }
                    else {
                        this.selectedDate = this.currentDateString();
                    }
                }
            }
            catch (Exception ex) {
                // Any parse failure during the clamp falls back to today's date.
                this.selectedDate = this.currentDateString();
            }
            return;
        }
    }

    @Override
    public Color2 getAccentColor() {
        return PositionFactory.createSeedM((ManagerFactory) environment);
    }

    @Override
    public void setAnswerVisible(boolean b) {
        if (!this.isSwitchViewVisible()) {
            // The view can be changed here only when the toggle would be shown. Otherwise the call
            // throws.
            throw new IllegalStateException("Cannot toggle view in CalendarScreen without enabled toggle button");
        }
        // A false argument resets changeBuilder before the view advances. With either argument the
        // view moves to the next enabled mode.
        if (!b) {
            this.changeBuilder.reset();
        }
        this.viewMode = this.nextViewMode(this.viewMode);
    }

    @Override
    public PreparedReply[] getReplyArray() {
        final PreparedAnswer selectionAnswer = this.answerLookup.findByKind((byte) 70);
        // The date reply is added only with retained state, an existing kind-70 answer and a
        // selectedDate that normalizes.
        if (this.styleBuilder.calendarRetainState() != 0 && selectionAnswer != null && this.normalizeDate(this.selectedDate) != null) {
            final PreparedReply[] selectedAnswers = this.selectedAnswers();
            // The selected answers are copied in their order and the date reply goes last. For
            // example, two selected answers give an array of three.
            final PreparedReply[] replies = new PreparedReply[selectedAnswers.length + 1];
            for (int i = 0; i < selectedAnswers.length; ++i) {
                replies[i] = selectedAnswers[i];
            }
            // The reply text is the selected date followed by the view letter from suffixFor.
            replies[replies.length - 1] = new PreparedReply(selectionAnswer.getAnswerId(), selectionAnswer.getClientKey(), this.suffixFor(this.selectedDate), null);
            return replies;
        }
        return this.selectedAnswers();
    }

    /** The selected day is a valid date, so it can be sent as the screen's value. */
    private boolean hasDateValue() {
        return this.normalizeDate(this.selectedDate) != null;
    }

    /** The screen's position in its page, as the page's events name it. */
    @Override
    public int getClickId() {
        return this.index;
    }

    // An appointment's index is its position in the screen's list (getGroupAnswers' second part).

    @Override
    public short getItemKey(final int index) {
        // Each item accessor below passes the index straight to the base class.
        return this.getAnswerId(index);
    }

    @Override
    public String getItemClientKey(final int index) {
        return this.getAnswerTitle(index);
    }

    @Override
    public String getItemText(final int index) {
        return this.getItemLabel(index);
    }

    @Override
    public byte getItemEventKind(final int index) {
        return this.getAnswerKindAt(index);
    }

    @Override
    public boolean shouldScrollToCurrentTime() {
        // A nonzero style value makes the view scroll to the current time.
        return this.styleBuilder.calendarTimelineAnchoring() != 0;
    }

    @Override
    public boolean isAppointmentListHidden() {
        // A nonzero style value hides the appointment list in month view.
        return this.styleBuilder.calendarMonthViewNoAppointments() != 0;
    }

    @Override
    public Color2 getCalendarStyle() {
        return this.getBodyLayout();
    }

    @Override
    public Color2 getTextStyle() {
        return PositionFactory.createSeedW((ManagerFactory) environment);
    }

    // QuizItem's general members, read from the question and the screen.

    @Override
    public int getId() {
        // The id is the question's number, not the screen's index, which getClickId returns.
        return this.question.getQuestionNumber();
    }

    @Override
    public String getLabelAt(final int index) {
        return this.getItemLabel(index);
    }

    @Override
    public String getTooltip() {
        // The tooltip and the help text both return the question's hint.
        return this.question.getHint();
    }

    @Override
    public String getShortLabel() {
        return this.getLabel();
    }

    @Override
    public String getHelpText() {
        return this.question.getHint();
    }

    @Override
    public boolean isSelectable() {
        return this.isSelectionEnabled();
    }

    @Override
    public void setCaption(final String caption) {
        // The caption is stored as titleText, which getHeaderText prefers over any label.
        this.titleText = caption;
    }

    @Override
    public short getOrderIndex() {
        // The order comes from the question's position.
        return this.question.getPosition();
    }

    @Override
    public short getRowSpan() {
        return 1;
    }

    @Override
    public short getColumnSpan() {
        return 1;
    }

    @Override
    public byte getPriorityCode() {
        return this.getPriority();
    }

    @Override
    public String getFooterText() {
        return this.getTrailer();
    }

    @Override
    public boolean isMultiline() {
        return false;
    }

    @Override
    public boolean isPinned() {
        return false;
    }

    @Override
    public boolean isRequired() {
        // Required exactly when the screen is not optional.
        return !this.isOptional();
    }

    @Override
    public byte getAlignCode() {
        return this.getAlign();
    }

    @Override
    public byte getAnchorCode() {
        // Uses the same getAlign value as getAlignCode.
        return this.getAlign();
    }

    @Override
    public String getIconName() {
        return null;
    }

    @Override
    public String getSubtitle() {
        // Returns the same trailer text as getFooterText.
        return this.getTrailer();
    }

    @Override
    public String getStatusText() {
        // Null until a date has been loaded or set. Otherwise it is the selectedDate string as
        // stored.
        return this.selectedDate;
    }
}
