/*
 * Static helpers for the UI and for text. Every toast alias ends in the private toast, which shows
 * the Toast at once on the main thread or posts it there from any other thread. Short and long
 * toasts differ only in duration. The rest covers clipboard access, editing an EditText, and
 * stateless conversions: Java escapes, URL and hex codecs, byte lists, ARGB strings, digests and
 * dates.
 */
package ru.solranor.apktool.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Toasts, the clipboard and small text codecs. Toasts use the application context and may be
 * shown from any thread, so they outlive the activity that asked for them.
 */
public class Messages {

	private static void toast(Context context, CharSequence text, int duration) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		ToastRunnable runnable = new ToastRunnable(app, text, duration);
		// On the main thread the toast shows before this method returns; from elsewhere it shows
		// later, once the main looper runs the post.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	/**
	 * Bundles the toast arguments so they can be posted to the main looper as a single Runnable.
	 */
	static class ToastRunnable implements Runnable {

		private final Context context;
		private final CharSequence text;
		private final int duration;

		ToastRunnable(Context context, CharSequence text, int duration) {
			this.context = context;
			this.text = text;
			this.duration = duration;
		}

		@Override
		public void run() {
			Toast.makeText(context, text, duration).show();
		}

	}

	public static void show(Context context, String text) {
		toast(context, text, Toast.LENGTH_SHORT);
	}

	public static void show(Context context, int res) {
		show(context, context.getString(res));
	}

	public static void show(Context context, int res, Object... args) {
		show(context, context.getString(res, args));
	}

	public static void showToast(Context context, int res) {
		show(context, res);
	}

	public static void showToast(Context context, String text) {
		show(context, text);
	}

	public static void toast(Context context, int res) {
		show(context, res);
	}

	public static void toastText(Context context, String text) {
		show(context, text);
	}

	public static void showText(Context context, String text) {
		show(context, text);
	}

	public static void showMessage(Context context, String text) {
		show(context, text);
	}

	public static void showMessage(Context context, int res) {
		show(context, res);
	}

	public static void showMessageRes(Context context, int res) {
		show(context, res);
	}

	public static void showToastFormatted(Context context, int res, Object[] args) {
		show(context, res, args);
	}

	public static void toastFormatted(Context context, int res, Object[] args) {
		show(context, res, args);
	}

	public static void showLong(Context context, String text) {
		toast(context, text, Toast.LENGTH_LONG);
	}

	public static void longToast(Context context, String text) {
		showLong(context, text);
	}

	public static void showError(Context context, String text) {
		showLong(context, text);
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	public static void copyText(Context context, String text) {
		copyToClipboard(context, text);
	}

	/**
	 * The text of the primary clip, null when there is none.
	 */
	public static String getClipboardText(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) {
			return null;
		}
		// coerceToText turns a non-text item, such as a URI or an intent, into text. An empty
		// result counts as no text.
		CharSequence text = clip.getItemAt(0).coerceToText(context);
		return isEmpty(text) ? null : text.toString();
	}

	/**
	 * Replaces the selection, or inserts at the cursor.
	 */
	public static void insertText(EditText field, String text) {
		Editable editable = field.getText();
		// The selection ends may come in either order and are -1 when there is no selection.
		// Taking min and max and clamping to 0 turns them into a range, so with no selection the
		// text goes at the start.
		int start = Math.max(0, Math.min(field.getSelectionStart(), field.getSelectionEnd()));
		int end = Math.max(0, Math.max(field.getSelectionStart(), field.getSelectionEnd()));
		editable.replace(start, end, text);
	}

	public static void removeSpans(Spannable text, Class<?> type) {
		for (Object span : text.getSpans(0, text.length(), type)) {
			text.removeSpan(span);
		}
	}

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Replaces the characters that file names may not hold with "_".
	 */
	public static String safeFileName(String name) {
		// Backslash, slash, colon, star, question mark, double quote, angle brackets, pipe and
		// characters 0x00-0x1f each become one "_", so "a/b:c" gives "a_b_c".
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}

	public static String sanitizeFileName(String name) {
		return safeFileName(name);
	}

	/**
	 * A valid resource name: lower case letters, digits and "_", not starting with a digit.
	 */
	public static String toResourceName(String name) {
		// For example, "My-Icon" gives "my_icon", "9patch" gives "_9patch" and an empty name gives
		// "_".
		String result = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
		return result.isEmpty() || Character.isDigit(result.charAt(0)) ? "_" + result : result;
	}

	public static String toSafeString(CharSequence text) {
		return text == null ? "" : text.toString();
	}

	/**
	 * Hex digest of the UTF-8 text, null when the algorithm is unknown.
	 */
	public static String hash(String text, String algorithm) {
		try {
			// The hex is lower case, two digits per byte. Any exception, including an unknown
			// algorithm, returns null.
			return bytesToHex(MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	public static String digest(String text, String algorithm) {
		return hash(text, algorithm);
	}

	/**
	 * Java string escapes; characters outside printable ASCII become \\uXXXX.
	 */
	public static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\t': sb.append("\\t"); break;
				case '\r': sb.append("\\r"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default:
					if (c < 0x20 || c > 0x7e) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/**
	 * Reverses escape; throws IllegalArgumentException on a broken escape.
	 */
	public static String unescape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			// A lone backslash at the end is an error; it is not kept.
			if (++i >= text.length()) {
				throw new IllegalArgumentException("Escape at the end");
			}
			c = text.charAt(i);
			switch (c) {
				// \' is accepted here, though escape never writes it.
				case '\\': case '"': case '\'': sb.append(c); break;
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (i + 5 > text.length()) {
						throw new IllegalArgumentException("Short \\u escape");
					}
					sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
					i += 4;
					break;
				default:
					throw new IllegalArgumentException("Unknown escape \\" + c);
			}
		}
		return sb.toString();
	}

	/**
	 * URL encoding in UTF-8.
	 */
	public static String encode(String text) throws Exception {
		// Spaces become "+", as in form encoding.
		return URLEncoder.encode(text, "UTF-8");
	}

	public static String decode(String text) throws Exception {
		return URLDecoder.decode(text, "UTF-8");
	}

	/**
	 * Two hex digits per byte; an odd count throws.
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Each pair is parsed as an unsigned value and then cast, so "ff" gives -1 as a byte.
			// A non-hex pair throws NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask makes negative bytes print as 80..ff instead of sign-extended.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * One byte value (0..255) per item; anything else throws.
	 */
	public static byte[] parseBytes(String[] items) {
		byte[] bytes = new byte[items.length];
		for (int i = 0; i < items.length; i++) {
			// Items are read as decimal after trimming. A non-number throws from parseInt, and an
			// out-of-range number throws from the check below.
			int value = Integer.parseInt(items[i].trim());
			if (value < 0 || value > 255) {
				throw new NumberFormatException("Not a byte: " + value);
			}
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	public static String joinBytes(byte[] bytes, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// Bytes print unsigned, so {-1, 16} with "," gives "255,16", which parseBytes reads
			// back once split on the separator.
			sb.append(bytes[i] & 0xff);
		}
		return sb.toString();
	}

	/**
	 * True for "a,r,g,b" with four values in 0..255.
	 */
	public static boolean isArgb(String text) {
		// Each value matches 250-255, 200-249, 100-199 or one or two digits, so "05" passes and
		// "256" fails. Spaces may surround each value.
		return text.trim().matches("(\\s*(25[0-5]|2[0-4]\\d|1\\d\\d|\\d?\\d)\\s*,){3}\\s*(25[0-5]|2[0-4]\\d|1\\d\\d|\\d?\\d)");
	}

	public static int parseArgb(String text) {
		String[] parts = text.split(",");
		int color = 0;
		for (String part : parts) {
			// Each part shifts the result up one byte, so "255,0,128,64" gives 0xFF008040, a
			// negative int. No range check is done here.
			color = (color << 8) | Integer.parseInt(part.trim());
		}
		return color;
	}

	public static String escapeRegex(CharSequence text) {
		// Pattern.quote wraps the text so every character matches literally.
		return Pattern.quote(text.toString());
	}

	public static String currentDate(String pattern) {
		// Builds a new SimpleDateFormat on each call, in the default locale.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	public static String formatDate(long millis) {
		// Uses the short date and time form of the default locale.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
	}

}
