/*
 * Holds one entry of a reply. Reply.parse reads it from the stream and then sets raw to the
 * matching signature.
 */
package app.model;

import app.logging.Serializer;
import app.util.StringUtil;
import java.io.DataInput;
import java.io.IOException;

public class ReplyItem {

	protected short answerId, sortIndex;

	protected byte attributeType;

	protected byte[] clientKey, answerText, raw;

	/**
	 * Reads answerId, sortIndex, clientKey, attributeType and answerText in that order, matching
	 * the stream Reply.parse passes in.
	 */
	protected void read(final DataInput dataInput) throws IOException {

		answerId = Serializer.readShort(dataInput);
		sortIndex = Serializer.readShort(dataInput);

		clientKey = Serializer.readByteArray(dataInput);

		attributeType = Serializer.readByte(dataInput);

		answerText = Serializer.readByteArray(dataInput);

	}

	protected void setRaw(final byte[] raw) {

		this.raw = raw;

	}

	/**
	 * sortIndex and raw are left out of this text.
	 */
	@Override
	public String toString() {

		final StringBuffer sb = new StringBuffer();

		sb.append("replyitem=[");
		sb.append("ASID=");
		sb.append(answerId);
		sb.append("; CKEY=");
		sb.append(StringUtil.byteArrayToString(clientKey));
		sb.append("; ATYP=");
		sb.append(String.valueOf(attributeType));
		sb.append("; RTXT=");
		sb.append(StringUtil.byteArrayToString(answerText));
		sb.append(']');

		return sb.toString();

	}

}
