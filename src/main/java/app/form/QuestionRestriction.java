/*
 * A restriction record read from a question's stream: two byte arrays, a question id and a
 * position, in that order. Instances sort by position.
 */
package app.form;

import app.index.Sortable;
import app.logging.Serializer;
import app.util.StringUtil;

import java.io.DataInput;
import java.io.IOException;

public class QuestionRestriction implements Sortable {

	protected byte[] condition;  // @ COND
	protected byte[] expression; // @ EXPR
	protected short questionId;  // @ NQID
	protected short position;    // @ POS

	public QuestionRestriction() {
	}

	public byte[] getCondition() {return condition;}

	public byte[] getExpression() {return expression;}

	public short getQuestionId() {return questionId;}

	/**
	 * Sorts by ascending position through subtraction; both values are shorts, so the difference
	 * always fits in an int. Null or any other type compares as equal.
	 */
	@Override
	public int compareTo(Object obj) {
		if (obj != null && obj instanceof QuestionRestriction) {
			return getPosition() - ((QuestionRestriction) obj).getPosition();
		}
		return 0;
	}

	public short getPosition() {
		return position;
	}

	@Override
	public String toString() {
		return new StringBuffer().append("questionrestriction=[ ")
			.append("COND=")
			.append(StringUtil.lengthToString(condition))
			.append("; EXPR=")
			.append(StringUtil.lengthToString(expression))
			.append("; NQID=")
			.append(questionId)
			.append("; POS=")
			.append(position)
			.append(']')
			.toString();
	}

	/**
	 * Reads exactly four fields from the shared question stream and leaves it at the start of the
	 * next record.
	 */
	public QuestionRestriction(DataInput data) throws IOException {
		condition = Serializer.readByteArray(data);
		expression = Serializer.readByteArray(data);
		questionId = Serializer.readShort(data);
		position = Serializer.readShort(data);
	}
}
