/*
 * Shows validation messages for a synevel one at a time and supplies the form with their text,
 * styling and buttons. advance returns the valid state when the list is null or empty; otherwise
 * it makes the first entry current and stays on this state. Warnings (type 0) can be dismissed one
 * by one with inputs 230 or 240, each creating a new state over the same shrinking list. Errors
 * and input 241 lead to the invalid state, and 242 leads to the secondary next state.
 */
package app.controller;

import app.events2.ChangeTracker;
import app.events3.ControllerEvent;
import app.events3.Step2;
import app.events3.StatusLevel;
import app.form4.FormContext;
import app.layout.Slice;
import app.license.Archive;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.ValueSource;
import app.synevel.Validation;
import app.reply.SynevelState;
import app.text2.TextCodec;
import app.form3.PositionFactory;
import app.util.StringUtil;
import event.EventInfo;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Displays validation messages.
 */

public class SynevelValidationState extends SynevelBaseState implements FormContext {
    /**
     * Reached when there is nothing to show.
     */
    private final Step2 validState;
    /**
     * Receives the constructor's invalidState; returned on 241 and when a non-warning is
     * dismissed.
     */
    private final Step2 nextState;
    private final Object payload;
    private final int delay;
    /**
     * Shared with follow-up states; dismissing a warning removes it from this same vector.
     */
    private final Vector validations;
    /**
     * Set in advance; getters that read it need advance to have run first.
     */
    private Validation currentValidation;
    private TextCodec resources;

    /**
     * Type 0 maps to 3 and type 1 to 4; any other type yields -1.
     */
    private byte validationSeverity()
    {
        switch(getMaxItems()) {
            case(0): {
                return 3;
            }
            case(1): {
                return 4;
            }
            default: {
                return -1;
            }
        }
    }

    public Canvas2 getStyle()
    {
        return this.customization.getSettings();
    }

    /**
     * No status update is issued when status display is off or the ringer is not in normal mode.
     */
    public StatusLevel getPendingUpdate()
    {
        Archive al = this.context.getPlatform().getRingerState();
        if(!this.context.getOptionStore().isShowStatus() || !al.isRingerNormal()) {
            return null; // No action needed
        }
        return new StatusLevel(validationSeverity());
    }

    /**
     * Title and hint follow the same upper-case setting.
     */
    public String getLabel() {
        return StringUtil.toStringOptionalUpper(this.settings.getTitleText(), this.settings.isTitleUpperCase());
    }

    /**
     * Only warnings get an automatic level; delay is in seconds, so a delay of 5 yields 5000.
     */
    public Integer[] getLevels() {
        if(this.delay > 0 && currentValidation.getType() == 0) {
            return new Integer[] { new Integer(this.delay*1000) };
        }
        return null;
    }

    public Provider getProvider()
    {
        return this.getFont();
    }

    public String getHint()
    {
            return StringUtil.toStringOptionalUpper(this.settings.getHintText(), this.settings.isTitleUpperCase());
    }

    public Color2 getColor()
    {
        return PositionFactory.createBoundsFromOptions(false, null, null, null, this.settings, this.customization, this.context.getPlatform().getProfile());
    }

    /**
     * Visible only when the back command is enabled and the ringer is not silent.
     */
    public boolean isVisible() {
        Archive al = this.context.getPlatform().getRingerState();
        return (this.settings.commandBack() && !al.isRingerSilent());
    }

    public Boolean getSkippable()
    {
        return Boolean.TRUE;
    }


    /**
     * Stores invalidState as nextState; fieldData is what getValue returns.
     */
    public SynevelValidationState(SynevelState state, Vector sv, Step2 invalidState, Step2 validState, int delay, Object fieldData) {
        super(state);
        this.validations = sv;
        this.nextState = invalidState;
        this.validState = validState;
        this.delay = delay;
        this.payload = fieldData;
    }

    /**
     * resources is set here, and getTitle relies on it.
     */
    public Step2 advance() {
        if(this.validations == null || this.validations.size() <= 0) {
            return this.validState;
        }
        this.resources = this.context.getResourceProvider();
        this.currentValidation = (Validation)this.validations.elementAt(0);
        return this;
    }

    public Object getValue() {
        return this.payload;
    }

    public Object getItem(int n) {
        return this.settings.getItem(n);
    }

    /**
     * Unlike the other synevel states, this one does not request a reset.
     */
    public boolean needsReset() {
        return false;
    }

    public int getMaxItems() {
        return currentValidation.getType();
    }

    /**
     * Each attribute key is replaced everywhere in the text by its value, with a null value
     * becoming an empty string; without attributes the text is returned as given.
     */
    public String expandMessage(String sb) {
        Hashtable ms = currentValidation.getAttributes();
        if(ms != null) {
            for(Enumeration e = ms.keys(); e.hasMoreElements();) {
                String k_al = e.nextElement().toString();
                sb = StringUtil.replaceAllOccurrences(sb, k_al, StringUtil.nullToEmpty(ms.get(k_al)));
            }
        }
        return sb;
    }

    public boolean isFinished() {
        return false;
    }

    public Color2 getForeground()
    {
        return PositionFactory.createBoundsFromDefaults(null, null, null, this.settings, this.customization, this.context.getPlatform().getProfile());
    }

    public Color2 getBackground()
    {
        return PositionFactory.createBoundsFromDefaultsAlt(null, null, null, this.settings, this.customization, this.context.getPlatform().getProfile());
    }

    public Metrics getMetrics()
    {
        return getStyle();
    }


    public String toString() {
        return "ControllerStateSynevelValidation=[" +
            "_managerFactory=" + this.context + "; " +
            "_currentValidation=" + this.currentValidation +
            "]";
    }

    /**
     * Inputs 230 and 240 dismiss a warning and show the remaining ones; for any other type they
     * fall through to 241. Unknown inputs keep this state.
     */
    public Step2 handleUnknown(int ic, ControllerEvent interaction) {
        switch(ic) {
            case 230:
            case 240:
            {
                // Show the next pending validation
                if(currentValidation.getType() == 0) {
                    validations.removeElement(currentValidation);
                    // The new state gets the same list minus the dismissed warning, so an empty
                    // list ends in the valid state on its advance.
                    return new SynevelValidationState(synevelState, validations, nextState, validState, delay, payload);
                }
            }
            case 241: {
                return this.nextState;
            }
            case 242: {
                return getSecondaryNextState();
            }

        }
        return this;
    }

    /**
     * Warnings and errors use localized prefixes; any other type re-initializes the config and
     * uses an empty prefix.
     */
    public String getTitle() {
        String prefix;
        switch(getMaxItems()) {
            case(0): {
                prefix = resources.strip("validation-warning");
                break;
            }
            case(1): {
                prefix = resources.strip("validation-error");
                break;
            }
            default: {
                this.context.getConfig().initialize();
                prefix = "";
            }
        }
        return StringUtil.toStringOptionalUpper(prefix, this.settings.isTitleUpperCase());
    }

    public double getScale()
    {
        // Percent to factor: 150 gives 1.5.
        return this.settings.getScalePercent()/100d;
    }

    public String getMessageText()
    {
        return expandMessage(currentValidation.getText());
    }

    public ValueSource getFont()
    {
        return this.customization.getUpdater();
    }

    public byte getMode()
    {
        return this.settings.getSelection();
    }

    public byte getFlags()
    {
        return 0;
    }

    /**
     * Shares the settings flag read by isScrollBarEnabled.
     */
    public boolean isEnabled2() {
        return isScrollBarEnabled();
    }

    public boolean isButtonTextUppercase() {
        return this.settings.isHighlighted();
    }

    public boolean isScrollBarEnabled() {
        return this.settings.isAnimated();
    }

    public Slice getOkButtonSlice() {
        return this.settings.getBorder();
    }

    public Slice getCancelButtonSlice() {
        return this.settings.getHeaderBorder();
    }

    public Color2 getTitleBrush() {
        return this.settings.getHighlightBrush();
    }

    public Color2 getBrush() {
        return this.settings.getFillBrush();
    }

    public Color2 getTextBrush() {
        return this.settings.getOutlineBrush();
    }

    public Color2 getListBrush() {
        return this.settings.getWayBrush();
    }

    public ChangeTracker getPendingAction()
    {
        return null;
    }

    public boolean isSelected()
    {
        return false;
    }

    public byte getAlign()
    {
        return 0;
    }

    public byte getDepth()
    {
        return 0;
    }

    public byte getKind()
    {
        return 0;
    }

    public boolean isLocked()
    {
        return false;
    }

    public Boolean getAcknowledged()
    {
        return Boolean.TRUE;
    }

    public int getResultCode() {
        return 21;
    }

    public void release() {
    }

    public EventInfo getPayload() {
        // The state itself serves as the event payload.
        return this;
    }


}
