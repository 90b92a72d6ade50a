/*
 * Holds one restriction of a question: two byte arrays, a question id and a position. write and
 * the DataInput constructor both use the order condition, expression, questionId, position, so
 * they must change together. compareTo sorts restrictions by position.
 */
package app.model;

import app.index.Sortable;
import app.util.StringUtil;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import app.logging.Serializer;

public class QuestionRestriction implements Sortable {

	protected byte[] condition, expression;

	protected short questionId, position;

	public QuestionRestriction() {
		super();
	}

	public byte[] getCondition() {
		return condition;
	}

	public byte[] getExpression() {
		return expression;
	}

	public short getQuestionId() {
		return questionId;
	}

	/**
	 * Sorts by position in ascending order. Both values are shorts, so their difference fits an
	 * int without overflow; for example, 3 - 10 = -7. Null, or an object of another type, compares
	 * as equal.
	 */
	@Override
	public int compareTo(final Object o) {

		if (o != null && o instanceof QuestionRestriction) {

			QuestionRestriction questionRestriction = (QuestionRestriction) o;

			return getPosition() - questionRestriction.getPosition();

		}

		return 0;

	}

	public short getPosition() {
		return position;
	}

	public void write(final DataOutput dataOutput) throws Exception {

		Serializer.writeByteArray(condition, dataOutput);
		Serializer.writeByteArray(expression, dataOutput);

		Serializer.writeShort(questionId, dataOutput);
		Serializer.writeShort(position, dataOutput);

	}

	@Override
	public String toString() {

		final StringBuffer sb = new StringBuffer();

		sb.append("questionrestriction=[ ");
		sb.append("COND=");
		sb.append(StringUtil.lengthToString(condition));
		sb.append("; EXPR=");
		sb.append(StringUtil.lengthToString(expression));
		sb.append("; NQID=");
		sb.append(questionId);
		sb.append("; POS=");
		sb.append(position); 
		sb.append(']');

		return sb.toString();

	}

	/**
	 * Reads the fields in the same order write produces them.
	 */
	public QuestionRestriction(final DataInput dataInput)
			throws IOException {

		super();

		condition = Serializer.readByteArray(dataInput);
		expression = Serializer.readByteArray(dataInput);

		questionId = Serializer.readShort(dataInput);
		position = Serializer.readShort(dataInput);

	}

	/**
	 * Copies the form's array references; the arrays are not cloned.
	 */
	public QuestionRestriction(
			final app.form.QuestionRestriction questionRestriction) {

		super();

		condition = questionRestriction.getCondition();
		expression = questionRestriction.getExpression();

		questionId = questionRestriction.getQuestionId();
		position = questionRestriction.getPosition();

	}

}
