/*
 * Parses PEM RSA public keys and checks a signed JAR. It reads every non-directory entry outside
 * META-INF through a verifying JarFile, then matches each entry's signer keys against the given
 * keys. Any IOException, including the per-entry size cap, becomes a VerificationException.
 */
package eu.m724.jarupdater.verify;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/*
 * Checks that every entry of a JAR is signed with one of the given RSA public keys.
 */
public class SignatureVerifierImpl {
	static RSAPublicKey loadPublicKey(InputStream keyInputStream) throws IOException {
		// Strips the PEM armor and all whitespace, leaving the Base64 of an X.509
		// SubjectPublicKeyInfo; malformed Base64 makes decode throw IllegalArgumentException.
		String keyContent = new String(keyInputStream.readAllBytes());
		keyContent = keyContent
				.replace("-----BEGIN PUBLIC KEY-----", "")
				.replace("-----END PUBLIC KEY-----", "")
				.replaceAll("\\s+", "");

		byte[] keyBytes = Base64.getDecoder().decode(keyContent);

		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);

		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return (RSAPublicKey) kf.generatePublic(spec);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	static void verifyWithRsaKey(String jarPath, RSAPublicKey... publicKeys) throws VerificationException {
		// The true flag makes JarFile check each entry's digest against the signature files while
		// the entry is read.
		try (JarFile jarFile = new JarFile(jarPath, true)) {
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			Manifest manifest = jarFile.getManifest();

			// Signature digests live in the manifest, so a JAR without one is rejected before any
			// entry is read.
			if (manifest == null) {
				throw new VerificationException("JAR has no manifest");
			}

			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();

				// META-INF holds the manifest and signature files themselves, which are not signed
				// entries, so they are skipped.
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}

				// Read the entry fully so its signature gets checked and its signers become available
				int bytesRead = 0;
				try (InputStream is = jarFile.getInputStream(entry)) {
					int read;
					while ((read = is.read(buffer)) != -1) {
						bytesRead += read;
						// The cap applies to each entry: 1 << 20 is 1,048,576, and times 100 that
						// gives 104,857,600 bytes.
						if (bytesRead > (1 << 20) * 100) { // 100 MB
							throw new IOException("File too large: " + entry.getName());
						}
					}
				}

				CodeSigner[] signers = entry.getCodeSigners();

				// A single entry with no signers fails the whole JAR at once.
				if (signers == null || signers.length == 0) {
					throw new VerificationException("Unsigned entry: " + entry.getName());
				}

				boolean keyMatch = false;
				List<String> signerPublicKeys = new ArrayList<>();

				for (CodeSigner signer : signers) {

					// Only the first certificate of each signer's chain holds the key that signed the
					// entry. The rest of the chain isn't validated, so it isn't compared.
					for (Certificate cert : signer.getSignerCertPath().getCertificates().subList(0, 1)) {
						PublicKey certPublicKey = cert.getPublicKey();

						if (certPublicKey instanceof RSAPublicKey) {
							RSAPublicKey rsaKey = (RSAPublicKey) certPublicKey;
							signerPublicKeys.add(Base64.getEncoder().encodeToString(rsaKey.getEncoded()));

							for (RSAPublicKey publicKey : publicKeys) {
								// Keys are compared by modulus and public exponent, so equal keys
								// still match when they come from different encodings or
								// providers.
								if (rsaKey.getModulus().equals(publicKey.getModulus()) &&
										rsaKey.getPublicExponent().equals(publicKey.getPublicExponent())) {
									keyMatch = true;
									break;
								}
							}
						}
					}

					// The inner break leaves only the key loop; this one stops checking further
					// signers once a match is found.
					if (keyMatch) break;
				}

				if (!keyMatch) {
					throw new VerificationException("Entry " + entry.getName() + " signed with unknown key");
				}
			}

		} catch (IOException e) {
			throw new VerificationException("Verification error: " + e.getMessage(), e);
		}
	}
}
