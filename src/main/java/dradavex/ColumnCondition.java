/*
 * Represents one comparison of a column against a value or a table of values, and renders it as
 * SQL text either with literals inlined or with ? placeholders. Constructors run validate, which
 * checks the column and operation and records whether the column is one of the numeric
 * filter4–filter6 columns. toSql and addParameters then both branch on the operation code and that
 * flag, and addParameters supplies the values that go with the placeholders toSql writes.
 */
package dradavex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ColumnCondition extends Condition {
    /**
     * Column name exactly as given, case kept; it is written directly into the SQL text.
     */
    private final String column;
    /**
     * Operation code as produced by parseOperation, 0 to 14.
     */
    private final byte operation;
    /**
     * True only for filter4–filter6, as set by validate; makes values go out as Long parameters
     * and appear unquoted when inlined.
     */
    private boolean filterColumn;
    /**
     * For the IN constructor this holds "" and the actual items live in values.
     */
    private final String value;
    /**
     * Set only by the Hashtable constructor with operation 14; otherwise null, so only the IN
     * branches read it.
     */
    private Hashtable values;

    public ColumnCondition(String column, byte operation, String value) {
        // Column and operation are assigned before validate because its checks and error message
        // read this.operation and this.column.
        this.column = column;
        this.operation = operation;
        validate(column, operation, value);
        
        this.value = value;
        // validate skips the numeric check when the value is null, so for an accepted column and
        // operation a null value ends in this exception.
        if(value == null) {
            throw new IllegalArgumentException("Value cannot be a null value!");
        }
    }

    private void validate(String column, byte operation, Object value) {
        // The five text columns accept every operation; the match ignores case, so "KEY" passes
        // and keeps that spelling in the SQL.
        if ( column.equalsIgnoreCase("key") || column.equalsIgnoreCase("description") ||
                column.equalsIgnoreCase("filter1") || column.equalsIgnoreCase("filter2") || column.equalsIgnoreCase("filter3") ) {
            filterColumn = false;
        } else if ( column.equalsIgnoreCase("filter4") || column.equalsIgnoreCase("filter5") || column.equalsIgnoreCase("filter6") ) {
            filterColumn = true;
            // like, startswith, endswith, eq_ic, like_ic, startswith_ic, endswith_ic
            if ( this.operation == 6 || this.operation == 7 || this.operation == 8 ||
                    this.operation == 10 || this.operation == 11 ||
                    this.operation == 12 || this.operation == 13 ) {
                throw new IllegalArgumentException("String operations are not allowed for numeric column '" + this.column + "'");
            }
            // isnull takes no value
            if(operation != 9 && value != null) {
                // class validation of given value to be a number
                if(! (value instanceof Hashtable) ) {
                    // Long.parseLong must succeed for a single value, which keeps new Long(value)
                    // in addParameters from failing; "12" passes, "1.5" is rejected. Items of an
                    // IN table are not checked here.
                    try {
                        Long.parseLong(value.toString());
                    } catch(Throwable e) {
                        throw new IllegalArgumentException("Expected numeric value, buf found '"+value+"' for column " + column);
                    }
                }
            }
        } else {
            // Any other column name is rejected.
            throw new IllegalArgumentException("Unkown column '" + column  + "'. Should be one of 'key', 'description', " +
                    "'filter1', 'filter2', 'filter3', 'filter4', 'filter5', 'filter6'." );
        }
    }

    /**
     * Maps an operation name, ignoring case, to its code, e.g. "StartsWith" gives 7; a null name
     * throws NullPointerException from equalsIgnoreCase.
     */
    public static byte parseOperation(String operation) {
        if ( operation.equalsIgnoreCase("eq") ) {
            return 0;
        } else if ( operation.equalsIgnoreCase("neq") ) {
            return 1;
        } else if ( operation.equalsIgnoreCase("gt") ) {
            return 2;
        } else if ( operation.equalsIgnoreCase("ge") ) {
            return 3;
        } else if ( operation.equalsIgnoreCase("lt") ) {
            return 4;
        } else if ( operation.equalsIgnoreCase("le") ) {
            return 5;
        } else if ( operation.equalsIgnoreCase("like") ) {
            return 6;
        } else if ( operation.equalsIgnoreCase("startswith") ) {
            return 7;
        } else if ( operation.equalsIgnoreCase("endswith") ) {
            return 8;
        } else if ( operation.equalsIgnoreCase("isnull") ) {
            return 9;
        } else if ( operation.equalsIgnoreCase("eq_ic") ) {
            return 10;
        } else if ( operation.equalsIgnoreCase("like_ic") ) {
            return 11;
        } else if ( operation.equalsIgnoreCase("startswith_ic") ) {
            return 12;
        } else if ( operation.equalsIgnoreCase("endswith_ic") ) {
            return 13;
        } else if ( operation.equalsIgnoreCase("in") ) {
            return 14;
        }
        throw new IllegalArgumentException("Unkown operation '" + operation + "'");
    }

    @Override
    public void addParameters(Vector params) {
        // Appends values in the order toSql places placeholders; eq, neq and eq_ic on a numeric
        // column add a Long ("42" becomes 42L), on a text column the string itself.
        switch (operation) {
            case 0: // eq
            case 1: // neq
            case 10: // eq_ic
                if ( filterColumn ) {
                    params.add(new Long(value));
                } else {
                    params.add(value);
                }
                break;
            case 11: // like_ic
            case 6: // like
                // like values pass unchanged, so the caller supplies its own % and _ wildcards; a
                // backslash escapes them through the ESCAPE clause toSql adds.
                params.add(value);
                break;
            case 7: // startswith
            case 12: // startswith_ic
                // startswith binds "ab" as "ab%", and endswith below binds "%ab".
                params.add(value + "%");
                break;
            case 8: // endswith
            case 13: // endswith_ic
                params.add("%" + value);
                break;
            case 2: // gt
            case 3: // ge
            case 4: // lt
            case 5: // le
                if ( filterColumn ) {
                    params.add( new Long(value) );
                }
                break;
            case 14: // in
            	// Items go in the Hashtable's enumeration order, not insertion order; toSql walks
            	// the same table the same way, so while it is unchanged the positions match.
            	Enumeration e = values.elements();
            	while (e.hasMoreElements()) {
            		params.add(e.nextElement());
            	}
        }
    }

    @Override
    public String toSql(boolean inline) {
        StringBuffer out = new StringBuffer();
        // Default compare text: inline numeric columns get the digits unquoted, inline text
        // columns a quoted literal, otherwise " ? ". Example: filter4, gt, "5", inline gives
        // "filter4 > 5".
        String compareValue = inline ? (filterColumn ? value.toString() : "'" + escapeLiteral(value) + "'") : " ? ";
        String colName = column;
        String operator = " = ";
        String lower = "lower(?)";
        switch (operation) {
            case 0: // eq
                if ( !filterColumn && inline ) {
                    compareValue = "'"+escapeLiteral(value)+"'";
                }
                break;
            case 1: // neq
                if ( !filterColumn && inline ) {
                    compareValue = "'"+escapeLiteral(value)+"'";
                }
                operator = " <> ";
                break;
            case 2: // gt
                operator = " > ";
                break;
            case 3: // ge
                operator = " >= ";
                break;
            case 4: // lt
                operator = " < ";
                break;
            case 5: // le
                operator = " <=";
                break;
            case 6: // like
            	if(inline) {
            		compareValue = "'" + escapeLiteral(value) + "'";
            	}
                // ESCAPE '\' lets a backslash match a literal % or _ in the pattern; the Java text
                // "'\\'" yields '\'.
                compareValue += " ESCAPE '\\'";
                operator = " like ";
                break;
            case 7: // startswith
            	if(inline) {
            		// For startswith on description with "ab", inline yields "description like
            		// 'ab%' ESCAPE '\'", non-inline "description like  ?  ESCAPE '\'".
            		compareValue = "'" + escapeLiteral(value) + "%'";
            	}

                compareValue += " ESCAPE '\\'";
                operator = " like ";
                break;
            case 8: // endswith
            	if(inline) {
            		compareValue = "'%" + escapeLiteral(value) + "'";
            	}

                compareValue += " ESCAPE '\\'";
                operator = " like ";
                break;
            case 9: // isnull
                // isnull ignores the value and writes no placeholder, and addParameters adds
                // nothing for code 9, e.g. "filter5 is null ".
                operator = " is null ";
                compareValue = "";
                break;
            case 10: // eq_ic
            	// Case-insensitive forms lowercase both sides; the placeholder is wrapped as
            	// lower(?) so the bound value is lowercased by the database. Example: key, eq_ic,
            	// "AbC", inline gives "lower(key) = lower('AbC')".
            	compareValue = inline ? "lower('" + escapeLiteral(value) + "')" : lower;
                colName = "lower(" + colName + ")";
                break;
            case 11: // like_ic
            	compareValue = (inline ? "lower('" + escapeLiteral(value) + "')" : lower) + " ESCAPE '\\'";
                colName = "lower(" + colName + ")";
                operator = " like ";
                break;
            case 12: // startswith_ic
            	// Inline, the wildcard sits inside lower(...); non-inline the % is added to the
            	// bound value by addParameters.
            	compareValue = (inline ? "lower('" + escapeLiteral(value) + "%')" : lower) + " ESCAPE '\\'";
                colName = "lower(" + colName + ")";
                operator = " like ";
                break;
            case 13: // endswith_ic
            	compareValue = (inline ? "lower('%" + escapeLiteral(value) + "')" : lower) + " ESCAPE '\\'";
                colName = "lower(" + colName + ")";
                operator = " like ";
                break;
            case 14: // in
            	Enumeration e = values.elements();
            	
            	// f marks the first item so commas go only between items; two text items inline
            	// give "key in  ( 'a', 'b' )", non-inline "key in  ( ?, ? )".
            	boolean f = true;
            	
            	compareValue = " (";
            	while (e.hasMoreElements()) {
            		if(!f) {
            			compareValue += ",";
            		}
            		f = false;
            		Object v = e.nextElement();
            		if(!filterColumn && inline) {
            			compareValue += " '" + escapeLiteral(String.valueOf(v)) + "'";
            		} else {
            			compareValue += " ?";
            		}
            	}
            	compareValue += " )";
            	operator = " in ";
            	break;
            // Codes outside 0–14 leave the operator empty, so column and compare text are joined
            // directly.
            default:
                operator = "";
                break;
        }
        return out.append(colName).append(operator).append(compareValue).toString();
    }

    /**
     * Doubles apostrophes so the literal stays inside its quotes: "O'Neil" becomes O''Neil;
     * backslashes, % and _ are left as they are.
     */
    private static String escapeLiteral(String s) {
        return s.replace("'", "''");
    }
    /**
     * The number becomes its decimal text; a null Long throws NullPointerException before any
     * validation.
     */
    public ColumnCondition(String column, byte operation, Long value) {
        this(column, operation, value.toString());
    }

    public ColumnCondition(String column, byte operation, Hashtable values) {
        this.column = column;
        this.operation = operation;
        // Only IN accepts a table; value is set to "" because the inline branch at the top of
        // toSql reads value before switching on the operation.
        if(operation == 14) {
            validate(column, operation, values);
            this.values = values;
            this.value = "";
        } else {
            throw new IllegalArgumentException("Table of values are allowed only with IN operation.");
        }
    }
}
