/*
 * Shows a calendar screen in one of three layouts, with an optional switch button and action bar:
 * MonthView for view type 0, WeekCalendarView for 2 and CalendarView otherwise. The selected date
 * travels as yyyy-MM-dd text between the QuizItem options and the views. It is parsed at build
 * time, written back by saveSelectedDate before a switch or a cleared selection, and parsed again
 * by reloadViews when the text has changed. View callbacks turn picked days or months into
 * AnswerRecords sent through the screen handler. onDraw scrolls to the current time once after
 * construction and once after each switch click.
 */
package app.tablescreen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.zenlaro.client.android.app.demo.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.bluetooth.callback.DisconnectCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.colorpicker.MonthView;
import app.core2.ZenlaroClientProxy;
import app.events2.ClickData;
import app.events3.ErrorLog;
import app.form4.AnswerRecord;
import app.form4.FormViewOptions;
import app.quiz.model.QuizItem;
import app.radio.BaseScreenView;
import screen.ScreenHandler;
import app.screen2.ScreenView;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.DisplayUtils.Density;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.Size2;
import app.ui.style.ViewFactory;
import app.ui.header.SwitchViewHost;
import app.ui.header.SwitchViewListener;
import app.ui.action.ScreenContentView;
import com.zenlaro.client.android.ui.footer.FooterBar;
import app.ui.action.SignatureCallback;
import app.ui.complex.ScreenLayoutView;
import app.ui.complex.ComplexTitleBar;
import app.util.StringUtil;
import calendar.BaseCalendarView.CalendarListener;
import calendar.CalendarUtils;
import calendar2.CalendarView;
import app.calendar3.WeekCalendarView;

public class CalendarScreenView extends ScreenView implements  DisconnectCallback, ShutdownCallback, ReadCallback, CalendarListener, SignatureCallback, SwitchViewListener {
    private static final String TAG = CalendarScreenView.class.getSimpleName();
    private MonthView monthView;
    private CalendarView weekView;
    private WeekCalendarView dayView;
    private FooterBar navigator;
    private SwitchViewHost switchButton;
    private ScreenContentView actionBar;
    private Date selectedDate;
    private String selectedDateString;
    private ScrollView scrollView;
    private ViewGroup contentLayout;
    /**
     * The US locale keeps the digits and the pattern fixed whatever the device locale is.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private boolean uses24Hour = false;
    /**
     * One-shot flag for onDraw: cleared after the first scroll attempt and set again by
     * onSwitchViewClicked.
     */
    private boolean scrollToCurrentTime = true;
    private final QuizItem calendarItem;
    private final ScreenHandler eventFirer;
    private Size2 theme;
    private final DisplayMetrics displayMetrics;
    private final Density density;
    /**
     * Selects the view that is shown: 0 shows monthView, 2 shows dayView, and any other value
     * shows weekView.
     */
    private byte viewType ;

    public CalendarScreenView(View view, FormViewOptions options, boolean isDialog, ScreenHandler handler, BaseScreenView baseScreen, ErrorLog errorLog, Size2 theme) {
        super(view, options, isDialog, handler, baseScreen, errorLog);
        this.calendarItem = (QuizItem) options;
        eventFirer = handler;
        this.theme = theme;
        displayMetrics = ZenlaroClientProxy.getInstance().getDisplayMetrics();
        density = DisplayUtils.getResolutionClass2();
        viewType = this.calendarItem.getViewType();
        this.uses24Hour = this.uses24HourFormat(Locale.getDefault());
        this.initViews();
        this.setContentDescription("CalendarScreenView");
    }

    /**
     * Reads the selection from whichever view viewType shows and formats it as yyyy-MM-dd.
     */
    private String formatSelectedDate() {
        switch(viewType) {
            case 0:
                return this.dateFormat.format(monthView.getCurrentlySelectedDate());
            case 2:
                return this.dateFormat.format(dayView.getCurrentlySelectedDay());
            default:
                return this.dateFormat.format(weekView.getCurrentlySelectedDay());
        }
    }

    /**
     * Builds the screen once. A dialog puts a complex main layout inside this view, with a
     * title-bar switch button and a secondary action button. A full screen uses the header's
     * switch button, a scroll view's content area and the footer bar as the action bar.
     */
    private void initViews() {
        navigator = findFooterBar();
        Bitmap actionIcon = (Bitmap) fieldConfig.getIcon(false);
        Bitmap actionIconPressed = (Bitmap) fieldConfig.getIcon(true);
        if (isDialog) {
            contentLayout = ViewFactory.createComplexMainLayout(this.getContext());
            addView(contentLayout);
            switchButton = addButtonView(contentLayout, (Bitmap) fieldConfig.getSwitchIcon(false), (Bitmap) fieldConfig.getSwitchIcon(true), this);
            updateActionButton();
            actionBar = createSecondaryButton(actionIcon, actionIconPressed, this);
        } else {
            switchButton = setupHeader(calendarItem);
            switchButton.setSwitchViewButtonListener(this);
            scrollView = ViewFactory.createSimpleScreenScrollView(calendarItem);
            addView(scrollView);
            contentLayout = (ViewGroup) scrollView.findViewById(R.id.SynevelScreenContent);
            actionBar = navigator;
            actionBar.setActionButtonIcons(actionIcon, actionIconPressed);
            actionBar.setActionButtonListener(this);
        }

        addTextLabel(calendarItem.getHeaderText(), contentLayout);
        selectedDateString = this.calendarItem.getSelectedDateString();
        selectedDate = parseDate(selectedDateString);
        // All three views are built with the same selected date, but only the one chosen by
        // viewType is added to the layout.
        monthView = new MonthView(this.getContext(), calendarItem, theme, density, displayMetrics, selectedDate, this, screenType, isDialog);
        weekView = new CalendarView(this.getContext(), calendarItem, theme, density, displayMetrics, selectedDate, this, screenType, isDialog);
        dayView = new WeekCalendarView(this.getContext(), calendarItem, theme, density, displayMetrics, selectedDate, this, screenType, isDialog);
        switch(viewType) {
            case 0:
                contentLayout.addView(monthView);
                break;
            case 2:
                contentLayout.addView(dayView);
                break;
            default:
                contentLayout.addView(weekView);
        }

        switchButton.setSwitchViewButtonVisible(calendarItem.isSwitchViewVisible());
        updateSwitchButton();
        // The button label falls back to the localized "additional-navigation" text when the
        // navigation title is blank. In a dialog the action bar is also appended to the content.
        if (calendarItem.isActionBarVisible()) {
            String title = calendarItem.getNavigationTitle();
            String defaultTitle = ZenlaroClientProxy.getInstance().getLocalizer().strip("additional-navigation");
            String navigationTitle = StringUtil.isBlank(title) ? defaultTitle : title;
            actionBar.setActionButtonVisible(true, navigationTitle);
            if (isDialog) {
                contentLayout.addView((ScreenLayoutView)actionBar);
            }
        }

        String startDateText = calendarItem.getStartDate();
        String endDateText = calendarItem.getEndDate();
        // A blank start or end becomes a null bound. If either text fails to parse, the exception
        // is swallowed and no view gets a range.
        if (!StringUtil.isBlank(startDateText) || !StringUtil.isBlank(endDateText)) {
            try {
                Date startDate = StringUtil.isBlank(startDateText) ? null : dateFormat.parse(startDateText);
                Date endDate = StringUtil.isBlank(endDateText) ? null : dateFormat.parse(endDateText);
                monthView.setDateRange(startDate, endDate, false);
                weekView.setDateRange(startDate, endDate, false);
                dayView.setDateRange(startDate, endDate, false);
            } catch (ParseException e) {
            }
        }

    }

    /**
     * Copies the shown view's selection into selectedDate and writes it back to the options as
     * text; other view types keep the previous selectedDate. selectedDateString is left as it was,
     * so the next reloadViews sees a different string and parses the date from the options again.
     */
    private void saveSelectedDate() {
        switch(viewType) {
            case 0:
                selectedDate = monthView.getCurrentlySelectedDate();
                break;
            case 1:
                selectedDate = weekView.getCurrentlySelectedDate();
                break;
            case 2:
                selectedDate = dayView.getCurrentlySelectedDate();
        }

        calendarItem.setSelectedDateString(dateFormat.format(selectedDate));
    }

    /**
     * Chooses icons by switch type: 0 uses the day icons, 1 the switch icons and 2 the week icons;
     * other types leave the icons as they were.
     */
    private void updateSwitchButton() {
        if (switchButton != null && calendarItem.isSwitchViewVisible()) {
            StringBuilder message = new StringBuilder();
            message.append("ToggleButtonType: ").append(calendarItem.getSwitchViewType());
            switchButton.setSwitchViewButtonVisible(true);
            switch(calendarItem.getSwitchViewType()) {
                case 0:
                    switchButton.setSwitchViewIcons((Bitmap) fieldConfig.getDayIcon(false), (Bitmap) fieldConfig.getDayIcon(true));
                    break;
                case 1:
                    switchButton.setSwitchViewIcons((Bitmap) fieldConfig.getSwitchIcon(false), (Bitmap) fieldConfig.getSwitchIcon(true));
                    break;
                case 2:
                    switchButton.setSwitchViewIcons((Bitmap) fieldConfig.getWeekIcon(false), (Bitmap) fieldConfig.getWeekIcon(true));
            }
        }

    }

    /**
     * Dialog only. The title bar is hidden when the switch is off and the title is blank.
     */
    private void updateActionButton() {
        if (isDialog && switchButton != null) {
            ComplexTitleBar layout = (ComplexTitleBar)switchButton;
            layout.setSwitchViewButtonEnabled(calendarItem.isSwitchViewVisible());
            layout.applyState(calendarItem);
            layout.setVisibility(!calendarItem.isSwitchViewVisible() && StringUtil.isBlank(calendarItem.getTitle()) ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Blank or unparsable text falls back to the current time from CalendarUtils.
     */
    private Date parseDate(String text) {
        if (!StringUtil.isBlank(text)) {
            try {
                return dateFormat.parse(text);
            } catch (ParseException e) {
            }
        }

        return CalendarUtils.getCalendar().getTime();
    }

    /**
     * Clears the content layout and rebuilds all three views from the options. keepViewType true
     * (from applyState) keeps the shown layout; false (from reloadContent) takes the options' view
     * type.
     */
    private void reloadViews(boolean keepViewType) {
        contentLayout.removeAllViews();
        contentLayout.invalidate();
        if (!keepViewType) {
            viewType = calendarItem.getViewType();
        }

        // Parses again only when the text changed, so a date held in selectedDate survives a
        // reload with unchanged options.
        if (!StringUtil.equalsNullSafe(selectedDateString, calendarItem.getSelectedDateString())) {
            selectedDateString = calendarItem.getSelectedDateString();
            selectedDate = parseDate(selectedDateString);
        }

        monthView = new MonthView(this.getContext(), calendarItem, theme, density, displayMetrics, selectedDate, this, screenType, isDialog);
        weekView = new CalendarView(this.getContext(), calendarItem, theme, density, displayMetrics, selectedDate, this, screenType, isDialog);
        dayView = new WeekCalendarView(this.getContext(), calendarItem, theme, density, displayMetrics, selectedDate, this, screenType, isDialog);
        // removeAllViews also dropped the dialog's title bar, so it is added back first, ahead of
        // the header label. The full-screen path does not add the switch button here.
        if (isDialog) {
            contentLayout.addView((ComplexTitleBar)switchButton);
            addTextLabel(calendarItem.getHeaderText(), contentLayout);
            switch(viewType) {
                case 0:
                    contentLayout.addView(monthView);
                    break;
                case 2:
                    contentLayout.addView(dayView);
                    break;
                default:
                    contentLayout.addView(weekView);
            }

            if (calendarItem.isActionBarVisible()) {
                contentLayout.addView((ScreenLayoutView)actionBar);
            }
        } else {
            addTextLabel(calendarItem.getHeaderText(), contentLayout);
            switch(viewType) {
                case 0:
                    contentLayout.addView(monthView);
                    break;
                case 2:
                    contentLayout.addView(dayView);
                    break;
                default:
                    contentLayout.addView(weekView);
            }
        }

        switchButton.setSwitchViewButtonVisible(calendarItem.isSwitchViewVisible());
        if (isDialog) {
            updateActionButton();
        }

        updateSwitchButton();
        // Same range handling as in initViews: a parse failure leaves all three views without a
        // range.
        if (!StringUtil.isBlank(calendarItem.getStartDate()) || !StringUtil.isBlank(calendarItem.getEndDate())) {
            try {
                String startDateText = calendarItem.getStartDate();
                String endDateText = calendarItem.getEndDate();
                Date startDate = StringUtil.isBlank(startDateText) ? null : dateFormat.parse(startDateText);
                Date endDate = StringUtil.isBlank(endDateText) ? null : dateFormat.parse(endDateText);
                monthView.setDateRange(startDate, endDate, false);
                weekView.setDateRange(startDate, endDate, false);
                dayView.setDateRange(startDate, endDate, false);
            } catch (ParseException e) {
            }
        }

    }

    @Override
    public void onScreenHidden() {
        // Posting defers the refresh to a later pass of the view's message queue instead of
        // running it during the hide call.
        this.post(new Runnable() {
            @Override
            public void run() {
                weekView.refresh();
                monthView.refreshHeader();
                dayView.refresh();
            }
        });
    }

    @Override
    public void onMonthSelected(int index) {
        // A picked month goes out directly as a result with the click id, whereas a picked day in
        // onDaySelected goes out as an action event.
        AnswerRecord record = new AnswerRecord(calendarItem.getItemKey(index), calendarItem.getItemClientKey(index), calendarItem.getItemText(index));
        eventFirer.onResult(record, calendarItem.getClickId());
    }

    @Override
    public void onTitleChanged(String title) {
        // A title change sends a record only when events are enabled for the item.
        if (calendarItem.isEventEnabled()) {
            AnswerRecord record = new AnswerRecord(calendarItem.getAnswerKey(), calendarItem.getAnswerClientKey(), title);
            eventFirer.onResult(record, calendarItem.getClickId());
        }

    }

    @Override
    public void onDaySelected(int index) {
        // The keyboard is closed on every day pick, before the event is sent.
        KeyboardHelper.hideKeyboard(this);
        AnswerRecord record = new AnswerRecord(calendarItem.getItemKey(index), calendarItem.getItemClientKey(index), calendarItem.getItemText(index));
        eventFirer.onAction(createEvent(calendarItem.getItemEventKind(index), record));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs once per flag. The month view and unknown types keep offset 0, and without a scroll
        // view (dialog mode) there is nothing to scroll.
        if (scrollToCurrentTime && calendarItem.shouldScrollToCurrentTime()) {
            scrollToCurrentTime = false;
            byte type = viewType;
            int offset = 0;
            switch(type) {
                case 1:
                    offset = weekView.getCurrentTimeYOffset();
                    break;
                case 2:
                    offset = dayView.getCurrentTimeYOffset();
            }

            if (offset > 0 && scrollView != null) {
                scrollView.scrollTo(0, offset);
            }
        }

    }

    @Override
    public void onSelectionCleared() {
        // The date is saved into the options before notifying, so the stored text matches the
        // final selection.
        saveSelectedDate();
        notifyDone();
    }

    @Override
    public void reloadContent() {
        reloadViews(false);
    }

    // the locale's long time pattern uses the 0-23 hour field
    public boolean uses24HourFormat(Locale locale) {
        // For example, a pattern such as "HH:mm:ss z" gives true and "h:mm:ss a z" gives false. A
        // DateFormat that is not a SimpleDateFormat always gives false.
        DateFormat timeFormat = DateFormat.getTimeInstance(1, locale);
        return timeFormat instanceof SimpleDateFormat && ((SimpleDateFormat)timeFormat).toPattern().indexOf('H') >= 0;
    }

    @Override
    public Object getEventData() {
        // Null when events are disabled; otherwise the text answer's key and client key with the
        // shown selection.
        return calendarItem.isEventEnabled() ? new AnswerRecord(calendarItem.getTextKey(), calendarItem.getTextClientKey(), this.formatSelectedDate()) : null;
    }

    @Override
    public void clearState() {
        // An additional key of -1 sends nothing; otherwise the current selection goes out as a
        // result with the click id.
        if (calendarItem.getAdditionalKey() != -1) {
            AnswerRecord record = new AnswerRecord(calendarItem.getAdditionalKey(), calendarItem.getAdditionalClientKey(), this.formatSelectedDate());
            StringBuilder message = new StringBuilder();
            message.append("onActionSelected(): fireEvent: (additional client key: ").append(calendarItem.getAdditionalClientKey()).append(" / navigationDateString: ").append(this.formatSelectedDate());
            eventFirer.onResult(record, calendarItem.getClickId());
        }

    }

    @Override
    public void applyState(Size2 newTheme) {
        // Keeps the current view type and date while rebuilding with the new theme.
        theme = newTheme;
        reloadViews(true);
    }

    @Override
    public void onSwitchViewClicked() {
        // The flag is reset so that the next draw scrolls the new layout to the current time. The
        // date is saved before the update event, so the rebuilt screen keeps it.
        scrollToCurrentTime = true;
        saveSelectedDate();
        ClickData click = new ClickData(calendarItem.getClickId());
        eventSink.onUpdate(click);
    }

    @Override
    public void applyUpdates() {
    }

    @Override
    public void beginUpdates() {
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean canNavigate(boolean force) {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void refreshView() {
    }
}
