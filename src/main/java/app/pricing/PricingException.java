package app.pricing;

/** A pricing run cannot go on: missing metadata, master data or unit conversions. */
public class PricingException extends Exception {
	public PricingException(String message) {
		super(message);
	}
}
