/*
 * Tests Messages in two ways. A toast requested from a worker thread must appear on the main
 * looper even after the activity has finished. The text, hex, byte and colour converters must
 * round-trip and reject malformed input with IllegalArgumentException.
 */
package ru.solranor.apktool.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Test
	public void toastsComeFromAnyThreadAndOutliveTheActivity() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// FileEditor reports load errors from its reading thread.
		Thread worker = new Thread(() -> Messages.toastText(activity, "saved"));
		worker.start();
		// Joining makes sure toastText has returned before the activity is finished.
		worker.join();
		// The activity finishes before the main looper runs, so the toast must not depend on the
		// activity still being alive.
		activity.finish();
		// Runs the work posted to the main thread; before this the toast is not yet shown.
		ShadowLooper.idleMainLooper();
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void converterCodecsRoundTripAndRejectBadInput() throws Exception {
		String text = "a\"b\\c\n\u00e9\u2603";
		// The quote, backslash and newline get backslash escapes, and the non-ASCII characters
		// become a backslash and u followed by four lowercase hex digits.
		assertEquals("a\\\"b\\\\c\\n\\u00e9\\u2603", Messages.escape(text));
		assertEquals(text, Messages.unescape(Messages.escape(text)));
		assertEquals("a b&c", Messages.decode(Messages.encode("a b&c")));
		assertArrayEquals(new byte[] {0x48, (byte) 0xff}, Messages.hexToBytes("48ff"));
		assertEquals("48ff", Messages.bytesToHex(new byte[] {0x48, (byte) 0xff}));
		// The leading space in " 255" is accepted, and 255 fits, so values are read as unsigned
		// 0..255.
		assertEquals("72\n255", Messages.joinBytes(Messages.parseBytes(new String[] {"72", " 255"}), "\n"));
		assertTrue(Messages.isArgb("128, 255,0,0"));
		// Alpha 128 and red 255 give 0x80 << 24 | 0xff << 16, which is 0x80ff0000.
		assertEquals(0x80ff0000, Messages.parseArgb("128, 255,0,0"));
		// 256 is outside the 0..255 range of a channel.
		assertFalse(Messages.isArgb("256,0,0,0"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Messages.hash("abc", "SHA-1"));
		// An unknown algorithm name gives null rather than an exception.
		assertEquals(null, Messages.hash("abc", "NONE"));
		// Cases: an unknown escape, a short unicode escape, hex of odd length and a byte above
		// 255. fail() throws an AssertionError, which the catch does not take, so a case that
		// returns normally fails the test.
		for (Runnable bad : new Runnable[] {() -> Messages.unescape("\\q"), () -> Messages.unescape("\\u12"),
				() -> Messages.hexToBytes("abc"), () -> Messages.parseBytes(new String[] {"300"})}) {
			try {
				bad.run();
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

}
