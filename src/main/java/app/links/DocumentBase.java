package app.links;

import app.manager.ManagerFactory;

import app.util.StringUtil;

import app.synevel.Question;

import app.data.DataAccessManager;

import app.bus.EventBus;

import app.events3.EventOptions;

import app.reply.AnswerOptions;

import app.synevel.AnswerRecord;

import app.reply.PreparedReply;

import app.reply.PreparedAnswer;

import app.error.ProtocolException;

import app.form3.FormAttributes;

import app.entry.EntryContext;

import path.PathResolver;

import transfer.TransferRequest;

import field.BaseEntry;

import java.util.Enumeration;

/**
 * Abstract base for document-link entries; most overrides pass straight to base-class helpers, and
 * several flags are fixed constants.
 */
public abstract class DocumentBase extends BaseEntry {

    public DocumentBase(int x, boolean b, ManagerFactory managerFactory, EventOptions eventOptions, AnswerOptions answerOptions, Question question, DataAccessManager dataAccessManager, EventBus eventBus) {
        super(x, b, managerFactory, eventOptions, answerOptions, question, dataAccessManager, eventBus);
    }

    /**
     * Returns the first answer's text unchanged unless it is type 41 and not blank; then returns
     * the resolved path, or null if resolving throws.
     */
    public String resolveLink() {
        String link = this.getAnswerText(0);
        if (this.isTypeFortyOne() && !StringUtil.isBlank(link)) {
            try {
                String root = locales.getSettings().getStorage().getRootDirectory();
                String path = locales.getSettings().getDocuments().getDirectory();
                // strip file URL prefixes before resolving against the root directory
                String resolved = StringUtil.replaceAllOccurrences(link, "file://", "");
                resolved = StringUtil.replaceAllOccurrences(resolved, "file:/", "");
                resolved = StringUtil.replaceAllOccurrences(resolved, "file:", "");
                resolved = PathResolver.normalizeSeparators(resolved, root);
                // Prepend the root only when missing, so a path already under the root is not
                // doubled.
                if (!resolved.startsWith(root)) {
                    resolved = root + resolved;
                }
                return PathResolver.resolvePath(resolved, path, locales.getEnvironment().getOptions(), root);
            } catch (Exception ex) {
                // map the protocol mode to an error code
                short s = -1;
                switch (protocolMode) {
                    case 30:
                        s = 294;
                        break;
                    case 31:
                        s = 295;
                        break;
                }
                if (s != -1) {
                    ProtocolException protocolException = new ProtocolException(s, "Error on parsing the provided external document link (" + link + ") Question: " + this.questionId, (byte) 2);
                    notifier.report(protocolException);
                }
            }
            // Reached only after a failure, so null is returned even when nothing was reported.
            return null;
        }
        return link;
    }

    @Override
    public boolean accepts(EntryContext entryContext, PreparedAnswer preparedAnswer) {
        return false;
    }

    @Override
    public PreparedAnswer[][] buildRows(Enumeration enumeration) {
        return this.groupAnswersEnum(enumeration);
    }

    @Override
    public void clearCache() {
        //nothing to do here
    }

    @Override
    protected void setLinks(AnswerRecord[] options) {
        this.addAnswers(options);
    }

    @Override
    public void addItem(PreparedReply item) {
        this.processReply(item);
    }

    @Override
    public void refresh() {
        this.setAllFlags(true, true);
    }

    public String getDestination() {
        // Prefer the attribute value for the first answer; fall back to the answer text when that
        // value is blank.
        String value = FormAttributes.lookupValueBeforeMark(0, answerLookup.getSecondaryAt(0), this.attributes);
        if (!StringUtil.isBlank(value)) return value;
        else return this.getAnswerText(0);
    }

    @Override
    public Object getNodeValue() {
        return this.readNodeValue();
    }

    @Override
    public PreparedAnswer getNodeItem() {
        return this.readNodeItem();
    }

    @Override
    public void insertItem(PreparedAnswer preparedAnswer, PreparedReply item) {
        this.applyAnswerState(preparedAnswer, item);
    }

    @Override
    public boolean isEnabled4() {
        return true;
    }

    @Override
    protected void reset() {
        //nothing to do here
    }

    @Override
    public boolean isModified2() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * These type checks look only at the first answer.
     */
    public boolean isTypeFortyOne()
    {
        return getAnswerType(0) == 41;
    }

    public boolean isTypeForty()
    {
        return getAnswerType(0) == 40;
    }

    public boolean isTypeFortyTwo()
    {
        return getAnswerType(0) == 42;
    }

    @Override
    protected PreparedReply createItem(AnswerRecord answerRecord) {
        return this.createReply(answerRecord);
    }

    @Override
    public boolean isVisible4() {
        return false;
    }

    @Override
    public boolean isSelected2() {
        return false;
    }

    @Override
    public void sendMessage(short e, String entityName) throws Exception {
        this.postMessage(e, entityName);
    }

    @Override
    public PreparedReply[] getLinks() {
        return this.collectLinks();
    }

    public TransferRequest getProxySettings() {
        return transferManager.getProxySettings();
    }

    public boolean hasChildren() {
        return getChildCount() > 0;
    }
}
