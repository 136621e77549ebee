/*
 * Checks a JAR by path; Updater calls it before installing a download.
 */
package eu.m724.jarupdater.verify;

public interface Verifier {
	void verify(String jarPath) throws VerificationException;
}
