/*
 * Reports an APK's signing certificates to a task log and gathers their fingerprints. The
 * constructor loads two parallel resource arrays, one of labels and one of CRC32 strings, and
 * reads two formatting preferences. printSignatureInfo runs the apksig verifier and chooses
 * certificates from the verifier, then the archive, then the V1 signature. It logs details and
 * digests for each certificate. Digests pass through digest and toHexChars and follow the case and
 * separator preferences. The hash strings computed for every certificate are also appended to the
 * shared hashes list, which getHashes returns after printing.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import ru.solranor.apktool.async.BaseTask;
import ru.solranor.apktoolX.R;

public class SignatureInspector {
	
	private Context context;
	
	/**
	 * Parallel arrays: keysHash[k] holds a decimal CRC32 string and keys[k] the label printed for
	 * it.
	 */
	private String[] keys, keysHash;
	
	/**
	 * Accumulates hash strings across calls to printSignatureInfo and is not cleared here, so each
	 * call appends nine entries per certificate.
	 */
	private List<String> hashes;
	
	/**
	 * Read once in the constructor. upperCase sets the case of the hex hash strings, while
	 * separateBytes adds colons only to digest output.
	 */
	private boolean upperCase, separateBytes;
	
	public SignatureInspector(Context context) {
		this.context = context;
		keys = context.getResources().getStringArray(R.array.keys);
		keysHash = context.getResources().getStringArray(R.array.keys_hash);
		hashes = new ArrayList<String>();
		// Both arrays become empty rather than null when either is missing or their lengths
		// differ, so the lookup loop can index keys with the same k as keysHash.
		if (keys == null || keysHash == null || keys.length != keysHash.length) {
			keys = new String[0]; keysHash = new String[0];
		}
		upperCase = AppPrefs.getBoolean(context, "checksum_upper", false);
		separateBytes = AppPrefs.getBoolean(context, "checksum_separate", false);
	}
	
	/**
	 * Returns false when the file is missing or unreadable, when no certificate is found by any
	 * route, or when building the report throws. Exceptions from the verifier itself come before
	 * the try block and propagate to the caller.
	 */
	public boolean printSignatureInfo(File src, BaseTask task) throws com.android.apksig.apk.ApkFormatException, IOException, NoSuchAlgorithmException {
		if (!src.exists() || !src.canRead()) {
			task.logInfo(R.string.err_not_exists, src.getAbsolutePath());
			return false;
		}
		List<X509Certificate> certs;
		String schemeNames;
		// On Lollipop and later, scheme errors are logged and V3, V3.1 and V4 are reported. Older
		// releases get only V1/V2 scheme names and no error logging.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			com.android.apksig.ApkVerifier.Builder builder = new com.android.apksig.ApkVerifier.Builder(src);
			// The checked platform range starts at API 21 and has no upper bound.
			builder.setMinCheckedPlatformVersion(21);
			builder.setMaxCheckedPlatformVersion(Integer.MAX_VALUE);
			// A sibling file named like the APK plus .idsig is used as the V4 signature when it
			// exists.
			File idSig = new File(src.getAbsolutePath() + ".idsig");
			if (idSig.isFile()) {
				builder.setV4SignatureFile(idSig);
			}
			com.android.apksig.ApkVerifier.Result result = builder.build().verify();
			// Errors are logged as warnings and processing continues, so certificates from a
			// failed verification can still be printed.
			if (result.containsErrors()) {
				// v1
				for (com.android.apksig.ApkVerifier.Result.V1SchemeSignerInfo signer: result.getV1SchemeSigners()) {
					for (com.android.apksig.ApkVerifier.IssueWithParams err: signer.getErrors()) {
						task.logWarning(R.string.text, "V1 - " + err.toString());
					}
				}
				// v2
				for (com.android.apksig.ApkVerifier.Result.V2SchemeSignerInfo signerInfo: result.getV2SchemeSigners()) {
					for (com.android.apksig.ApkVerifier.IssueWithParams err: signerInfo.getErrors()) {
						task.logWarning(R.string.text, "V2 - " + err.toString());
					}
				}
				// v3
				for (com.android.apksig.ApkVerifier.Result.V3SchemeSignerInfo signerInfo: result.getV3SchemeSigners()) {
					for (com.android.apksig.ApkVerifier.IssueWithParams err: signerInfo.getErrors()) {
						task.logWarning(R.string.text, "V3 - " + err.toString());
					}
				}
				// v3.1
				for (com.android.apksig.ApkVerifier.Result.V3SchemeSignerInfo signerInfo: result.getV31SchemeSigners()) {
					for (com.android.apksig.ApkVerifier.IssueWithParams err: signerInfo.getErrors()) {
						task.logWarning(R.string.text, "V3.1 - " + err.toString());
					}
				}
				// v4
				for (com.android.apksig.ApkVerifier.Result.V4SchemeSignerInfo signerInfo: result.getV4SchemeSigners()) {
					for (com.android.apksig.ApkVerifier.IssueWithParams err: signerInfo.getErrors()) {
						task.logWarning(R.string.text, "V4 - " + err.toString());
					}
				}
			}
			schemeNames = getSchemeNames(result);
			certs = result.getSignerCertificates();
		} else {
			com.android.apksig.ApkVerifier.Builder builder = new com.android.apksig.ApkVerifier.Builder(src);
			builder.setMinCheckedPlatformVersion(21);
			builder.setMaxCheckedPlatformVersion(Integer.MAX_VALUE);
			com.android.apksig.ApkVerifier.Result result = builder.build().verify();
			schemeNames = getLegacySchemeNames(result);
			certs = result.getSignerCertificates();
		}
		String path = src.getAbsolutePath();
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		try {
			// get signing certificates
			Certificate[] certificates = certs.toArray(new X509Certificate[certs.size()]);
			if (certificates == null || certificates.length == 0) {
				certificates = SignatureUtils.getArchiveCertificates(context, path);
			}
			Certificate[] v1certificates = SignatureUtils.getV1Certificates(path);
			// If V1 certificates exist, the label gains V1. For example, 'V2 + V3' becomes 'V1 +
			// V2 + V3' and an empty label becomes 'V1'. A label that does not start with an
			// uppercase V, such as the lowercased failure text, is left unchanged.
			if (v1certificates != null && v1certificates.length > 0) {
				if (schemeNames == null || schemeNames.isEmpty()) {
					schemeNames = "V1";
				} else if (schemeNames.startsWith("V") && !schemeNames.startsWith("V1")) {
					schemeNames = "V1 + " + schemeNames;
				}
			}
			if (certificates == null || certificates.length == 0) {
				// use v1 instead
				certificates = v1certificates;
			}
			if (certificates == null || certificates.length <= 0) {
				task.logError(R.string.err_no_certs2, (Object) null);
				return false;
			}
			if (schemeNames != null) {
				task.logInfo(R.string.text, "");
				task.logInfo(R.string.signature_scheme, schemeNames);
			}
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			// Serialised blob: first one byte holding the low 8 bits of the certificate count.
			// Then, for each certificate, a 4-byte big-endian length followed by its encoded
			// bytes. The blob is Base64-logged after the loop.
			dos.write(certificates.length);
			for (int i = 0; i < certificates.length; i++) {
				Certificate cert = certificates[i];
				byte[] encoded = cert.getEncoded();
				dos.writeInt(encoded.length);
				dos.write(encoded);
				long crc32 = crc32(encoded);
				int no = i + 1;
				String type = cert.getType();
				String holder = "";
				// The resource table is matched against the decimal text of the CRC32, so a CRC of
				// 255 matches the entry '255'.
				for (int k = 0; k < keysHash.length; k++) {
					if (String.valueOf(crc32).equals(keysHash[k])) {
						holder += " (" + keys[k] + ")";
						break;
					}
				}
				// Fixed CRC32 values give a built-in label only when the resource table had no
				// match; any other CRC leaves holder empty.
				if (holder.isEmpty()) {
					if (crc32 == 1102846014l) {
						holder += " (Nightowl)";
					} else if (crc32 == 2991616040l) {
						holder += " (Redfox)";
					} else if (crc32 == 1771785738l) {
						holder += " (Bluejay)";
					} else if (crc32 == 1500617967l) {
						holder += " (Greenleaf)";
					} else if (crc32 == 1497745553l) {
						holder += " (Stonewall)";
					} else if (crc32 == 2183944091l) {
						holder += " (Silverbirch)";
					} else if (crc32 == 820088916l) {
						holder += " (Quietbrook)";
					} else if (crc32 == 1786796535l) {
						holder += " (Ironpine)";
					} else if (crc32 == 3806942848l) {
						holder += " (Sunfield)";
					}
				}
				// A separator goes between certificates but not before the first one.
				if (i > 0) {
					task.logInfo(R.string.text, "");
					task.logInfo(R.string.text, "------------------------------");
				}
				task.logInfo(R.string.text, "");
				task.logInfo(R.string.cert_no, no, holder);
				task.logInfo(R.string.cert_type, type);
				if (type.equals("X.509")) {
					X509Certificate c = (X509Certificate) cert;
					task.logInfo(R.string.cert_version, c.getVersion());
					task.logInfo(R.string.cert_sn, String.valueOf(c.getSerialNumber()));
					String owner = c.getSubjectDN().getName();
					String issuer = c.getIssuerDN().getName();
					task.logInfo(R.string.cert_owner, owner);
					// For a self-signed certificate, where issuer name equals subject name, the
					// issuer is shown as the localized by-owner text instead of repeating the
					// name.
					if (issuer.equals(owner)) {
						issuer = task.getContext().getString(R.string.cert_by_owner);
					}
					task.logInfo(R.string.cert_issuer, issuer);
					task.logInfo(R.string.cert_validity, df.format(c.getNotBefore()), df.format(c.getNotAfter()));
					task.logInfo(R.string.sign_algorithm, c.getSigAlgName());
					task.logInfo(R.string.text, "");
				}
				// The certificate's hashCode is shown as unpadded hex in the preferred case,
				// followed by its signed decimal value; for example, -1 gives ffffffff (-1).
				String hashCode = Integer.toHexString(cert.hashCode());
				if (upperCase) {
					hashCode = hashCode.toUpperCase();
				} else {
					hashCode = hashCode.toLowerCase();
				}
				String hashCode2 = String.valueOf(cert.hashCode());
				task.logInfo(R.string.hash_code, hashCode + " (" + hashCode2 + ")");
				hashes.add("0x" + hashCode);
				hashes.add(hashCode2);
				// Long.toHexString does not pad, so a CRC of 255 prints as ff (255).
				String crc32hash = Long.toHexString(crc32);
				if (upperCase) {
					crc32hash = crc32hash.toUpperCase();
				} else {
					crc32hash = crc32hash.toLowerCase();
				}
				String md5 = Messages.toSafeString(digest(encoded, "MD5"));
				String sha1 = Messages.toSafeString(digest(encoded, "SHA-1"));
				String sha224 = Messages.toSafeString(digest(encoded, "SHA-224"));
				String sha256 = Messages.toSafeString(digest(encoded, "SHA-256"));
				String sha384 = Messages.toSafeString(digest(encoded, "SHA-384"));
				String sha512 = Messages.toSafeString(digest(encoded, "SHA-512"));
				// Every digest string is stored here whether or not it is logged below; only
				// non-empty ones are logged.
				hashes.add(crc32hash);
				hashes.add(md5);
				hashes.add(sha1);
				hashes.add(sha224);
				hashes.add(sha256);
				hashes.add(sha384);
				hashes.add(sha512);
				// Hex of the whole encoded certificate, always lowercase because toHexChars emits
				// a-f and this string skips the case preference.
				String signBits = new String(toHexChars(encoded));
				task.logInfo(R.string.sign_crc32, crc32hash + " (" + crc32 + ")");
				if (!md5.isEmpty()) {
					task.logInfo(R.string.sign_md5, md5);
				}
				if (!sha1.isEmpty()) {
					task.logInfo(R.string.sign_sha1, sha1);
				}
				if (!sha224.isEmpty()) {
					task.logInfo(R.string.sign_sha224, sha224);
				}
				if (!sha256.isEmpty()) {
					task.logInfo(R.string.sign_sha256, sha256);
				}
				if (!sha384.isEmpty()) {
					task.logInfo(R.string.sign_sha384, sha384);
				}
				if (!sha512.isEmpty()) {
					task.logInfo(R.string.sign_sha512, sha512);
				}
				task.logInfo(R.string.text, "");
				task.logInfo(R.string.base64_cert, android.util.Base64.encodeToString(encoded, android.util.Base64.NO_WRAP));
				task.logInfo(R.string.text, "");
				task.logInfo(R.string.sign_bits, signBits);
				task.logInfo(R.string.text, "");
				task.logInfo(R.string.public_key, cert.getPublicKey().toString());
			}
			task.logInfo(R.string.text, "");
			task.logInfo(R.string.base64_sign, android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP));
		} catch (Exception ex) {
			// Any failure while reading or encoding certificates ends the report with an error and
			// false. By then, hashes may already hold entries from earlier certificates.
			task.logError(R.string.err_encex, ex.getMessage());
			return false;
		}
		// The in-memory streams are closed only on the success path. Closing them releases nothing
		// external, so errors are ignored.
		try {
			dos.close();
			baos.close();
		} catch(Exception ex) {}
		return true;
	}
	
	/**
	 * Returns the field itself, so callers see entries added by later calls.
	 */
	public List<String> getHashes() {
		return hashes;
	}
	
	/**
	 * Emits two lowercase hex digits per byte, high nibble first: 48 is '0' and 97 is 'a', so 0x3F
	 * gives '3','f'.
	 */
	private char[] toHexChars(byte[] bytes) {
		int l = bytes.length;
		char[] out = new char[l << 1];
		for (int i = 0, j = 0; i < l; i++) {
			// Masking with 0xF after the shift drops the sign extension of negative bytes, so 0x80
			// gives 8 rather than a negative value.
			int x = (bytes[i] >> 4) & 0xF;
			out[j++] = (char) (x >= 10 ? x + 97 - 10 : x + 48);
			x = bytes[i] & 0xF;
			out[j++] = (char) (x >= 10 ? x + 97 - 10 : x + 48);
		}
		return out;
	}
	
	/**
	 * Returns the digest as hex, or null when the algorithm is unavailable or anything else
	 * throws.
	 */
	private String digest(byte[] b, String algorithm) {
		String s;
		try {
			MessageDigest message = MessageDigest.getInstance(algorithm);
			message.update(b);
			s = new String(toHexChars(message.digest()));
			if (separateBytes) {
				// Adds a colon after every pair except the last, so 'a1b2c3' becomes 'a1:b2:c3'.
				s = s.replaceAll("..(?!$)", "$0:");
			}
			if (upperCase) {
				s = s.toUpperCase();
			} else {
				s = s.toLowerCase();
			}
		} catch (Exception e) {
			s = null;
		}
		return s;
	}
	
	/**
	 * The CRC is returned as an unsigned value in 0..2^32-1, or 0 if the update throws.
	 */
	private long crc32(byte[] b) {
		try {
			CRC32 crc = new CRC32();
			crc.update(b, 0, b.length);
			return crc.getValue();
		} catch (Exception ex) {
			return 0;
		}
	}
	
	/**
	 * Joins the schemes the verifier confirmed with ' + ' in fixed V1 to V4 order; for example, V2
	 * and V3 give 'V2 + V3'. If none are confirmed, or on any exception, it returns the localized
	 * failure text in lowercase.
	 */
	private String getSchemeNames(com.android.apksig.ApkVerifier.Result result) {
		try {
			List<String> res = new ArrayList<String>();
			if (result.isVerifiedUsingV1Scheme()) {
				res.add("V1");
			}
			if (result.isVerifiedUsingV2Scheme()) {
				res.add("V2");
			}
			if (result.isVerifiedUsingV3Scheme()) {
				res.add("V3");
			}
			if (result.isVerifiedUsingV31Scheme()) {
				res.add("V3.1");
			}
			if (result.isVerifiedUsingV4Scheme()) {
				res.add("V4");
			}
			if (!res.isEmpty()) {
				return StringUtils.join(res, " + ");
			}
		} catch (Exception ex) {}
		return context.getString(R.string.verify_fail).toLowerCase();
	}
	
	/**
	 * Same as getSchemeNames, but only V1 and V2 are checked.
	 */
	private String getLegacySchemeNames(com.android.apksig.ApkVerifier.Result result) {
		try {
			List<String> res = new ArrayList<String>();
			if (result.isVerifiedUsingV1Scheme()) {
				res.add("V1");
			}
			if (result.isVerifiedUsingV2Scheme()) {
				res.add("V2");
			}
			if (!res.isEmpty()) {
				return StringUtils.join(res, " + ");
			}
		} catch (Exception ex) {}
		return context.getString(R.string.verify_fail).toLowerCase();
	}
	
}
