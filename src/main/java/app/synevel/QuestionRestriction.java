/*
 * Holds one restriction record: two opaque byte arrays, a short question id and a short position.
 * It is built either from a stored model object or from a binary stream. writeTo and the DataInput
 * constructor use the same field order (cond, expr, nqid, pos), and compareTo orders instances by
 * position.
 */
package app.synevel;

import app.index.Sortable;
import app.logging.Serializer;
import app.util.StringUtil;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class QuestionRestriction implements Sortable {

    protected short nqid;
    protected byte[] cond;
    protected byte[] expr;
    protected short pos;

    public QuestionRestriction() {
    }

    public byte[] getCond() {
        return cond;
    }

    public byte[] getExpr() {
        return expr;
    }

    public short getNqid() {
        return nqid;
    }

    /**
     * Orders by pos ascending, and the short-to-int subtraction cannot overflow; for example, pos
     * 3 against pos 7 gives -4. A null or non-QuestionRestriction argument compares as equal (0).
     */
    @Override
    public int compareTo(final Object o) {
        if (o == null || !(o instanceof QuestionRestriction)) {
            return 0;
        } else {
            final QuestionRestriction other = ((QuestionRestriction) o);
            return this.getPos() - other.getPos();
        }
    }

    public short getPos() {
        return pos;
    }

    /**
     * Field order here must stay in step with the DataInput constructor, or records read back will
     * have shifted fields.
     */
    public void writeTo(DataOutput dataOutput) throws Exception {
        Serializer.writeByteArray(cond, dataOutput);
        Serializer.writeByteArray(expr, dataOutput);
        Serializer.writeShort(nqid, dataOutput);
        Serializer.writeShort(pos, dataOutput);
    }

    @Override
    public String toString() {
        return new StringBuffer().append("questionrestriction=[").append(" ").append("COND=").append(StringUtil.lengthToString(cond)).append("; ").append("EXPR=").append(StringUtil.lengthToString(expr)).append("; ").append("NQID=").append(nqid).append("; ").append("POS=").append(pos).append(']').toString();
    }

    public QuestionRestriction(DataInput dataInput) throws IOException {
        this.cond = Serializer.readByteArray(dataInput);
        this.expr = Serializer.readByteArray(dataInput);
        this.nqid = Serializer.readShort(dataInput);
        this.pos = Serializer.readShort(dataInput);
    }

    public QuestionRestriction(app.model.QuestionRestriction dbRestriction) {
        cond = dbRestriction.getCondition();
        expr = dbRestriction.getExpression();
        nqid = dbRestriction.getQuestionId();
        pos = dbRestriction.getPosition();
    }
}
