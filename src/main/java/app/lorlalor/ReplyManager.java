/*
 * Adapts an answer group to the reply model. The answers live in answerLookup and the screen's
 * replies in getScreenContent, and collectReplies turns either one into a map from entry key to
 * client key, answer id or reply text for the public getters. applyReplyChange is the inbound
 * path: it copies an edited reply onto the stored answer with the same key, then selects or
 * deselects answers. It also remembers the last integer-kind reply in lastReplyKey, which
 * handleAnswerError clears when that answer is removed. getReplyArray is the outbound path and
 * picks the answers worth sending, while the remaining methods serve the multiple-choice view,
 * mostly by delegating to inherited getters.
 */
package app.lorlalor;

import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.events2.TextValueData;
import app.manager.ManagerFactory;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.reply.AnswerOptions;
import app.reply.NavigationAnswer;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;
import app.quiz.model.QuizLink;
import app.util.StringUtil;
import formatter.FieldFormatter;
import field.AnswerGroupModel;
import app.bus.EventBus;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Bridges the answer store in answerLookup and the replies the screen gives out (getScreenContent) for an answer group.
 */
public class ReplyManager extends AnswerGroupModel implements QuizLink
{
    /**
     * Key of the answer last selected through an integer-kind reply. It is read to deselect that
     * answer when a later reply of another non-numeric kind arrives, and handleAnswerError resets
     * it to null.
     */
    private String lastReplyKey;

    public ReplyManager(
        int id,
        boolean enabled,
        ManagerFactory managerFactory,
        EventOptions eventOptions,
        AnswerOptions answerOptions,
        Question question,
        DataAccessManager repository,
        EventBus bus)
    {
        super(id, enabled, managerFactory, eventOptions, answerOptions, question, repository, bus);
    }

    // Builds a map from entry key to the client key, answer id or reply text of every entry that has text.
    private Hashtable collectReplies(boolean fromReplies, boolean byClientKey, boolean byAnswerId, boolean byReplyText)
    {
        // Only the first true flag, in the order byClientKey, byAnswerId, byReplyText, is used for
        // each entry, and with all three false the map comes back empty. Entries with blank reply
        // text are always skipped.
        Hashtable result = new Hashtable();
        if (fromReplies)
        {
            Hashtable entries = this.getScreenContent().getEntries();
            Enumeration keys = entries.keys();
            while (keys.hasMoreElements())
            {
                Object key = keys.nextElement();
                PreparedReply reply = (PreparedReply) entries.get(key);
                if (!StringUtil.isBlank(reply.getReplyText()))
                {
                    if (byClientKey)
                    {
                        String clientKey = reply.getClientKey();
                        if (clientKey != null)
                        {
                            result.put(key, clientKey);
                        }
                        // With byClientKey, an entry whose client key is null is left out rather
                        // than stored, since a Hashtable cannot hold null values. The continue
                        // stops it from falling through to the id or text branches.
                        continue;
                    }
                    if (byAnswerId)
                    {
                        result.put(key, reply.getAnswerIdBoxed());
                        continue;
                    }
                    if (byReplyText)
                    {
                        result.put(key, reply.getReplyText());
                    }
                }
            }
        }
        else
        {
            Hashtable entries = this.answerLookup.getEntriesByKey();
            Enumeration keys = entries.keys();
            while (keys.hasMoreElements())
            {
                Object key = keys.nextElement();
                PreparedAnswer answer = (PreparedAnswer) entries.get(key);
                // On the store side, answers whose ext flags equal 9 are also left out; the
                // screen-reply side has no such filter.
                if (answer.getExtFlags() != 9 && !StringUtil.isBlank(answer.getReplyText()))
                {
                    if (byClientKey)
                    {
                        String clientKey = answer.getClientKey();
                        if (clientKey != null)
                        {
                            result.put(key, clientKey);
                        }
                        continue;
                    }
                    if (byAnswerId)
                    {
                        result.put(key, answer.getAnswerIdBoxed());
                        continue;
                    }
                    if (byReplyText)
                    {
                        result.put(key, answer.getReplyText());
                    }
                }
            }
        }
        return result;
    }

    @Override
    public PreparedAnswer[][] getGroupAnswers(Enumeration entries)
    {
        return this.groupAnswersEnum(entries);
    }

    @Override
    public void prepareScreen()
    {
    }

    @Override
    protected void initializeAnswers()
    {
    }

    @Override
    public Object getSelectedValue()
    {
        // Client keys of the stored answers that hold text, keyed by answer key; getSelectedReply
        // gives their answer ids and getDefaultValue their texts from the same source.
        return this.collectReplies(false, true, false, false);
    }

    @Override
    public void applyReplyChange(PreparedReply reply)
    {
        // While the leave scripts run, selection changes are made with notification off.
        boolean batchMode = this.stateTracker.isLeaving();
        // Notification is passed on below as the inverse of batchMode, so no change is marked
        // while leaving.
        if (reply != null)
        {
            boolean hasText = !StringUtil.isBlank(reply.getReplyText());
            String key = reply.getKey();
            // ReplyStore.findByIdAndKey looks answers up by makeKey keys, and the reply's key
            // comes from the same function, so this finds the answer for the same id and client
            // key.
            PreparedAnswer answer = this.answerLookup.findByKey(key);
            byte kind = answer.getExtFlags();
            if (hasText)
            {
                // This is checked before copyFrom, while hasReply still reflects the old state, so
                // only an answer going from no reply to a reply is marked as changed here.
                if (!answer.hasReply() && this.stateTracker.isTracking())
                {
                    this.changeBuilder.markChanged(key);
                }
                // The reply is reformatted before its values are copied onto the answer, so the
                // stored answer receives the formatted text.
                FieldFormatter.reapplyFormat(reply, answer.getAnswerText(), this.isKnownKey, answer.getExtFlags(), batchMode);
                answer.copyFrom(reply);
                // Integer kinds make this answer the selection and the reference for later
                // deselection. Numeric or date kinds that are not integer leave the selection
                // alone, and all other kinds deselect the answer selected before.
                if (FieldFormatter.isIntegerType(kind))
                {
                    this.selectAnswer(answer, !batchMode);
                    this.lastReplyKey = key;
                }
                else if (!FieldFormatter.isNumericOrDate(kind))
                {
                    String previousKey = this.lastReplyKey;
                    if (previousKey != null)
                    {
                        this.deselectAnswer(this.answerLookup.findByKey(previousKey), !batchMode);
                    }
                }
            }
            else
            {
                // An emptied reply first deselects its answer, then copyFrom carries the blank
                // text over.
                this.deselectAnswer(answer, !batchMode);
                answer.copyFrom(reply);
            }
        }
    }

    @Override
    public PreparedReply[] getReplyArray()
    {
        // Numeric and date answers are sent once touched, even without text, while other kinds
        // need a reply. The order is that of getSortedEntries.
        Vector touched = new Vector();
        for (PreparedAnswer answer : this.answerLookup.getSortedEntries())
        {
            byte kind = answer.getExtFlags();
            if (FieldFormatter.isNumericOrDate(kind) && answer.isTouched())
            {
                touched.addElement(answer);
            }
            else if (!FieldFormatter.isNumericOrDate(kind) && answer.hasReply())
            {
                touched.addElement(answer);
            }
        }
        return PreparedReply.toArray(touched);
    }

    public Object getFirstReplyValue()
    {
        // Answer ids from the screen's replies.
        return this.collectReplies(true, false, true, false);
    }

    @Override
    protected PreparedReply createAnswerReply(AnswerRecord record)
    {
        return this.createReply(record);
    }

    @Override
    public Object getSelectedReply()
    {
        return this.collectReplies(false, false, true, false);
    }

    public boolean hasTimeLimit()
    {
        return this.isTimeLimited();
    }

    @Override
    public void applyAnswerReply(PreparedAnswer answer, PreparedReply reply)
    {
        this.applyAnswerState(answer, reply);
    }

    public Object getDefaultValue()
    {
        return this.collectReplies(false, false, false, true);
    }

    @Override
    public PreparedAnswer getCurrentAnswer()
    {
        return super.getCurrentAnswer();
    }

    public Object getReplyValue()
    {
        // Client keys from the screen's replies.
        return this.collectReplies(true, true, false, false);
    }

    @Override
    public void resetState()
    {
        this.setAllFlags(true, false);
    }

    @Override
    public void handleAnswerError(short answerId, String clientKey) throws Exception
    {
        // The key is rebuilt with makeKey so it can be compared with lastReplyKey. A match means
        // the remembered selection points at the answer being removed, so it is forgotten before
        // removeAnswer runs.
        if (StringUtil.equalsNullSafe(PreparedReply.makeKey(answerId, clientKey), this.lastReplyKey))
        {
            this.lastReplyKey = null;
        }
        this.removeAnswer(answerId, clientKey);
    }

    public Object getFieldValues()
    {
        // Reply texts from the screen's replies.
        return this.collectReplies(true, false, false, true);
    }

    @Override
    protected void loadAnswerDefs(AnswerRecord[] records)
    {
        this.addAnswers(records);
    }

    @Override
    public boolean isSubmitted()
    {
        // These flags are fixed for this group: submitted, editable and cycle-active are always
        // true, and loaded and read-only always false.
        return true;
    }

    public boolean isEditable()
    {
        return true;
    }

    public boolean isLoaded()
    {
        return false;
    }

    public boolean isReadOnly()
    {
        return false;
    }

    public boolean isCycleActive()
    {
        return true;
    }

    /** The answer becomes the selection; with notify, the view is told it changed. */
    private void selectAnswer(PreparedAnswer answer, boolean notify)
    {
        // A new NavigationAnswer replaces whatever was selected; the previous answer is not
        // deselected here.
        this.selection = new NavigationAnswer(answer, true);
        if (notify && this.stateTracker.isTracking())
        {
            this.changeBuilder.markChanged(answer.getKey());
        }
    }

    /** The text typed into the search bar, kept for the view when it is built again. */
    private String searchText;

    @Override
    public void applyScreenData(TextValueData search)
    {
        // The text is stored first and showMatches then filters with it, so getSearchBarText
        // returns the text the shown matches came from.
        this.searchText = search.getText();
        showMatches(this.searchText);
    }

    // The multiple-choice view: one check box per answer (type 9: a separator row); the item
    // getters the list views share are ScreenBase's.

    /** The search bar is shown from as many answers as the options' search threshold on. */
    public boolean isSearchBarShown()
    {
        // Example: with a threshold of 10, a group of 10 answers shows the bar and a group of 9
        // does not.
        return this.getAnswerCount() >= this.styleBuilder.getSearchThreshold();
    }

    public String getSearchBarText()
    {
        return this.searchText;
    }

    public byte getEventAction(int index)
    {
        // The action code of each row is the answer type at that index.
        return this.getAnswerTypeAt(index);
    }

    public ValueSource getValueSource()
    {
        return this.getFont();
    }

    public Canvas2 getCanvas()
    {
        return this.getStyle();
    }

    /** The box's spoken label. */
    public String getSpokenLabel(int index)
    {
        return this.getText(index);
    }

    public boolean isAlwaysAnnounced(int index)
    {
        // Checked boxes are always announced, and isBackgroundEnabled uses the same test, so
        // announcement, check state and row colour all follow hasAnswer.
        return this.isChecked(index);
    }

    public boolean isChecked(int index)
    {
        return this.hasAnswer(index);
    }

    public String getDescription(int index)
    {
        return this.getDescriptionText(index);
    }

    public byte getDescriptionAlign(int index)
    {
        return this.getAlign(index);
    }

    public Color2 getDescriptionStyle(int index)
    {
        return this.getDescriptionColor(index);
    }

    /** A checked box's row is coloured. */
    public boolean isBackgroundEnabled(int index)
    {
        return this.isChecked(index);
    }
}
