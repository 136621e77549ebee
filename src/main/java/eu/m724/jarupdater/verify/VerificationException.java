/*
 * Checked exception for a rejected JAR; the two-argument form keeps the cause.
 */
package eu.m724.jarupdater.verify;

public class VerificationException extends Exception {
	public VerificationException(String message) {
		super(message);
	}

	public VerificationException(String message, Exception e) {
		super(message, e);
	}
}
