/*
 * One reply entry that the owning Reply reads from its stream; the Reply attaches the signature
 * afterwards.
 */
package app.form;

import app.logging.Serializer;
import app.util.StringUtil;

import java.io.DataInput;
import java.io.IOException;

public class ReplyItem {

	protected short asid;          // @ ASID
	protected short reserved;
	protected byte[] ckey;         // @ CKEY
	protected byte[] replyText;    // @ RTXT
	protected byte answerType;     // @ ATYP
	protected byte[] signature;

	/**
	 * answerType is read between ckey and replyText, which differs from the field order, and each
	 * item must consume exactly its own bytes, or every later item in the Reply is misaligned.
	 */
	protected void read(DataInput data) throws IOException {
		asid = Serializer.readShort(data);
		reserved = Serializer.readShort(data);
		ckey = Serializer.readByteArray(data);
		answerType = Serializer.readByte(data);
		replyText = Serializer.readByteArray(data);
	}

	protected void setSignature(byte[] sig) {
		signature = sig;
	}

	@Override
	public String toString() {
		return new StringBuffer().append("replyitem=[")
			.append("ASID=")
			.append(asid)
			.append("; CKEY=")
			.append(StringUtil.byteArrayToString(ckey))
			.append("; ATYP=")
			.append(String.valueOf(answerType))
			.append("; RTXT=")
			.append(StringUtil.byteArrayToString(replyText))
			.append(']')
			.toString();
	}
}
