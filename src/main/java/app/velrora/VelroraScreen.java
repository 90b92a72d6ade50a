/*
 * Builds a question screen whose answers each define a trigger and a replacement target.
 * getGroupAnswers takes the parent's three answer groups, checks each answer of the middle group,
 * turns the ones that pass into VelroraTrigger objects, and returns the groups with only those
 * answers in the middle. File links in trigger values and image or video targets are rewritten
 * through resolveDocumentLink before their existence is tested through the platform's FileSpi.
 * Each rejection is sent to the environment's error log as a ProtocolException with code 278
 * instead of being thrown, and getTrailer shows a dedicated text when nothing was accepted.
 */
package app.velrora;

import app.bus.EventBus;
import app.data.DataAccessManager;
import app.error.ProtocolException;
import app.events3.EventOptions;
import app.form4.FormViewOptions;
import app.manager.ManagerFactory;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import path.PathResolver;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;
import app.util.StringUtil;
import app.validation.AnswerValidator;
import field.AnswerGroupModel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import storage2.FileSpi;

/**
 * Screen that keeps at most five answers, each turned into a VelroraTrigger. It rejects duplicate
 * triggers, duplicate ids, missing files and answers whose trigger mode differs from the first
 * accepted one.
 */
public class VelroraScreen extends AnswerGroupModel implements FormViewOptions
{
    /**
     * The VelroraTrigger of each accepted answer, in acceptance order; emptied at the start of
     * every getGroupAnswers call.
     */
    private Vector triggers = new Vector();

    /**
     * Null until an answer is accepted, then 0 or 1 as computed in getGroupAnswers. Unlike
     * triggers it is not reset per call, so a later call keeps the mode an earlier one chose.
     */
    private Byte triggerMode = null;

    /** Set by the last parse when it accepted no answer; the trailer then tells so. */
    private boolean noValidObjects;

    public VelroraScreen(int screenKind, boolean spaceExp, ManagerFactory mgrFactory, EventOptions opts, AnswerOptions replacements, Question question,
            DataAccessManager daManager, EventBus bus)
    {
        super(screenKind, spaceExp, mgrFactory, opts, replacements, question, daManager, bus);
    }


    /**
     * Returns srcLink unchanged unless it contains one of the synevel manager's keys. Only the
     * first matching key is used.
     */
    private String resolveDocumentLink(String srcLink) throws Exception
    {
        String outputLink = srcLink;

        // The loop stops at the first key found anywhere in srcLink, so the table's enumeration
        // order decides which key wins when several match.
        Enumeration moduleItr = styleBuilder.getBaseDirectory().keys();

        while (moduleItr.hasMoreElements())
        {
            if (srcLink.contains((String) moduleItr.nextElement()))
            {
                // We need to resolve its relative path
                String basePath = environment.getPlatform().getFileSpi().getSeparator();
                String rootPath = environment.getPlatform().getNetworkInfo().getPath();

                String normFileLinkPath = StringUtil.replaceAllOccurrences(srcLink, "file://", "");
                normFileLinkPath = StringUtil.replaceAllOccurrences(normFileLinkPath, "file:/", "");
                normFileLinkPath = StringUtil.replaceAllOccurrences(normFileLinkPath, "file:", "");
                normFileLinkPath = PathResolver.normalizeSeparators(normFileLinkPath, basePath);
                if (!normFileLinkPath.startsWith(basePath))
                {
                    normFileLinkPath = basePath + normFileLinkPath;
                }

                outputLink = PathResolver.resolvePath(normFileLinkPath, rootPath, styleBuilder.getBaseDirectory(), basePath);

                break;
            }
        }
        return outputLink;
    }

    /**
     * Each answer passes, in order, validation, link resolution, duplicate trigger and id checks,
     * file existence checks and the mode check; the maps are filled only after every check passes,
     * so a rejected answer never blocks a later one. Example: file trigger A, then a value with
     * ':' B, then file trigger C gives A accepted in mode 1, B rejected for its mode, and C
     * accepted if its trigger and id are new.
     */
    @Override
    public PreparedAnswer[][] getGroupAnswers(Enumeration answers)
    {
        triggers.clear();

        Hashtable triggerMap = new Hashtable();
        Hashtable idMap = new Hashtable();

        // Only the group at index 1 is filtered; indexes 0 and 2 are returned unchanged.
        PreparedAnswer[][] replyGroups = groupAnswersEnum(answers);
        PreparedAnswer[] answerArray = replyGroups[1];
        int n = answerArray.length;
        Vector acceptedAnswers = new Vector();


        for (int i = 0; i < n; i++)
        {
            // Checked before taking the next answer, so the limit warning appears only when a
            // sixth candidate exists, and the loop ends there.
            if (acceptedAnswers.size() == 5)
            {
                ProtocolException warn = new ProtocolException((short) 278,
                        "The VelroraScreen currently supports a maximum of 5 VelroraObjects per question.",
                        (byte) 2);
                environment.getErrorLog().handleException(warn);
                break;
            }
            PreparedAnswer answer = answerArray[i];

            byte type = answer.getExtFlags();
            // Placeholders in answer and reply text are replaced from replacementMap before
            // validation, so the checks see the final text.
            String val = StringUtil.replaceWithMap(replacementMap, answer.getAnswerText());

            String replacement = StringUtil.replaceWithMap(replacementMap, answer.getReplyText());


            String error = AnswerValidator.validateAnswerDefinition(isKnownKey, type, val, replacement, null, false, false, true);
            if (error != null)
            {
                ProtocolException warn = new ProtocolException((short) 278,
                        "The answer with answerId=" + answer.getAnswerId() + ", clientKey=" + answer.getClientKey()
                        + " does not define a valid VelroraObject error=" + error,
                        (byte) 2);
                environment.getErrorLog().handleException(warn);
                continue;
            }

            // A ':' marks the value as a non-file trigger; only values without it are treated as
            // file links and checked on disk.
            boolean isID = val.contains(":");

            if (!isID)
            {
                try
                {
                    val = resolveDocumentLink(val);
                }
                catch (Exception e)
                {
                    // If resolution fails the warning is logged and val keeps its unresolved text,
                    // so the answer can still pass when that path exists.
                    ProtocolException warn = new ProtocolException((short) 278,
                            "Error on parsing the provided replacement document link (" + val + ") Question: " + question.getQuestionNumber(),
                            (byte) 2);

                    environment.getErrorLog().handleException(warn);
                }
            }

            // The reply text is split on '¤' into target, scale and id, e.g. "m.mp4¤1.5¤3" gives
            // target m.mp4, scale 1.5 and id 3.
            String[] parts = StringUtil.splitString(replacement, "\u00a4");

            String targetMediaFile = parts[0];

            // These are the same type values VelroraTrigger reports as image and video. Only those
            // targets are file links. Other targets stay as raw text.
            if (type == 55 || type == 57)
            {
                try
                {
                    targetMediaFile = resolveDocumentLink(parts[0]);
                }
                catch (Exception e)
                {

                    ProtocolException warn = new ProtocolException((short) 278,
                            "Error on parsing the provided replacement document link (" + parts[0] + ")",
                            (byte) 2);

                    environment.getErrorLog().handleException(warn);
                }
            }
            String id = parts[2];

            // Duplicates are checked against the resolved val, so two links resolving to the same
            // path count as one trigger.
            if (triggerMap.containsKey(val))
            {

                ProtocolException warn = new ProtocolException((short) 278,
                        "There is already an answer with triggerValue=" + val + ". The answer (answerId= " + answer.getAnswerId()
                        + ", clientKey=" + answer.getClientKey() + ") is filtered out.", (byte) 2);
                environment.getErrorLog().handleException(warn);
                continue;
            }
            else if (idMap.containsKey(id))
            {
                ProtocolException warn = new ProtocolException((short) 278,
                        "There is already an answer with replacement id=" + id + ". The answer (answerId= " + answer.getAnswerId()
                        + ", clientKey=" + answer.getClientKey() + ") is filtered out.", (byte) 2);
                environment.getErrorLog().handleException(warn);
                continue;
            }

            String scaleStr = parts[1];
            double scale = Double.valueOf(scaleStr).doubleValue();

            // A scale or id that Double.valueOf or Integer.valueOf cannot parse ends the call with
            // a NumberFormatException.
            VelroraTrigger trigger = new VelroraTrigger(type, val, targetMediaFile, scale, Integer.valueOf(id).intValue());


            FileSpi storeSpi = environment.getPlatform().getFileSpi();

            if (!isID)
            {

                String triggerFile = trigger.getTriggerValue();


                // Starts false so an exception from fileExists counts as a missing file; that
                // exception becomes the warning's cause.
                boolean triggerExists = false;

                Exception fileErr = null;
                try
                {
                    triggerExists = storeSpi.fileExists(triggerFile);
                }
                catch (Exception e)
                {
                    fileErr = e;
                }

                if (!triggerExists)
                {
                    ProtocolException warn = new ProtocolException((short) 278,
                            "The trigger image file (" + triggerFile + ") for the answer with answerId=" + answer.getAnswerId()
                            + ", clientKey=" + answer.getClientKey() + " does not exist, answer is filtered out.",
                            fileErr, (byte) 2);
                    environment.getErrorLog().handleException(warn);
                    continue;
                }
            }

            // Text targets are not checked on disk; only image and video targets are treated as
            // files.
            if (trigger.isVideo() || trigger.isImage())
            {

                String attachment = trigger.getTarget();

                boolean attachmentExists = false;

                Exception attErr = null;
                try
                {
                    attachmentExists = storeSpi.fileExists(attachment);
                }
                catch (Exception e)
                {
                    attErr = e;
                }

                if (!attachmentExists)
                {
                    ProtocolException warn = new ProtocolException((short) 278,
                            "The replacement media file (" + attachment + ") for the answer with answerId=" + answer.getAnswerId()
                            + ", clientKey=" + answer.getClientKey() + " does not exist, answer is filtered out.",
                            attErr, (byte) 2);
                    environment.getErrorLog().handleException(warn);
                    continue;
                }
            }


            // Mode 0 for triggers given as values containing ':', mode 1 for file triggers
            byte triggMode = (byte) (isID ? 0 : 1);

            // The mode test runs after the file checks, so an answer that fails them cannot set
            // the mode; the first answer this screen ever accepts sets it.
            if (triggerMode == null)
            {
                triggerMode = new Byte(triggMode);
            }
            else if (triggMode != triggerMode.byteValue())
            {
                String modeStr = (triggerMode.byteValue() == 0) ? "LOCATION_TRIGGER" : "IMAGE_TRIGGER";
                ProtocolException warn = new ProtocolException((short) 278,
                        "The first answer defined the VelroraScreen to be used in mode " + modeStr + ". The answer with answerId="
                        + answer.getAnswerId() + ", clientKey=" + answer.getClientKey()
                        + " is not of this type and is filtered out.",
                        (byte) 2);
                environment.getErrorLog().handleException(warn);
                continue;
            }

            triggers.add(trigger);
            acceptedAnswers.add(answer);
            triggerMap.put(val, val);
            idMap.put(id, id);
        }

        // Kept for getTrailer, which uses its dedicated text only while this is set and the model
        // holds no answers.
        noValidObjects = acceptedAnswers.size() == 0;
        if (acceptedAnswers.size() == 0)
        {
            ProtocolException err = new ProtocolException((short) 278,
                    "VelroraScreen cannot be executed. At least one valid VelroraObject is required.",
                    (byte) 2);
            environment.getErrorLog().handleException(err);
        }
        // Accepted answers keep their original relative order.
        answerArray = PreparedAnswer.toAnswerArray(acceptedAnswers);

        return new PreparedAnswer[][]
        {
            replyGroups[0], answerArray, replyGroups[2]
        };
    }

    @Override
    public PreparedReply[] getReplyArray()
    {
        // Returns a new empty array on each call.
        return new PreparedReply[0];
    }

    public boolean isClearable()
    {
        return false;
    }

    public boolean isReadOnly()
    {
        return false;
    }

    public boolean supportsTriggers()
    {
        return true;
    }

    public boolean isTimed()
    {
        return false;
    }

    public boolean isRepeating()
    {
        return false;
    }

    @Override
    public void applyReplyChange(PreparedReply handler)
    {
        processReply(handler);
    }

    @Override
    public void resetState()
    {
        setAllFlags(true, true);
    }

    @Override
    public PreparedAnswer getCurrentAnswer()
    {
        return super.getCurrentAnswer();
    }

    @Override
    public void applyAnswerReply(PreparedAnswer answer, PreparedReply handler)
    {
        applyAnswerState(answer, handler);
    }
    
    public void clearState()
    {
        // Nothing needs to be performed
    }

    @Override
    public void handleAnswerError(short answerId, String clientKey) throws Exception
    {
        // Removes the failing answer through removeAnswer; any exception it throws propagates to
        // the caller.
        removeAnswer(answerId, clientKey);
    }

    @Override
    protected void loadAnswerDefs(AnswerRecord[] items)
    {
        addAnswers(items);
    }
    
    protected void onReset()
    {
        // Nothing needs to be performed
    }
    
    @Override
    protected PreparedReply createAnswerReply(AnswerRecord record)
    {
        return new PreparedReply(record.getAnswerId(), record.getClientKey(), record.getPredefinedValue(), null);
    }
    
    public boolean isOptional2()
    {
        return false;
    }

    @Override
    public String getTrailer()
    {
        // Uses the resource text only when the model holds no answers and the last getGroupAnswers
        // accepted none; otherwise the parent's trailer applies.
        if (getAnswerCount()==0 && noValidObjects)
        {
             return environment.getResourceProvider().strip("screen-velrora-no-valid-objects");
        }
        return super.getTrailer();
    }
}
