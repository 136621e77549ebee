/*
 * Supplies an Environment whose running version, update channel and running JAR path are fixed at
 * construction; each getter returns its value unchanged, and MetadataFacade and Updater read them.
 */
package eu.m724.jarupdater.environment;

import java.nio.file.Path;

public class ConstantEnvironment implements Environment {
	private final String runningVersion;
	private final String channel;
	private final Path runningJarFilePath;

	public ConstantEnvironment(String runningVersion, String channel, Path runningJarFilePath) {
		this.runningVersion = runningVersion;
		this.channel = channel;
		this.runningJarFilePath = runningJarFilePath;
	}

	@Override
	public String getRunningVersion() {
		return runningVersion;
	}

	@Override
	public String getChannel() {
		return channel;
	}

	@Override
	public Path getRunningJarFilePath() {
		return runningJarFilePath;
	}

}
