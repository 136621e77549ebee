/*
 * Collects RSA public keys from PEM streams and checks a JAR against all of them, so an entry
 * passes if any one loaded key signed it.
 */
package eu.m724.jarupdater.verify;

import java.io.IOException;
import java.io.InputStream;
import java.security.interfaces.RSAPublicKey;
import java.util.HashSet;
import java.util.Set;

public class SignatureVerifier implements Verifier {
	private final Set<RSAPublicKey> publicKeys = new HashSet<>();

	public void loadPublicKey(InputStream inputStream) throws IOException {
		RSAPublicKey publicKey = SignatureVerifierImpl.loadPublicKey(inputStream);

		publicKeys.add(publicKey);
	}

	public int publicKeysCount() {
		return publicKeys.size();
	}

	@Override
	public void verify(String jarPath) throws VerificationException {
		// With no keys loaded, any JAR with a file outside META-INF fails.
		SignatureVerifierImpl.verifyWithRsaKey(jarPath, publicKeys.toArray(new RSAPublicKey[0]));
	}

}
