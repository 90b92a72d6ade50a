/*
 * Combines several ScreenBase questions into one page that serves the Selection2 and
 * SurveyListener contracts. The constructor registers the page as each question's listener and
 * folds their flags into enabled, noQuestions and allAnswered. It then builds state in a fixed
 * order. buildGroups lays the questions out in complexGrid, assignSpans may reset or clear all but
 * one question, and buildRows splits grid rows into Bucket arrays in complexGroups, where
 * assignTextKeys keys each bucket. Getters mostly delegate to the first or last question or to the
 * option store. Setters push changes to every question and fire events through one of them.
 */
package app.survey2;

import app.events3.StatusLevel;
import app.form3.PositionFactory;
import app.form4.FormItem;
import app.form4.FormViewOptions;
import app.form4.ItemPartition;
import app.index.Sorter;
import app.layout.Slice;
import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.menu.model.ItemKey;
import app.menu.model.PreparedMenuHierarchy;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.ValueSource;
import app.selection.Bucket;
import app.selection.Selection2;
import app.state.ScreenBase;
import app.util.StringUtil;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SurveyPage implements Selection2, SurveyListener {
    private FormViewOptions[][] complexGrid;
    private Bucket[][] complexGroups;
    /**
     * Maps a bucket's getIndex() value to its 1-based byte key, so equal indexes in different rows
     * share one key.
     */
    private final Hashtable questionIndex = new Hashtable();
    private final ManagerFactory pageInfo;
    private final AppSettings pageSettings;
    private final ScreenBase[] questions;
    private final String pageTitle;
    private final byte layoutType;
    private final boolean horizontalLayout;
    /**
     * True when no question reported isScreenReady at construction. It also fills every
     * ComplexInfo's scrollbar slot and is returned by isRoot.
     */
    private final boolean noQuestions;
    /**
     * AND of every question's isBackEnabled; true for an empty array.
     */
    private final boolean allAnswered;
    /**
     * The last question's getSystemImage result, or null for an empty array.
     */
    private final Object lastValue;
    private boolean enabled;

    public SurveyPage(ManagerFactory pageInfo, ScreenBase[] questions, boolean isHorizontalLayout, String pageTitle, byte layoutType) {
        this.pageInfo = pageInfo;
        this.pageSettings = pageInfo.getOptionStore();
        this.questions = questions;
        this.pageTitle = pageTitle;
        this.layoutType = layoutType;
        // Layout type 1 forces horizontal layout whatever the flag says.
        this.horizontalLayout = isHorizontalLayout || layoutType == 1;
        this.enabled = true;
        int count = questions.length;
        boolean anyReady = false;
        boolean allAnswered = true;
        Object lastValue = null;
        // One pass folds every question's flags. enabled stays true only if all questions allow
        // requests, and an empty array leaves both enabled and noQuestions true.
        for (int i = 0; i < count; i++) {
            ScreenBase screenBase = questions[i];
            screenBase.setScreenListener(this);
            allAnswered &= screenBase.isBackEnabled();
            anyReady |= screenBase.isScreenReady();
            lastValue = screenBase.getSystemImage();
            this.enabled = screenBase.isRequestEnabled() & this.enabled;
        }
        this.noQuestions = !anyReady;
        this.allAnswered = allAnswered;
        this.lastValue = lastValue;
        // Runs after the first loop so every question receives the combined enabled value, not its
        // own.
        for (ScreenBase screenBase2 : questions) {
            screenBase2.setRequestFlag(false, this.enabled);
        }
        // Order matters. buildGroups reads noQuestions, which is already set, and assignSpans and
        // buildRows both read the complexGrid that buildGroups fills.
        buildGroups();
        assignSpans(this.complexGrid);
        buildRows();
    }

    /**
     * Concatenates each question's records in question order: getFontAnswerArray for index 1,
     * getFontAnswers for index 2. Any other index yields an empty array. The merged array is
     * sorted with Sorter.sortArray before it is returned.
     */
    private FormItem[] collectInfos(byte index) {
        Vector fontRecords = new Vector();
        int i = 0;
        while (i < this.questions.length) {
            FormItem[] fontAnswers = new FormItem[0];
            if (index == 1) {
                fontAnswers = this.questions[i].getFontAnswerArray();
            } else if (index == 2) {
                fontAnswers = this.questions[i].getFontAnswers();
            }
            for (FormItem addElement : fontAnswers) {
                fontRecords.addElement(addElement);
            }
            i++;
        }
        FormItem[] fontRecordDatas = new FormItem[fontRecords.size()];
        int i2 = 0;
        while (i2 < fontRecords.size()) {
            fontRecordDatas[i2] = (FormItem) fontRecords.elementAt(i2);
            i2++;
        }
        Sorter.sortArray(fontRecordDatas);
        return fontRecordDatas;
    }

    /**
     * For each bucket, gives every item the same group key and an isolated flag. Unless
     * noQuestions is true, it then keeps one question's answer and resets or clears the rest.
     */
    private void assignTextKeys(Bucket[] data) {
        int length = data.length;
        for (int i = 0; i < length; i++) {
            Bucket obj = data[i];
            byte questionKey;
            if (this.questionIndex.containsKey(new Integer(obj.getIndex()))) {
                questionKey = ((Byte) this.questionIndex.get(new Integer(obj.getIndex()))).byteValue();
            } else {
                // New keys are 1-based in order of first sight: the first unseen index gets 1, the
                // next gets 2. The byte cast wraps after 127.
                questionKey = (byte) (this.questionIndex.size() + 1);
                this.questionIndex.put(new Integer(obj.getIndex()), new Byte(questionKey));
            }
            FormViewOptions[] items = obj.getItems();
            FormViewOptions cascadedItem = null;
            FormViewOptions selectedItem = null;
            // Scanning from the end means the first hit is the bucket's last matching item, so the
            // latest answered or pending item is the one kept.
            int j = items.length - 1;
            while (j >= 0) {
                FormViewOptions item = items[j];
                ScreenBase screen = (ScreenBase) item;
                ComplexInfo changeState = screen.getChangeState();
                changeState.setScreenDataGroupId(questionKey);
                changeState.setComplexQuestionIsolated(items.length == 1);
                if (!this.noQuestions) {
                    if (cascadedItem == null && screen.hasAnyAnswer()) {
                        cascadedItem = item;
                    }
                    if (selectedItem == null && screen.isSelectionPending()) {
                        selectedItem = item;
                    }
                }
                j--;
            }
            // An answered item takes priority and the others are re-initialised. Only when nothing
            // is answered does a pending selection make the others drop their next answer.
            if (cascadedItem != null) {
                int l = items.length - 1;
                while (l >= 0) {
                    FormViewOptions formViewOptions = items[l];
                    if (!formViewOptions.equals(cascadedItem)) {
                        ((ScreenBase) formViewOptions).initScreen();
                    }
                    l--;
                }
            } else if (selectedItem != null) {
                for (int k = items.length - 1; k >= 0; k--) {
                    FormViewOptions item2 = items[k];
                    if (!item2.equals(selectedItem)) {
                        ((ScreenBase) item2).clearNextAnswer();
                    }
                }
            }
        }
    }

    /**
     * Applies the same keep-one rule to the whole grid, scanned from the last row's last item, so
     * the last answered question in grid order is kept.
     */
    private void assignSpans(FormViewOptions[][] grid) {
        // An empty grid gives rows -1, so no loop runs and nothing changes.
        int rows = grid.length - 1;
        FormViewOptions selectedItem = null;
        FormViewOptions cascadedItem = null;
        for (int i = rows; i >= 0; i--) {
            int cols = grid[i].length - 1;
            while (cols >= 0) {
                FormViewOptions formViewOptions = grid[i][cols];
                ScreenBase screen = (ScreenBase) formViewOptions;
                if (cascadedItem == null && screen.hasAnyAnswer()) {
                    cascadedItem = formViewOptions;
                }
                if (selectedItem == null && screen.isSelectionPending()) {
                    selectedItem = formViewOptions;
                }
                cols--;
            }
        }
        // When one question is answered, the others get initScreen if noQuestions is true and
        // resetAll otherwise. With nothing answered, the pending-selection clear runs only when
        // noQuestions is true; assignTextKeys does the opposite and skips both searches in that
        // case.
        if (cascadedItem != null) {
            for (int i2 = rows; i2 >= 0; i2--) {
                for (int j = grid[i2].length - 1; j >= 0; j--) {
                    FormViewOptions formViewOptions2 = grid[i2][j];
                    if (!formViewOptions2.equals(cascadedItem)) {
                        ScreenBase question = (ScreenBase) formViewOptions2;
                        if (this.noQuestions) {
                            question.initScreen();
                        } else {
                            question.resetAll();
                        }
                    }
                }
            }
        } else if (this.noQuestions && selectedItem != null) {
            for (int k = rows; k >= 0; k--) {
                for (int l = grid[k].length - 1; l >= 0; l--) {
                    FormViewOptions formViewOptions3 = grid[k][l];
                    if (!formViewOptions3.equals(selectedItem)) {
                        ((ScreenBase) formViewOptions3).clearNextAnswer();
                    }
                }
            }
        }
    }

    /**
     * Layout 1 makes one bucket row from the first grid row, sized by maxChoices, which needs at
     * least one question. Layout 2 makes one bucket row per grid row, sized by maxChoices when
     * horizontal and minWidth otherwise. Any other layoutType leaves complexGroups null.
     */
    private void buildRows() {
        if (this.layoutType == 1) {
            this.complexGroups = new Bucket[1][];
            this.complexGroups[0] = buildBuckets(0, getLeaves(), true);
        } else if (this.layoutType == 2) {
            int size = this.complexGrid.length;
            this.complexGroups = new Bucket[size][];
            for (int i = 0; i < size; i++) {
                this.complexGroups[i] = buildBuckets(i, this.complexGrid[i], this.horizontalLayout);
            }
        }
    }

    /**
     * Walks the row in order. It starts a new Bucket when the previous one is not expandable or
     * the current question is ready, and otherwise adds the question to the previous Bucket. flag
     * chooses maxChoices or minWidth as the size passed to add.
     */
    private Bucket[] buildBuckets(int index, FormViewOptions[] source, boolean flag) {
        Vector segments = new Vector();
        int serial1 = 0;
        int i = 0;
        while (i < source.length) {
            int serial2 = i + 1;
            // serial1 trails i by one after the first item, so this gives (index + 1) times 1, 2,
            // 4, 6 for positions 0 to 3. For row index 1 that is 2, 4, 8, 12. Only newly created
            // buckets use the value.
            int serial3 = (index + 1) * (serial2 + serial1);
            FormViewOptions formViewOptions = source[i];
            ScreenBase screenQuestion = (ScreenBase) formViewOptions;
            boolean isReady = screenQuestion.isScreenReady();
            byte maxChoices = screenQuestion.getMaxChoices();
            byte minWidth = screenQuestion.getMinWidth();
            boolean numericOnly = screenQuestion.hasNumericScreen();
            if (segments.size() == 0) {
                Bucket buc = new Bucket(serial3, isReady);
                if (flag) {
                    buc.add(formViewOptions, maxChoices, numericOnly);
                } else {
                    buc.add(formViewOptions, minWidth, numericOnly);
                }
                segments.addElement(buc);
            } else {
                Bucket lastBuc = (Bucket) segments.lastElement();
                // A ready question always opens its own bucket, even when the previous bucket
                // could still grow.
                if (!lastBuc.isExpandable() || isReady) {
                    Bucket newBuc = new Bucket(serial3, isReady);
                    if (flag) {
                        newBuc.add(formViewOptions, maxChoices, numericOnly);
                    } else {
                        newBuc.add(formViewOptions, minWidth, numericOnly);
                    }
                    segments.addElement(newBuc);
                } else {
                    if (flag) {
                        lastBuc.add(formViewOptions, maxChoices, numericOnly);
                    } else {
                        lastBuc.add(formViewOptions, minWidth, numericOnly);
                    }
                }
                serial1++;
            }
            i = serial2;
        }
        Bucket[] buckets = new Bucket[segments.size()];
        segments.copyInto(buckets);
        // Keys are assigned as each row is built, so later rows reuse any key already stored in
        // questionIndex for the same bucket index.
        assignTextKeys(buckets);
        return buckets;
    }

    private void buildGroups() {
        int j;
        Hashtable cat = new Hashtable();
        int m = 0;
        while (true) {
            j = m;
            if (j >= this.questions.length) {
                break;
            }
            ScreenBase question = this.questions[j];
            // Horizontal layout groups by valueStyle and orders within a group by labelStyle;
            // vertical swaps the two. Example, vertical: labelStyle 2 and valueStyle 3 go to group
            // 2 under key 3.
            int chapter = horizontalLayout ? question.getValueStyle() : question.getLabelStyle();
            int proj = horizontalLayout ? question.getLabelStyle() : question.getValueStyle();
            QuestionGroup group = (QuestionGroup) cat.get(new Integer(chapter));
            if (group == null) {
                // sortKey is the chapter cast to byte, so chapters above 127 wrap and sort as
                // negative values.
                group = new QuestionGroup(new Hashtable(), (byte) chapter);
                cat.put(new Integer(chapter), group);
            }
            // A later question with the same chapter and key replaces the earlier one, which then
            // appears in no grid row.
            group.getQuestionsByKey().put(new Integer(proj), question);
            m = j + 1;
        }
        Vector sortList = new Vector();
        Enumeration enumeration = cat.elements();
        while (enumeration.hasMoreElements()) {
            sortList.add((QuestionGroup) enumeration.nextElement());
        }
        Sorter.sortVector(sortList);
        complexGrid = new FormViewOptions[sortList.size()][];
        for (int k = 0; k < sortList.size(); k++) {
            QuestionGroup group2 = (QuestionGroup) sortList.get(k);
            // Passing horizontalLayout sorts by labelStyle when horizontal and by valueStyle when
            // vertical, the same style used as the table key.
            group2.sortQuestions(horizontalLayout);
            complexGrid[k] = group2.getQuestions();
            for (int r = 0; r < complexGrid[k].length; r++) {
                byte x;
                byte y;
                // Horizontal puts the group index in x and the position in y; vertical swaps them.
                // Either way, ComplexPosition compares along the group axis first.
                if (horizontalLayout) {
                    x = (byte) k;
                    y = (byte) r;
                } else {
                    x = (byte) r;
                    y = (byte) k;
                }
                // noQuestions fills the isMainScrollbar slot.
                ComplexInfo info = new ComplexInfo(noQuestions, horizontalLayout, x, y);
                ((ScreenBase) complexGrid[k][r]).setComplexInfo(info);
            }
        }
    }

    private int countRows() {
        return this.complexGrid.length;
    }

    @Override
    public Metrics getMetrics() {
        return getStyle();
    }

    /**
     * Like most single-value getters below, this reads the first question, so the page needs at
     * least one question.
     */
    @Override
    public Canvas2 getStyle() {
        return this.questions[0].getStyle();
    }

    @Override
    public Provider getProvider() {
        return getFont();
    }

    @Override
    public Slice getOkButtonSlice() {
        return this.pageSettings.lastSyncStartTime();
    }

    @Override
    public Slice getCancelButtonSlice() {
        return this.pageSettings.lastSyncTime();
    }

    @Override
    public boolean isScrollBarEnabled() {
        return isEnabled2();
    }

    // Selection2's names for the Theme members above.

    public boolean isEnabled() {
        return isScrollBarEnabled();
    }

    public boolean isOkTextStyled() {
        return isButtonTextUppercase();
    }

    public Slice getStartBorder() {
        return getOkButtonSlice();
    }

    public Slice getBorder() {
        return getCancelButtonSlice();
    }

    public Color2 getHeaderTextBrush() {
        return getTitleBrush();
    }

    public Color2 getMarkerBrush() {
        return getBrush();
    }

    public Color2 getCounterBrush() {
        return getTextBrush();
    }

    public Color2 getSeparatorBrush() {
        return getListBrush();
    }

    public Color2 getAccentColor() {
        return getColor();
    }

    @Override
    public boolean isEnabled2() {
        return this.pageSettings.isOptionEnabled();
    }

    @Override
    public boolean isButtonTextUppercase() {
        return this.pageSettings.isOkTextUppercase();
    }

    @Override
    public Color2 getTitleBrush() {
        return this.pageSettings.headerTextPaddingStyle();
    }

    @Override
    public Color2 getBrush() {
        return this.pageSettings.captureMarkerTarget();
    }

    @Override
    public Color2 getTextBrush() {
        return this.pageSettings.syncCounterInitialized();
    }

    @Override
    public Color2 getListBrush() {
        return this.pageSettings.headerSeparatorLineweight();
    }

    /**
     * Sets the customization accent colour on the first question's Color2 and returns that same
     * object.
     */
    @Override
    public Color2 getColor() {
        Color2 color = this.questions[0].getColor();
        color.setColor(this.pageInfo.getCustomizationManager().getSettings().getAccentColor());
        return color;
    }

    /**
     * Keeps the highest level seen. On ties the earlier question wins, and null means no question
     * has a pending update.
     */
    @Override
    public StatusLevel getPendingUpdate() {
        int length = this.questions.length;
        StatusLevel highest = null;
        for (int i = 0; i < length; i++) {
            StatusLevel level = this.questions[i].getPendingUpdate();
            if (level != null && (highest == null || level.getLevel() > highest.getLevel())) {
                highest = level;
            }
        }
        return highest;
    }

    public boolean hasValue(String value) {
        int i = 0;
        while (i < this.questions.length) {
            if (this.questions[i].hasValue(value)) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * True only when every question has errors. The first error-free question makes it return
     * false, and an empty page returns true.
     */
    @Override
    public boolean hasErrors() {
        int i = 0;
        while (i < this.questions.length) {
            if (this.questions[i].hasErrors()) {
                i++;
            } else {
                return false;
            }
        }
        return true;
    }

    public boolean hasEffect() {
        return this.allAnswered;
    }

    /**
     * With a blank pageTitle, joins the non-blank question titles. Otherwise pageTitle serves as a
     * template filled from the merged answer tables.
     */
    @Override
    public String getTitle() {
        if (StringUtil.isBlank(this.pageTitle)) {
            StringBuffer strbuf = new StringBuffer();
            int i = 0;
            while (i < this.questions.length) {
                String ques = this.questions[i].getTitle();
                if (!StringUtil.isBlank(ques)) {
                    // The separator is added only once text exists, so a blank first title
                    // followed by A and B gives "A, B" with no leading comma.
                    if (i > 0 && !StringUtil.isBlank(strbuf.toString())) {
                        strbuf.append(", ");
                    }
                    strbuf.append(ques);
                }
                i++;
            }
            return StringUtil.toStringOptionalUpper(strbuf.toString(), this.pageSettings.commandBackHard());
        }
        Hashtable answers = new Hashtable();
        int i2 = 0;
        while (i2 < this.questions.length) {
            Hashtable studIDs = this.questions[i2].getAnswersTable();
            if (!(studIDs == null || studIDs.isEmpty())) {
                Enumeration en = studIDs.keys();
                while (en.hasMoreElements()) {
                    String pIDs = (String) en.nextElement();
                    // Later questions overwrite earlier ones on equal keys, and any value that is
                    // not a String makes the cast fail.
                    answers.put(pIDs, (String) studIDs.get(pIDs));
                }
            }
            i2++;
        }
        return StringUtil.toStringOptionalUpper(StringUtil.replaceWithMap(answers, this.pageTitle), this.pageSettings.commandBackHard());
    }

    @Override
    public String getLabel() {
        return this.questions[0].getTitleText();
    }

    @Override
    public String getHint() {
        ScreenBase[] screenBaseArr = this.questions;
        return screenBaseArr[screenBaseArr.length - 1].getHint();
    }

    /**
     * This and the other byte getters call pageInfo.getOptionStore() on every call instead of
     * using pageSettings, which was fetched once in the constructor.
     */
    @Override
    public byte getFlags() {
        return this.pageInfo.getOptionStore().syncCounter();
    }

    @Override
    public byte getKind() {
        return this.pageInfo.getOptionStore().syncSilentShowResult();
    }

    @Override
    public byte getDepth() {
        return this.pageInfo.getOptionStore().fontSizeMultiplicator();
    }

    @Override
    public byte getMode() {
        return this.questions[0].getMode();
    }

    @Override
    public byte getAlign() {
        return this.pageInfo.getOptionStore().onlineSyncProgressValue();
    }

    public boolean isMarked() {
        return this.questions[0].isMenuTreeChanged();
    }

    @Override
    public boolean isLocked() {
        // Reads the same setting as getKind; any non-zero value counts as locked.
        return this.pageInfo.getOptionStore().syncSilentShowResult() != 0;
    }

    public boolean isModified() {
        return this.questions[0].isModified();
    }

    public boolean isAvailable() {
        return this.questions[0].isAvailable();
    }

    @Override
    public boolean isVisible() {
        // Visible only when the highest pending level is exactly 2.
        StatusLevel flag = getPendingUpdate();
        return flag != null && flag.getLevel() == 2;
    }

    public boolean getFlag() {
        int i = 0;
        while (i < this.questions.length) {
            if (this.questions[i].getFlag()) {
                return true;
            }
            i++;
        }
        return false;
    }

    @Override
    public boolean hasChildren() {
        return this.horizontalLayout;
    }

    @Override
    public boolean isRoot() {
        return this.noQuestions;
    }

    /**
     * Reads the same setting as getFlags; any non-zero value counts as selected.
     */
    @Override
    public boolean isSelected() {
        return this.pageInfo.getOptionStore().syncCounter() != 0;
    }

    @Override
    public boolean isFlagged() {
        return this.pageSettings.commandBack();
    }

    @Override
    public Object getItem(int index) {
        return this.questions[0].getItem(index);
    }

    public ItemKey[] getChildren() {
        return this.questions[0].getSelectedKeys();
    }

    @Override
    public ValueSource getFont() {
        return this.questions[0].getFont();
    }

    @Override
    public Color2 getBackground() {
        ScreenBase[] screenBaseArr = this.questions;
        return screenBaseArr[screenBaseArr.length - 1].getBackground();
    }

    @Override
    public Color2 getForeground() {
        return this.questions[0].getForeground();
    }

    @Override
    public Object getValue() {
        return this.lastValue;
    }

    public PreparedMenuHierarchy getNavigator() {
        return this.questions[0].getNavigator();
    }

    /**
     * Splits width among the grid rows in proportion to each row's largest positive minWidth
     * (horizontal) or maxChoices (vertical).
     */
    @Override
    public int[] getIndexes(int width) {
        int boundingRow = countRows();
        int[] sizes = new int[boundingRow];
        int k = 0;
        while (k < boundingRow) {
            FormViewOptions[] rowQuestions = this.complexGrid[k];
            int size = rowQuestions.length;
            int i = 0;
            while (i < size) {
                byte currentSize = this.horizontalLayout ? rowQuestions[i].getMinWidth() : rowQuestions[i].getMaxChoices();
                if (currentSize > 0) {
                    sizes[k] = Math.max(sizes[k], currentSize);
                }
                i++;
            }
            k++;
        }
        int sumWidths = 0;
        for (int k2 = 0; k2 < boundingRow; k2++) {
            // A row with no positive size counts as 1, so every row gets a share and the sum is
            // never zero when rows exist.
            if (sizes[k2] <= 0) {
                sizes[k2] = 1;
            }
            sumWidths += sizes[k2];
        }
        for (int k3 = 0; k3 < boundingRow; k3++) {
            // Integer division drops remainders. With width 100, sizes 2, 1, 1 give 50, 25, 25,
            // but 1, 1, 1 give 33 each, which totals 99.
            sizes[k3] = (sizes[k3] * width) / sumWidths;
        }
        return sizes;
    }

    /**
     * Builds a partition from the type-1 records with the header action-menu button limit, or
     * returns null when no question has any. getSecondaryPartition does the same for type 2 with
     * the footer limit and the flag true.
     */
    public ItemPartition getPrimaryPartition() {
        FormItem[] titles = collectInfos((byte) 1);
        if (titles.length != 0) {
            return new ItemPartition(titles, (byte) 1, this.pageInfo.getOptionStore().getHeaderActionMenuMaxDirectButtons(), this.pageInfo.getClient().getStatus(), false, this.pageInfo);
        }
        return null;
    }

    public ItemPartition getSecondaryPartition() {
        FormItem[] items = collectInfos((byte) 2);
        if (items.length != 0) {
            return new ItemPartition(items, (byte) 2, this.pageInfo.getOptionStore().getFooterActionMenuMaxDirectButtons(), this.pageInfo.getClient().getStatus(), true, this.pageInfo);
        }
        return null;
    }

    @Override
    public Bucket[] getBuckets() {
        return this.complexGroups[0];
    }

    @Override
    public FormViewOptions[] getLeaves() {
        return this.complexGrid[0];
    }

    public Color2 getRootScreen() {
        return PositionFactory.createSeedU(this.pageInfo);
    }

    /**
     * Layout 1 builds only row 0, so any other index fails there.
     */
    @Override
    public Bucket[] getChildAt(int index) {
        return this.complexGroups[index];
    }

    @Override
    public FormViewOptions[][] getLeafGroups() {
        return this.complexGrid;
    }

    @Override
    public int getQuestionCount() {
        return this.questions.length;
    }

    /**
     * The setting is a percentage: 150 gives 1.5.
     */
    @Override
    public double getScale() {
        return ((double) this.pageInfo.getOptionStore().mainMenuStyle()) / 100.0d;
    }

    public boolean acceptsTextInput() {
        return this.enabled;
    }

    /**
     * Every question's visible flag is set, but only the first question fires the state-change
     * event, so it fires once for the page.
     */
    @Override
    public void setVisibleState(boolean visible, boolean listener) {
        for (int i = 0; i < this.questions.length; i++) {
            ScreenBase question = this.questions[i];
            question.setVisibleFlag(false, visible);
            if (i == 0 && listener) {
                question.buildChangeEvent().fireStateChange();
            }
        }
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it pushes the value to every question as
     * the constructor does, firing the enabled event only through the first question.
     */
    @Override
    public void setEnabledState(boolean setEnabled, boolean fireEvent) {
        if (this.enabled != setEnabled) {
            this.enabled = setEnabled;
            for (int i = 0; i < this.questions.length; i++) {
                ScreenBase question = this.questions[i];
                question.setRequestFlag(false, this.enabled);
                if (i == 0 && fireEvent) {
                    question.buildChangeEvent().fireEnabledChange();
                }
            }
        }
    }

    /**
     * Null-safe comparison with the first question's title text, so an equal value neither writes
     * nor fires an event.
     */
    @Override
    public void setFirstText(String firstText, boolean fireEvent) {
        if (!StringUtil.equalsNullSafe(this.questions[0].getTitleText(), firstText)) {
            this.questions[0].setScreenTitleFlag(false, firstText);
            if (fireEvent) {
                this.questions[0].buildChangeEvent().fireTextChange();
            }
        }
    }

    /**
     * Compares against the last question's getHint. When the text differs, it stores the text with
     * setTitleText on that question and can fire its text event.
     */
    @Override
    public void setLastText(String lastText, boolean setText) {
        ScreenBase[] screenBaseArr = this.questions;
        if (!StringUtil.equalsNullSafe(screenBaseArr[screenBaseArr.length - 1].getHint(), lastText)) {
            ScreenBase[] screenBaseArr2 = this.questions;
            screenBaseArr2[screenBaseArr2.length - 1].setTitleText(false, lastText);
            if (setText) {
                ScreenBase[] screenBaseArr3 = this.questions;
                screenBaseArr3[screenBaseArr3.length - 1].buildChangeEvent().fireTextChange();
            }
        }
    }
}
