/*
 * Static checks over answer definitions that are keyed by a byte answer type and a byte constraint
 * id. validateAnswerDefinition sends format checks for types 5, 9, 16, 36 and 37 to
 * AnswerFormatValidator. It checks trigger and replacement values for type 35 inline, and it
 * returns the first error message or null. isCompatibleConstraint decides whether a constraint id
 * is accepted, given the type and the original id. isSkipped reads a marker from a
 * separator-joined item value, and the two format helpers build bracketed diagnostic suffixes. No
 * state is kept.
 */
package app.validation;

import validation.AnswerFormatValidator;
import app.util.StringUtil;

/**
 * 
 * This class validates answers for different types/constraints combinations as well as for different options
 *
 */
public class AnswerValidator {

	/**
	 * Builds a suffix that begins with a space; for example, constraint 19 with value v gives "
	 * [constraint=19, answerItemValue=v]".
	 */
	public static String formatItemConstraint(byte constraint, String answerItemValue) {
		return " [constraint="+constraint + ", answerItemValue="+answerItemValue+"]";    	
	}
	
    public static String formatTextConstraint(byte constraint, String answerText, String answerValue) {
    	return " [constraint="+constraint + ", answerText="+answerText+", answerValue="+answerValue+"]";    	
    }    

    /**
     * Checks if the AnswerItem is skipped
     * @param answerItemValue
     * @return boolean true if it has fewer than four segments or its fourth segment is X or y
     */
    public static boolean isSkipped(String answerItemValue) {
    	// Only the segment count and the fourth segment decide the result.
    	String[] segments = StringUtil.splitString(answerItemValue, "\u00a4");
    	// When the split result is null, control falls through to false, so the value counts as
    	// not skipped.
    	if (segments != null) {
	    	if(segments.length < 4)
	    		return true;
	    	
	    	// The comparison ignores case, so x and Y also count.
	    	if(segments[3].equalsIgnoreCase("X") || segments[3].equalsIgnoreCase("y")) {
	    		return true;
	    	}
    	}

    	return false;
    }
    
	/**
	 * Validates the consistency of the answer definition combinations.
	 * @return Message error if present, null if no error found
	 */
	static public String validateAnswerDefinition(byte answerType, byte constraint, String answerText, String answerValue, String[] answerOptions, boolean useRawInput, boolean isImage, boolean strictConstraints) {
		// Stays null unless a branch records an error, so unhandled type and constraint pairs
		// pass.
		String compatibilityError = null;
		switch(answerType) {
		// Of the constraints handled here, only 22 passes answerOptions on; the others pass null.
		case 5:
			switch(constraint) {
			case 17:
				compatibilityError = AnswerFormatValidator.validateTagValue(constraint, answerText, answerValue, null, useRawInput, isImage, strictConstraints);
				break;
			case 18:
			case 20:
			case 21:
				compatibilityError = AnswerFormatValidator.validateRangeStepper(constraint, answerText, answerValue, null, useRawInput, isImage, strictConstraints);
				break;
			case 19:
				compatibilityError = AnswerFormatValidator.validateSimpleRange(constraint, answerText, answerValue, null, useRawInput, isImage, strictConstraints);
				break;
			case 22:
				compatibilityError = AnswerFormatValidator.validateValueTags(constraint, answerText, answerValue, answerOptions, useRawInput, isImage, strictConstraints);
				break;
			case 23:
			case 24:
				compatibilityError = AnswerFormatValidator.validateTextInput(constraint, answerText, answerValue, null, useRawInput, isImage, strictConstraints);
				break;
			default:
				break;
			}
			break;
		// Only constraints 19, 20 and 21 are checked here; any other constraint passes.
		case 9:
		case 16:
		case 36:
		case 37:
			switch(constraint) {
			case 19:
				compatibilityError = AnswerFormatValidator.validateSimpleRange(constraint, answerText, answerValue, null, useRawInput, isImage, strictConstraints);
				break;
			case 20:
			case 21:
				compatibilityError = AnswerFormatValidator.validateRangeStepper(constraint, answerText, answerValue, null, useRawInput, isImage, strictConstraints);
				break;
			default:
				break;
			}
			break;
		// Type 35 is the only type that rejects an unknown constraint, and it returns at once.
		case 35:
			switch(constraint) {
				case 55:
				case 56:
				case 57:
					// Raw-input or image answers skip both checks and pass.
					if(!useRawInput && !isImage) {
						String message = "TriggerValue in the answerText must define an image trigger (valid local file link) or a location trigger value in format [latitude:longitude].";
						boolean valid = !StringUtil.isBlank(answerText);
						// Non-blank text without a colon passes as it is; text with a colon must
						// be a location.
						if(valid && answerText.contains(":")) {
							//if location then values must be "x:y" format
							String[] values = StringUtil.splitString(answerText, ":");
							// Colon text needs exactly two numeric parts, e.g. 12.5:-3.
							if(values != null && values.length == 2) {
								try {
									//just parse latitude and longitude here
									Double.parseDouble(values[0]);
									Double.parseDouble(values[1]);
								}
								catch(NumberFormatException e) {
									valid = false;
								}
							}
							else
								valid = false;
						}
						
						// This break leaves the constraint switch, so a failed trigger skips the
						// replacement check and only the first error is returned.
						if(!valid) {
							compatibilityError = new String(message);
							break;
						}
						//check answerValue
						message = "ReplacementValue in the answerValue is invalid. Must be defined in format [local file link||text\u00a4scale\u00a4id].";
						valid = !StringUtil.isBlank(answerValue);
						if(valid) {
							// Needs exactly three segments: non-blank text, a double scale and an
							// int id; for example pic.png, 1.5 and 7 pass, while two segments
							// fail.
							String[] values = StringUtil.splitString(answerValue, "\u00a4");
							if(values != null && values.length == 3) {
								try {
									Double.parseDouble(values[1]);
									Integer.parseInt(values[2]);
								}
								catch(NumberFormatException e) {
									valid = false;
								}
								// A blank first segment fails even when both numbers parse.
								if(StringUtil.isBlank(values[0]))
									valid = false;
							}
							else
								valid = false;
						}
						
						if(!valid) {
							compatibilityError = new String(message);
							break;
						}
					}
					break;
				default:
					return new String("Invalid constraint: " + constraint);
			}
			break;
		default:
			break;
		}
		return compatibilityError;
	}
	
	/**
	 * Checks if the constraint is compatible with the type
	 * @return boolean true if compatible
	 */
	public static boolean isCompatibleConstraint(byte answerType, byte originalConstraintId, byte constraintId) {
		// Only types 3, 5, 9 and 36 can be compatible; every other type returns false.
		switch(answerType) {
		// For type 3, ids 0 to 4, 6 and 7 pass whatever the original id; any other id, such as 5,
		// falls through to the original-id rules.
		case 3:
			if(constraintId == 0
					|| constraintId == 1
					|| constraintId == 2
					|| constraintId == 3
					|| constraintId == 4
					|| constraintId == 6
					|| constraintId == 7)
				return true;
			break;
		case 5:
		case 9:
		case 36:
			break;
		default:
			return false;
		}
		// An original id other than 0, 1, 2, 3, 4, 5, 7 or 17 rejects every new id.
		switch(originalConstraintId) {
		case 1:
		case 3:
		case 4:
			// Only these original ids allow id 5: type 5 with original 1 and new 5 passes, while
			// original 0 with new 5 fails.
			return constraintId >= 0 && constraintId <= 7;
		case 7:
			return constraintId == 0
					|| constraintId == 1
					|| constraintId == 2
					|| constraintId == 3
					|| constraintId == 4
					|| constraintId == 7;
		case 0:
		case 2:
		case 5:
		case 17:
			break;
		default:
			return false;
		}
		// Shared set for original ids 0, 2, 5 and 17: ids 0 to 4, 6 and 7.
		return constraintId == 0
				|| constraintId == 1
				|| constraintId == 2
				|| constraintId == 3
				|| constraintId == 4
				|| constraintId == 6
				|| constraintId == 7;
	}
}
