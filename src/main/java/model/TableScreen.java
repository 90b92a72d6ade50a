/*
 * Builds a table model from a question's answer records and serves it to the table views. Records
 * without a client key become column definitions. Answers in the header column are registered by
 * client key. groupAnswersEnum groups the remaining answers by client key into rows of Entry2
 * cells, and it also measures each column's widest text and largest style bytes for
 * computeColumnWidths. Each cell stores an index into the screen's answer list, so the (row,
 * column) accessors resolve a position through getCellIndex and read the answer from
 * AnswerGroupModel. Row selection, the detail view, sorting and filter values live in fields. They
 * reach the view through the TableChangeBuilder, which buildChangeEvent fills with the removals,
 * insertions and changes recorded since the last update.
 */
package model;

import app.bus.EventBus;
import app.codes.ByteCodeSets;
import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.quiz.model.QuizData;

import formatter.FieldFormatter;

import app.model2.Border;
import app.model2.Canvas2;
import app.model2.ValueSource;
import app.model2.Color2;

import app.manager.AppEnvironment;
import app.manager.AppSettings;

import app.error.ProtocolException;

import app.synevel.AnswerItem;
import app.synevel.AnswerRecord;
import app.synevel.Question;

import app.reply.AnswerOptions;
import app.reply.NavigationAnswer;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;

import field.AnswerGroupModel;

import app.index.IndexKey;
import app.index.ItemTree;
import app.index.Sorter;
import app.index.ValueComparator;

import app.form3.FormAttributes;
import app.form3.PositionFactory;

import table.TableChangeBuilder;
import change.ChangeRecord;

import app.text.TextLayout;
import app.text.TextWidthMeasurer;

import app.util.ColorUtils;
import app.util.DataUtils;
import app.util.StringUtil;

import app.form4.ChoiceOption;
import app.form4.LabelSpec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends AnswerGroupModel, which holds the answer list, the replacement map, the style builder
 * and the state tracker used below. QuizData is the read contract the views and the row order use,
 * so many of its members just forward to a cell or column accessor defined earlier in the class.
 */
public class TableScreen extends AnswerGroupModel implements QuizData {
  /**
   * The client key of each row by row index, written from the row's answers in groupAnswersEnum.
   * getClientKeyAt and getGroupSortKey index it directly.
   */
  private String[] rowKeys;
  /**
   * For each row, the client key of its select answer, or null when the row has none. The
   * try/catch readers return null for a bad index.
   */
  private String[] rowClientKeys;
  /**
   * For each row, the answer id of its select answer, or -1 when the row has none. hasRowId tests
   * for -1.
   */
  private short[] rowIds;
  /**
   * For each row, the selection byte of its select answer (0 when none). getGroupFlags returns it.
   */
  private byte[] rowStates;
  /**
   * Rows by client key. removeRow drops entries here, while rows keeps them until the next
   * regrouping, so the two can differ in size between loads.
   */
  private Hashtable rowsByKey;
  /**
   * Cells by answer key (PreparedAnswer.getKey). applyReplyChange and the focus and anchor lookups
   * use it to find the cell behind a reply.
   */
  private Hashtable cellsByKey;
  /**
   * The column definitions, built from the records without a client key in addAnswers. Most column
   * getters read a byte or string from it by column index.
   */
  private EntryList columns;
  /**
   * Header answers by client key, filled by registerAnswer. getGroupName and getAnswerAt read a
   * row's own answer from it; a later answer with the same key replaces the earlier one.
   */
  private Hashtable answersByKey;
  /**
   * The rows in row index order. groupAnswersEnum rebuilds it under the lock.
   */
  private final Vector rows = new Vector();
  /**
   * The distinct answer texts of registered answers, in first-seen order, returned by getCommands.
   */
  private Vector keyNames;
  /**
   * Row index by the key of the row's select answer. It is used to restore a pending selection and
   * to select a row from a reply.
   */
  private Hashtable indexByAnswerKey;
  /**
   * Client key to the key of that row's select answer, so that removeRow can drop the select
   * answer too.
   */
  private Hashtable textsByKey;
  /**
   * Integer sort values by row client key, set by putSortValue and read by getGroupSortKey and
   * isGrouped.
   */
  private Hashtable sortValues;
  /**
   * Client keys removed since the last regrouping. Each key is stored as its own value, and
   * isRowVisible hides these rows.
   */
  private Hashtable removedKeys;
  /**
   * The widest text found per compact column index. getLongestColumnString returns it for the auto
   * widths in computeColumnWidths.
   */
  private String[] longestColumnStrings;
  /**
   * maxColumnFlagsA and B hold the largest value font style and size seen per column. -1 means no
   * answer set one, and the column's cell style is used instead.
   */
  private byte[] maxColumnFlagsA;
  private byte[] maxColumnFlagsB;
  // Column Widths strings and flags
  private String[] columnWidthStrings;
  /**
   * The largest info font style and size per column, measured against columnWidthStrings. -1 means
   * the theme defaults apply.
   */
  private byte[] maxColumnFlagsC;
  private byte[] maxColumnFlagsD;
  /**
   * True when the question has a header column (tableType > -1). hasSelection returns it.
   */
  private boolean hasRowSelection;
  /**
   * The extra-settings flag of the column definition in the header column, set by initFields and
   * returned by hasHeader.
   */
  private boolean hasHeaderFlag;
  /**
   * Fixed in initFields from isMidCode. In this mode getSelectedRow reports -1, getReplyArray
   * returns only the selection, and isChangeable is false.
   */
  private boolean isMenuMode;
  /**
   * True while the selected row's detail view is shown. Sorting, filters, column refreshes and
   * focus resets are ignored in that state.
   */
  private boolean isExpanded;
  /**
   * The selected row index, or -1 for none. Regrouping, replies, selectRow and clearSelectedRow
   * all write it.
   */
  private int selectedRow = -1;
  /**
   * The column index whose answers are header answers rather than cells, read once from the
   * question. A value of -1 means no header column.
   */
  private byte tableType;
  /**
   * Set once the preloaded-row limit has made groupAnswersEnum skip rows. From then on, missing
   * row indices and unknown keys in removeRow are tolerated.
   */
  private boolean rowLimitWarned = false;
  /**
   * The key of a select answer chosen by a reply outside menu mode. groupAnswersEnum reselects its
   * row after a reload.
   */
  private String pendingSelectKey = null;
  /**
   * The key of the last cleared selection, recorded by clearSelectedRow. The next regrouping
   * either refocuses that row or closes the detail view, unless a pending selection was restored.
   */
  private String lastSelectedKey = null;
  /**
   * The filter values last applied through setAnswerNames, by display position, read back by
   * getPendingValuesMap.
   */
  private String[] selectedValues;
  /**
   * Filter values saved by applyValues while the screen is not active. getPendingSearchValues
   * hands them over once and then clears them.
   */
  private String[] pendingValues;
  /**
   * The row order for sorting and filtering. It stays null until onEnabledChanged first runs, and
   * isReady tests for that.
   */
  private ItemTree sorter;
  /**
   * A sort requested by sortByColumn before the sorter existed. onEnabledChanged uses it when it
   * creates the first ItemTree.
   */
  private byte sortColumn = -1;
  private boolean sortAscending = true;
  /**
   * The monitor groupAnswersEnum holds while it rebuilds the rows, returned to readers by getLock.
   */
  private Object lock = new Object();
  /** The answer of the focused cell, and of the cell the view scrolls to when shown. */
  private PreparedReply markedReply;
  /**
   * The answer of the cell the view scrolls to. buildChangeEvent and getAnchorPosition resolve it
   * to a position; clearCachedSelection resets it.
   */
  private PreparedReply anchorReply;
  /** Whether a search or row choice may change the focused cell. */
  private boolean selectionEnabled = true;
  /** The cells of removed rows, by answer key, as they were before the removal. */
  private final Hashtable removedPositions = new Hashtable();

  /**
   * The change builder is created before initFields. initFields reads the question to set
   * tableType and the header and row-selection flags, and builds the empty column list and lookup
   * tables.
   */
  public TableScreen(int questionIndex, boolean flag, AppEnvironment environment, EventOptions eventOptions, AnswerOptions options, Question question, DataAccessManager dataAccess, EventBus eventBus) {
    super(questionIndex, flag, environment, eventOptions, options, question, dataAccess, eventBus);
    this.changeBuilder = new TableChangeBuilder(questionIndex, this);
    initFields();
  }

  /**
    * Zwraca wartości wszystkich komórek tabeli
    *
    * @return String[][]
    */
  private String[][] collectAnswerValues() {
    // Each entry is the cell's title, which is the reply text stored by groupAnswersEnum or
    // applyReplyChange. It relies on every row holding getColumnCount entries, which
    // groupAnswersEnum ensures by adding one empty Entry2 per column. The ItemTree sorts on this
    // matrix.
    String[][] result = new String[this.rowCount()][this.getColumnCount()];
    for (int i = 0; i < result.length; i++) {
      NamedGroup r = this.getRow(i);
      for (int j = 0; j < result[i].length; j++) {
        Entry2 aux = r.getEntry(j);
        result[i][j] = aux.getTitle();
      }
    }
    return result;
  }

  /**
    * Sprawdzenie, czy jest jakas kolumna typu Selectable.
    *
    * @return boolean
    */
  private boolean hasSelectableColumn() {
    // Returns true at the first accessible column. With no columns it returns false, so
    // hasSearchRow is false as well.
    EntryList list = this.columns;
    int columnCount = list.size();
    for (int i = 0; i < columnCount; i++) {
      if (list.isAccessibleAt(i)) {
        return true;
      }
    }
    return false;
  }

  /**
    * Znajdź komórkę w określonym wierszu i kolumnie
    * @param row Numer wiersza dla którego ma być zwrócona komórka
    * @param column Numer kolumny dla której ma być zwrócona komórka
    * @return Komórka o określonym <code>row</code> i <code>column</code>
    */
  private Entry2 findCell(int row, int column) {
    // Returns null both for a row past the end and for a missing entry. getCellIndex turns that
    // null into a PositionException.
    NamedGroup r = getRow(row);
    if (r != null) {
      Entry2 c = r.getEntry(column);
      if (c != null) {
        return c;
      }
    }
    return null;
  }

  private PreparedAnswer getAnswerAt(int row) {
    // The row's own answer is found through the row's client key in answersByKey. A blank key
    // gives null, and the callers then fall back to theme defaults.
    String key = this.getClientKeyAt(row);
    return !StringUtil.isBlank(key) ? this.getAnswerByKey(key) : null;
  }

  /**
    * Podaj i-ty wiersz w tabeli
    *
    * @param index Indeks wiersza
    * @return Wiersz tabeli
    */
  private NamedGroup getRow(int index) {
    // Returns null when there are no rows or the index is past the end. A negative index is not
    // checked and reaches Vector.get.
    if (this.rows.size() == 0 || rows.size() <= index) {
      return null;
    }
    return (NamedGroup)this.rows.get(index);
  }

  /**
    * Generuj tablicę kompaktową dla mapy kolumn, pomijając puste wpisy
    * @param columnMap Mapa kolumn
    * @return Indeks po usunięciu
    */
  private int[] compactIndexMap(int[] columnMap) {
    // Gives each used slot of columnMap its rank among the used slots. For example, slots 3 and 7
    // in use become 0 and 1, and slots marked -1 keep the array's initial 0.
    int[] result = new int[columnMap.length];
    int columnIndex = 0;
    for (int i = 0; i < result.length; i++) {
      if (columnMap[i] != -1) {
        result[i] = columnIndex++;
      }
    }
    return result;
  }

  /**
    * Wyczysc zapamiętane dane z ostatniego zaznaczenia
    */
  // The table settings of the question: its flag bits (1 row selection, 2 cell selection, 4
  // sorting) and the header column, read where a scored question keeps its score type (-1: none).

  /** Whether a search or row choice may focus a cell of the table. */
  private boolean isTableSelectionEnabled() {
    return question.isOrdered();
  }

  private boolean isRowSelectionEnabled() {
    return question.hasRandomOrder();
  }

  private boolean isSortingEnabled() {
    return question.isChoicesRandomized();
  }

  /** The column of the header answers; -1: the table has no header and no row selection. */
  private byte getTableType() {
    return question.getScoreType();
  }

  /**
   * A row answer's items take the values of props (the commands of token, the flags of keyword),
   * as EntryList.updateTable does for a column.
   */
  private void updateAnswerItems(String key, Hashtable props, Hashtable token, Hashtable keyword) {
    // An unknown key changes nothing. Each key of props becomes an AnswerItem with its value, the
    // command from token and the Boolean flag from keyword (false when absent). The items are
    // merged by key into the answer's existing children, blank names are dropped, and the result
    // is sorted before it replaces the children. The answer is then marked changed so the next
    // change event reports its cell.
    PreparedAnswer answer = answerLookup.findByKey(key);
    if (answer == null) {
      return;
    }
    Vector items = new Vector();
    for (Enumeration e = props.keys(); e.hasMoreElements();) {
      String itemKey = (String) e.nextElement();
      String command = (token != null && token.containsKey(itemKey)) ? (String) token.get(itemKey) : null;
      boolean flag = keyword != null && keyword.containsKey(itemKey) && ((Boolean) keyword.get(itemKey)).booleanValue();
      items.addElement(new AnswerItem(itemKey, (String) props.get(itemKey), answer.isOpen(), command, flag));
    }
    AnswerItem[] merged = FieldFormatter.withoutBlankNames(FieldFormatter.mergeByKey(answer.getChildren(), AnswerItem.fromVector(items)));
    Sorter.sortArray(merged);
    answer.setChildren(merged);
    changeBuilder.markChanged(key);
  }

  /** A column is defined by an answer record without a client key: the rows' answers have one. */
  private static boolean isColumnDefinition(AnswerRecord record) {
    return StringUtil.isBlank(record.getClientKey());
  }

  /** Range columns (the steppers, types 20 and 21) hold "text¤min¤max". */
  private static boolean isRangeColumn(byte columnType) {
    return columnType == 20 || columnType == 21;
  }

  private static int[] vectorToIntArray(Vector values) {
    // A null vector gives an empty array. Every element must be an Integer.
    if (values == null) {
      return new int[0];
    }
    int[] result = new int[values.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((Integer) values.elementAt(i)).intValue();
    }
    return result;
  }

  private void clearCachedSelection(int columnIndex) {
    // A negative column index, meaning no column is selected, leaves everything as it is. Any
    // other index clears both the focused and the anchor reply and re-enables selection, whichever
    // column it names.
    if (columnIndex < 0) {
      return;
    }
    markedReply = anchorReply = null;
    selectionEnabled = true;
  }

  /**
    * Funkcja zwracająca indeksy z tabeli hash kluczy po posortowaniu
    *
    * @param keyOrder String[]
    * @param table Hashtable
    * @return posortowane indeksy
    */
  private int[] getSortedIndices(String[] keyOrder, Hashtable table) {
    // Looks up the Span of each key and sorts the spans by start, then returns the starts in
    // ascending order. For example, starts 5, 2, 7 give {2, 5, 7}. Every key must be present in
    // table, because a missing one leaves a null span for the comparator.
    int count = keyOrder.length;
    Span[] spans = new Span[count];
    for (int i = 0; i < count; i++) {
      spans[i] = (Span)table.get(keyOrder[i]);
    }
    Sorter.sortObjectsWith(spans, new ValueComparator() {
      @Override
      public int compare(Object o1, Object o2) {
        return (((Span)o1).getStart() - ((Span)o2).getStart());
      }
    });
    int[] result = new int[count];
    for (int i = 0; i < count; i++) {
      result[i] = spans[i].getStart();
    }
    return result;
  }

  /**
    * Zwraca teksty wszystkich komórek tabeli
    *
    * @return String[][]
    */
  private String[][] collectAnswerTexts() {
    // Each entry is the cell's description, which holds the answer's tag text. setAnswerNames
    // passes this matrix with the values so that the sorter can filter on both.
    String[][] result = new String[this.rowCount()][this.getColumnCount()];
    for (int i = 0; i < result.length; i++) {
      NamedGroup r = this.getRow(i);
      for (int j = 0; j < result[i].length; j++) {
        result[i][j] = r.getEntry(j).getDescription();
      }
    }
    return result;
  }

  /**
    * Podaj opcje dla komórki wiersza w danej kolumnie
    *
    * @param column Kolumna w wierszu
    * @return Opcja dla komórki wiersza
    */
  @Override
  public ChoiceOption[] getChoiceOptions(int column) {
    // Only columns of base type 6 get options, and any other column gets an empty array. The
    // preselected key is the sorter's label for this column, when one exists. If a built option
    // already has a blank label, the sorted list is returned as it is. Otherwise an empty option
    // is put first, selected when no key is chosen, and the others are renumbered from 1.
    AnswerItem[] items = this.columns.getChildrenAt(column);
    boolean usePacked = this.columns.isPackedAt(column);
    if (this.columns.getBaseTypeAt(column) != 6) {
      return new ChoiceOption[0];
    }
    String selectedKey = "";
    if (this.sorter != null) {
      String[] selection = this.sorter.getLabels();
      if (selection != null && column < selection.length && !StringUtil.isBlank(selection[column])) {
        selectedKey = selection[column];
      }
    }
    ChoiceOption[] result = FieldFormatter.buildChoiceItems((byte)6, null, items, selectedKey, this.replacementMap, true, usePacked);
    int score = result.length;
    for (int i = 0; i < score; i++) {
      if (StringUtil.isBlank(result[i].getLabel())) {
        Sorter.sortArray(result);
        return result;
      }
    }
    Sorter.sortArray(result);
    ChoiceOption[] resultPlusEmpty = new ChoiceOption[items.length + 1];
    resultPlusEmpty[0] = new ChoiceOption("", "", 0, StringUtil.isBlank(selectedKey), usePacked, null, false);
    for (int i = 0; i < score; i++) {
      int optionId = i + 1;
      resultPlusEmpty[optionId] = new ChoiceOption(result[i].getValue(), result[i].getLabel(), optionId, !StringUtil.isBlank(selectedKey) && result[i].isPrimary(), usePacked, result[i].isUseLabel() ? null : result[i].getDisplayText(), result[i].isUseLabel());
    }
    return resultPlusEmpty;
  }

  /**
    * Czy dana komórka w tabeli jest dostępna do zaznaczenia?
    *
    * @param row int
    * @param column int
    * @throws PositionException
    * @return boolean
    */
  public boolean isAnswerSelectable(int row, int column) throws PositionException {
    // getCellIndex throws PositionException for a position without a cell. In menu mode only
    // visibility counts; elsewhere the cell's answer type must also be 11, 14, 19 or 30.
    int cellIndex = this.getCellIndex(row, column);
    /// In menu modes all answers can be selected
    if (isMenuMode) {
      return this.isAnswerVisible(cellIndex);
    } else {
      byte columnType = this.getCellType(row, column);
      return (columnType == 11
              || columnType == 14
              || columnType == 19
              || columnType == 30)
        && this.isAnswerVisible(cellIndex);
    }
  }

  public void updateAnswers(PreparedAnswer[] answers) {
    // Answers without a client key are reported as error 389 to the error log and dropped, unless
    // their type is special. The others are added to the answer lookup in their given order.
    Vector goodAnswers = new Vector();
    for (int i = 0; i < answers.length; i++) {
      PreparedAnswer answer = answers[i];
      byte answerType = answer.getExtFlags();
      if (FieldFormatter.isSpecialType(answerType) || !StringUtil.isBlank(answer.getClientKey())) {
        goodAnswers.add(answer);
      } else {
        ProtocolException ex = new ProtocolException((short) 389, "Missing client key for answer. In table screens, client keys are mandatory and used to group rows. (" + answer + ")", (byte) 2);
        environment.getErrorLog().handleException(ex);
      }
    }
    answers = new PreparedAnswer[goodAnswers.size()];
    for (int i = 0; i < answers.length; i++) {
      answers[i] = (PreparedAnswer)goodAnswers.elementAt(i);
    }
    for (int i = 0; i < answers.length; i++) {
      answerLookup.add(answers[i]);
    }
  }

  /** The switch between the table and the selected row's detail view (the view's SwitchViewEvent). */
  @Override
  public void setAnswerVisible(boolean isFlagSet) {
    // In menu mode this always throws, because getSelectedRow returns -1 there. The builder is
    // told only when the flag is false: it closes the detail and reselects the row when expanded,
    // or opens the detail otherwise. isExpanded flips in both cases.
    if (this.getSelectedRow() == -1) {
      throw new IllegalStateException("Cannot toggle view in TableScreen without a selected row");
    }
    if (!isFlagSet) {
      if (this.isExpanded) {
        ((TableChangeBuilder) this.changeBuilder).closeDetail();
        ((TableChangeBuilder) this.changeBuilder).selectRow(this.getSelectedRow());
      } else {
        ((TableChangeBuilder) this.changeBuilder).openDetail(this.getSelectedRow());
      }
    }
    this.isExpanded = !this.isExpanded;
  }

  public float getAnswerFloatAt(int row, int column) throws PositionException {
    return getAnswerFloat(getCellIndex(row, column));
  }

  public byte getAnswerByte(int row, int column) throws PositionException {
    return getAnswerOrdinal(this.getCellIndex(row, column));
  }

  @Override
  public PreparedReply[] getReplyArray() {
    // In menu mode with a selection, only the selected answer is returned. Otherwise the selection
    // comes first, followed by every non-select answer. Editable types are included only when they
    // carry a reply, and other types are always included. Select answers are skipped because the
    // selection already carries the row choice.
    Vector answers = new Vector();
    if (this.selection != null) {
      if (isMenuMode) {
        return new PreparedReply[] { this.selection.getPreparedAnswer() };
      }
      answers.addElement(this.selection.getPreparedAnswer());
    }
    for (Enumeration e = answerLookup.enumerateEntries(); e.hasMoreElements();) {
      PreparedAnswer answer = (PreparedAnswer)e.nextElement();
      if (FieldFormatter.isSelectType(answer.getExtFlags())) {
        continue;
      }
      byte answerType = answer.getExtFlags();
      if (FieldFormatter.isEditableType(true, answerType)
          && answer.hasReply()) {
        answers.addElement(answer);
      } else if (!FieldFormatter.isEditableType(true, answerType)) {
        answers.addElement(answer);
      }
    }
    return PreparedReply.toArray(answers);
  }

  @Override
  public void onEnabledChanged(boolean enabled) {
    // The first call builds the ItemTree, using a sort column that sortByColumn stored earlier.
    // Later calls rebuild it from the old tree and the current values, but only when the builder
    // reports a callback or inserted or removed keys. In menu mode, disabling records the
    // selection as previousSelection. Finally selectedRow is taken from the getIndex of the marked
    // reply's cell, when that cell exists.
    TableChangeBuilder rb = (TableChangeBuilder)changeBuilder;
    // Restore or regenerate the sorting tree, taking into account
    // the old and any newly loaded answers.
    if (sorter == null) {
      if (this.sortColumn != -1) {
        sorter = new ItemTree(this, this.sortColumn, this.sortAscending);
      } else {
        sorter = new ItemTree(this);
      }
    }
    else if (rb.hasCallback()
             || rb.getInsertedKeys().length > 0
             || rb.getRemovedKeys().length > 0
             || rb.getRemovedRowKeys().length > 0) {
      sorter = new ItemTree(sorter, this, collectAnswerValues());
    }
    if (ByteCodeSets.isMidCode(isKnownKey) && !enabled) {
      previousSelection = (this.selection == null) ? null : new NavigationAnswer(this.selection.getPreparedAnswer(), false);
    }
    if (markedReply != null) {
      String sectionKey = PreparedReply.makeKey(markedReply.getAnswerId(), markedReply.getClientKey());
      Entry2 cell = (Entry2) this.cellsByKey.get(sectionKey);
      if (cell != null) {
        selectedRow = cell.getIndex();
      }
    }
  }

  /**
    * Szukaj odpowiedzi o kluczu klienta <code>key</code>
    *
    * @param key Klucz pod którym znajduje się odpowiedź
    * @return Odpowiedź o kluczu <code>key</code>
    */
  public PreparedAnswer getAnswerByKey(String key) {
    // Only header answers registered through registerAnswer are found here. Row cells are not, and
    // an unknown key gives null.
    return (PreparedAnswer)answersByKey.get(key);
  }

  @Override
  public PreparedAnswer[][] groupAnswersEnum(Enumeration newAnswers) {
    // The whole rebuild runs under lock, so readers synchronizing on getLock see either the old
    // rows or the new ones. All per-load tables are cleared first and rowLimitWarned is reset, so
    // each load starts from nothing.
    synchronized (lock) {
      this.rows.clear();
      this.cellsByKey.clear();
      this.rowsByKey.clear();
      this.removedKeys.clear();
      this.indexByAnswerKey.clear();
      this.textsByKey.clear();
      rowLimitWarned = false;
      Vector tmpNewAnswer = new Vector();
      while (newAnswers.hasMoreElements()) {
        PreparedAnswer tempAnswer = (PreparedAnswer)newAnswers.nextElement();
        byte answerType = tempAnswer.getExtFlags();
        // A non-null message means the answer does not define a valid item. The error is logged
        // but the answer is still kept.
        String msg = FieldFormatter.fieldFormat(isKnownKey, tempAnswer, this.replacementMap);
        if (msg != null) {
          ProtocolException ex = new ProtocolException(
            (short) 296,
            "The answer with answerId=" + (int) tempAnswer.getAnswerId() +
            ", clientKey=" + tempAnswer.getClientKey() +
            " does not define a valid item. " + msg, (byte) 2);
          environment.getErrorLog().handleException(ex);
        }
        // Only answers with a client key and a non-special type take part in the table.
        if (!StringUtil.isBlank(tempAnswer.getClientKey())
            && !FieldFormatter.isSpecialType(answerType)) {
          tmpNewAnswer.addElement(tempAnswer);
        }
      }
      PreparedAnswer[] answers = PreparedAnswer.toAnswerArray(tmpNewAnswer);
      buildIndexTables(answers);
      // Group by client key; within a row the answers are ordered by descending column
      Sorter.sortArrayWith(answers, new ValueComparator() {
        @Override
        public int compare(Object o1, Object o2) {
          // Null keys sort first, keys sort ascending, and a shared key puts the higher column
          // first. For example, (B,1), (A,2), (A,0) sort to (A,2), (A,0), (B,1).
          PreparedAnswer a1 = (PreparedAnswer)o1;
          PreparedAnswer a2 = (PreparedAnswer)o2;
          String key1 = a1.getClientKey();
          String key2 = a2.getClientKey();
          if (key1 == null && key2 != null) {
            return -1;
          }
          if (key1 != null && key2 == null) {
            return 1;
          }
          if (key1 == null && key2 == null) {
            return a2.getColIndex() - a1.getColIndex();
          }
          if (key1.equals(key2)) {
            return a2.getColIndex() - a1.getColIndex();
          }
          return key1.compareTo(key2);
        }
      });
      Hashtable seenRows = new Hashtable();
      Hashtable columnIds = new Hashtable();
      // Maps a stored column order byte to the column's position in the definition list, with -1
      // for unused slots. For example, orders {3, 1} give columnMap[3] = 0 and columnMap[1] = 1.
      int[] columnMap = new int[255];
      for (int i = 0; i < columnMap.length; i++) {
        columnMap[i] = -1;
      }
      byte[] storedColumnOrder = this.columns.getOrders();
      for (int i = 0; i < storedColumnOrder.length; i++) {
        Integer val = new Integer(storedColumnOrder[i]);
        columnIds.put(val, val);
        columnMap[storedColumnOrder[i]] = i;
      }
      // First pass: each new client key outside the header column opens a row, numbered in sorted
      // key order. Header-column answers are registered instead, except select answers.
      int rowIndex = -1;
      for (int i = 0; i < answers.length; i++) {
        PreparedAnswer ans = answers[i];
        String strKey = ans.getClientKey();
        byte answerType = ans.getExtFlags();
        byte columnIdx = ans.getColIndex();
        boolean isHeaderAnswer = columnIdx == this.tableType;
        if (!FieldFormatter.isSelectType(answerType) && isHeaderAnswer) {
          registerAnswer(ans);
        }
        if (!seenRows.containsKey(strKey) && !isHeaderAnswer) {
          // For isMarkCode question types, once the row count reaches the theme's preload limit,
          // each further new key is passed to skipRow. The error is logged only the first time.
          if (ByteCodeSets.isMarkCode(isKnownKey) && seenRows.size() == styleBuilder.getMaxPreloadedRows()) {
            if (!rowLimitWarned) {
              ProtocolException ex = new ProtocolException(
                (short) 276,
                "Tables in question type TablePreloadedScreen (36) or TableMenuPreloadedScreen (37) only support up to " + (int) styleBuilder.getMaxPreloadedRows() + " rows to be displayed.",
                (byte) 2, new Integer(this.index));
              environment.getErrorLog().handleException(ex);
              rowLimitWarned = true;
            }
            ((TableChangeBuilder)changeBuilder).skipRow(strKey);
          } else {
            rowIndex++;
            seenRows.put(strKey, new Integer(rowIndex));
            NamedGroup tmpRow = new NamedGroup(strKey, rowIndex);
            this.rowsByKey.put(strKey, tmpRow);
            rows.add(tmpRow);
          }
        }
      }
      // Sizes the per-row arrays by the rows found and the per-column arrays by the defined
      // columns.
      int maxRowCount = seenRows.size();
      int colCount = this.columns.size();
      int[] compactColumnIdx = compactIndexMap(columnMap);
      this.rowIds = new short[maxRowCount];
      this.rowClientKeys = new String[maxRowCount];
      this.rowStates = new byte[maxRowCount];
      this.rowKeys = new String[maxRowCount];
      this.longestColumnStrings = new String[colCount];
      this.maxColumnFlagsA = new byte[colCount];
      this.maxColumnFlagsB = new byte[colCount];
      this.columnWidthStrings = new String[colCount];
      this.maxColumnFlagsC = new byte[colCount];
      this.maxColumnFlagsD = new byte[colCount];
      // Every row gets colCount empty Entry2 cells, so a column with no answer in some row still
      // holds an entry for collectAnswerValues.
      for (int i = 0; i < maxRowCount; i++) {
        this.rowIds[i] = -1;
        this.rowClientKeys[i] = null;
        this.rowStates[i] = 0;
        NamedGroup tmpRow = (NamedGroup)rows.get(i);
        for (int j = 0; j < colCount; j++) {
          tmpRow.addEntry(new Entry2());
        }
      }
      // The empty string and -1 mean that no text or style byte has been seen yet, so the first
      // answer of a column always sets them.
      for (int j = 0; j < colCount; j++) {
        this.longestColumnStrings[j] = "";
        this.maxColumnFlagsA[j] = -1;
        this.maxColumnFlagsB[j] = -1;
        this.columnWidthStrings[j] = "";
        this.maxColumnFlagsC[j] = -1;
        this.maxColumnFlagsD[j] = -1;
      }
      // Second pass in the same sorted order: it places each answer in its row and measures it for
      // the column widths.
      int maxRowIndex = answers.length;
      for (int i = 0; i < maxRowIndex; i++) {
        PreparedAnswer answer = answers[i];
        String currentKey = answer.getClientKey();
        byte columnIndex = answer.getColIndex();
        boolean isHeaderAnswer = (columnIndex == this.tableType);
        if (isHeaderAnswer) {
          continue;
        }
        Integer listIndex = (Integer)seenRows.get(currentKey);
        // A missing row index is expected only for rows skipped by the row limit. Otherwise the
        // two passes disagree, and the method throws.
        if (listIndex == null) {
          if (!rowLimitWarned) {
            throw new RuntimeException("Missing row index for row with client key " + currentKey);
          }
          continue;
        }
        int currentRow = listIndex.intValue();
        this.rowKeys[currentRow] = currentKey;
        NamedGroup rowEntries = getRow(currentRow);
        boolean isSelectAnswer = FieldFormatter.isSelectType(answer.getExtFlags());
        // A select answer gives its row an id, key, state and lookup entry rather than filling a
        // cell. Its isSelected flag makes that row the selected one.
        if (isSelectAnswer) {
          if (answer.isSelected()) {
            selectedRow = currentRow;
          }
          String answerId = answer.getKey();
          this.indexByAnswerKey.put(answerId, new Integer(currentRow));
          this.textsByKey.put(currentKey, answerId);
          this.rowIds[currentRow] = answer.getAnswerId();
          this.rowClientKeys[currentRow] = currentKey;
          this.rowStates[currentRow] = answer.getSelection();
        }
        // Map rows, columns and positions
        else if (rows.size() > currentRow
          && compactColumnIdx.length > columnIndex && rowEntries.getEntryCount() > compactColumnIdx[columnIndex]) {
          String replyKey = answer.getReplyText();
          String fs = answer.getTag();
          Entry2 cell = rowEntries.getEntry(compactColumnIdx[columnIndex]);
          // i, the answer's position in the sorted array this method returns, becomes the cell's
          // index. getCellIndex returns it, and the answer accessors read with it.
          cell.setAll(currentRow, compactColumnIdx[columnIndex], i,
            answer.getAnswerId(), answer.getClientKey(), replyKey, fs);
          cellsByKey.put(answer.getKey(), cell);
        }
        // Types 14 and 30 use the alternative text. Three pairs of types are passed through the
        // resource provider's mask, pad or parse, with the format byte from getDateFormat or the
        // theme default, and a failure gives "". Every other type uses its longest line.
        byte answerType = answer.getExtFlags();
        String answerText = (answerType != 14 && answerType != 30)
             ? answer.getReplyText() : answer.getTextAlt();
        String text = StringUtil.replaceWithMap(this.replacementMap, answerText);
        switch (answerType) {
          case 25:
          case 67:
            try {
              byte valueType = answer.getDateFormat() != null ? answer.getDateFormat().byteValue() : styleBuilder.getDateFormat();
              answerText = environment.getResourceProvider().mask(text, valueType);
            } catch (Exception e) {
              answerText = "";
            }
            break;
          case 26:
          case 65:
            try {
              byte valueType = answer.getDateFormat() != null ? answer.getDateFormat().byteValue() : styleBuilder.getDateFormat();
              answerText = environment.getResourceProvider().pad(text, valueType);
            } catch (Exception e) {
              answerText = "";
            }
            break;
          case 27:
          case 66:
            try {
              answerText = environment.getResourceProvider().parse(text);
            } catch (Exception e) {
              answerText = "";
            }
            break;
          default:
            answerText = TextLayout.longestLine(text);
        }
        String widthText = TextLayout.longestLine(StringUtil.replaceWithMap(this.replacementMap, answer.getTag()));
        // A text replaces the column's widest only when it is strictly longer, so among equal
        // lengths the first one stays. Select answers reach this measurement as well, because only
        // the cell placement is in the branch above.
        if (compactColumnIdx.length > columnIndex
            && rowEntries.getEntryCount() > compactColumnIdx[columnIndex]) {
          if (this.longestColumnStrings[compactColumnIdx[columnIndex]].length()
              < answerText.length()) {
            this.longestColumnStrings[compactColumnIdx[columnIndex]] = answerText;
          }
          if (this.columnWidthStrings[compactColumnIdx[columnIndex]].length()
                  < widthText.length()) {
            this.columnWidthStrings[compactColumnIdx[columnIndex]] = widthText;
          }
        }
        // Each of the four style bytes keeps the column's largest value. An answer without its own
        // value counts with the theme default.
        byte flagA = answer.getValueFontStyle() != null ? answer.getValueFontStyle().byteValue() : styleBuilder.getDefaultFlagA();
        if (flagA > this.maxColumnFlagsA[compactColumnIdx[columnIndex]]) {
          this.maxColumnFlagsA[compactColumnIdx[columnIndex]] = flagA;
        }
        byte flagB = answer.getValueFontSize() != null ? answer.getValueFontSize().byteValue() : styleBuilder.getDefaultFlagB();
        if (flagB > this.maxColumnFlagsB[compactColumnIdx[columnIndex]]) {
          this.maxColumnFlagsB[compactColumnIdx[columnIndex]] = flagB;
        }
        // Column width strings and flags
        byte flagC = answer.getValueInfoFontStyle() != null ? answer.getValueInfoFontStyle().byteValue() : styleBuilder.getDefaultFlagC();
        if (flagC > this.maxColumnFlagsC[compactColumnIdx[columnIndex]]) {
          this.maxColumnFlagsC[compactColumnIdx[columnIndex]] = flagC;
        }
        byte flagD = answer.getValueInfoFontSize() != null ? answer.getValueInfoFontSize().byteValue() : styleBuilder.getDefaultFlagD();
        if (flagD > this.maxColumnFlagsD[compactColumnIdx[columnIndex]]) {
          this.maxColumnFlagsD[compactColumnIdx[columnIndex]] = flagD;
        }
      }
      // Empty auto-sized columns fall back to the header text
      for (int i = 0; i < colCount; i++) {
        if (this.columns.getFlagAt(compactColumnIdx[i]) == -1
            && this.columns.isFlaggedAt(compactColumnIdx[i])
            && this.longestColumnStrings[compactColumnIdx[i]].length() == 0) {
          String replyText = TextLayout.longestLine(columns.getStringAt(compactColumnIdx[i]));
          this.longestColumnStrings[compactColumnIdx[i]] = replyText;
        }
      }
      // Restore possible pending row selection
      if (!StringUtil.isBlank(pendingSelectKey)) {
        // A restored pending selection is sent to the view, and lastSelectedKey is cleared so the
        // block below does not also refocus or close anything.
        Integer row = (Integer)this.indexByAnswerKey.get(pendingSelectKey);
        if (row != null) {
          selectedRow = row.intValue();
          ((TableChangeBuilder)changeBuilder).selectRow(selectedRow);
          lastSelectedKey = null;
        }
      }
      // lastSelectedKey is set by clearSelectedRow. If the table is expanded, the detail is closed.
      // Otherwise the previous row is focused, using -1 when its key is no longer present.
      if (!StringUtil.isBlank(lastSelectedKey)) {
        Integer row = (Integer)this.indexByAnswerKey.get(lastSelectedKey);
        int lastSelectedRow = (row == null) ? -1 : row.intValue();
        if (isExpanded) {
          isExpanded = false;
          ((TableChangeBuilder)changeBuilder).closeDetail();
        } else {
          ((TableChangeBuilder)changeBuilder).focusRow(lastSelectedRow);
        }
      }
      // The middle array holds the table answers in the sorted order the cell indices point into;
      // the first and last arrays are empty.
      return new PreparedAnswer[][] { new PreparedAnswer[0], answers, new PreparedAnswer[0] };
    }
  }

  /**
    * Indeks odpowiedzi dla komórki w danym wierszu i kolumnie
    *
    * @param row Numer wiersza
    * @param column Numer kolumny
    * @return Index komórki dla wybranego <code>row</code> i <code>column</code>
    */
  public int getCellIndex(int row, int column) throws PositionException {
    // The result is the answer index stored in the cell at load. A missing or unset cell throws
    // PositionException, which the non-throwing wrappers catch.
    Entry2 c = findCell(row, column);
    if (c == null || c.isUnset()) {
      throw new PositionException(row, column);
    }
    return c.getCount();
  }

  /**
    * Podaj ilosc kolumn dla danej tabeli
    * @return Liczba kolumn dla tabeli
    */
  @Override
  public int getColumnCount() {
    return this.columns.size();
  }

  public Color2 getCellColor(int row, int column) throws PositionException {
    return answerColorAt(this.getCellIndex(row, column));
  }

  public String getCellText(int row, int column, String options) throws PositionException {
    return answerTextAt(getCellIndex(row, column), options);
  }

  /**
    * Czy któraś kolumna ma widoczny tekst?
    *
    * @return boolean
    */
  @Override
  public boolean isHeaderRowVisible() {
    // Uses getLabelText, so a range column counts only its first ¤ part. With no columns, or only
    // blank labels, the header row is hidden.
    int columnCount = getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      String tmpString = getLabelText(i);
      if (!StringUtil.isBlank(tmpString)) {
        return true;
      }
    }
    return false;
  }

  public boolean filterAnswers(String map) {
    // When the parent's hasValue accepts the map, the column search selection is dropped and true
    // is returned; otherwise nothing changes.
    if (super.hasValue(map)) {
      columns.clearSelection();
      return true;
    }
    return false;
  }

  /**
    * Podaj klucz klienta dla wiersza
    *
    * @param rowIndex Indeks wiersza
    * @return Klucz dla wiersza
    */
  public String getClientKeyAt(int rowIndex) {
    // Reads the array directly, so an index past the last row throws. getRowClientKey instead
    // catches this and returns null.
    return rowKeys[rowIndex];
  }

  @Override
  public byte getCellFlag(int row, int column) throws PositionException {
    return answerFlagAt(getCellIndex(row, column));
  }

  @Override
  public Color2 getGroupStyle(int row) {
    // Each of the three parts comes from the row's own answer when it sets one, and from the theme
    // default otherwise. A row without an own answer gets all defaults.
    PreparedAnswer ans = this.getAnswerAt(row);
    byte labelFontSize = ans != null && ans.getLabelFontSize() != null ? ans.getLabelFontSize().byteValue() : styleBuilder.getDefaultCellHorizontalAlign();
    byte labelFontStyle = ans != null && ans.getLabelFontStyle() != null ? ans.getLabelFontStyle().byteValue() : styleBuilder.getDefaultCellVerticalAlign();
    int labelColor = FormAttributes.unboxIntOrDefault(ans != null ? ans.getLabelColor() : null, environment.getPlatform().getProfile().isSealed(), this.isExpanded ? 0 : 0);
    return new Color2(labelFontSize, labelFontStyle, labelColor);
  }

  public int getCellSize(int row, int column) throws PositionException {
    return answerSizeAt(this.getCellIndex(row, column));
  }

  public void resetSelection() {
     // The focus is cleared only when table selection is on, the detail view is closed, and a
     // column is selected (index >= 0).
     if (isTableSelectionEnabled() && !this.isExpanded) {
       this.clearCachedSelection(this.columns.getSelectedIndex());
     }
  }

  /**
    * Zastosuj zmianę odpowiedzi; dla odpowiedzi wyboru wiersza
    * aktualizuje zaznaczenie wiersza.
    *
    * @param reply Zmieniona odpowiedź
    */
  @Override
  public void applyReplyChange(PreparedReply reply) {
    if (reply == null) {
      return;
    }
    // While the collector is leaving, replies neither clear the selection nor reformat the answer.
    // A select answer then takes the cell-update branch below.
    boolean isCollectorFrozen = this.stateTracker.isLeaving();
    boolean isEdit = this.stateTracker.isPostLeave();
    String answerKey = reply.getKey();
    PreparedAnswer listItem = this.answerLookup.findByKey(answerKey);
    boolean isFieldEmpty = StringUtil.isBlank(reply.getReplyText());
    if (listItem == null) {
      return;
    }
    byte answerType = listItem.getExtFlags();
    // Select and special answers drive the row selection; every other answer updates its cell.
    boolean isItemTrue = FieldFormatter.isSelectType(answerType)
      || (FieldFormatter.isSpecialType(answerType));
    // Read-only answers select their row, as AnswerGroupModel.updateSelection's answers do.
    boolean reset = listItem.isReadOnly();
    if (isItemTrue) {
      if (!isFieldEmpty && reset) {
        // Zaznacz wiersz
        if (this.selection != null) {
          this.deselectAnswer(this.selection.getPreparedAnswer(), false);
          this.clearSelectedRow();
        }
        // In menu modes the navigation answer carries the post-leave edit flag, and while leaving
        // it is also kept as previousSelection.
        this.selection = new NavigationAnswer(listItem, ByteCodeSets.isMidCode(isKnownKey) && isEdit);
        if (ByteCodeSets.isMidCode(isKnownKey) && isCollectorFrozen) {
          this.previousSelection = new NavigationAnswer(listItem, false);
        }
        // Outside menus the key is remembered so that loadAnswers can reselect the row after a
        // reload; its row is selected now, as the reload does.
        if (!ByteCodeSets.isMidCode(isKnownKey)) {
          this.pendingSelectKey = this.selection.getKey();
          Integer row = (Integer)this.indexByAnswerKey.get(pendingSelectKey);
          if (row != null) {
            selectedRow = row.intValue();
            markedReply = null;
            ((TableChangeBuilder)changeBuilder).selectRow(selectedRow);
          }
        }
      } else if (isFieldEmpty
          || (!isFieldEmpty && !reset)) {
        // Odznacz wiersz
        if (this.selection != null && StringUtil.equalsNullSafe(this.selection.getKey(), listItem.getKey()) && !isCollectorFrozen) {
            if (this.previousSelection != null && StringUtil.equalsNullSafe(this.previousSelection.getKey(), this.selection.getKey())) {
                this.previousSelection = null;
            }
            this.clearSelectedRow();
            if (!ByteCodeSets.isMidCode(isKnownKey)) {
                this.pendingSelectKey = null;
            }
        }
      }
    }
    // Outside the leaving state, a select answer only shows whether its reply is non-empty, and
    // its cell is left alone.
    if (isItemTrue && !isCollectorFrozen) {
      FieldFormatter.applyDisplayValue(listItem, !isFieldEmpty);
    } else {
      // Modyfikuj odpowiedź oraz propaguj zmiany do komórki
      if (answerType == 37) {
        this.updateRadioSelection(reply, listItem);
      }
      // The cell mirrors the new reply text and the answer's tag. The tag is read before copyFrom
      // runs.
      Entry2 c = (Entry2) this.cellsByKey.get(reply.getKey());
      if (c != null) {
        c.setTitle(reply.getReplyText());
        c.setDescription(listItem.getTag());
      }
      listItem.copyFrom(reply);
    }
    // Non-select answers are checked again after the change when not leaving. The returned message
    // is not used here.
    if (!isCollectorFrozen && !isItemTrue) {
      FieldFormatter.fieldFormat(isKnownKey, listItem, this.replacementMap);
    }
  }

  /**
   * Any failure, such as an index past the end or arrays not yet built, gives -1, the same value
   * as a row without a select answer.
   */
  public short getRowId(int index) {
    try {
      return rowIds[index];
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Selection by column name is ignored in the detail view or when table selection is off. The
   * focus is cleared only when a column matched.
   */
  public void selectByName(String name) {
    if (isTableSelectionEnabled() && !this.isExpanded) {
      int columnIndex  = this.columns.selectByName(name);
      if (columnIndex >= 0) {
        this.clearCachedSelection(columnIndex);
      }
    }
  }

  /**
    * Find client key of particular row
    *
    * @param index index
    * @return client key
    */
  public String getRowClientKey(int index) {
    try {
      return rowClientKeys[index];
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public byte getColumnKind(int column) {
    return this.columns.getTypeAt(column);
  }

  public boolean hasSelectableRows() {
    // Rows are selectable only when the question's random-order flag is set and there is either a
    // visible header label or a search row.
    return (isRowSelectionEnabled()
            && (isHeaderRowVisible()
                || hasSearchRow()));
  }

  @Override
  public void resetState() {
    // Clears the row index and the flags. In menu mode the selection object is kept.
    this.selectedRow = -1;
    this.setAllFlags(true, false);
    if (!isMenuMode) {
      selection = null;
    }
  }

  /**
    * Oblicza szerokości kolumn dla podanej szerokości tabeli.
    * @param rootWidth dostępna szerokość
    * @param padding odstęp po każdej stronie komórki
    * @param measurer miara szerokości tekstu
    */
  @Override
  public int[] computeColumnWidths(int rootWidth, int padding, TextWidthMeasurer measurer) {
    // odmap lists the column indices in display order, with state-0 columns last. widthArr is
    // indexed by column, not by display position.
    int[] odmap = this.getColumnOrderIndices();
    int currentColumnCount = this.getColumnCount();
    int currentRowCount = this.rowCount();
    int[] widthArr = new int[currentColumnCount];
    for (int i = 0; i < widthArr.length; i++) {
      widthArr[i] = 0;
    }
    int elasticColumnIndex = -1;
    int autoColumnCount = 0;
    // The running total of the widths assigned so far, in display order. It decides when the table
    // is full.
    int hLongestString = 0;
    for (int col = 0; col < currentColumnCount; col++) {
      int j = odmap[col];
      byte hstate = this.getColumnState(j);
      byte columnType = this.getColumnType(j);
      boolean padl2 = (columnType != 12);
      // The column's largest font bytes, when any answer set one, or else the column's cell style.
      // style2 measures the info text in the same way.
      Color2 style = (this.maxColumnFlagsA[j] == -1 && this.maxColumnFlagsB[j] == -1)
          ? this.getCellStyle(j) : new Color2(this.maxColumnFlagsB[j], this.maxColumnFlagsA[j]);
      Color2 style2 = (maxColumnFlagsC[j] == -1 && maxColumnFlagsD[j] == -1)
          ? new Color2(styleBuilder.getDefaultFlagD(), styleBuilder.getDefaultFlagC())
          : new Color2(maxColumnFlagsD[j], maxColumnFlagsC[j]);
      String columnString = getLabelText(j);
      if (this.isColumnVisible(j)) {
        int hspaceBehindPictogram = 0;
        // Range columns reserve twice the width of image 228 beside their text.
        if (isRangeColumn(columnType)) {
          hspaceBehindPictogram = getImage((short) 228).getWidth() * 2;
        }
        // -1 and -2 are auto widths (-2 may take the remaining space), positive values are fixed widths
        if (hstate != -1 && hstate != -2) {
          // A positive state is a fixed width: the placeholder repeated state times, measured in
          // the column style, plus padding on both sides. State 0 leaves the width at 0.
          if (hstate > 0) {
            widthArr[j] = hspaceBehindPictogram + measurer.measure(TextLayout.repeatPlaceholder(hstate), style) + padding * 2;
          }
        } else {
          // Auto width measures the widest cell text, or the header label when there are no rows,
          // against the widest info text, and keeps the larger.
          String longestString = this.getLongestColumnString(j);
          String widthText = columnString;
          if (currentRowCount != 0) {
            widthText = longestString;
          }
          String widthColumn = columnWidthStrings[j];
          int widthX = measurer.measure(widthText, style);
          int widthY = measurer.measure(widthColumn, style2);
          int mFix = widthX > widthY ? widthX : widthY;
          int horizontalGap = hspaceBehindPictogram + mFix + 2 * padding;
          // A column other than type 12 with no cell text and no info text gets the width of image
          // 425 and padding added.
          if (padl2 && StringUtil.isBlank(longestString)
              && StringUtil.isBlank(widthColumn)) {
            horizontalGap = horizontalGap + getImage((short) 425).getWidth() + 2 * padding;
          }
          // Type 6 adds the width of image 434 and padding, and type 14 adds padding. Types 11 and
          // 12 replace the whole width with the width of an image plus padding. Types 20 to 22 add
          // one padding.
          switch (columnType) {
            case 6:
              horizontalGap += getImage((short) 434).getWidth();
              horizontalGap += 2 * padding;
              break;
            case 14:
              horizontalGap += 2 * padding;
              break;
            case 11:
              horizontalGap = getImage((short) 69).getWidth() + 2 * padding;
              break;
            case 12:
              horizontalGap = getImage((short) 228).getWidth() + 2 * padding;
              break;
            case 20:
            case 21:
            case 22:
              horizontalGap += padding;
              break;
            default:
              break;
          }
          // A -2 column that no longer fits takes what is left and becomes the elastic column. For
          // example, rootWidth 300, 200 used and a need of 150 give it 100.
          if (hstate == -2 && rootWidth <= hLongestString + horizontalGap) {
            widthArr[j] = rootWidth - hLongestString;
            elasticColumnIndex = j;
          } else {
            widthArr[j] = horizontalGap;
          }
        }
        // Once a column reaches the root width the loop stops, and the remaining columns stay at
        // 0. A column that overflows is itself set to 0, except the first column, which keeps its
        // width.
        if (rootWidth <= (widthArr[j] + hLongestString)) {
          if (col != 0) {
            widthArr[j] = 0;
          }
          break;
        }
        if (hstate == -1 || hstate == -2) {
          autoColumnCount++;
        }
        hLongestString = hLongestString + widthArr[j];
      }
    }
    // What remains of the root width after all assigned widths.
    int avgSpread = rootWidth;
    for (int l = 0; l < currentColumnCount; l++) {
      int m = odmap[l];
      if (widthArr[m] > 0) {
        avgSpread -= widthArr[m];
      }
    }
    // The elastic column gets the root width minus the widths before it in display order and minus
    // two paddings. It returns early, so nothing is spread.
    if (elasticColumnIndex > -1) {
      int ofs = 0;
      for (int i = 0; i < currentColumnCount; i++) {
        int k = odmap[i];
        if (k == elasticColumnIndex) {
          break;
        }
        ofs += widthArr[k];
      }
      widthArr[elasticColumnIndex] = rootWidth - ofs - 2 * padding;
      return widthArr;
    }
    if (autoColumnCount > 0) {
      // Spread the remaining width over the auto columns
      avgSpread = avgSpread / autoColumnCount - 2 * padding;
      for (int n = 0; n < currentColumnCount; n++) {
        int q = odmap[n];
        byte state = this.getColumnState(q);
        if ((state == -1 || state == -2) && widthArr[q] > 0) {
          widthArr[q] += avgSpread;
        }
      }
    }
    return widthArr;
  }

  /**
    * Jaki tekst ma kolumna <code>column</code>?
    *
    * @param column Numer kolumny
    * @return Tekst kolumny <code>column</code>
    */
  @Override
  public String getColumnName(int column) {
    return StringUtil.replaceWithMap(this.replacementMap, this.columns.getNameAt(column));
  }

  public boolean hasRowId(int index) {
    // Unlike getRowId, this does not catch an index past the end.
    return rowIds[index] != -1;
  }

  public byte getCellAlign(int row) {
   // Alignment from the row's own answer, or the theme default when the row has none.
   return FormAttributes.resolveOrdinalByteOrDefault(this.getAnswerAt(row), this.styleBuilder);
  }

    /**
     * Select row at specified row.
     *
     * @param index int
     */
    public void selectRow(int index) {
        // The previous selection is cleared first, which records its key. selectedRow takes the
        // index even when that row has no select answer. A negative index only clears.
        clearSelectedRow();
        this.selectedRow = index;
        if (index >= 0 && hasRowId(index)) {
            short rowId = getRowId(index);
            String key = getRowClientKey(index);
            PreparedAnswer ans = this.answerLookup.findByIdAndKey(rowId, key);
            // The select answer is found by the row's id and key, shown as selected and made the
            // selection. The view is told only while the screen is active, and lastSelectedKey is
            // then dropped.
            if (ans != null) {
                FieldFormatter.applyDisplayValue(ans, true);
                this.selection = new NavigationAnswer(ans, false);
            }
            if (stateTracker.isActive()) {
                ((TableChangeBuilder) this.changeBuilder).selectRow(this.selectedRow);
                this.lastSelectedKey = null;
            }
        }
    }

  @Override
  public void clearChangeBuilder() {
    super.clearChangeBuilder();
    if (this.columns != null) {
      this.columns.clearSelection();
    }
  }

  public boolean setCellFlag(int columnIndex, byte state) {
    // Sets the column's state byte. When the byte changed and the detail view is closed, the
    // column layout is refreshed.
    boolean flag = this.columns.setByteAt(columnIndex, state);
    if (flag && !this.isExpanded) {
      ((TableChangeBuilder) this.changeBuilder).refreshColumns();
    }
    return flag;
  }

  @Override
  public Span getAnchorPosition() {
    if (this.anchorReply == null)
      return null;
    // The span holds the anchor cell's count and offset. It is null when there is no anchor or the
    // anchor's cell is gone after a regrouping.
    Entry2 c = (Entry2) this.cellsByKey.get(this.anchorReply.getKey());
    return (c == null)
      ? null : new Span(c.getCount(), c.getOffset());
  }

  public Color2 getCellBackground(int row, int column) throws PositionException {
    return answerBackgroundAt(getCellIndex(row, column));
  }

  @Override
  public PreparedAnswer getCurrentAnswer() {
    return super.getCurrentAnswer();
  }

  /**
    * Apply reply to the answer
    *
    * @param ans Odpowiedź, która zostanie uaktualniona
    * @param r Odpowiedź, która zostanie dodana
    */
  @Override
  public void applyAnswerReply(PreparedAnswer ans, PreparedReply r) {
    // In menu mode a special answer shows its own selected flag. A select answer shows selected
    // only in a single screen when selected, is cleared in a multi-screen, and is otherwise left
    // unchanged.
    if (isMenuMode) {
      byte answerType = ans.getExtFlags();
      boolean isSel = ans.isSelected();
      boolean isNav = FieldFormatter.isSpecialType(answerType);
      if (isNav) {
        FieldFormatter.applyDisplayValue(ans, isSel);
      } else if (FieldFormatter.isSelectType(answerType)) {
        if (!this.multiScreen && isSel) {
          FieldFormatter.applyDisplayValue(ans, true);
        } else if (this.multiScreen) {
          FieldFormatter.applyDisplayValue(ans, false);
        }
      }
    } else if (FieldFormatter.isSelectType(ans.getExtFlags())) {
      // Outside menu mode, a non-empty reply decides whether a select answer shows as selected.
      // Without a reply, its own flag counts in single screens.
      if (r != null) {
        FieldFormatter.applyDisplayValue(ans, !StringUtil.isBlank(r.getReplyText()));
      } else if (!this.multiScreen && ans.isSelected()) {
        FieldFormatter.applyDisplayValue(ans, true);
      } else {
        FieldFormatter.applyDisplayValue(ans, false);
      }
    }
    else {
      // Any other answer copies the reply, when one is given.
      if (r != null) {
        ans.copyFrom(r);
      }
    }
  }

  public String getCellValue(int row, int column) throws PositionException {
    return answerAt(getCellIndex(row, column)).getReplyText();
  }

  public String getCellTextValue(int row, int column) throws PositionException {
    return answerDisplayTextAt(this.getCellIndex(row, column));
  }

  @Override
  public void clearAnswers() {
    super.clearAnswers();
    if (this.columns != null) {
      this.columns.clearSelection();
    }
  }

  @Override
  public byte getColumnAlign(int column) {
    // Column alignment, or the theme default when the column does not set one.
    Byte b = this.columns.getSecondByteAt(column);
    return (b != null)
      ? b.byteValue() : styleBuilder.getDefaultColumnAlignment();
  }

  /**
    * Jaki jest typ kolumny <code>column</code>?
    *
    * @param column Kolumna
    * @return Typ kolumny
    */
  @Override
  public byte getColumnType(int column) {
    return this.columns.getBaseTypeAt(column);
  }

  /**
    * Zbuduj Hashtable z pozycjami komórek według klucza odpowiedzi.
    * @param table Hashtable który ma być wypełniony
    */
  public void collectRowIndex(Hashtable table) {
    // Each cell with a non-null label is stored at Span(row, column). removeRow uses the same
    // label as the answer key. The table is cleared first, so earlier positions do not linger.
    table.clear();
    int rowCount = this.rowCount();
    int columnCount = this.getColumnCount();
    for (int i = 0; i < rowCount; i++) {
      NamedGroup row = this.getRow(i);
      for (int j = 0; j < columnCount; j++) {
        String itemKey = row.getEntry(j).getLabel();
        if (itemKey != null) {
          table.put(itemKey, new Span(i, j));
        }
      }
    }
  }

  @Override
  public boolean isSearchColumn(int column) {
    // A column can be searched when it is accessible and its base type is not 14.
    return this.columns.isAccessibleAt(column)
      && this.columns.getBaseTypeAt(column) != 14;
  }

  public boolean needsEditor() {
      // An editor is needed when the question has a hint, sortable headers or selectable rows.
      return !StringUtil.isBlank(this.question.getHint()) || this.isHeaderSortable() || this.hasSelectableRows();
  }

  public void unregisterRadioAnswer(short questionId, String text) throws Exception {
    // Always throws: a table screen does not remove single answers this way.
    throw new Exception("removeAnswer() cannot be applied in TableScreen/TableMenuScreen");
  }

  @Override
  public byte getCellLevel(int column, int row) throws PositionException {
    return answerLevelAt(getCellIndex(row, column));
  }

  /**
    * Wyzeruj stan oczekiwania
    */
  @Override
  public void clearFocusedAnswer() {
    // Also forgets the pending and last selection keys, so the next regrouping neither reselects
    // nor refocuses a row.
    super.clearFocusedAnswer();
    this.pendingSelectKey = null;
    this.lastSelectedKey = null;
  }

  @Override
  public ChoiceOption[] getCellOptions(int row, int column) throws PositionException {
    return answerOptionsAt(this.getCellIndex(row, column));
  }

  /**
    * Usun caly wiersz
    *
    * @param key
    * @throws Exception
    */
  public void removeRow(String key) throws Exception {
    // Hashtable.contains searches the values. removedKeys stores each key as its own value, so
    // this finds an earlier removal in the same cycle.
    if (this.removedKeys.contains(key)) {
      throw new RuntimeException("Table row with clientKey=" + key +
              " cannot be removed twice within the same screen value change / external event update cycle.");
    }
    // An unknown key is an error, unless the row limit has skipped rows, which then may be removed
    // by key.
    if (!this.rowLimitWarned) {
      if (!this.rowsByKey.containsKey(key)) {
        throw new Exception("Table does not contain a row with clientKey=" + key);
      }
    }
    NamedGroup row = (NamedGroup) this.rowsByKey.get(key);
    // Every cell answer of a known row is removed, and its position is saved in removedPositions,
    // which buildChangeEvent sorts. Each removed cell is reported only while the screen is active.
    if (row != null) {
      int columnCount = row.getEntryCount();
      boolean fcl = this.stateTracker.isActive();
      for (int r = 0; r < columnCount; r++) {
        Entry2 entry = row.getEntry(r);
        String iKey = entry.getLabel();
        if (iKey != null) {
          this.removedPositions.put(iKey, new Span(row.getNumber(), r));
          this.answerLookup.removeByKey(iKey);
          if (fcl) {
            ((TableChangeBuilder) this.changeBuilder).removeCell(key, iKey);
          }
        }
      }
    }
    else if (this.rowLimitWarned) {
      // For a row skipped by the row limit there are no cells. Its select answers and non-header
      // answers are removed straight from the lookup.
      PreparedAnswer[] r = this.answerLookup.findAllMatching(key);
      for (int i = 0; i < r.length; i++) {
        byte answerType = r[i].getExtFlags();
        if (FieldFormatter.isSelectType(answerType) || r[i].getColIndex() != this.tableType) {
            this.answerLookup.removeByIdAndKey(r[i].getAnswerId(), key);
        }
      }
    }
    // Removes the row's select answer through the client-key mapping recorded at load.
    String markerKey = (String)this.textsByKey.get(key);
    if (!StringUtil.isBlank(markerKey)) {
      this.answerLookup.removeByKey(markerKey);
    }
    // Removing the selected row clears the selection and closes its detail view.
    if (row != null && this.selectedRow == row.getNumber()) {
      clearSelectedRow();
      if (this.isExpanded) {
        this.isExpanded = false;
        ((TableChangeBuilder) changeBuilder).closeDetail();
      }
    }
    // Only rowsByKey loses the row. rows and the row arrays keep their indices until the next
    // groupAnswersEnum, and isRowVisible hides the row until then.
    this.rowsByKey.remove(key);
    this.removedKeys.put(key, key);
  }

  @Override
  public boolean hasSelection() {
    return this.hasRowSelection;
  }

  public String getCellFormatted(int row, int column) throws PositionException {
    return answerFormattedAt(getCellIndex(row, column));
  }

  /**
    * Podaj etykietę dla komórki wiersza w danej kolumnie
    *
    * @param rowIndex int
    * @param colIndex int
    * @return LabelSpec
    */
  public LabelSpec getCellLabel(int rowIndex, int colIndex) throws PositionException {
    // Only type 19 cells have a label. The others give null, so callers must check.
    byte type = this.getCellType(rowIndex, colIndex);
    if (type != 19) {
      return null;
    }
    return new LabelSpec(this.getCellTextValue(rowIndex, colIndex), environment.getPlatform().getProfile().isSealed(), 0, 0);
  }

  /**
    * Czy tabela jest w stanie rozwinięcia wiersza
    * @return boolean
    */
  @Override
  public boolean isDetailView() {
    return this.isExpanded;
  }

  public boolean canSelectRow(int index) {
    // Despite its name, the argument is a column index: the column must be searchable and
    // available while selection is enabled.
    return selectionEnabled
           && isSearchColumn(index)
           && columns.isAvailableAt(index);
  }

  /** The page takes the changes: the keys recorded become rows and cells of the table. */
  @Override
  public ChangeRecord buildChangeEvent() {
    // The item tree takes in the rows added or removed since the view was updated.
    onEnabledChanged(isEnabled2());
    // The current position of every cell by answer key, used to resolve inserted, changed and
    // selected keys.
    Hashtable positionsByKey = new Hashtable();
    collectRowIndex(positionsByKey);
    ((TableChangeBuilder) changeBuilder).clearResolved();
    // Removed rows: each removal shifts the following indices by one
    int[] sortedIndices = getSortedIndices(
        ((TableChangeBuilder)changeBuilder).getRemovedKeys(), removedPositions);
    // Removals are reported in ascending order, each shifted by the removals before it. For
    // example, rows 2 and 5 are reported as 2 and 4.
    int deleteShift = 0;
    for (int i = 0; i < sortedIndices.length; i++) {
      ((TableChangeBuilder)changeBuilder).addRemoval(
          sortedIndices[i] - deleteShift);
      deleteShift++;
    }
    // Insertions are reported at their current positions in ascending order, without a shift.
    sortedIndices = getSortedIndices(
        ((TableChangeBuilder)changeBuilder).getInsertedKeys(), positionsByKey);
    for (int i = 0; i < sortedIndices.length; i++) {
      ((TableChangeBuilder)changeBuilder).addInsertion(
          sortedIndices[i]);
    }
    // Declare modified cells.
    for (String aid : ((TableChangeBuilder)changeBuilder).getChangedKeys(positionsByKey)) {
      // Changed keys that no longer have a position, such as the cells of removed rows, are
      // skipped.
      Span pos = (Span)positionsByKey.get(aid);
      if (pos != null) {
        ((TableChangeBuilder)changeBuilder).addChange(
            new Span(pos.getStart(), pos.getEnd()));
      }
    }
    // Removed rows that still appear in rowsByKey are reported by their row number.
    String[] removedRowKeys = ((TableChangeBuilder)changeBuilder).getRemovedRowKeys();
    for (String key : removedRowKeys) {
      if (this.rowsByKey.containsKey(key)) {
        NamedGroup removedRow = (NamedGroup)this.rowsByKey.get(key);
        ((TableChangeBuilder)changeBuilder).removeRow(removedRow.getNumber());
      }
    }
    // Report selection.
    if (anchorReply != null) {
      Span pos = (Span) positionsByKey.get(anchorReply.getKey());
      if (pos != null) {
        ((TableChangeBuilder)changeBuilder).setAnchor(
            new Span(pos.getStart(), pos.getEnd()));
      }

    }
    if (markedReply != null) {
      Span pos = (Span) positionsByKey.get(markedReply.getKey());
      if (pos != null) {
        ((TableChangeBuilder)changeBuilder).setMarked(
            new Span(pos.getStart(), pos.getEnd()));
      }
    }
    // The column selected for search or sorting is reported only while selection is enabled.
    int sortColumnIndex = columns.getSelectedIndex();
    if (selectionEnabled && sortColumnIndex >= 0) {
      ((TableChangeBuilder)changeBuilder).setSortColumn(sortColumnIndex);
    }
    // The builder itself is the change record handed to the page.
    return changeBuilder;
  }

  public boolean isCellSet(int row, int column) throws PositionException {
    return isAnswerSetAt(getCellIndex(row, column));
  }

  public boolean toggleFilter(String map) {
    // Like filterAnswers, but asks the parent's containsValue.
    if (super.containsValue(map)) {
      this.columns.clearSelection();
      return true;
    }
    return false;
  }

  /**
    * Zwróc lock object
    * @return Zwróc lock object
    */
  @Override
  public Object getLock() {
    return lock;
  }

  @Override
  public Span getFocusPosition() {
    // The span holds the focused cell's count and offset, or null when nothing is focused or the
    // cell is gone.
    if (markedReply == null)
      return null;
    Entry2 c = (Entry2)cellsByKey.get(markedReply.getKey());
    return (c == null)
      ? null : new Span(c.getCount(), c.getOffset());
  }

  public byte getCellFlags(int row, int column) throws PositionException {
    return answerFlagsAt(this.getCellIndex(row, column));
  }

  public void selectRowAt(int rowIndex) {
    selectRow(rowIndex);
  }

  /**
    * Liczba wierszy w zestawie
    *
    * @return Liczba wierszy w zestawie
    */
  public int rowCount() {
    return getRowCount();
  }

  @Override
  public String getRowSelectionClientKey(int index) {
    try {
      return this.rowClientKeys[index];
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public byte getColumnFlag(int column) {
    Byte b = this.columns.getTagAt(column);
    return (b != null)
      ? b.byteValue() : styleBuilder.getDefaultColumnFlag();
  }

  public boolean isCellTrue(int row, int column) throws PositionException {
    return isAnswerTrueAt(this.getCellIndex(row, column));
  }

  public int[] getCellIndices(int row, int column) throws PositionException {
    return answerIndicesAt(getCellIndex(row, column));
  }

  public Hashtable getPendingValuesMap() {
    // Keys are the column indices at each display position, as strings, and null values become "".
    // With no filter set it returns null.
    if (this.selectedValues != null) {
      Hashtable result = new Hashtable();
      int[] odmap = this.getColumnOrderIndices();
      for (int i = 0; i < this.selectedValues.length; i++) {
        String k = String.valueOf(odmap[i]);
        String v = (this.selectedValues[i] != null)
          ? this.selectedValues[i] : "";
        result.put(k, v);
      }
      return result;
    }
    return null;
  }

  public void putAnswerText(String clientKey, String text) {
    // The text goes into the replacement map. While the screen is active, the headers are
    // refreshed once if any column header mentions the key.
    replacementMap.put(clientKey, text);
    if (stateTracker.isActive()) {
      // getColumnCount counts the defined columns, whether or not there are rows.
      for (int column = 0; column < this.getColumnCount(); column++) {
        if (this.columns.getStringAt(column).contains(clientKey)) {
          ((TableChangeBuilder) this.changeBuilder).refreshHeaders();
          return;
        }
      }
    }
  }

  public int getViewMode() {
    return question.getDisplayMode();
  }

  @Override
  public byte getCellMode(int row, int column) throws PositionException {
    return answerModeAt(getCellIndex(row, column));
  }

  public byte getCellType(int row, int column) throws PositionException {
    return answerTypeAt(getCellIndex(row, column));
  }

  public Color2 getCellBorder(int row, int column) throws PositionException {
    return answerBorderAt(getCellIndex(row, column));
  }

  public float getCellScale(int row, int column) throws PositionException {
    return answerScaleAt(this.getCellIndex(row, column));
  }

  @Override
  public float getCellRatio(int row, int column) throws PositionException {
    return answerRatioAt(this.getCellIndex(row, column));
  }

  public String getCellLabelText(int rowIndex, int colIndex) throws PositionException {
    return answerLabelAt(this.getCellIndex(rowIndex, colIndex));
  }

  public boolean isCellPacked(int rowIndex, int colIndex) throws PositionException {
    return isAnswerPackedAt(this.getCellIndex(rowIndex, colIndex));
  }

  public short getCellKey(int rowIndex, int colIndex) throws PositionException {
    return answerKeyAt(this.getCellIndex(rowIndex, colIndex));
  }

  /**
    * Czy wiersz ma wartość sortowania?
    *
    * @param row Index wiersza dla którego sprawdzana jest wartość sortowania
    * @return Czy wiersz ma wartość sortowania?
    */
  public boolean hasSortValue(int row) {
    // Throws for a row past the end, since rowKeys is read directly.
    return this.sortValues.containsKey(this.rowKeys[row]);
  }

  @Override
  public int[] indicesByFirstKey(byte firstRowKey) {
    // -1 means no key and gives an empty array. Otherwise the parent's firstKeyIndices are read
    // for the key.
    if (firstRowKey == -1)
      return new int[0];
    return vectorToIntArray((Vector)firstKeyIndices.get(new Byte(firstRowKey)));
  }

  @Override
  public void setAnswerNames(String[] names) {
    // Ignored in the detail view or for an empty list. The sorter must exist, so onEnabledChanged
    // must have run.
    if (!this.isExpanded && names != null && names.length > 0) {
      this.selectedValues = names;
      this.sorter.reload(names, collectAnswerValues(), collectAnswerTexts(), true);
      ((TableChangeBuilder) this.changeBuilder).refreshFilters();
    }
  }

  public boolean isCycleActive() {
    // Outside menu mode the cycle is always active; in menu mode it depends on the time limit.
    if (this.isMenuMode) {
      return isTimeLimited();
    }
    return true;
  }

  @Override
  public byte getCellCode(int row, int column) throws PositionException {
    return answerCodeAt(getCellIndex(row, column));
  }

  @Override
  public short getRowSelectionAnswerKey(int rowIndex) {
    return getRowId(rowIndex);
  }

  public byte getCellOrdinal(int row, int column) throws PositionException {
    return answerOrdinalAt(getCellIndex(row, column));
  }

  @Override
  public boolean isCellEnabled(int rowIndex, int columnIndex) throws PositionException {
    return isAnswerEnabledAt(getCellIndex(rowIndex, columnIndex));
  }

  @Override
  public boolean isColumnVisible(int index) {
    return this.columns.isSupportedAt(index);
  }

  @Override
  public void onLayoutChanged(int column){
    // Ignored in the detail view or for a negative column. The sorter must exist.
    if (!this.isExpanded && column >= 0) {
      this.sorter.toggleSort(column, collectAnswerValues(), true);
      ((TableChangeBuilder) this.changeBuilder).refreshSorting();
    }
  }

  @Override
  public Border getMargins(int rowIdx, int colIdx){
    // A position without a cell gets the theme's default margins instead of an exception.
    try {
      return this.getCellMarginsAt(getCellIndex(rowIdx, colIdx));
    } catch (PositionException e) {
      return new Border(
          styleBuilder.getDefaultBorderLeft(),
          styleBuilder.getDefaultBorderTop(),
          styleBuilder.getDefaultBorderRight(),
          styleBuilder.getDefaultBorderBottom());
    }
  }

  @Override
  public int getSelectedRow() {
    // Menu modes never report a selected row.
    return ByteCodeSets.isMidCode(isKnownKey) ? -1 : this.selectedRow;
  }

  @Override
  public boolean isDescending(int column) {
    return this.columns.isHiddenAt(column);
  }

  public boolean isRowPresent(int rowIndex) {
      return columns.isSelected(rowIndex);
  }

  @Override
  public boolean hasSearchRow() {
    return (isTableSelectionEnabled()
            && hasSelectableColumn());
  }

  /** The question's answer records: column definitions, header answers and the rows' answers. */
  @Override
  protected void addAnswers(AnswerRecord[] records) {
    // Column definitions without a special type go to the column list. Header answers are prepared
    // with no reply and registered by client key. Everything else goes to the parent one record at
    // a time.
    for (AnswerRecord r : records) {
      boolean isFlag = isColumnDefinition(r);
      boolean isItemTrue = FieldFormatter.isSpecialType(r.getAttributeType());
      boolean isHeaderAnswer = r.getColIndex() == tableType;
      if (isFlag && !isItemTrue) {
        columns.add(r);
      } else if (!isItemTrue && isHeaderAnswer) {
        PreparedAnswer appAnswer = (PreparedAnswer) createReply(r);
        applyAnswerReply(appAnswer, null);
        registerAnswer(appAnswer);
      } else {
        super.addAnswers(new AnswerRecord[] {r});
      }
    }
  }

  @Override
  public Color2 getColumnStyle(int column) {
    // Header alignment and font from the column, or the theme's header defaults.
    Byte horizontal = this.columns.getSizeAt(column);
    Byte vertical = this.columns.getAlignAt(column);
    byte horizontalAlignment = (horizontal != null)
      ? horizontal.byteValue() : styleBuilder.getDefaultHeaderHorizontalAlign();
    byte verticalAlignment = (vertical != null)
      ? vertical.byteValue() : styleBuilder.getDefaultHeaderVerticalAlign();
    int font = FormAttributes.unboxIntOrDefault(this.columns.getIntegerAt(column),
      environment.getPlatform().getProfile().isSealed(), 0);
    return new Color2(horizontalAlignment,
      verticalAlignment, font);
  }

  public byte getCellPadding(int column) {
    Byte padding = this.columns.getPaddingAt(column);
    return (padding != null) ? padding.byteValue() :
        styleBuilder.getDefaultHeaderPadding();
  }

  @Override
  public int getRowColor(int rowIdx) {
    PreparedAnswer ans = this.getAnswerAt(rowIdx);
    return FormAttributes.unboxIntOrDefault(
        (ans != null) ? ans.getLabelColor() : null, environment.getPlatform().getProfile().isSealed(),
        0);
  }

  public boolean applyValues(Hashtable values) {
    // nvs holds one value per column, defaulting to "". Non-numeric keys and indices past the last
    // column end in the empty catch. Only accessible columns take their value.
    int[] odmap = this.getColumnOrderIndices();
    String[] nvs = new String[odmap.length];
    for (int i = 0; i < nvs.length; i++) {
      nvs[i] = "";
    }
    boolean isEmptyTable = true;
    Enumeration xwireKeys = values.keys();
    while (xwireKeys.hasMoreElements()) {
      try {
        String strKey = (String) xwireKeys.nextElement();
        int colIndex = Integer.parseInt(strKey);
        for (int i = 0; i < odmap.length && odmap[i] != colIndex; i++) {
        }
        String nValue = (String) values.get(strKey);
        // isEmptyTable turns false at the first non-blank value and stays false.
        if (isEmptyTable) {
          isEmptyTable = StringUtil.isBlank(nValue);
        }
        if (columns.isAccessibleAt(colIndex)) {
          nvs[colIndex] = nValue;
        }
      } catch (Exception e) {
      }
    }
    // An active screen pushes the values to the view right away. Otherwise they are kept for
    // getPendingSearchValues, and an all-blank set clears them instead.
    if (stateTracker.isActive()) {
      ((TableChangeBuilder) this.changeBuilder).setFilterValues(nvs);
    } else {
      this.pendingValues = (!isEmptyTable) ? nvs : null;
    }
    return true;
  }

  public boolean isCellChecked(int row, int column) throws PositionException {
    return isAnswerCheckedAt(getCellIndex(row, column));
  }

  public byte getCellMask(int row, int column) throws PositionException {
    return answerMaskAt(getCellIndex(row, column));
  }

  public Color2 createPositionSeed() {
    return PositionFactory.createSeedU((app.manager.ManagerFactory) environment);
  }

  /**
   * Menu mode never changes. Special types and types 14 and 30 always count as changed. Other
   * answers count only when the reply text differs.
   */
  public boolean isChangeable(PreparedReply record, PreparedAnswer prevItem) {
    if (!isMenuMode) {
      if (FieldFormatter.isSpecialType(prevItem.getExtFlags())) {
        return true;
      } else {
        byte recordType = prevItem.getExtFlags();
        if (recordType != 14 && recordType != 30) {
          return !StringUtil
                  .equalsNullSafe(prevItem.getReplyText(), record.getReplyText());
        }
        return true;
      }
    }
    else {
      return false;
    }
  }

  public byte getMaxFlag() {
    return styleBuilder.getDefaultMaxFlag();
  }

  public int getCellOffset(int row, int column) throws PositionException {
    return answerOffsetAt(getCellIndex(row, column));
  }

  public byte getCellTag(int row, int column) throws PositionException {
    return answerTagAt(this.getCellIndex(row, column));
  }

  public void putSortValue(String key, Integer value) {
    // A null value removes the row's sort value. The view is told while active and out of the
    // detail view.
    if (value == null) {
      if (this.sortValues.containsKey(key)) {
        this.sortValues.remove(key);
      }
    }
    else {
      this.sortValues.put(key, value);
    }
    if (this.stateTracker.isActive() && !isExpanded) {
      ((TableChangeBuilder) this.changeBuilder).markSortValueChanged(key);
    }
  }

  public void registerAnswer(PreparedAnswer ans) {
    // A later answer with the same client key replaces the earlier one, and its text is added to
    // keyNames only once.
    answersByKey.put(ans.getClientKey(), ans);
    String name1 = ans.getAnswerText();
    if (!keyNames.contains(name1)) {
      keyNames.add(name1);
    }
  }

  public boolean isHeaderSortable() {
    return (!ByteCodeSets.isMidCode(isKnownKey)
            && isSortingEnabled());
  }

  public void sortByColumn(byte column, boolean ascending)
          throws Exception {
    // The column must lie within the defined columns. Before the sorter exists the request is
    // stored for onEnabledChanged; afterwards the sorter applies it at once.
    if (column < 0) {
      throw new Exception("SortColumnIndex=" + (int) column
              + " is an invalid negative column index.");
    } else if (column >= this.getColumnCount()) {
      throw new Exception("SortColumnIndex=" + (int) column
              + " does not exist in current table.");
    }
    if (sorter == null) {
      this.sortColumn = column;
      this.sortAscending = ascending;
    } else {
      this.sorter.select(column, ascending
              , collectAnswerValues(), true);
      if (this.stateTracker.isActive()) {
        ((TableChangeBuilder) this.changeBuilder).refreshSorting();
      }
    }
  }

  /**
   * A tap on a column header (the view's SortRequest): the rows sorted by that column, the same
   * column again reversing it (sortByColumn's flag is the sorter's descending one).
   */
  @Override
  public void applyLayoutData(app.events2.StateChangeData change) {
    int column = ((app.events2.SortRequest) change).getColumn();
    try {
      // A first tap on a column that is not sorted passes false. A tap on the column already
      // sorted ascending passes true.
      sortByColumn((byte) column, sorter != null && sorter.isSelected(column) && sorter.isAscending(column));
    } catch (Exception e) {
      errorHandler.handleException(e);
    }
  }

  public int getFirstRowEntryCount() {
    // Zero when there are no rows; otherwise the first row's entry count, which groupAnswersEnum
    // sets to the column count.
    return this.rows.size() != 0 ? ( (NamedGroup) this.rows.get(0)).getEntryCount() : 0;
  }

  public boolean isCompact() {
    return styleBuilder.isCompactLayout();
  }

  public byte getCellSizeCode(int row, int column) throws PositionException {
    return answerPriorityAt(this.getCellIndex(row, column));
  }

  public boolean isCellMarked(int row, int column) throws PositionException {
    return isAnswerMarkedAt(getCellIndex(row, column));
  }

  /**
    * Zwraca liczbę wierszy
    * @return Liczba wierszy
    */
  public int getRowCount() {
    return this.rows.size();
  }

  /**
    * Wartość sortowania wiersza
    *
    * @param rowIndex Index wiersza
    * @return Wartość sortowania wiersza
    */
  @Override
  public int getGroupSortKey(int rowIndex) {
    // On a sealed profile the stored value goes through ColorUtils.invert. A row without a value
    // gives -1.
    String iKey = this.rowKeys[rowIndex];
    if (this.sortValues.containsKey(iKey)) {
      Integer i = (Integer)this.sortValues.get(iKey);
      return (environment.getPlatform().getProfile().isSealed())
        ? ColorUtils.invert(i.intValue()) : i.intValue();
    }
    else {
      return -1;
    }
  }

  public byte getColumnMode(int column){
    Byte m = this.columns.getFirstByteAt(column);
    return (m != null)
      ? m.byteValue() : styleBuilder.getDefaultColumnMode();
  }

  public String getCellTextValueOf(int row, int column) throws PositionException {
    return answerTextValueAt(getCellIndex(row, column));
  }

  public void clearSelectedRow() {
    // The cleared key becomes lastSelectedKey, so the next groupAnswersEnum refocuses that row or
    // closes the detail view.
    if (this.selection != null) {
      PreparedAnswer row = this.selection.getPreparedAnswer();
      if (row != null) {
        FieldFormatter.applyDisplayValue(row, false);
        this.lastSelectedKey = row.getKey();
      }
    }
    this.selection = null;
    this.selectedRow = -1;
  }

  public String getCellStringValue(int row, int column) throws PositionException {
    return answerStringAt(getCellIndex(row, column));
  }

  public Color2 getCellMargin(int row, int column) throws PositionException {
    return answerMarginAt(getCellIndex(row, column));
  }

  @Override
  public byte getGroupFlags(int rowIndex) {
    try {
      // 0 for an index past the end or before the first load.
      return this.rowStates[rowIndex];
    } catch (Exception e) {
      return 0;
    }
  }

  public byte getRowPriority(int rowIndex) {
    // Reads the answer at rowIndex in the answer list, or the theme default when it sets no value
    // font style.
    PreparedAnswer ans = answerLookup.getSecondaryAt(rowIndex);
    return (ans != null && ans.getValueFontStyle() != null)
      ? ans.getValueFontStyle().byteValue() : styleBuilder.getDefaultPriority();
  }

  public byte getColumnOrder(int columnIndex) {
    return this.columns.getOrderAt(columnIndex);
  }

  @Override
  public AppSettings getTheme() {
    return styleBuilder;
  }

  @Override
  public ItemTree getItemTree() {
    return sorter;
  }

  @Override
  public String[] getPendingSearchValues(){
    String[] result = null;
    if (this.pendingValues != null) {
      result = new String[this.pendingValues.length];
      for (int i = 0; i < this.pendingValues.length; i++) {
        result[i] = this.pendingValues[i];
      }
      this.pendingValues = null;
    }
    return result;
  }

  public boolean isCompactMode() {
    return styleBuilder.isCompactView();
  }

  /**
   * Indeksy kolumn według kolejności; kolumny o stanie 0 trafiają na koniec.
   */
  public int[] getColumnOrderIndices() {
    // After sorting, columns with state 0 move to the end in their sorted order. For example, a
    // sorted order of columns 1, 2, 0 with column 1 at state 0 gives {2, 0, 1}.
    int columnCount = this.getColumnCount();
    IndexKey[] saks = new IndexKey[columnCount];
    for (int i = 0; i < columnCount; i++) {
      saks[i] = new IndexKey(i, getColumnOrder(i));
    }
    Sorter.sortArray(saks);
    Vector usableKeys = new Vector(), unusableKeys = new Vector();
    for (int i = 0; i < columnCount; i++) {
      int columnIndex = saks[i].getIndex();
      int state = this.getColumnState(columnIndex);
      if (state != 0) {
        usableKeys.add(new Integer(columnIndex));
      }
      else {
        unusableKeys.add(new Integer(columnIndex));
      }
    }
    int unusableCount = unusableKeys.size();
    for (int i = 0; i < unusableCount; i++) {
      usableKeys.add(unusableKeys.get(i));
    }
    return vectorToIntArray(usableKeys);
  }

  @Override
  protected void updateAnswerState(PreparedAnswer answer, boolean update) {
    // The selected row's select answer gets the reply "X" before the change is recorded.
    if (FieldFormatter.isSelectType(answer.getExtFlags())) {
      if (selection != null) {
        if (StringUtil.equalsNullSafe(selection.getKey(), answer.getKey()))
          answer.setReplyText("X");
      }
    }

    changeBuilder.markChanged(answer.getKey());

    // While the screen is active, a cell answer whose client key is neither a known row nor a
    // pending row is announced as a new row.
    if (stateTracker.isActive()) {
      String clientKey = answer.getClientKey();
      if (answer.getColIndex() != tableType
              && !FieldFormatter.isSelectType(answer.getExtFlags())
              && !((TableChangeBuilder) this.changeBuilder).containsRow(clientKey)
              && !rowsByKey.containsKey(answer.getClientKey())) {
          ((TableChangeBuilder) this.changeBuilder)
                  .addRow(clientKey, answer.getKey());
      }
    }
  }

  public byte getColumnState(int columnIndex) {
    // Column state as computeColumnWidths reads it: -1 and -2 mean auto width, a positive value
    // means a fixed width, and 0 sends the column to the end of the display order.
    return this.columns.getFlagAt(columnIndex);
  }

  @Override
  public boolean hasHeader() {
    return hasHeaderFlag;
  }

  @Override
  public Border getPadding(int row, int column){
    // A position without a cell gets the theme's default frame instead of an exception.
    try {
      return this.getCellPaddingAt(getCellIndex(row, column));
    } catch (PositionException e) {
      return new Border(
          styleBuilder.getDefaultFrameLeft(),
          styleBuilder.getDefaultFrameTop(),
          styleBuilder.getDefaultFrameRight(),
          styleBuilder.getDefaultFrameBottom());
    }
  }

  public Border getCellMarginsAt(int index) {
    return FormAttributes.buildOuterInsetsFromDefaults(answerLookup.getSecondaryAt(index), styleBuilder);
  }

  public byte getCellKeyType(int row, int column) throws PositionException {
    int index = this.getCellIndex(row, column);
    // Any value other than 0, 1 or 2 is returned as 2.
    byte result = (byte)FormAttributes.lookupInt(4, answerLookup.getSecondaryAt(index), replacementMap, 2);
    if (result != 0 && result != 1 && result != 2) {
      return 2;
    }
    return result;
  }

  @Override
  public void prepareScreen() {
    // Only menu mode moves the selection on when the screen is prepared.
    if (this.isMenuMode) {
      advanceSelection();
    }
  }

  public Border getCellPaddingAt(int index) {
    return FormAttributes.buildInsetsFromDefaults(
        this.answerLookup.getSecondaryAt(index), styleBuilder);
  }

  public float getCellScaleValue(int row, int column) throws PositionException {
    return answerScaleValueAt(getCellIndex(row, column));
  }

  /**
   * Returns text of column index specified by <code>index</code>.
   * @param index index of column for which we ask
   * @return text of column specified by <code>index</code>
   */
  @Override
  public String getLabelText(int index) {
    // Only range columns are split on ¤, and they take the first part. For example, "Qty¤0¤10"
    // gives "Qty".
    String result = StringUtil.replaceWithMap(this.replacementMap, this.columns.getStringAt(index));
    // Range columns hold several separated values - take first element
    if (isRangeColumn(this.getColumnType(index)) && !StringUtil.isBlank(result)) {
      String[] params = StringUtil.splitString(result, "\u00a4");
      return params.length > 0 ? params[0] : null;
    }
    return result;
  }

  public void addAnswerAt(PreparedAnswer answer, boolean index) {
    // avoid adding of answers without client key to tables
    if (!FieldFormatter.isSpecialType(answer.getExtFlags())
        && StringUtil.isBlank(answer.getClientKey())) {
      ProtocolException pe = new ProtocolException((short) 389,
          "Missing client key for answer. In table screens, client keys are mandatory and used to group rows. (" + answer + ")", (byte) 2);
      environment.getErrorLog().handleException(pe);
      return;
    }
    answerLookup.add(answer);
  }

  @Override
  protected PreparedReply createAnswerReply(AnswerRecord record) {
    // Menu mode creates replies only for type-32 records, and null for the others.
    if (this.isMenuMode) {
      if (record.getAttributeType() == 32) {
        return createReply(record);
      } else {
        return null;
      }
    } else {
      return createReply(record);
    }
  }

  public String getLongestColumnString(int columnIndex) {
    // Throws for an index past the column count.
    if (columnIndex >= longestColumnStrings.length)
      throw new IllegalArgumentException("Requested index " + columnIndex + " is out of bounds for array _longestColumnStrings length(" + longestColumnStrings.length + ")");
    // Range columns: the wider of the minimum and maximum values
    if (isRangeColumn(this.getColumnType(columnIndex))) {
      String bigramString = StringUtil.replaceWithMap(this.replacementMap, this.columns.getStringAt(columnIndex));
      // For range columns the wider of the two numbers as text is used, with these bounds as
      // defaults. For example, "Qty¤-5¤100" gives "100", while the defaults give the 11-character
      // minimum. If only the first number parses, it still replaces its default.
      int minorValue = -1073741824;
      int majorValue = 1073741823;
      if (!StringUtil.isBlank(bigramString)) {
        String[] params = StringUtil.splitString(bigramString, "\u00a4");
        if (params.length > 2) {
          try {
            minorValue = Integer.parseInt(params[1]);
            majorValue = Integer.parseInt(params[2]);
          } catch (NumberFormatException e) {
          }
        }
      }
      String minor = String.valueOf(minorValue);
      String major = String.valueOf(majorValue);
      return (minor.length() > major.length()) ? minor : major;
    }
    return longestColumnStrings[columnIndex];
  }

  @Override
  public void deselectRow(int index) {
    clearSelectedRow();
  }

  @Override
  public boolean hasRowSelectionKey(int rowIndex) {
    return this.hasRowId(rowIndex);
  }

  public int getCellDepth(int rowIndex, int colIndex) throws PositionException {
    return answerDepthAt(this.getCellIndex(rowIndex, colIndex));
  }

  @Override
  public String getCellCaption(int rowIndex, int colIndex) throws PositionException {
    return answerCaptionAt(getCellIndex(rowIndex, colIndex));
  }

  @Override
  public byte getCellPriority(int row, int column) throws PositionException {
    return answerPriorityAt(this.getCellIndex(row, column));
  }

  public void updateTable(String snapshot, Hashtable updateTables, Hashtable updateArrays, Hashtable info) {
   // A snapshot that the column list does not take is applied to the row answer with that key.
   if (!this.columns.updateTable(snapshot, updateTables, updateArrays, info)) {
     updateAnswerItems(snapshot, updateTables, updateArrays, info);
   }
  }

  /**
   * Runs from the constructor before any answers are grouped, and sets up empty tables for the
   * first load.
   */
  protected void initFields() {
    isExpanded = false;
    tableType = getTableType();
    this.columns = new EntryList(this.tableType);
    this.rowsByKey = new Hashtable();
    this.cellsByKey = new Hashtable();
    this.removedKeys = new Hashtable();
    this.answersByKey = new Hashtable();
    this.keyNames = new Vector();
    this.indexByAnswerKey = new Hashtable();
    this.textsByKey = new Hashtable();
    sortValues = new Hashtable();
    isMenuMode = ByteCodeSets.isMidCode(isKnownKey);
    hasHeaderFlag = false;
    hasRowSelection = false;
    if (tableType > -1) {
      hasRowSelection = true;
      AnswerRecord[] answs = question.getAnswers();
      int answsCount = answs.length;
      // The header flag comes from the first column-definition record that sits in the header
      // column.
      for (int i = 0; i < answsCount; i++) {
        boolean isHeaderAnswer = answs[i].getColIndex() == tableType;
        if (isColumnDefinition(answs[i])
            && isHeaderAnswer) {
          hasHeaderFlag = answs[i].hasExtraSettings();
          break;
        }
      }
    }
	}

  /**
   * Podaj nazwę odpowiedzi wiersza
   *
   * @param index Indeks wiersza
   * @return Nazwa odpowiedzi wiersza
   */
  @Override
  public String getGroupName(int index) {
    // A row without a client key, or without a header answer, has no name.
    String key = this.getClientKeyAt(index);
    if (!StringUtil.isBlank(key)) {
      PreparedAnswer ans = this.getAnswerByKey(key);
      return (ans != null) ? ans.getAnswerText() : null;
    }
    return null;
  }

  public Color2 getCellStyle(int column){
    // Cell alignment and font from the column, or the theme's cell defaults.
    Byte horizontal = this.columns.getHighByteAt(column);
    Byte vertical = this.columns.getLowByteAt(column);
    byte horizontalAlignment = (horizontal != null)
      ? horizontal.byteValue() : styleBuilder.getDefaultCellHorizontalAlign();
    byte verticalAlignment = (vertical != null)
      ? vertical.byteValue() : styleBuilder.getDefaultCellVerticalAlign();
    int font = FormAttributes.unboxIntOrDefault(
      this.columns.getCountAt(column),
      environment.getPlatform().getProfile().isSealed(),
      this.isExpanded
          ? 0
          : 0);
    return new Color2(horizontalAlignment, verticalAlignment, font);
  }

  public boolean supportsSort() {
    return true;
  }

  public boolean supportsFilter() {
    return false;
  }

  public boolean supportsExport() {
    return false;
  }

  public boolean supportsSelection() {
    return true;
  }

  // The answer behind a cell: the cells index the screen's list of answers (loadAnswers).

  private PreparedAnswer answerAt(int index) {
    // The index is the one getCellIndex returns.
    return answerLookup.getSecondaryAt(index);
  }

  /** The cell's index in the list of answers, -1 for a position without an answer. */
  private int cellIndex(int row, int column) {
    // Returns -1 instead of throwing, for callers that only need to know whether a cell exists.
    try {
      return getCellIndex(row, column);
    } catch (PositionException e) {
      return -1;
    }
  }

  /** The answer of a cell, or null. */
  private PreparedAnswer cellAnswer(int row, int column) {
    int index = cellIndex(row, column);
    return index >= 0 ? answerAt(index) : null;
  }

  private Color2 answerColorAt(int index) {
    return getColor(index);
  }

  private String answerTextAt(int index, String options) {
    // options is the text returned when the answer has no display text.
    String text = FormAttributes.resolveDisplayText(answerAt(index), replacementMap);
    return text != null ? text : options;
  }

  private byte answerFlagAt(int index) {
    return getAnswerFlagAt(index);
  }

  private int answerSizeAt(int index) {
    return FormAttributes.resolvePositiveInt(answerAt(index), replacementMap);
  }

  private Color2 answerBackgroundAt(int index) {
    return getDescriptionColor(index);
  }

  private Object answerValueAt(int index) {
    // The payload is preferred over the reply text when the answer has one.
    PreparedAnswer answer = answerAt(index);
    return answer.getPayload() != null ? (Object) answer.getPayload() : answer.getReplyText();
  }

  private String answerDisplayTextAt(int index) {
    return answerAt(index).getDisplayText();
  }

  private byte answerLevelAt(int index) {
    return FormAttributes.resolveLevelByte(answerAt(index));
  }

  private ChoiceOption[] answerOptionsAt(int index) {
    return answerLookup.getParams(index);
  }

  private String answerFormattedAt(int index) {
    return getAnswerFormat(index);
  }

  private boolean isAnswerSetAt(int index) {
    return hasAnswer(index);
  }

  private byte answerFlagsAt(int index) {
    return getAnswerKindAt(index);
  }

  private boolean isAnswerTrueAt(int index) {
    return isAnswerTrue(index);
  }

  private int[] answerIndicesAt(int index) {
    return FormAttributes.parseIntList(answerAt(index), replacementMap, 2);
  }

  private byte answerModeAt(int index) {
    return FormAttributes.resolveModeByte(answerAt(index), styleBuilder);
  }

  private byte answerTypeAt(int index) {
    return getAnswerTypeAt(index);
  }

  private Color2 answerBorderAt(int index) {
    return getLabelColor(index);
  }

  private byte answerScaleAt(int index) {
    return getAnswerAttribute(index, (byte) 0);
  }

  private float answerRatioAt(int index) {
    return getAnswerFloatValue(index);
  }

  private String answerLabelAt(int index) {
    return getItemLabel(index);
  }

  private boolean isAnswerPackedAt(int index) {
    return isCompact(index);
  }

  private short answerKeyAt(int index) {
    return answerAt(index).getAnswerId();
  }

  private byte answerCodeAt(int index) {
    return FormAttributes.resolveCodeByte(answerAt(index), styleBuilder);
  }

  private byte answerOrdinalAt(int index) {
    return getAnswerOrdinal(index);
  }

  private boolean isAnswerEnabledAt(int index) {
    return isAnswerEnabled(index);
  }

  private boolean isAnswerCheckedAt(int index) {
    return isItemSelected(index);
  }

  private byte answerMaskAt(int index) {
    return getSecondaryKey(index);
  }

  private int answerOffsetAt(int index) {
    return FormAttributes.lookupInt(0, answerAt(index), replacementMap, 0);
  }

  private byte answerTagAt(int index) {
    return FormAttributes.resolveGroupKeyByte(answerAt(index), styleBuilder);
  }

  private boolean isAnswerMarkedAt(int index) {
    return answerAt(index).isMarked();
  }

  private String answerTextValueAt(int index) {
    return FormAttributes.lookupNonNullText(answerAt(index), replacementMap);
  }

  private String answerStringAt(int index) {
    return getAnswerNameAt(index);
  }

  private Color2 answerMarginAt(int index) {
    return getAnswerStyleSet(index);
  }

  private float answerScaleValueAt(int index) {
    return getAnswerCenter(index);
  }

  private int answerDepthAt(int index) {
    return FormAttributes.resolveIntOrDefault(answerAt(index), false, 0);
  }

  private String answerCaptionAt(int index) {
    return getDescriptionText(index);
  }

  private byte answerPriorityAt(int index) {
    return FormAttributes.resolveHintCodeByte(answerAt(index), styleBuilder);
  }

  // QuizData: what the table views (TableScreenView, TableScreenView2, KeyHandler, TableAdapter,
  // TableListView), the row order (ItemTree, RowOrder), SafeValueReader and ScreenFilter read.
  // A cell is addressed as (row, column) in the members the views call and as (column, row) in
  // the first members of the contract; both read the answer behind the cell.

  public int getScreenId() {
    // Screen id and question id are both this screen's index.
    return index;
  }

  public int getQuestionId() {
    return index;
  }

  public byte getQuestionType() {
    return isKnownKey;
  }

  public byte getEditorMode() {
    return isKnownKey;
  }

  public byte getLayoutMode() {
    return isKnownKey;
  }

  public byte getIconMode() {
    return (byte) getViewMode();
  }

  public Canvas2 getCanvas() {
    return getStyle();
  }

  public Canvas2 getPalette() {
    return getStyle();
  }

  public ValueSource getStyles() {
    return getFont();
  }

  public ValueSource getValueSource() {
    return getFont();
  }

  public Color2 getHeaderStyle() {
    return getTitleBrush();
  }

  public Color2 getRowStyle() {
    return getListBrush();
  }

  public Color2 getRowNavigationStyle() {
    return getBrush();
  }

  public Color2 getRowOptions() {
    return getTextBrush();
  }

  public Color2 getTextColor() {
    return getForeground();
  }

  public Color2 getColorScheme() {
    return getRootScreen();
  }

  public Color2 getItemStyle() {
    return getBodyLayout();
  }

  public Color2 getMessageColor() {
    return getFooterLayout();
  }

  public Color2 getMessageStyle() {
    return getHeaderLayout();
  }

  public Color2 getDefaultColor() {
    return getBackground();
  }

  // The rows.

  public int getEntryCount() {
    return getRowCount();
  }

  public String getKey(int row) {
    return getClientKeyAt(row);
  }

  /** The row's group name: the filter's keys are the group headers the item tree reserves rows for. */
  public String getKeyAt(int row) {
    return getGroupName(row);
  }

  public int getRowIndex(int row) {
    // Before the sorter exists, rows keep their load order.
    return sorter != null ? sorter.indexOf(row) : row;
  }

  public int getRowFilterIndex(int row) {
    return getRowIndex(row);
  }

  public String getRowTitle(int row) {
    return getGroupName(row);
  }

  public String getRowHint(int row) {
    PreparedAnswer answer = getAnswerAt(row);
    return answer != null ? FormAttributes.lookupHintText(answer, replacementMap) : null;
  }

  public short getRowAnswerKey(int row) {
    return getRowId(row);
  }

  public byte getRowEventType(int row) {
    return rowEventType(row);
  }

  public byte getRowSelectionEventType(int row) {
    return rowEventType(row);
  }

  /** The type of the row's select answer, which its event carries. */
  private byte rowEventType(int row) {
    // Rows without a select answer report type 32.
    PreparedAnswer answer = hasRowSelectionKey(row) ? answerLookup.findByIdAndKey(getRowId(row), getRowClientKey(row)) : null;
    return answer != null ? answer.getExtFlags() : (byte) 32;
  }

  public boolean hasRowSelectionEvent(int row) {
    return hasRowSelectionKey(row);
  }

  public boolean hasRowColor(int row) {
    PreparedAnswer answer = getAnswerAt(row);
    return answer != null && answer.getLabelColor() != null;
  }

  public Color2 getRowBackground(int row) {
    return getGroupStyle(row);
  }

  public Color2 getRowTextColor(int row) {
    return getGroupStyle(row);
  }

  public byte getRowCode(int row) {
    return getGroupFlags(row);
  }

  public byte getRowFlag(int row) {
    return getGroupFlags(row);
  }

  public byte getRowKind(int row) {
    return getCellAlign(row);
  }

  public short getRowSpan(int row) {
    // Rows never span more than one line.
    return 1;
  }

  public boolean isRowSelectable(int row) {
    return hasSelectableRows() && hasRowSelectionKey(row);
  }

  public boolean isRowSelected(int row) {
    return row >= 0 && row == getSelectedRow();
  }

  public boolean isRowEnabled(int row) {
    return isRequestEnabled();
  }

  public boolean isRowLocked(int row) {
    return !isRowEnabled(row);
  }

  public boolean isRowVisible(int row) {
    // Rows removed since the last regrouping stay in place but are hidden.
    return !removedKeys.containsKey(getClientKeyAt(row));
  }

  public void removeRow(int row) {
    try {
      // A failed removal, such as an unknown key or a second removal in the same cycle, is logged
      // rather than thrown.
      removeRow(getClientKeyAt(row));
    } catch (Exception e) {
      environment.getErrorLog().handleException(e);
    }
  }

  public void resetRow(int row) {
    deselectRow(row);
  }

  public void onRowAdded() {
    changeBuilder.fireStateChange();
  }

  public int getSelectedRowIdx() {
    return getSelectedRow();
  }

  public int getSelectedRowIndex() {
    return getSelectedRow();
  }

  public int getSelectedId() {
    return getSelectedRow();
  }

  public int getCursorRow() {
    return getSelectedRow();
  }

  public int getCursorColumn() {
    // The focus span holds count and offset, and this returns its end part. -1 means no focus.
    Span focus = getFocusPosition();
    return focus != null ? focus.getEnd() : -1;
  }

  public int getFocusedPosition() {
    Span focus = getFocusPosition();
    // The start part of the focus span, or -1 when nothing is focused.
    return focus != null ? focus.getStart() : -1;
  }

  public Span getAnchor() {
    return getAnchorPosition();
  }

  public Span getPendingFocus() {
    return getFocusPosition();
  }

  public Span getSelectionSpan() {
    return getFocusPosition();
  }

  public Span getVisibleSpan() {
    // Covers all rows, including hidden removed ones.
    return new Span(0, getRowCount());
  }

  public boolean allowsSelectionFallback() {
    return !isMenuMode;
  }

  public boolean isEmpty() {
    return getRowCount() == 0;
  }

  /**
   * True once onEnabledChanged has built the sorter.
   */
  public boolean isReady() {
    return sorter != null;
  }

  public boolean isDirty() {
    return changeBuilder.isChanged();
  }

  public boolean isScrolling() {
    return hasScrollContainer();
  }

  public boolean isEnabled() {
    return isEnabled2();
  }

  /** A script reads the table's filter values, by column. */
  @Override
  protected Hashtable getTable() {
    return getPendingValuesMap();
  }

  /** A script sets the table's filter values, by column. */
  @Override
  protected void onEntryTable(Hashtable values) {
    applyValues(values);
  }

  /** After loading: the rows get their item tree (sorting and filtering). */
  @Override
  protected void initializeAnswers() {
    super.initializeAnswers();
    onEnabledChanged(isEnabled2());
  }

  /** The view focused a cell: its answer is the marked cell, the row selection stays. */
  @Override
  public void setSelectedAnswer(app.events2.FocusChangeData focus) {
    // Ignored while selection is disabled or when no answer matches. Otherwise the answer becomes
    // the marked reply.
    PreparedAnswer answer = answerLookup.findByIdAndKey((short) focus.getAnswerId(), focus.getClientKey());
    if (answer != null && selectionEnabled) {
      markedReply = answer;
      changeBuilder.fireStateChange();
    }
  }

  /** Openable: the screen is shown and not left. */
  public boolean isOpen() {
    return stateTracker.isActive();
  }

  public boolean isPaginated() {
    return false;
  }

  public Object getSource() {
    return this;
  }

  // The columns.

  public int getColumnId(int column) {
    return columns.getOrderAt(column);
  }

  public int getSelectedColumn() {
    // Holds only a sort requested before the sorter existed; later sorts live in the sorter.
    return sortColumn;
  }

  public String getColumnTitle(int column) {
    return getLabelText(column);
  }

  public String getHeaderAt(int column) {
    return getLabelText(column);
  }

  public String[] getColumnTitles() {
    String[] titles = new String[getColumnCount()];
    for (int i = 0; i < titles.length; i++) {
      titles[i] = getLabelText(i);
    }
    return titles;
  }

  public String getSubText(int column) {
    return getColumnName(column);
  }

  public byte getSubTextAlign(int column) {
    Byte align = columns.getFirstByteAt(column);
    // Falls back to the column alignment rather than a theme default.
    return align != null ? align.byteValue() : getColumnAlign(column);
  }

  public Color2 getSubTextStyle(int column) {
    return PositionFactory.createBoundsFromDefaults(columns.getHighByteAt(column), columns.getLowByteAt(column), columns.getCountAt(column), styleBuilder, environment.getCustomizationManager(), environment.getPlatform().getProfile());
  }

  public Color2 getHeaderTextStyle(int column) {
    return getColumnStyle(column);
  }

  public byte getHeaderItemStyle(int column) {
    return getCellPadding(column);
  }

  public byte getHeaderAlign(int column) {
    return getColumnAlign(column);
  }

  public byte getColumnAlignment(int column) {
    return getColumnAlign(column);
  }

  public byte getColumnCode(int column) {
    return getColumnMode(column);
  }

  public byte getCellFormat(int column) {
    return getColumnMode(column);
  }

  public byte getSearchFormat(int column) {
    return getColumnMode(column);
  }

  public byte getSearchType(int column) {
    return getColumnType(column);
  }

  public byte getCellKind(int column) {
    return getColumnKind(column);
  }

  public byte getCellMode(int column) {
    return getColumnMode(column);
  }

  public byte getCellLayout(int column) {
    return getColumnOrder(column);
  }

  public int getColumnWidth(int column) {
    return getColumnState(column);
  }

  public Color2 getSearchHint(int column) {
    return getCellStyle(column);
  }

  public ChoiceOption[] getSearchChoices(int column) {
    return getChoiceOptions(column);
  }

  public ChoiceOption[] getColumnOptions(int column) {
    return getChoiceOptions(column);
  }

  public boolean isCellDefined(int column) {
    // Checks only the range against the defined columns.
    return column >= 0 && column < getColumnCount();
  }

  public boolean isColumnHidden(int column) {
    return !isColumnVisible(column);
  }

  public boolean isColumnSortable(int column) {
    return isSortable(column);
  }

  public boolean isSortable(int column) {
    // Sortable headers are needed as well as a selectable column.
    return isHeaderSortable() && canSelectRow(column);
  }

  public boolean isColumnEditable(int column) {
    return canSelectRow(column);
  }

  public boolean isFocusedSearchColumn(int column) {
    return column == columns.getSelectedIndex();
  }

  public boolean isAutoFocus(int column) {
    return isFocusedSearchColumn(column);
  }

  public boolean isSorted() {
    // True for a stored sort request or a selected column.
    return sortColumn != -1 || columns.getSelectedIndex() >= 0;
  }

  public boolean isReversed() {
    return !sortAscending;
  }

  public boolean isGrouped() {
    return !sortValues.isEmpty();
  }

  public int[] computeColumnWeights(int width, int margin, TextWidthMeasurer measurer) {
    return computeColumnWidths(width, margin, measurer);
  }

  public int[] measureCell(int column, int row, TextWidthMeasurer measurer) {
    // Measures with a very wide root and no padding, so no column is cut off; the result holds one
    // width.
    int[] widths = computeColumnWidths(Integer.MAX_VALUE / 2, 0, measurer);
    return new int[] {column < widths.length ? widths[column] : 0};
  }

  // The table as a whole.

  public boolean isShowColumnHeaders() {
    return hasHeader() && isHeaderRowVisible();
  }

  public boolean hasAlternatingRows() {
    return isCompactMode();
  }

  public boolean hasDialogBar() {
    return multiScreen;
  }

  public boolean hasKeys() {
    return hasSelectableRows();
  }

  public boolean shouldRegisterKeys() {
    return needsEditor();
  }

  public boolean hasScrollContainer() {
    return !multiScreen;
  }

  public boolean hasSearchPanel() {
    return hasSearchRow();
  }

  public boolean isSearchRowVisible() {
    return hasSearchRow() && !isExpanded;
  }

  public boolean isSettingsEnabled() {
    return isHeaderSortable() || hasSearchRow();
  }

  /** Whether the view offers the switch to a row's detail view: read once, when the view is built. */
  public boolean isSwitchViewEnabled() {
    return hasSelectableRows();
  }

  public boolean isToolbarVisible() {
    return needsEditor();
  }

  public boolean hasFooter() {
    return hasSelectableRows();
  }

  public boolean isAllowEmpty() {
    return isOptional();
  }

  public boolean getTextSettings() {
    return isCompact();
  }

  public String[] getCommands() {
    String[] names = new String[keyNames.size()];
    keyNames.copyInto(names);
    return names;
  }

  public byte getDefaultMode() {
    return getMaxFlag();
  }

  public byte getModeCode() {
    return (byte) getViewMode();
  }

  // The cells, addressed as (row, column).

  public short getAnswerId(int row, int column) throws PositionException {
    // Throws PositionException when there is no cell at the position.
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return answer.getAnswerId();
  }

  public short getAnswerKey(int row, int column) throws PositionException {
    return getAnswerId(row, column);
  }

  public String getClientKey(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return answer.getClientKey();
  }

  public byte getType(int row, int column) throws PositionException {
    return answerTypeAt(getCellIndex(row, column));
  }

  public byte getCellConstraint(int row, int column) throws PositionException {
    return getType(row, column);
  }

  public byte getConstraint(int row, int column) throws PositionException {
    return getType(row, column);
  }

  public byte getEntryType(int row, int column) throws PositionException {
    return getType(row, column);
  }

  public byte getEventType(int row, int column) throws PositionException {
    return getType(row, column);
  }

  public byte getFormatCode(int row, int column) throws PositionException {
    return answerModeAt(getCellIndex(row, column));
  }

  public String getValue(int row, int column) throws PositionException {
    return getCellValue(row, column);
  }

  public String getAltValue(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return StringUtil.replaceWithMap(replacementMap, answer.getTextAlt());
  }

  public String getText(int row, int column) throws PositionException {
    return answerDisplayTextAt(getCellIndex(row, column));
  }

  public String getTextLabel(int row, int column) throws PositionException {
    return answerLabelAt(getCellIndex(row, column));
  }

  public String getHint(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return FormAttributes.lookupHintText(answer, replacementMap);
  }

  public String getInfoText(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return StringUtil.replaceWithMap(replacementMap, answer.getTag());
  }

  public String getValueInfo(int row, int column) throws PositionException {
    return StringUtil.replaceWithMap(replacementMap, answerAt(getCellIndex(row, column)).getTag());
  }

  public byte getInfoTextAlign(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    // The answer's info alignment, or the column alignment.
    return answer.getValueInfoAlignment() != null ? answer.getValueInfoAlignment().byteValue() : getColumnAlign(column);
  }

  public String getStatusDetail(int row, int column) throws PositionException {
    return getInfoText(row, column);
  }

  public byte getStatus(int row, int column) throws PositionException {
    return answerLevelAt(getCellIndex(row, column));
  }

  public String getIconSize(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return FormAttributes.lookupValuePart(1, answer, replacementMap);
  }

  public String getOptionKey(int row, int column, String value) throws PositionException {
    return FormAttributes.findOptionValue(getOptions(row, column), value);
  }

  public String convertValue(int row, int column, String value) throws PositionException {
    return getOptionKey(row, column, value);
  }

  public String formatCellText(int column, int row, String text) throws PositionException {
    return getCellText(row, column, text);
  }

  public LabelSpec getLabelSpec(int row, int column) throws PositionException {
    return getCellLabel(row, column);
  }

  public LabelSpec createLabelSpec(int column, int row) throws PositionException {
    return getCellLabel(row, column);
  }

  public ChoiceOption[] getOptions(int row, int column) throws PositionException {
    return getCellOptions(row, column);
  }

  public ChoiceOption[] getCellChoices(int row, int column) throws PositionException {
    return getCellOptions(row, column);
  }

  public ChoiceOption[] getChoiceOptions(int row, int column) throws PositionException {
    return getCellOptions(row, column);
  }

  public ChoiceOption[] getOptionsAt(int column, int row) throws PositionException {
    return answerOptionsAt(getCellIndex(row, column));
  }

  public Color2 getLabelStyle(int row, int column) throws PositionException {
    return answerBorderAt(getCellIndex(row, column));
  }

  public Color2 getTextStyle(int row, int column) throws PositionException {
    return answerColorAt(getCellIndex(row, column));
  }

  public Color2 getFieldStyle(int row, int column) throws PositionException {
    return getCellColor(row, column);
  }

  public Color2 getHintStyle(int row, int column) throws PositionException {
    return answerBackgroundAt(getCellIndex(row, column));
  }

  public Color2 getInfoTextStyle(int row, int column) throws PositionException {
    return answerMarginAt(getCellIndex(row, column));
  }

  public Color2 getValueInfoStyle(int row, int column) throws PositionException {
    return getCellMargin(row, column);
  }

  public byte getStyle(int row, int column) throws PositionException {
    return answerFlagsAt(getCellIndex(row, column));
  }

  public byte getStyleByte(int row, int column) throws PositionException {
    return getStyle(row, column);
  }

  public byte getAlign(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return FormAttributes.resolveOrdinalByteOrDefault(answer, styleBuilder);
  }

  public byte getAlignment(int row, int column) throws PositionException {
    return FormAttributes.resolveOrdinalByteOrDefault(answerAt(getCellIndex(row, column)), styleBuilder);
  }

  public byte getVerticalAlign(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return answer.getLabelVerticalAlignment() != null ? answer.getLabelVerticalAlignment().byteValue() : styleBuilder.getDefaultCellVerticalAlign();
  }

  public byte getCellGravity(int row, int column) throws PositionException {
    return getVerticalAlign(row, column);
  }

  public Border getDefaultSpan(int row, int column) {
    return getPadding(row, column);
  }

  public Border getSpan(int row, int column) {
    return getMargins(row, column);
  }

  public int[] getWidths(int row, int column) throws PositionException {
    return answerIndicesAt(getCellIndex(row, column));
  }

  public int getCount(int row, int column) throws PositionException {
    return answerSizeAt(getCellIndex(row, column));
  }

  public int getIntValue(int row, int column) throws PositionException {
    return answerOffsetAt(getCellIndex(row, column));
  }

  public byte getByteValue(int row, int column) throws PositionException {
    return answerOrdinalAt(getCellIndex(row, column));
  }

  public byte getFlagByte(int row, int column) throws PositionException {
    return answerFlagAt(getCellIndex(row, column));
  }

  public byte getSecondByte(int row, int column) throws PositionException {
    return answerMaskAt(getCellIndex(row, column));
  }

  public byte getThirdByte(int row, int column) throws PositionException {
    return answerTagAt(getCellIndex(row, column));
  }

  public byte getBitmapWidth(int row, int column) throws PositionException {
    return answerScaleAt(getCellIndex(row, column));
  }

  /** The picture of an image or button cell: its answer's value bytes as an image, or null. */
  public Object getBitmap(int row, int column) throws PositionException {
    return getIcon(getCellIndex(row, column));
  }

  public int getHighlightColor(int row, int column) throws PositionException {
    return answerDepthAt(getCellIndex(row, column));
  }

  public boolean isHighlighted(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return answer.getMaxCount() != null;
  }

  public int isCentered(int row, int column) throws PositionException {
    // 1 when the alignment code is 2, and 0 otherwise.
    return getAlign(row, column) == 2 ? 1 : 0;
  }

  public boolean isFullWidth(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return answer.isMarked();
  }

  public byte getSuggestLimit(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return answer.getMaxLength();
  }

  public boolean isStrict(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return FormAttributes.lookupYesNoFlag(answer, replacementMap);
  }

  public float getMinValue(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return FormAttributes.resolveMinFloat(answer, replacementMap);
  }

  public float getMaxValue(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return FormAttributes.resolveMaxFloat(answer, replacementMap);
  }

  public float getStepSize(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    // The step is resolved within the cell's own minimum and maximum.
    return FormAttributes.resolveStepFloat(answer, replacementMap, getMinValue(row, column), getMaxValue(row, column));
  }

  public byte getStepMode(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return answer.getRepeatCount();
  }

  public boolean isEditable(int row, int column) throws PositionException {
    // Menu mode makes every cell read-only.
    return isAnswerEnabledAt(getCellIndex(row, column)) && !isMenuMode;
  }

  public boolean isEnabled(int row, int column) throws PositionException {
    return isAnswerEnabledAt(getCellIndex(row, column));
  }

  public boolean isLocked(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return answer.isLocked();
  }

  public boolean isRequired(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return answer.isRequired();
  }

  public boolean isDirty(int row, int column) throws PositionException {
    PreparedAnswer answer = answerAt(getCellIndex(row, column));
    return answer.isChanged();
  }

  public boolean hasAnswer(int row, int column) {
    // Does not throw; a missing cell gives false.
    return cellIndex(row, column) >= 0;
  }

  public boolean hasValue(int row, int column) throws PositionException {
    return isCellSet(row, column);
  }

  public boolean getFlag(int row, int column) throws PositionException {
    return isCellTrue(row, column);
  }

  public int getSelectedAnswer(int row, int column) {
    int index = cellIndex(row, column);
    // The answer index of a checked cell, or -1.
    return index >= 0 && isAnswerCheckedAt(index) ? index : -1;
  
  }

  // The cells, addressed as (column, row).

  public Color2 getBackgroundAt(int column, int row) throws PositionException {
    // The members from here on take (column, row) and pass it on as (row, column).
    return getCellBackground(row, column);
  }

  public Color2 getForegroundAt(int column, int row) throws PositionException {
    return getCellColor(row, column);
  }

  public Color2 getBorderColor(int column, int row) throws PositionException {
    return getCellBorder(row, column);
  }

  public Color2 getColor(int column, int row) throws PositionException {
    return getCellColor(row, column);
  }

  public Border getBorderAt(int column, int row) throws PositionException {
    return getCellMarginsAt(getCellIndex(row, column));
  }

  public Border getFocusBorderAt(int column, int row) throws PositionException {
    return getCellPaddingAt(getCellIndex(row, column));
  }

  public String getFormatted(int column, int row) throws PositionException {
    return getCellFormatted(row, column);
  }

  public String getStringAt(int column, int row) throws PositionException {
    return getCellStringValue(row, column);
  }

  public String getCellText(int column, int row) throws PositionException {
    return getCellTextValue(row, column);
  }

  public String getCellText2(int column, int row) throws PositionException {
    return getCellTextValueOf(row, column);
  }

  public String getCellTooltip(int column, int row) throws PositionException {
    return getCellLabelText(row, column);
  }

  public Object getValueAt(int column, int row) throws PositionException {
    return answerValueAt(getCellIndex(row, column));
  }

  public byte getCellAlign(int column, int row) throws PositionException {
    return getAlignment(row, column);
  }

  public byte getCellGroup(int column, int row) throws PositionException {
    return getCellMask(row, column);
  }

  public byte getCellHint(int column, int row) throws PositionException {
    return getCellTag(row, column);
  }

  public byte getCellKind(int column, int row) throws PositionException {
    return getCellType(row, column);
  }

  public byte getCellSkipCount(int column, int row) throws PositionException {
    return getCellSizeCode(row, column);
  }

  public byte getCellState(int column, int row) throws PositionException {
    return getCellFlags(row, column);
  }

  public byte getCellStyle(int column, int row) throws PositionException {
    return getCellKeyType(row, column);
  }

  public byte getCellWeight(int column, int row) throws PositionException {
    return getCellOrdinal(row, column);
  }

  public byte getOptionCode(int column, int row) throws PositionException {
    return getCellCode(row, column);
  }

  public short getCellSpan(int column, int row) throws PositionException {
    return getCellKey(row, column);
  }

  public int getCellWidth(int column, int row) throws PositionException {
    return getCellSize(row, column);
  }

  public int getCellHeight(int column, int row) throws PositionException {
    return getCellDepth(row, column);
  }

  public int[] getCellSizes(int column, int row) throws PositionException {
    return getCellIndices(row, column);
  }

  public float getCellResize(int column, int row) throws PositionException {
    return getCellScaleValue(row, column);
  }

  public boolean isCellEditable(int column, int row) throws PositionException {
    return isCellPacked(row, column);
  }

  public boolean isCellFocused(int column, int row) throws PositionException {
    return isCellMarked(row, column);
  }

  public boolean isCellHandled(int column, int row) throws PositionException {
    return isCellChecked(row, column);
  }

  public boolean isCellRequired(int column, int row) throws PositionException {
    // Reports whether the cell can be selected, using isAnswerSelectable's type and visibility
    // rules.
    return isAnswerSelectable(row, column);
  }

  public boolean isCellSelected(int column, int row) throws PositionException {
    return isCellSet(row, column);
  }

  public boolean isCellVisible(int column, int row) throws PositionException {
    // Throws PositionException for a position without a cell.
    return isAnswerVisible(getCellIndex(row, column));
  }
}
