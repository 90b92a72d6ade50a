/*
 * Adapts a question entry whose first answer names a document into the values that document and
 * video screens read: where the document is, how to reach it, and how to show it. The first
 * answer's type (40, 41 or 42) picks the case. resolveLink turns a local file link into a full
 * path, and the screen getters build on it, on getDestination, or on the options' proxy from
 * getProxySettings. The BaseEntry overrides mostly forward to base helpers, do nothing, or return
 * fixed values.
 */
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

import app.model2.Border;
import app.model2.Color2;
import app.model2.ValueSource;

import path.PathResolver;

import transfer.TransferRequest;

import field.BaseEntry;

import java.util.Enumeration;

/**
 * Abstract, so only subclasses are created; its overrides forward to BaseEntry helpers, do
 * nothing, or return fixed values.
 */
public abstract class DocumentBase extends BaseEntry implements app.quiz.model.QuizLocked {

    public DocumentBase(int x, boolean b, ManagerFactory managerFactory, EventOptions eventOptions, AnswerOptions answerOptions, Question question, DataAccessManager dataAccessManager, EventBus eventBus) {
        super(x, b, managerFactory, eventOptions, answerOptions, question, dataAccessManager, eventBus);
    }

    /**
     * Only a non-blank type-41 link is resolved. Any other type, or a blank link, is returned as
     * stored, even null, and a failure during resolution returns null.
     */
    public String resolveLink() {
        String link = this.getAnswerText(0);
        if (this.isTypeFortyOne() && !StringUtil.isBlank(link)) {
            try {
                // root is the file system's separator, path the documents' directory
                String root = environment.getPlatform().getFileSpi().getSeparator();
                String path = environment.getPlatform().getNetworkInfo().getPath();
                // strip file URL prefixes before resolving against the root directory
                String resolved = StringUtil.replaceAllOccurrences(link, "file://", "");
                resolved = StringUtil.replaceAllOccurrences(resolved, "file:/", "");
                resolved = StringUtil.replaceAllOccurrences(resolved, "file:", "");
                resolved = PathResolver.normalizeSeparators(resolved, root);
                // A relative result such as docs/a.pdf gets the separator prefixed, so with root /
                // it becomes /docs/a.pdf before it is resolved against the path and the options'
                // base directory.
                if (!resolved.startsWith(root)) {
                    resolved = root + resolved;
                }
                return PathResolver.resolvePath(resolved, path, styleBuilder.getBaseDirectory(), root);
            } catch (Exception ex) {
                // map the question type to an error code
                short errorCode = -1;
                // Only the values 30 and 31 of isKnownKey give a code (294 and 295). Any other
                // value leaves -1, so the failure is dropped without logging and null is still
                // returned.
                switch (isKnownKey) {
                    case 30:
                        errorCode = 294;
                        break;
                    case 31:
                        errorCode = 295;
                        break;
                }
                if (errorCode != -1) {
                    // The message carries the raw link and the question number. The exception goes
                    // to the error log rather than being thrown, so callers see only the null
                    // result.
                    ProtocolException protocolException = new ProtocolException(errorCode, "Error on parsing the provided external document link (" + link + ") Question: " + question.getQuestionNumber(), (byte) 2);
                    environment.getErrorLog().handleException(protocolException);
                }
            }
            return null;
        }
        return link;
    }

    @Override
    public boolean isReplyLoaded(app.form4.AnswerRecord entryContext, PreparedAnswer preparedAnswer) {
        // Always false, so this entry never reports a reply as loaded for any answer.
        return false;
    }

    @Override
    public PreparedAnswer[][] getGroupAnswers(Enumeration enumeration) {
        return this.groupAnswersEnum(enumeration);
    }

    @Override
    public void prepareScreen() {
        //nothing to do here
    }

    @Override
    protected void loadAnswerDefs(AnswerRecord[] options) {
        this.addAnswers(options);
    }

    @Override
    public void applyReplyChange(PreparedReply item) {
        this.processReply(item);
    }

    @Override
    public void resetState() {
        // Resets by setting both BaseEntry flags to true; nothing is removed here.
        this.setAllFlags(true, true);
    }

    public String getDestination() {
        // Part 0 of the first answer's secondary settings, looked up with replacementMap. A null
        // or blank part falls back to the first answer's text.
        String value = FormAttributes.lookupValueBeforeMark(0, answerLookup.getSecondaryAt(0), replacementMap);
        if (!StringUtil.isBlank(value)) return value;
        else return this.getAnswerText(0);
    }

    @Override
    public Object getSelectedItem() {
        return this.getReplyOrValue();
    }

    @Override
    public PreparedAnswer getCurrentAnswer() {
        return super.getCurrentAnswer();
    }

    @Override
    public void applyAnswerReply(PreparedAnswer preparedAnswer, PreparedReply item) {
        this.applyAnswerState(preparedAnswer, item);
    }

    public boolean isEnabled4() {
        return true;
    }

    @Override
    protected void initializeAnswers() {
        //nothing to do here
    }

    /** Whether the document is loaded and shown. */
    public boolean isActive() {
        return false;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isTypeFortyOne()
    {
        // Only the first answer's type decides the document kind; later answers are not consulted.
        return getAnswerTypeAt(0) == 41;
    }

    public boolean isTypeForty()
    {
        return getAnswerTypeAt(0) == 40;
    }

    public boolean isTypeFortyTwo()
    {
        return getAnswerTypeAt(0) == 42;
    }

    @Override
    protected PreparedReply createAnswerReply(AnswerRecord answerRecord) {
        return this.createReply(answerRecord);
    }

    public boolean isVisible4() {
        return false;
    }

    public boolean isSelected2() {
        return false;
    }

    @Override
    public void handleAnswerError(short e, String entityName) throws Exception {
        // The code and entity name go straight to removeAnswer, and any exception it throws
        // reaches the caller.
        this.removeAnswer(e, entityName);
    }

    @Override
    public PreparedReply[] getReplyArray() {
        return super.getReplyArray();
    }

    /** The options' proxy for downloads, or null without one. */
    public TransferRequest getProxySettings() {
        return styleBuilder.getProxyRequest();
    }

    public boolean hasChildren() {
        // True once at least one answer exists, whatever its type.
        return getAnswerCount() > 0;
    }

    // The document screen (PdfScreenView): the document the first answer names, a remote one
    // (type 40), a local file (41) or one the app holds (42), and the answer's settings.

    public String getDocumentReference() {
        return resolveLink();
    }

    public boolean isRemoteDocument() {
        return isTypeForty();
    }

    public boolean isLocalDocument() {
        return isTypeFortyOne();
    }

    public boolean isInternalDocument() {
        return isTypeFortyTwo();
    }

    public String getLinkText() {
        return getDestination();
    }

    public Color2 getLinkColor() {
        // The first answer's label colour, which may be null, as getCustomizationColors allows
        // for.
        return getLabelColor(0);
    }

    public Color2 getMessageColor() {
        return getForeground();
    }

    public ValueSource getIcons() {
        return getFont();
    }

    /** Part n of the answer's settings; a missing, "Y" or "N" part is a flag. */
    public Object getAttribute(int n) {
        String part = FormAttributes.lookupValueBeforeMark(n, answerLookup.getSecondaryAt(0), replacementMap);
        // A missing part counts as false. For example, Y or y gives TRUE, N or a null part gives
        // FALSE, and 12 stays the string 12.
        if (part == null || "Y".equalsIgnoreCase(part) || "N".equalsIgnoreCase(part)) {
            return Boolean.valueOf("Y".equalsIgnoreCase(part));
        }
        return part;
    }

    /** The search bar is shown when the answer's yes/no setting says so. */
    public boolean isSearchBarEnabled() {
        return FormAttributes.lookupYesNoFlag(answerLookup.getSecondaryAt(0), replacementMap);
    }

    public boolean isSearchAutoFocus() {
        // Short-circuits, so isAutoFocus is asked only when the search bar is on.
        return isSearchBarEnabled() && isAutoFocus();
    }

    /** The document's password, or null: none by default. */
    public String getPassword() {
        return null;
    }

    public boolean isTrusted() {
        // Only held (type 42) documents count.
        return isInternalDocument();
    }

    public String getRealm() {
        // Each proxy getter fetches the settings again and treats a null proxy as no value: null
        // or false.
        TransferRequest proxy = getProxySettings();
        return proxy != null ? proxy.getHost() : null;
    }

    // The proxy the document is downloaded through (the options').

    public String getProxyHost() {
        TransferRequest proxy = getProxySettings();
        return proxy != null ? proxy.getHost() : null;
    }

    public String getProxyUser() {
        TransferRequest proxy = getProxySettings();
        return proxy != null ? proxy.getPath() : null;
    }

    public boolean isProxyEnabled() {
        TransferRequest proxy = getProxySettings();
        return proxy != null && proxy.isValid();
    }

    public boolean isAuthRequired() {
        // A null or blank result from getProxyUser gives false.
        return !StringUtil.isBlank(getProxyUser());
    }

    public boolean isStrict() {
        TransferRequest proxy = getProxySettings();
        // True only for a proxy that exists and does not follow redirects; with no proxy it is
        // false.
        return proxy != null && !proxy.isFollowRedirects();
    }

    public boolean isSecure() {
        return isAuthRequired();
    }

    public boolean isPersistent() {
        TransferRequest proxy = getProxySettings();
        // True only for a proxy that exists and keeps connections alive.
        return proxy != null && proxy.isKeepAlive();
    }

    public Color2 getColorValue() {
        return getMessageColor();
    }

    // The video/document screen (VideoDocumentView, type 31): the same document answer. A remote
    // document (type 40) is a web link that is downloaded first, unless its address is no http(s)
    // one (a stream, played directly); a local (41) or held (42) one is a file.

    public String getDocumentUrl() {
        return getDocumentReference();
    }

    public String getDisplayUrl() {
        return getLinkText();
    }

    public boolean hasDocument() {
        // For a local link a resolution failure yields null, so a broken file link counts as no
        // document.
        return !StringUtil.isBlank(getDocumentUrl());
    }

    public boolean isVideoStream() {
        String url = getDocumentUrl();
        return isRemoteDocument() && url != null && !url.toLowerCase().startsWith("http");
    }

    public boolean isWebLink() {
        // A remote link that is null also lands here, because isVideoStream is false for a null
        // URL.
        return isRemoteDocument() && !isVideoStream();
    }

    public boolean isExternalDocument() {
        return isInternalDocument();
    }

    public Color2 getLinkLayout() {
        return getLinkColor();
    }

    /** The player's colours: the link colour, when the answer sets one. */
    public Object getCustomizationColors() {
        Color2 color = getLinkColor();
        // Packs the colour's int value into an Integer; with no link colour the player gets null.
        return color != null ? Integer.valueOf(color.getColor()) : null;
    }

    public boolean isLockedNow() {
        return isReadOnly();
    }
}
