/*
 * A checked exception that adds no message, cause or fields.
 */
package errors;

public class FailureException extends Exception {
}
