/*
 * Keeps a question screen's answers in header-and-member groups, tracks the one selected answer
 * and the answer holding each radio group, and lays a group's members out in rows of a given
 * width. Each time the base class groups the answer list, buildIndexTables rebuilds the key tables
 * from that list. answerAt, getSecondaryKey, groupAnswers and buildItemGrid then read those
 * tables, so they are not usable until a list has been grouped. Selection changes go through
 * selection, previousSelection and radioGroupAnswers. While stateTracker reports tracking, each
 * changed or removed answer key is also recorded in changeBuilder.
 */
package field;

import app.codes.ByteCodeRules;

import app.codes.ByteCodeSets;

import app.customization.CustomizationManager;

import app.data.DataAccessManager;

import app.bus.EventBus;

import app.events3.EventOptions;

import app.form3.ByteToIntMapper;

import app.form3.FormAttributes;

import app.form3.PositionFactory;

import app.form4.ChoiceOption;

import formatter.FieldFormatter;

import app.index.Sorter;

import app.form4.HorizontalGroupItem;


import app.manager.AppEnvironment;

import app.model2.Border;

import app.model2.Color2;

import app.synevel.Question;

import app.store3.Profile;

import app.reply.AnswerOptions;

import app.reply.NavigationAnswer;

import app.reply.PreparedAnswer;

import app.reply.PreparedReply;

import app.state.ScreenBase;

import app.text.TextWidthMeasurer;

import app.util.DataUtils;

import app.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class AnswerGroupModel extends ScreenBase {
  /**
   * Boxed group key to boxed kind, written by setAttributeOverride and read by mapGroupKind;
   * setting the same key again replaces the earlier kind.
   */
  protected Hashtable attributeOverrides = new Hashtable();
  /**
   * Indexed by first key (0..127): the position of the type-33 answer that has that first key and
   * no second key, or -1. Null until buildIndexTables runs.
   */
  protected int[] firstKeyIndex;
  /**
   * First key to a Vector of positions: type-33 answers that carry both keys, plus any other
   * answer that has a first key.
   */
  protected Hashtable firstKeyIndices;
  /**
   * Indexed by second key (0..127): the position of a type-33 answer carrying that second key, or
   * -1. When several carry the same key, the last one in the list wins.
   */
  protected int[] secondKeyIndex;
  /**
   * Second key to the positions of non-33 answers that have a second key but no first key;
   * groupAnswers and buildItemGrid read these as the group's members.
   */
  protected Hashtable secondKeyIndices;
  /**
   * Radio group id to the answer currently holding a reply in that group. It is created lazily in
   * updateRadioSelection, so it stays null until the first radio reply.
   */
  protected Hashtable radioGroupAnswers;
  /**
   * Instance initializers run after the super constructor returns, so this reads isKnownKey as the
   * base class set it.
   */
  protected boolean enabled = ByteCodeSets.isBoundCode(isKnownKey);
  /**
   * Set by updateSelection while the screen is being left, and restored as the selection by
   * advanceSelection.
   */
  protected NavigationAnswer previousSelection;

  public AnswerGroupModel(int index, boolean multiScreen, AppEnvironment environment, EventOptions eventOptions, AnswerOptions answerOptions, Question question, DataAccessManager dataAccess, EventBus eventBus) {
    super(index, multiScreen, environment, eventOptions, answerOptions, question, dataAccess, eventBus);
  }

  /**
   * Creates the Vector on the first index for a key, then appends. Duplicate indices are kept.
   */
  private void addIndexToMap(Hashtable table, Byte key, int index) {
    if (table.containsKey(key)) {
      ((Vector) table.get(key)).addElement(new Integer(index));
    } else {
      Vector indices = new Vector();
      indices.addElement(new Integer(index));
      table.put(key, indices);
    }
  }

  /**
   * Both -1 and a key that was never filed give an empty array, so callers can loop without a null
   * check.
   */
  private int[] indicesFor(Hashtable map, byte groupKey) {
    if (groupKey == -1) {
      return new int[0];
    }
    Vector indices = (Vector) map.get(new Byte(groupKey));
    if (indices == null) {
      return new int[0];
    }
    return DataUtils.vectorToIntArray(indices);
  }

  /**
   * A null border becomes Border.NONE. Otherwise top and bottom are kept and 0 is passed for the
   * other two values; getAnswerPadding uses this for radio answers.
   */
  private Border zeroedRange(Border border) {
    if (border == null) {
      return Border.NONE;
    }
    return new Border(border.getTop(), (byte) 0, border.getBottom(), (byte) 0);
  }

  /**
   * True only for a marker-type answer whose resolved key (see getSecondaryKey) has a header in
   * secondKeyIndex that reports isRequired.
   */
  public boolean isCompact(int position) {
    byte type = getAnswerTypeAt(position);
    byte groupKey = getSecondaryKey(position);
    return FieldFormatter.isMarkerType(type) && isAnswerSelected(groupKey);
  }

  public byte getAnswerKindAt(int position) {
    return FormAttributes.resolveStyleByte(answerLookup.getSecondaryAt(position));
  }

  /**
   * Falls back to styleBuilder's default kind when setAttributeOverride was never called for this
   * key.
   */
  public byte mapGroupKind(byte groupKey) {
    Byte key = new Byte(groupKey);
    if (attributeOverrides.containsKey(key)) {
      return ((Byte) attributeOverrides.get(key)).byteValue();
    }
    return styleBuilder.getDefaultKind();
  }

  @Override
  public Object getSelectedItem() {
    return getReplyOrValue();
  }

  /**
   * The header is found through secondKeyIndex. A key of -1 or a key with no header gives false;
   * otherwise the result is that header's isRequired.
   */
  public boolean isAnswerSelected(byte groupKey) {
    PreparedAnswer answer = answerAt(secondKeyIndex, groupKey);
    return answer != null ? answer.isRequired() : false;
  }

  @Override
  public void setAttributeOverride(byte groupKey, byte kind) {
    attributeOverrides.put(new Byte(groupKey), new Byte(kind));
  }

  /**
   * Acts only for five-code screens and type-37 answers. The entry is dropped only when the
   * registered answer is this very object (compared with ==), so an error on another answer of the
   * group leaves the group's holder in place.
   */
  @Override
  public void handleAnswerError(short answerId, String clientKey) throws Exception {
    if (ByteCodeSets.isFiveCode(isKnownKey)) {
      PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);
      if (answer != null && answer.getExtFlags() == 37) {
        Byte groupKey = answer.getRadioButtonGroupId();
        if (radioGroupAnswers != null && ((PreparedAnswer) radioGroupAnswers.get(groupKey)) == answer) {
          radioGroupAnswers.remove(groupKey);
        }
      }
    }
  }

  /**
   * Fails fast when the type and key are no valid pair. Otherwise it scans every position, this
   * one included, and returns true as soon as any marker-type answer resolves to the same key.
   */
  public boolean isGroupSelectedAt(int position) {
    byte type = getAnswerTypeAt(position);
    byte groupKey = getSecondaryKey(position);
    if (!FieldFormatter.isValidPair(type, groupKey)) {
      return false;
    }
    int count = getAnswerCount();
    for (int i = 0; i < count; i++) {
      if (isRadioAnswerAt(i)) {
        if (getSecondaryKey(i) == groupKey) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  protected void removeAnswer(short answerId, String clientKey) throws Exception {
    // Answers are looked up by the combined key that PreparedReply.makeKey builds from the id and
    // client key; the same string is what gets recorded as removed.
    String combined = PreparedReply.makeKey(answerId, clientKey);
    PreparedAnswer answer = answerLookup.findByKey(combined);
    if (answer == null) {
      // An unknown answer throws before anything is changed.
      throw new Exception("Cannot remove answer with answerId=" + answerId + " clientKey=" + clientKey + " since the answer does not exist.");
    }

    // Only marker types get group-wide removal; every other type goes to the base class at the
    // end.
    byte type = answer.getExtFlags();

    boolean tracking = stateTracker.isTracking();

    if (FieldFormatter.isMarkerType(type)) {
      // A selected answer may be dropped, except while stateTracker reports leaving. In that case
      // this throws before any removal.
      if (selection != null && StringUtil.equalsNullSafe(selection.getKey(), combined)) {
        if (stateTracker.isLeaving()) {
          throw new Exception("A selected answer cannot be removed in onLeaveAssignments.");
        }
        selection = null;
      }

      // remove the answer together with all answers sharing its second key
      if (isAnswerSelected(answer.getNextIndex())) {
        // isAnswerSelected(-1) is false, so this branch always runs with a real second key.
        // Example: if the header for key 5 is required, removing any answer with next key 5 also
        // removes the header and every member with next key 5.
        byte group = answer.getNextIndex();


        answerLookup.removeByKey(combined);
        if (tracking) {
          changeBuilder.markRemoved(combined);
        }

        // The snapshot is taken after the answer itself is removed, so the loop only sees the
        // remaining answers. Each removal is recorded only while tracking.
        PreparedAnswer[] allAnswers = answerLookup.getAllEntries();


        for (PreparedAnswer currentAnswer : allAnswers) {


          if (group == currentAnswer.getNextIndex()) {
            String key = currentAnswer.getKey();
            if (selection != null && StringUtil.equalsNullSafe(selection.getKey(), key)) {
              selection = null;
            }


            answerLookup.removeByKey(key);
            if (tracking) {
              changeBuilder.markRemoved(key);
            }
          }
        }

        // otherwise remove the answer together with all answers of its group
      } else {
        // The answer is always removed. Others go only when this answer has a first key, because
        // the loop requires group != -1.
        byte group = answer.getGroup();


        answerLookup.removeByKey(combined);
        if (tracking) {
          changeBuilder.markRemoved(combined);
        }

        PreparedAnswer[] allAnswers = answerLookup.getAllEntries();


        for (PreparedAnswer currentAnswer : allAnswers) {


          // Any removed answer that was the selection is cleared here without the leaving check
          // applied to the answer named by the call.
          if (group != -1 && group == currentAnswer.getGroup()) {
            String key = currentAnswer.getKey();
            if (selection != null && StringUtil.equalsNullSafe(selection.getKey(), key)) {
              selection = null;
            }


            answerLookup.removeByKey(key);
            if (tracking) {
              changeBuilder.markRemoved(key);
            }
          }
        }
      }
    } else {
      // Non-marker answers follow the base class's own removal.
      super.removeAnswer(answerId, clientKey);
    }
  }

  /**
   * Returns null unless the screen is five-code and the group has a registered answer; otherwise
   * it gives that answer's client key.
   */
  @Override
  public Object getRadioGroupClientKey(byte groupId) {
    boolean isFive = ByteCodeSets.isFiveCode(isKnownKey);

    String clientKey = null;

    if (isFive && radioGroupAnswers != null) {

      PreparedAnswer identifier = (PreparedAnswer) radioGroupAnswers.get(new Byte(groupId));

      if (identifier != null) {
        clientKey = identifier.getClientKey();
      }
    }
    return clientKey;
  }

  /**
   * Insets come from the header registered for the second key; null is passed on when there is
   * none.
   */
  public Border getStartAlignFor(byte groupKey) {
    return FormAttributes.buildOuterInsets(answerAt(secondKeyIndex, groupKey), (byte) 0, (byte) 0, (byte) 0, (byte) 0);
  }

  /**
   * The boxed answer id of the group's registered answer, under the same conditions as
   * getRadioGroupClientKey.
   */
  @Override
  public Object getRadioGroupId(byte groupId) {
    boolean isFiveCode = ByteCodeSets.isFiveCode(isKnownKey);

    Short assignmentId = null;

    if (isFiveCode && radioGroupAnswers != null) {
      PreparedReply assignment = (PreparedAnswer) radioGroupAnswers.get(new Byte(groupId));
      if (assignment != null) {
        assignmentId = assignment.getAnswerIdBoxed();
      }
    }
    return assignmentId;
  }

  /**
   * Because it ends with selectFirstAvailable, clearing normally leaves the first non-numeric,
   * non-date answer selected. The selection stays null only when no answer qualifies.
   */
  protected void clearSelection() {

    if (selection != null) {
      deselectAnswer(selection.getPreparedAnswer(), true);
      selection = null;
    }


    selectFirstAvailable();
  }

  /**
   * A change is recorded only when the answer had a reply, forSubmit is set and stateTracker is
   * tracking. The display value is reset in every case with a non-null answer.
   */
  protected void deselectAnswer(PreparedAnswer answer, boolean forSubmit) {
    if (answer != null) {
      if (answer.hasReply() && forSubmit && stateTracker.isTracking()) {
        changeBuilder.markChanged(answer.getKey());
      }

      FieldFormatter.applyDisplayValue(answer, false);
    }
  }

  /**
   * Compares with equals and resets every other entry of answerLookup, passing forSubmit through
   * to each.
   */
  protected void deselectOthers(PreparedAnswer answer, boolean forSubmit) {
    Enumeration answerEnum = answerLookup.enumerateEntries();

    while (answerEnum.hasMoreElements()) {
      PreparedAnswer currentAnswer = (PreparedAnswer) answerEnum.nextElement();

      if (!currentAnswer.equals(answer)) {

        deselectAnswer(currentAnswer, forSubmit);
      }
    }
  }

  /**
   * Insets are built from the second key's header together with styleBuilder's defaults.
   */
  public Border getEndAlignFor(byte groupKey) {
    return FormAttributes.buildInsetsFromDefaults(answerAt(secondKeyIndex, groupKey), styleBuilder);
  }

  @Override
  public void setAnswerTypeValue(short answerId, String clientKey, byte typeValue) {
    // Like the other setters below, an answer unknown by id and client key is ignored without
    // error.
    PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);
    if (answer != null) {
      answer.setAxisDataType(typeValue);
    }
  }

  public int[] indicesBySecondKey(byte groupKey) {
    return indicesFor(secondKeyIndices, groupKey);
  }

  public String getTitle2() {
    return hintText;
  }

  @Override
  public void setAnswerFlag(short answerId, String clientKey, byte inner_c) {
    PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);
    if (answer != null) {
      answer.setAxisId(inner_c);
    }
  }

  /**
   * Returns the answer at the position stored for the key, or null for key -1 or an unfilled slot.
   * Any other negative key falls outside the 128-slot table.
   */
  protected PreparedAnswer answerAt(int[] indexMap, byte byteValue) {
    PreparedAnswer answer;

    if (byteValue == -1) {
      answer = null;
    } else {
      // The stored position is read back through answerLookup.getSecondaryAt. The positions filed
      // by buildIndexTables are therefore treated as positions in that lookup.
      int i = indexMap[byteValue];

      if (i != -1) {
        answer = answerLookup.getSecondaryAt(i);
      } else {
        answer = null;
      }
    }


    return answer;
  }

  @Override
  public void setAnswerWeight(short answerId, String clientKey, float weight) {
    PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);
    if (answer != null) {
      answer.setFactor(weight);
    }
  }

  /**
   * Holds one element while something is selected, and none otherwise.
   */
  protected PreparedReply[] selectedAnswers() {
    if (selection != null)
      return new PreparedReply[]{selection.getPreparedAnswer()};
    else {
      return new PreparedReply[0];
    }
  }

  /**
   * Resolution and the fallback to defaultValue are left to FormAttributes; the same holds for
   * getAnswerAttributeAlt.
   */
  public byte getAnswerAttribute(int position, byte defaultValue) {
    return FormAttributes.resolveOptionalByte(answerLookup.getSecondaryAt(position), defaultValue);
  }

  @Override
  public void setAnswerStyle(short answerId, String clientKey, byte style) {
    PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);
    if (answer != null) {
      answer.setChartId(style);
    }
  }

  public byte getAnswerAttributeAlt(int position, byte defaultValue) {
    return FormAttributes.resolveOptionalSecondByte(answerLookup.getSecondaryAt(position), defaultValue);
  }

  @Override
  public void setAnswerLayout(short answerId, String clientKey, byte layout) {
    PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);
    if (answer != null) {
      answer.setDataColumnId(layout);
    }
  }

  /** The list's answers are filed under their group keys as soon as the list is made. */
  @Override
  protected PreparedAnswer[][] groupAnswersEnum(Enumeration answers) {
    PreparedAnswer[][] groups = super.groupAnswersEnum(answers);
    buildIndexTables(groups[1]);
    return groups;
  }

  @Override
  protected PreparedAnswer[][] parseRowsOfTypes(Enumeration answers, short[] types) {
    // Same as groupAnswersEnum: the key tables are rebuilt from groups[1] every time rows are
    // parsed.
    PreparedAnswer[][] groups = super.parseRowsOfTypes(answers, types);
    buildIndexTables(groups[1]);
    return groups;
  }

  /**
   * Worked example: pos0 type 33 (first 3, second -1), pos1 type 33 (first 3, second 5), pos2 and
   * pos3 other types (first -1, second 5). The result is firstKeyIndex[3]=0, secondKeyIndex[5]=1,
   * firstKeyIndices {3:[1]} and secondKeyIndices {5:[2,3]}.
   */
  protected void buildIndexTables(PreparedAnswer[] answerArray) {
    int answerCount = answerArray.length;
    PreparedAnswer knownAnswer = getCurrentAnswer();
    secondKeyIndices = new Hashtable();
    firstKeyIndices = new Hashtable();
    // 128 slots cover every non-negative byte key; -1 marks a key with no header.
    firstKeyIndex = new int[128];
    secondKeyIndex = new int[128];

    for (int i = 0; i < 128; i++) {
      firstKeyIndex[i] = -1;
      secondKeyIndex[i] = -1;
    }

    // first pass to detect group assignments
    for (int pos = 0; pos < answerCount; pos++) {
      PreparedAnswer item = answerArray[pos];


      // The first pass looks only at type-33 answers, so every header is known before the second
      // pass flags them.
      if (item.getExtFlags() == 33) {

        byte groupKey = item.getGroup();
        byte secondKey = item.getNextIndex();


        // A later header with the same first key overwrites the earlier position.
        if (groupKey != -1 && secondKey == -1) {
          firstKeyIndex[groupKey] = pos;
        }


        // A sub-header with both keys is registered under its second key and also filed under its
        // first key, which is how groupAnswers finds it from the top header.
        if (secondKey != -1) {
          secondKeyIndex[secondKey] = pos;

          // build a map of assignments to the positions of their groups
          if (groupKey != -1) {
            addIndexToMap(firstKeyIndices, new Byte(groupKey), pos);
          }
        }
      }
    }

    // The second pass files the non-header answers and flags headers that should show as active.
    for (int idx = 0; idx < answerCount; idx++) {
      PreparedAnswer localAnswer = answerArray[idx];

      byte key1 = localAnswer.getGroup();
      byte key2 = localAnswer.getNextIndex();

      if (localAnswer.getExtFlags() == 33) {
        // A first-key header is flagged when it is itself the current answer.
        if (key1 != -1 && key2 == -1 && localAnswer.equals(knownAnswer)) {
          localAnswer.setFlagged(true);
        }
      } else {

        // Answers with a first key are filed only here, even when they also have a second key, so
        // such answers never appear in secondKeyIndices.
        if (key1 != -1) {
          addIndexToMap(firstKeyIndices, new Byte(key1), idx);

          // The first-key header is flagged when any member is the current answer or selected;
          // this pass never clears the flag.
          if (firstKeyIndex[key1] != -1) {

            if (localAnswer.equals(knownAnswer) || localAnswer.isSelected()) {
              answerArray[firstKeyIndex[key1]].setFlagged(true);
            }
          }
        } else if (key2 != -1) {
          // Members with only a second key are filed under it; groupAnswers and buildItemGrid read
          // them from here.
          addIndexToMap(secondKeyIndices, new Byte(key2), idx);

          byte secondKey = localAnswer.getGroup();

          if (secondKey != -1 && firstKeyIndex[secondKey] != -1) {

            if (localAnswer.equals(knownAnswer) || localAnswer.isSelected()) {
              answerArray[firstKeyIndex[secondKey]].setFlagged(true);
            }
          }
        }
      }
    }
  }

  /**
   * An answer that has only a first key and a registered header reports that first key. Otherwise
   * it reports its second key, but only if a header exists for it. Returns -1 when neither
   * applies.
   */
  // The list's groups as the grouped views read them: a type 33 answer with a second key heads a
  // horizontal group, the answers filed under that key are its members.

  /** -1 while no group tables are built (a model that does not group its answers). */
  public byte getGroupId(int position) {
    return firstKeyIndex != null ? getSecondaryKey(position) : -1;
  }

  /**
   * Counts any type-33 answer whose second key has a registered header, not only the answer stored
   * at that slot. It returns false before the tables are built.
   */
  public boolean isGroupHeader(int position) {
    PreparedAnswer answer = answerLookup.getSecondaryAt(position);
    return answer != null && answer.getExtFlags() == 33 && answer.getNextIndex() != -1
        && secondKeyIndex != null && secondKeyIndex[answer.getNextIndex()] != -1;
  }

  /**
   * Both tests are false before the tables are built, so nothing counts as a member then.
   */
  public boolean isGroupMember(int position) {
    return !isGroupHeader(position) && getGroupId(position) != -1;
  }

  /** The frame drawn around the answer's row: its code, none at 0. */
  public byte getBackgroundShape(int position) {
    return FormAttributes.resolveCodeByte(answerLookup.getSecondaryAt(position), styleBuilder);
  }

  public boolean hasBackground(int position) {
    return getBackgroundShape(position) != 0;
  }

  /**
   * Worked example with the tables from buildIndexTables: an answer (first 3, second -1) gives 3
   * because firstKeyIndex[3] is set. An answer (first 3, second 5) skips the first test and gives
   * 5 because secondKeyIndex[5] is set.
   */
  public byte getSecondaryKey(int position) {
    PreparedAnswer answer = answerLookup.getSecondaryAt(position);


    if (answer != null) {
      byte groupKey = answer.getGroup();
      byte secondKey = answer.getNextIndex();


      if (groupKey != -1 && secondKey == -1 && answerAt(firstKeyIndex, groupKey) != null) {
        return groupKey;
      }


      // answerAt returns null for -1, so an answer without a second key falls through to -1.
      if (answerAt(secondKeyIndex, secondKey) != null) {
        return secondKey;
      }
    }


    return -1;
  }

  /**
   * Applies only when the profile is valid and settings are verbose. A limit of 0 counts as
   * reached at once; otherwise a limit of 10 is reached with 10 or more answers.
   */
  protected boolean isTimeLimited() {
    if (environment.getPlatform().getProfile().isValid() && settings.isVerbose()) {
      if (styleBuilder.getTimeLimit() == 0L) {
        return true;
      }

      return getAnswerCount() >= styleBuilder.getTimeLimit();
    }
    return false;
  }

  public int[] indicesByFirstKey(byte positionKey) {
    return indicesFor(firstKeyIndices, positionKey);
  }

  /**
   * Only a replyable selection of a non-special type is dropped, without recording a change. If
   * previousSelection exists, its answer is shown as selected and becomes the selection again.
   */
  protected void advanceSelection() {
    if (selection != null) {
      PreparedAnswer preparedAnswer = selection.getPreparedAnswer();

      byte extFlags = preparedAnswer.getExtFlags();
      if (!FieldFormatter.isSpecialType(extFlags)) {
        if (selection.isReplyable()) {
          deselectAnswer(preparedAnswer, false);
          selection = null;

          if (previousSelection != null) {
            FieldFormatter.applyDisplayValue(previousSelection.getPreparedAnswer(), true);

            selection = new NavigationAnswer(previousSelection.getPreparedAnswer(), false);
          }
        }
      }
    }
  }

  public boolean isRadioAnswerAt(int position) {
    return FieldFormatter.isMarkerType(getAnswerTypeAt(position));
  }

  /**
   * Builds the display order. Each marker-type first-key header is followed by its filed answers.
   * Sub-headers (those with a second key) are each followed by their members, sorted. Non-marker
   * answers are placed here only when no header will place them.
   */
  protected PreparedAnswer[] groupAnswers(PreparedAnswer[] answerArray) {
    Vector answerList = new Vector();
    int answerCount = answerArray.length;

    // prevents groups from displaying twice
    Hashtable seenGroups = new Hashtable();
    // Second keys already placed; it is shared by both branches below, so a sub-header reached
    // from a first-key header is not placed again on its own.
    Hashtable seenItems = new Hashtable();

    for (int pos = 0; pos < answerCount; pos++) {
      PreparedAnswer currentAnswer = answerArray[pos];

      byte type = currentAnswer.getExtFlags();
      byte groupKey1 = currentAnswer.getGroup();
      byte groupKey2 = currentAnswer.getNextIndex();

      // Only marker-type answers open a group here; every other type goes to the else branch at
      // the end.
      if (FieldFormatter.isMarkerType(type)) {


        // A header with only a first key is placed once per key, even if several answers carry
        // that key.
        if (groupKey1 != -1 && groupKey2 == -1) {
          if (!seenGroups.containsKey(new Byte(groupKey1))) {
            seenGroups.put(new Byte(groupKey1), new Byte(groupKey1));


            answerList.addElement(currentAnswer);

            // add all the items to the group grouped by first key.
            int[] subPositions = indicesByFirstKey(groupKey1);


            // Entries are visited in filing order. Those with the same first key and a second key
            // are treated as sub-headers; any other entry is placed as it comes, unsorted.
            for (int iterator = 0; iterator < subPositions.length; iterator++) {
              PreparedAnswer subAnswer = answerArray[subPositions[iterator]];
              byte pairGroup = subAnswer.getNextIndex();


              // A second key is expanded once; a later sub-header with the same second key is
              // skipped altogether.
              if (subAnswer.getGroup() == groupKey1 && pairGroup != -1) {
                if (!seenItems.containsKey(new Byte(pairGroup))) {
                  seenItems.put(new Byte(pairGroup), new Byte(pairGroup));


                  answerList.add(subAnswer);


                  // sort items in all header assignments and add them to the group.
                  int[] positions = indicesBySecondKey(pairGroup);
                  HorizontalGroupItem[] groupItems = new HorizontalGroupItem[positions.length];


                  // The open state comes from the header registered for the second key and is
                  // handed to every item built for the sort.
                  PreparedAnswer header = answerArray[secondKeyIndex[pairGroup]];


                  for (int k = 0; k < positions.length; k++) {
                    int itemPos = positions[k];
                    PreparedAnswer item = answerArray[itemPos];


                    groupItems[k] = new HorizontalGroupItem(itemPos, item.getMinLength(), item.getDisplayText(), item.getClientKey(), header.isOpen());
                  }


                  // Only the wrapper items are reordered. Their stored positions are then used to
                  // place the answers in the sorted order.
                  Sorter.sortArray(groupItems);


                  for (int k = 0; k < positions.length; k++) {
                    int sortedPos = groupItems[k].getItemIdx();


                    answerList.addElement(answerArray[sortedPos]);
                  }
                }
              } else {

                answerList.addElement(answerArray[subPositions[iterator]]);
              }
            }
          }
        } else if (groupKey1 == -1 && groupKey2 != -1 && !seenItems.containsKey(new Byte(groupKey2))) {
          seenItems.put(new Byte(groupKey2), new Byte(groupKey2));


          answerList.addElement(currentAnswer);


          // sort items in all assignments and add them to the group.
          int[] positions = indicesBySecondKey(groupKey2);
          PreparedAnswer header = answerArray[secondKeyIndex[groupKey2]];


          HorizontalGroupItem[] groupItems = new HorizontalGroupItem[positions.length];


          for (int k = 0; k < positions.length; k++) {
            int itemPos = positions[k];
            PreparedAnswer item = answerArray[itemPos];


            groupItems[k] = new HorizontalGroupItem(itemPos, item.getMinLength(), item.getDisplayText(), item.getClientKey(), header.isOpen());
          }


          Sorter.sortArray(groupItems);


          // add sorted items
          for (int k = 0; k < positions.length; k++) {
            int itemPos = groupItems[k].getItemIdx();


            answerList.addElement(answerArray[itemPos]);
          }
        }
      } else {
        // append special answers in case no assignment exists for them.
        if (FieldFormatter.isValidPair(type, groupKey1)) {
          // Such an answer is placed on its own only when no header exists for its key. Otherwise
          // it is left for the header that files it.
          if (firstKeyIndex[groupKey1] == -1) {
            answerList.addElement(answerArray[pos]);
          }
        } else if (FieldFormatter.isValidPair(type, groupKey2) && groupKey1 == -1) {
          if (secondKeyIndex[groupKey2] == -1) {
            answerList.addElement(answerArray[pos]);
          }
        } else {
          // Answers whose type and key form no valid pair are always placed in list order.
          answerList.addElement(answerArray[pos]);
        }
      }
    }

    return PreparedAnswer.toAnswerArray(answerList);
  }

  /**
   * Gives the first key of the header registered for this second key, or -1 when no header is
   * registered or the header has no first key.
   */
  public byte mapAlignment(byte secondKey) {
    PreparedAnswer resolved = answerAt(secondKeyIndex, secondKey);
    return resolved != null ? resolved.getGroup() : -1;
  }

  /**
   * Applies only when ByteCodeRules.isSpecialPair accepts the screen code and the answer type. The
   * score is stored through setMaxValue.
   */
  @Override
  public void setAnswerScore(short answerId, String clientKey, float score) {
    PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);

    if (answer != null && ByteCodeRules.isSpecialPair(isKnownKey, answer.getExtFlags())) {
      answer.setMaxValue(score);
    }
  }

  /**
   * A non-blank reply on a read-only answer makes that answer the only one shown as selected.
   * Otherwise the reply is just copied, dropping the selection if it pointed at this answer and
   * the screen is not leaving.
   */
  protected void updateSelection(PreparedReply reply) {
    if (reply != null) {
      boolean preLeaveFlag = stateTracker.isLeaving();

      boolean postLeaveFlag = stateTracker.isPostLeave();

      String clientKey = reply.getKey();

      PreparedAnswer target = answerLookup.findByKey(clientKey);

      boolean hasReplyText = !StringUtil.isBlank(reply.getReplyText());

      // The answer for the reply's key must exist in answerLookup; target is dereferenced without
      // a check.
      boolean isAnswerReadOnly = target.isReadOnly();


      // The reply text is reformatted before it is copied into the answer, so the answer stores
      // the formatted text.
      if (hasReplyText && isAnswerReadOnly) {

        FieldFormatter.reapplyFormat(reply, target.getDisplayText(), isKnownKey, target.getExtFlags(), stateTracker.isLeaving());


        target.copyFrom(reply);
        deselectOthers(target, false);

        // The new selection carries the post-leave flag, unlike the other selections built in this
        // class.
        selection = new NavigationAnswer(target, postLeaveFlag);


        // While leaving, the same answer is kept in previousSelection so advanceSelection can
        // restore it.
        if (preLeaveFlag) {
          previousSelection = new NavigationAnswer(target, false);
        }
      } else if (!hasReplyText || (hasReplyText && !isAnswerReadOnly)) {

        // While leaving, the selection is kept even if its reply was emptied.
        if (selection != null && StringUtil.equalsNullSafe(selection.getKey(), clientKey)) {

          if (!preLeaveFlag) {
            if (previousSelection != null && StringUtil.equalsNullSafe(previousSelection.getKey(), selection.getKey())) {
              previousSelection = null;
            }

            selection = null;
          }
        }

        target.copyFrom(reply);
      }
    }
  }

  /**
   * Like isGroupSelectedAt, but the matching marker answer's position must also appear in
   * indexList. A null list always gives false.
   */
  public boolean isSelectedInList(int position, int[] indexList) {
    byte type = getAnswerTypeAt(position);
    byte groupKey = getSecondaryKey(position);


    if (!FieldFormatter.isValidPair(type, groupKey)) {
      return false;
    }


    int count = getAnswerCount();


    for (int i = 0; i < count; i++) {
      if (isRadioAnswerAt(i)) {
        if (getSecondaryKey(i) == groupKey) {
          if (indexList != null) {

            // determine if the current position is one of the given indices
            for (int aServings : indexList) {

              if (i == aServings) {
                return true;
              }
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Same gate as setAnswerScore; the value is stored through setMinValue.
   */
  @Override
  public void setAnswerMaxScore(short answerId, String clientKey, float maxScore) {
    PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);

    if (answer != null && ByteCodeRules.isSpecialPair(isKnownKey, answer.getExtFlags())) {
      answer.setMinValue(maxScore);
    }
  }

  /**
   * Keeps at most one answer per radio group in radioGroupAnswers.
   */
  protected void updateRadioSelection(PreparedReply reply, PreparedAnswer answer) {
    if (radioGroupAnswers == null) {
      radioGroupAnswers = new Hashtable();
    }

    Byte key = answer.getRadioButtonGroupId();
    PreparedAnswer previousAnswer = (PreparedAnswer) radioGroupAnswers.get(key);

    // A non-blank reply moves the group to this answer. The previous holder is unflagged and
    // recorded as changed.
    if (!StringUtil.isBlank(reply.getReplyText())) {
      if (previousAnswer != null && previousAnswer != answer) {
        previousAnswer.setFlagged(false);
        changeBuilder.markChanged(previousAnswer.getKey());
      }

      radioGroupAnswers.put(key, answer);
    } else {
      // A blank reply frees the group only if this answer held it.
      if (answer == previousAnswer) {
        radioGroupAnswers.remove(key);
      }
    }


    // The change is recorded here whether or not stateTracker is tracking.
    applyAnswerState(answer, reply);
    changeBuilder.markChanged(answer.getKey());
  }

  public float getAnswerFloat(int position) {
    return FormAttributes.resolveMaxFloat(answerLookup.getSecondaryAt(position), replacementMap);
  }

  /**
   * Returns an error message, or null on success. Null is also returned, with nothing done, on
   * screens that are not five-code.
   */
  public String setRadioGroupId(short answerId, String clientKey, byte groupId) {
    if (ByteCodeSets.isFiveCode(isKnownKey)) {
      // The id is checked with CustomizationManager.isPositive before the answer is looked up.
      if (!CustomizationManager.isPositive(groupId)) {
        return new String("Invalid radioButtonGroupId=" + groupId + ". Must be a positive number.");
      }


      PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);


      if (answer == null) {
        return new String("Could not find answer with given answerId=" + answerId + " and clientKey=" + clientKey + ".");
      } else {
        // An answer of another type, or one already in this group, gets the same message and is
        // left unchanged.
        if (answer.getExtFlags() != 37 || answer.getRadioButtonGroupId().byteValue() == groupId) {
          return new String("Radio button group id can only be set on " + "answers of type radio button (attributeType=37)");
        } else {
          // An answered radio frees its old group's slot before moving, so the old group no longer
          // reports it.
          if (answer.hasReply() && radioGroupAnswers != null) {
            radioGroupAnswers.remove(answer.getRadioButtonGroupId());
          }


          answer.setRadioButtonGroupId(groupId);
          applyReplyChange(answer);
        }
      }
    }
    return null;
  }

  /**
   * Unlike updateSelection, a non-blank reply always moves the selection, and changes are recorded
   * while tracking.
   */
  protected void updateSelectionFromReply(PreparedReply reply) {
    boolean postLeaving = stateTracker.isPostLeave();

    boolean tracking = stateTracker.isTracking();

    if (reply != null) {
      String clientKey = reply.getKey();
      PreparedAnswer answer = answerLookup.findByKey(clientKey);

      if (!StringUtil.isBlank(reply.getReplyText())) {
        // Recorded only when a previously unanswered answer gains a reply.
        if (!answer.hasReply() && tracking) {
          changeBuilder.markChanged(clientKey);
        }

        // The old selection is reset and recorded before the new answer is formatted and selected.
        if (selection != null) {
          deselectAnswer(selection.getPreparedAnswer(), true);
        }


        FieldFormatter.reapplyFormat(reply, answer.getDisplayText(), isKnownKey, answer.getExtFlags(), stateTracker.isLeaving());

        answer.copyFrom(reply);

        selection = new NavigationAnswer(answer, false);
      } else {
        // After leaving (post-leave), an emptied answer stays selected.
        if (selection != null && StringUtil.equalsNullSafe(selection.getKey(), answer.getKey()) && !postLeaving) {
          selection = null;
        }
        if (answer.hasReply() && tracking) {
          changeBuilder.markChanged(answer.getKey());
        }

        answer.copyFrom(reply);
      }
    }
  }

  /**
   * Drops a numeric or date selection unless leaving. When nothing is selected, the first
   * secondary entry that is not numeric or date becomes the selection; if none qualifies, the
   * selection stays null.
   */
  protected void selectFirstAvailable() {
    boolean isLeaving = stateTracker.isLeaving();

    if (selection != null) {
      byte type = selection.getPreparedAnswer().getExtFlags();
      // While leaving, even a numeric or date selection is kept.
      if (!isLeaving && FieldFormatter.isNumericOrDate(type)) {
        deselectAnswer(selection.getPreparedAnswer(), true);

        selection = null;
      }
    }

    if (selection == null) {
      PreparedAnswer[] currentAnswers = answerLookup.getSecondaryEntries();

      // Only the first qualifying answer is shown as selected and recorded; the method returns
      // right after.
      for (PreparedAnswer currentAnswer : currentAnswers) {
        if (!FieldFormatter.isNumericOrDate(currentAnswer.getExtFlags())) {
          FieldFormatter.applyDisplayValue(currentAnswer, true);

          if (stateTracker.isTracking()) {
            changeBuilder.markChanged(currentAnswer.getKey());
          }

          selection = new NavigationAnswer(currentAnswer, false);

          return;
        }
      }
    }
  }

  @Override
  public boolean isReplyLoaded(app.form4.AnswerRecord reply, PreparedAnswer answer) {
    // Note the names: replyText holds the record's client key, and answerKey holds its reply text.
    short replyId = reply.getAnswerId();
    String replyText = reply.getClientKey();
    String answerKey = reply.getReplyText();

    byte type = answer.getExtFlags();

    // Other screen codes always count as loaded.
    switch (isKnownKey) {
      case 2:
      case 7:
      case 14: {
        Short selectedId = (Short) getSelectedReply();
        String selectedText = (String) getSelectedValue();


        // Screen codes 2, 7 and 14: true when nothing is selected or the selected id or client key
        // differs from the record's. Example: with id 4 selected, a record with id 4 and the same
        // client key gives false.
        return selectedId == null || (selectedId.shortValue() != replyId || !StringUtil.equalsNullSafe(selectedText, replyText));
      }

      // Screen code 5: types 14, 30 and 39 always count. Others count when the answer's reply text
      // differs from the record's or the type is a prefix code.
      case 5: {
        if (type == 14 || type == 30 ||
                type == 39) {
          return true;
        }

        return !StringUtil.equalsNullSafe(answer.getReplyText(), answerKey) ||
                ByteCodeRules.isPrefixCode(type);
      }
    }

    return true;
  }

  @Override
  public void setAnswerRate(short answerId, String clientKey, float rate) {
    PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);
    if (answer != null) {
      answer.setBias(rate);
    }
  }

  /**
   * True when the second key's header also has a first key, that is, when it sits under a
   * first-key header.
   */
  public boolean isSpanning(byte secondKey) {
    PreparedAnswer target = answerAt(secondKeyIndex, secondKey);
    return target != null && target.getGroup() != -1;
  }

  @Override
  public void setAnswerText(short answerId, String clientKey, String label) {
    PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);
    if (answer != null) {
      answer.setHint(label);
    }
  }

  public byte getAnswerOrdinal(int position) {
    PreparedAnswer answer = answerLookup.getSecondaryAt(position);
    return FormAttributes.resolveOrdinalByteOrDefault(answer, styleBuilder);
  }

  public float getAnswerFloatValue(int position) {
    PreparedAnswer answer = answerLookup.getSecondaryAt(position);
    return FormAttributes.resolveMinFloat(answer, replacementMap);
  }

  /**
   * Lays out the members of second key key in rows at most maxWidth wide. An empty grid comes back
   * unless the key's header reports isRequired (isAnswerSelected).
   */
  public HorizontalGroupItem[][] buildItemGrid(byte key, short maxWidth, TextWidthMeasurer measurer, ByteToIntMapper mapper) {

    int[] indices = indicesBySecondKey(key);
    Hashtable itemWidths = new Hashtable();


    if (isAnswerSelected(key)) {
      HorizontalGroupItem[] groupItems = new HorizontalGroupItem[indices.length];

      for (int j = 0; j < indices.length; j++) {
        int itemPos = indices[j];


        String clientKey = getItemLabel(itemPos);


        byte groupKey = getAnswerKindAt(itemPos);

        byte secondKey = groupKey;


        PreparedAnswer answer = answerLookup.getSecondaryAt(itemPos);


        byte stepSize = answer.getStepSize();

        // Step sizes are stored by position and later used as weights when leftover row width is
        // shared out.
        itemWidths.put(new Integer(itemPos), new Integer(stepSize));


        Border startAlignBorder = getAnswerHorDims(itemPos);

        Border endAlignBorder = getAnswerPadding(itemPos);


        // Inset widths are the left plus right values after mapping through mapper, once for the
        // horizontal dimensions and once for the padding.
        int startInset = mapper.valueFor(startAlignBorder.getLeft()) + mapper.valueFor(startAlignBorder.getRight());


        int endInset = mapper.valueFor(endAlignBorder.getLeft()) +
                mapper.valueFor(endAlignBorder.getRight());

        Profile profile = environment.getPlatform().getProfile();
        byte knownKey = isKnownKey;
        byte groupType = getAnswerTypeAt(itemPos);

        byte displayFlags = question.getDisplayMode();

        Color2 layoutFlags = getLabelColor(itemPos);

        String groupAlignment = getDescriptionText(itemPos);

        Color2 verticalAlignment = getDescriptionColor(itemPos);

        String widthMode = getAnswerFormat(itemPos);

        Color2 horizontalAlignment = getColor(itemPos);

        String scrollWidth = getAnswerStyleName(itemPos);

        Color2 scrollInserts = getAnswerStyleSet(itemPos);

        ChoiceOption[] scrollReverse = getChoiceOptions(itemPos);
        Object[] computed = HorizontalGroupItem.computeCellValues(profile, knownKey,
                groupType, getAnswerBytesAt(itemPos), displayFlags,
                clientKey, layoutFlags,
                groupAlignment, verticalAlignment,
                widthMode, horizontalAlignment,
                scrollWidth, scrollInserts,
                secondKey, scrollReverse,
                stepSize, measurer,
                itemWidths, itemPos,
                startInset, endInset, mapper);

        // Only the first four entries of the computed array are read: two ints and two booleans
        // passed on to the item.
        int itemIdx = ((Integer) computed[0]).intValue();
        int groupPos = ((Integer) computed[1]).intValue();
        boolean aligned = ((Boolean) computed[2]).booleanValue();

        boolean fillViewport = ((Boolean) computed[3]).booleanValue();
        groupItems[j] = new HorizontalGroupItem(indices[j], answer.getStepSize(),
                itemIdx, groupPos, answer.getMinLength(), answer.getShiftVal(),
                answer.getShiftTwo(), clientKey, getAnswerTitle(itemPos),
                settings.isShared(),
                startAlignBorder, endAlignBorder, aligned, fillViewport, groupKey);


      }

      // Rows are filled in member order. A new row starts when an item doesn't fit, after a row is
      // filled, or after an item with alignment -2.
      Vector rows = new Vector();
      int remainingWidth = maxWidth;

      // segment group by row
      for (int pos = 0; pos < groupItems.length; pos++) {

        HorizontalGroupItem itemAtPos = groupItems[pos];


        int viewportWidth = itemAtPos.getLayoutWidth();

        // Example with maxWidth 100 and widths 40, 50, 30: 40 opens row one (60 left), 50 fits (10
        // left), and 30 opens row two with 70 left.
        if (viewportWidth > remainingWidth) {
          Vector rowItems = new Vector();


          // An item wider than the whole row is cut to maxWidth and its value width set to -1.
          // Subtracting its width then leaves remainingWidth at 0 or less, so the next item starts
          // a new row.
          if (viewportWidth > maxWidth) {
            // fix sizes for full width single item row
            itemAtPos.setLayoutWidth(maxWidth);
            itemAtPos.setValueItemWidth(-1);

            remainingWidth -= itemAtPos.getLayoutWidth();
          } else {
            // The item opens a new row and the rest of the row is what remains beside it.
            remainingWidth = maxWidth - itemAtPos.getLayoutWidth();
          }

          rowItems.addElement(itemAtPos);
          rows.add(rowItems);
        } else {
          Vector rowItems;
          // A full remainingWidth means the last row was closed, so a fitting item opens a new
          // one.
          if (rows.size() == 0 || remainingWidth == maxWidth) {

            rowItems = new Vector();
            rows.add(rowItems);
          } else {
            rowItems = (Vector) rows.get(rows.size() - 1);
          }
          rowItems.addElement(itemAtPos);


          remainingWidth -= itemAtPos.getLayoutWidth();
        }
        // Closes the current row when it is full or the item asks for a break (alignment -2).
        if (remainingWidth <= 0 || itemAtPos.getAlignment() == -2) {
          remainingWidth = maxWidth;
        }
      }

      int rowCount = rows.size();

      HorizontalGroupItem[][] arrangedItems = new HorizontalGroupItem[rowCount][];


      for (int row = 0; row < rowCount; row++) {
        Vector rowAnswers = (Vector) rows.get(row);


        int columnCount = rowAnswers.size();

        HorizontalGroupItem[] rowArray = arrangedItems[row] = new HorizontalGroupItem[columnCount];


        Vector fillItems = new Vector();

        // Width not used by the row's items, shared below among items whose fill code is 1 or 2.
        int availableWidth = maxWidth;
        int totalStepSize = 0;

        for (int col = 0; col < columnCount; col++) {
          HorizontalGroupItem currentItem = (HorizontalGroupItem) rowAnswers.get(col);


          byte groupPos = currentItem.getFillViewport();

          if (groupPos == 1 || groupPos == 2) {
            fillItems.add(currentItem);
            // The step size is looked up by getItemIdx, so that value has to match the position
            // used as key when the map was filled.
            totalStepSize += ((Integer) itemWidths.get(currentItem.getItemIdx())).intValue();
          }


          availableWidth -= currentItem.getLayoutWidth();
          rowArray[col] = currentItem;
        }

        int fillCount = fillItems.size();

        // distribute the remaining row width over the fill items
        if (availableWidth > 0 && fillCount > 0 && totalStepSize > 0) {
          // Shares are proportional to step size; the last item takes what rounding left over when
          // that is positive. Example: 10 spare among three items of step 1 gives 3, 3 and 4.
          int itemIt = 0;

          int assignedWidth = 0;


          while (itemIt < fillCount) {
            HorizontalGroupItem fillItem = (HorizontalGroupItem) fillItems.get(itemIt);
            int stepSize = ((Integer) itemWidths.get(fillItem.getItemIdx())).intValue();

            int groupPos;

            // The body is empty on purpose: the condition itself has already stored the leftover
            // in groupPos.
            if (++itemIt == fillCount && (groupPos = availableWidth - assignedWidth) > 0) {

            } else {
              groupPos = stepSize * availableWidth / totalStepSize;
            }
            assignedWidth += groupPos;

            fillItem.setLayoutWidth(fillItem.getLayoutWidth() + groupPos);


            // Fill code 2 also widens the value part, either recomputed from the new width minus
            // the insets or grown by the same share.
            if (fillItem.getFillViewport() == 2) {

              boolean shifted = fillItem.getGroupPos() == 2;

              if (shifted) {
                Border startAlign = fillItem.getStartAlign();
                int startWidth = 0;
                if (startAlign != null) {
                  startWidth = mapper.valueFor(startAlign.getLeft()) + mapper.valueFor(startAlign.getRight());
                }

                Border endAlign = fillItem.getEndAlign();
                int endWidth = 0;
                if (endAlign != null) {
                  endWidth = mapper.valueFor(endAlign.getLeft()) + mapper.valueFor(endAlign.getRight());
                }

                // On screen code 5, the end insets are subtracted as well.
                if (isKnownKey == 5) {
                  startWidth += endWidth;
                }

                fillItem.setValueItemWidth(fillItem.getLayoutWidth() - startWidth);
              } else {
                fillItem.setValueItemWidth(fillItem.getValueItemWidth() + groupPos);
              }
            }
          }
        }
      }


      return arrangedItems;
    }


    // Returned when the header is missing or not required.
    return new HorizontalGroupItem[0][];
  }

  /**
   * The max and min are resolved first and passed in, so the step is derived from both.
   */
  public float getAnswerCenter(int position) {
    PreparedAnswer answer = answerLookup.getSecondaryAt(position);
    float maxValue = FormAttributes.resolveMaxFloat(answer, replacementMap);


    float minValue = FormAttributes.resolveMinFloat(answer, replacementMap);


    return FormAttributes.resolveStepFloat(answer, replacementMap, maxValue, minValue);
  }

  @Override
  public void setAnswerSpan(short answerId, String clientKey, byte span) {
    PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);
    if (answer != null) {
      answer.setXAxisId(span);
    }
  }

  public boolean isAnswerTrue(int position) {
    PreparedAnswer answer = answerLookup.getSecondaryAt(position);
    ChoiceOption[] textArray = answerLookup.getParams(position);
    return FormAttributes.allOptionsNumeric(answer, textArray);
  }

  @Override
  public void setAnswerBits(short answerId, String clientKey, byte bits) {
    PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);
    if (answer != null) {
      answer.setYAxisId(bits);
    }
  }

  /**
   * Gives the header's shift value, or 2 when no header is registered for the key.
   */
  public byte mapFillViewport(byte secondKey) {
    PreparedAnswer answer = answerAt(secondKeyIndex, secondKey);
    return answer != null ? answer.getShiftVal() : 2;
  }

  /**
   * isSubmitted is true here, so the reply change is always applied. On link-code screens, a link
   * change also reselects the first available answer.
   */
  @Override
  protected void updateAnswerState(PreparedAnswer answer, boolean forLink) {
    if (isSubmitted()) {
      applyReplyChange(answer);

      if (forLink) {
        if (ByteCodeSets.isLinkCode(isKnownKey)) 
        {
          selectFirstAvailable();
        }


      }
    }
  }

  /**
   * Radio answers keep only the top and bottom of the base padding; see zeroedRange.
   */
  @Override
  public Border getAnswerPadding(int position) {
    Border outer = super.getAnswerPadding(position);


    if (isRadioAnswerAt(position)) {
      return zeroedRange(outer);
    } else {
      return outer;
    }
  }

  /**
   * Requires both a marker answer in the same resolved group and a required header for that key.
   */
  public boolean isItemSelected(int position) {
    return isGroupSelectedAt(position) && isAnswerSelected(getSecondaryKey(position));
  }

  public String getAnswerNameAt(int position) {
    return FormAttributes.lookupTextBeforeMark(0, answerLookup.getSecondaryAt(position), replacementMap);
  }

  /** The answer id of the selected answer, or null. */
  public Object getSelectedReply() {
    return selection != null ? selection.getPreparedAnswer().getAnswerIdBoxed() : null;
  }

  /** The client key of the selected answer, or null. */
  public Object getSelectedValue() {
    return selection != null ? selection.getPreparedAnswer().getClientKey() : null;
  }

  /** Whether changes that scripts make to an answer are applied as replies. */
  public boolean isSubmitted() {
    return true;
  }

  /** The label of the answer at a position of the list, placeholders filled. */
  public String getItemLabel(int position) {
    PreparedAnswer answer = answerLookup.getSecondaryAt(position);
    // the text's first part: the parts after a mark are the field's settings
    return answer != null ? FormAttributes.lookupValueBeforeMark(0, answer, replacementMap) : null;
  }

  /** The sub text under the answer's label, placeholders filled, or null. */
  public String getDescriptionText(int position) {
    return FormAttributes.lookupAltText(answerLookup.getSecondaryAt(position), replacementMap);
  }

  /** The info text under the answer's value, placeholders filled, or null. */
  public String getAnswerStyleName(int position) {
    return FormAttributes.lookupNonEmptyText(answerLookup.getSecondaryAt(position), replacementMap);
  }

  public Color2 getAnswerStyleSet(int position) {
    return PositionFactory.createBaseOffsetAlt(answerLookup.getSecondaryAt(position), styleBuilder, environment.getCustomizationManager(), environment.getPlatform().getProfile());
  }

  /** The choices of the answer at a position of the list. */
  public ChoiceOption[] getChoiceOptions(int position) {
    PreparedAnswer a = answerLookup.getSecondaryAt(position);
    // Built as ItemInfo's choice lists: only an answer that opens a choice has options (building
    // sets the answer's reply to the matched key, which would empty another field's reply).
    if (a == null || !ByteCodeRules.isOpenerCode(a.getExtFlags())) {
      return new ChoiceOption[0];
    }
    return FieldFormatter.buildChoiceItems(a.getExtFlags(), a, a.getChildren(), a.getReplyText(), replacementMap, true, a.isOpen());
  }

  /**
   * Ignores the change; the enabled field is not updated here.
   */
  @Override
  public void onEnabledChanged(boolean enabled) {
  }
}
