/*
 * Screen that keeps an ordered list of answers that were named or touched, and builds reply arrays
 * from it. Entries reach the list through applyNames, addItem and applyReplyChange when tracking
 * is on, and handleCommand clears it. The first list entry decides the current answer.
 * getReplyArray merges the list with changed or touched answers from the lookup and puts the
 * current answer first. Many screen hooks are empty overrides or return fixed values.
 */
package app.tree;

import app.data.DataAccessManager;
import app.bus.EventBus;
import app.events3.EventOptions;
import app.form4.FormViewOptions;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;
import app.manager.AppEnvironment;
import app.model4.ItemDataSource;
import app.model4.ItemCounter;
import app.model4.ItemEditable;
import app.model4.ItemExpandable;
import app.model4.ItemFilter;
import app.model4.ItemGroupable;
import app.model4.ItemListener;
import app.model4.ItemMovable;
import app.model4.ItemNumbered;
import app.model4.ItemRenderable;
import app.model4.ItemSearchable;
import app.model4.ItemSelectable;
import app.model4.ItemSortable;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.quiz.model.QuizBase;
import app.state.ScreenBase;
import app.util.DataUtils;
import app.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ItemTree extends ScreenBase
      implements FormViewOptions, QuizBase, ItemCounter, ItemSortable, ItemEditable, ItemFilter, ItemMovable, ItemRenderable, ItemListener, ItemDataSource, ItemSelectable, ItemSearchable, ItemExpandable, ItemNumbered, ItemGroupable {
    /**
     * Holds PreparedAnswer entries in insertion order and may contain duplicates; getReplyArray
     * collapses them by key.
     */
    private final Vector items = new Vector();

    public ItemTree(
          int index,
          boolean multiScreen,
          AppEnvironment environment,
          EventOptions eventOptions,
          AnswerOptions answerOptions,
          Question question,
          DataAccessManager dataAccessManager,
          EventBus eventBus
    ) {
        super(index, multiScreen, environment, eventOptions, answerOptions, question, dataAccessManager, eventBus);
    }

    @Override
    public void setChangedFlag(boolean changed) {
    }

    @Override
    public void setAnswerNames(String[] names) {
    }

    /**
     * Assigns the chunks to answers by position and stops at the shorter of the two. With 3
     * answers and 5 chunks, only the first 3 chunks are used. Each renamed answer is also appended
     * to items, so calling this twice adds repeats.
     */
    private void applyNames(String names) {
        PreparedAnswer[] answers = this.answerLookup.getAllEntries();
        int answerCount = answers.length;
        String[] chunks = StringUtil.splitIntoChunks(names);
        int chunkCount = chunks.length;
        int count = Math.min(answerCount, chunkCount);

        for (int index = 0; index < count; ++index) {
            answers[index].setAnswerText(chunks[index]);
            this.addItem(answers[index]);
        }

    }

    @Override
    public PreparedReply[] getReplyArray() {
        // Keyed by reply key, so a list entry and a changed or touched lookup answer with the same
        // key end up as one reply, and the lookup answer wins because it is put later.
        Hashtable replies = new Hashtable();
        int size = this.items.size();

        int index;
        PreparedReply reply;
        for (index = 0; index < size; ++index) {
            reply = (PreparedReply) this.items.elementAt(index);
            replies.put(reply.getKey(), reply);
        }

        Enumeration answers = this.answerLookup.enumerateEntries();

        while (answers.hasMoreElements()) {
            PreparedAnswer answer = (PreparedAnswer) answers.nextElement();
            if (answer.isChanged() || answer.isTouched()) {
                replies.put(answer.getKey(), answer);
            }
        }

        PreparedAnswer current = this.getCurrentAnswer();
        // One extra slot is reserved only when the current answer is not already among the values.
        // If replies is empty, no slot is made and the result is an empty array, even when a
        // current answer exists.
        int extra = current != null && !replies.isEmpty() && !replies.contains(current) ? 1 : 0;
        PreparedReply[] result = new PreparedReply[replies.size() + extra];
        index = 0;

        // the current answer goes first, the remaining replies follow without it
        for (Enumeration elements = DataUtils.copyEnumeration(replies.elements()); elements.hasMoreElements(); ) {
            // The current answer is written only on the first pass. Later, any value equal to it
            // is skipped, so it appears once. The order of the remaining replies follows Hashtable
            // enumeration and is not fixed.
            if (index == 0 && current != null) {
                result[index] = current;
                ++index;
            }

            reply = (PreparedReply) elements.nextElement();
            if (current == null || !current.equals(reply)) {
                result[index] = reply;
                ++index;
            }
        }

        return result;
    }

    @Override
    public boolean isSelectionPending() {
        return true;
    }

    @Override
    public void onLayoutChanged(int layout) {
    }

    @Override
    public void prepareScreen() {
    }

    @Override
    public PreparedAnswer getCurrentAnswer() {
        // The first list entry, resolved again by key through answerLookup, defines the current
        // answer; with an empty list the fallback answer is used.
        if (this.items.size() > 0) {
            String key = ((PreparedReply) this.items.elementAt(0)).getKey();
            return this.answerLookup.findByKey(key);
        } else {
            return this.getFallbackAnswer();
        }
    }

    @Override
    public PreparedAnswer[][] getGroupAnswers(Enumeration answers) {
        return this.groupAnswersEnum(answers);
    }

    @Override
    public void applyReplyChange(PreparedReply reply) {
        this.processReply(reply);
        // The answer is appended only while tracking, and only if the lookup finds it by the
        // reply's key.
        if (this.stateTracker.isTracking()) {
            PreparedAnswer answer = this.answerLookup.findByKey(reply.getKey());
            if (answer != null) {
                this.items.add(answer);
            }
        }

    }

    @Override
    public void applyAnswerReply(PreparedAnswer answer, PreparedReply reply) {
        this.applyAnswerState(answer, reply);
    }

    @Override
    public void handleAnswerError(short code, String message) throws Exception {
        this.removeAnswer(code, message);
    }

    public boolean isAnswerVisible() {
        return true;
    }

    @Override
    public boolean isReplyLoaded(app.form4.AnswerRecord field, PreparedAnswer answer) {
        return true;
    }

    public void addItem(PreparedAnswer answer) {
        if (answer != null) {
            this.items.add(answer);
        }

    }

    public boolean isLoaded() {
        return true;
    }

    @Override
    public void resetState() {
        this.setAllFlags(true, true);
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isLimitReached() {
        // Returns false when the profile is invalid or verbose settings are off. Otherwise a limit
        // of 5 with 5 items counts as reached.
        if (!this.environment.getPlatform().getProfile().isValid()) {
            return false;
        } else {
            if (!this.settings.isVerbose()) {
                return false;
            }
            // a limit of zero counts as reached
            if (this.styleBuilder.getItemLimit() == 0L) {
                return true;
            } else {
                return this.getItemCount() >= this.styleBuilder.getItemLimit();
            }
        }
    }

    @Override
    protected void loadAnswerDefs(AnswerRecord[] records) {
        this.addAnswers(records);
    }

    @Override
    public AnswerRecord getDefaultAnswer() {
        PreparedReply reply = this.getCurrentAnswer();
        // Without a current answer, the question's first answer is used; an empty answer array
        // there makes index 0 throw.
        return reply != null ? this.question.findAnswer(reply.getAnswerId()) : this.question.getAnswers()[0];
    }

    @Override
    protected void updateAnswerState(PreparedAnswer answer, boolean state) {
    }

    @Override
    protected PreparedReply createAnswerReply(AnswerRecord record) {
        return this.createReply(record);
    }

    @Override
    protected void initializeAnswers() {
    }

    /**
     * Forwards to applyNames, so the items list grows by each answer it renames.
     */
    protected void setNames(String names) {
        this.applyNames(names);
    }

    @Override
    public void handleCommand(Object state) {
        // Cleared before super.handleCommand(), so earlier entries don't survive while anything
        // the values add is kept.
        this.items.clear();
        super.handleCommand(state);
    }

    @Override
    public Object getSelectedItem() {
        return this.getReplyOrValue();
    }
}
