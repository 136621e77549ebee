/*
 * Gives the updater the running version, its release channel and the running jar's path.
 */
package eu.m724.jarupdater.environment;

import java.nio.file.Path;

public interface Environment {
	String getRunningVersion();

	String getChannel();

	Path getRunningJarFilePath();
}
