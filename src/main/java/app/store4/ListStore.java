package app.store4;

import app.synevel.MelVariable;

/**
 * The MEL variables of one namespace: a synevel's local one (by id) or a global one (by name).
 */
public interface ListStore {

  /**
   * Limits reported to the variable cache: entries it keeps and bytes it holds.
   */
  int getMaxNameLength();

  int getMaxValueSize();

  MelVariable getVariable(String name) throws Exception;

  /**
   * Stores the variable in place of a stored one of the same name.
   */
  void setVariable(MelVariable var) throws Exception;

  MelVariable insertVariable(MelVariable variableToInsert) throws Exception;

  void deleteVariable(MelVariable v) throws Exception;

  /**
   * Deletes every variable of the namespace.
   */
  void clear() throws Exception;

  void flush() throws Exception;

  /**
   * Whether the variables are kept only in memory.
   */
  boolean isVolatile();
}
