/*
 * Pairs a variable name with a byte value. When built from a MelVarEntry, two flags decide whether
 * the value is kept as given or passed through the store's decode or encode. toString prints the
 * name and StringUtil's rendering of the value.
 */
package app.model;

import app.codec2.Codec;
import app.form.MelVarEntry;
import app.util.StringUtil;

public class VariableRecord {

  protected String variableName;
  protected byte[] value;

  public VariableRecord(String variableName, byte[] value) {
    this.variableName = variableName;
    this.value = value;
  }

  public byte[] getValue() {
    return value;
  }


  public String getVariableName() {
    return variableName;
  }

  @Override
  public String toString() {
    return new StringBuffer().append("melvar").append('=').append('[')
        .append(' ').append("VNAM").append('=').append(variableName)
        .append(';')
        .append(' ').append("VVAL").append('=').append(StringUtil.lengthToString(value)).append(']').toString();
  }

  /**
   * The name is always taken from the entry. Equal flags keep the value as given. decodedFirst
   * true with encodedFirst false runs store.decode, and the opposite case runs store.encode. For
   * example, (false, true) decodes the value and (true, false) encodes it.
   */
  public VariableRecord(MelVarEntry entry, Codec store, boolean encodedFirst, boolean decodedFirst) {
    if (encodedFirst == decodedFirst) {
      variableName = entry.getName();
      value = entry.getValue();
    } else if (decodedFirst) {
      variableName = entry.getName();
      value = store.decode(entry.getValue());
    } else {
      variableName = entry.getName();
      value = store.encode(entry.getValue());
    }

  }

}
