/*
 * Covers FileUtils' naming, dex-version and binary-XML checks, and the content URIs it hands out.
 * Each test works in a fresh TemporaryFolder, except the URI test, which uses the app's own
 * folders and so first clears FileProvider's cached roots.
 */
package ru.solranor.apktool.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solranor.apktool.util.xml.FileIO;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void uniqueNamesSkipTakenFilesAndFolders() throws Exception {
		String dir = tmp.getRoot().getPath();
		// With nothing taken, the name is the base plus the extension, with no suffix.
		assertEquals("icon_orig.png", FileUtils.getUniqueName(null, dir, "icon_orig", ".png", 0));
		tmp.newFile("icon_orig.png");
		tmp.newFile("icon_orig_1.png");
		// _0 and _1 are taken, so the counter moves on to _2.
		assertEquals("icon_orig_2.png", FileUtils.uniqueFileName(null, dir, "icon_orig", ".png", 0));
		tmp.newFolder("smali");
		// Folders count as taken names too; an empty extension gives a bare name.
		assertEquals("smali_1", FileUtils.uniqueName(null, dir, "smali", "", 0));
	}

	@Test
	public void namesSplitAtTheLastDot() {
		// Only the last dot splits, so "btn.9" keeps its nine-patch marker.
		assertArrayEquals(new String[] {"btn.9", "png"}, FileUtils.splitName("btn.9.png"));
		assertArrayEquals(new String[] {"README", ""}, FileUtils.splitName("README"));
		// A leading dot is not taken as an extension, so a hidden name stays whole.
		assertArrayEquals(new String[] {".hidden", ""}, FileUtils.splitFileName(".hidden"));
	}

	@Test
	public void dexVersionAndSmaliMarkerMapToApiLevels() throws Exception {
		File dex = tmp.newFile("classes.dex");
		write(dex, AppConstants.dex038Magic);
		// The index selects from StringUtils.apiLevels; the 038 dex magic maps to API 26.
		assertEquals(26, StringUtils.apiLevels[FileUtils.getDexVersionIndex(dex)]);
		write(dex, AppConstants.dex035Magic);
		assertEquals(0, FileUtils.getDexVersionIndex(dex));
		write(dex, new byte[] {1, 2, 3});
		// A header matching no known magic gives -1.
		assertEquals(-1, FileUtils.getDexVersionIndex(dex));
		// SmaliTask marks a disassembled folder with "." + the API name without spaces.
		File smali = tmp.newFolder("smali_classes2");
		// A folder with no marker file reports index 0.
		assertEquals(0, FileUtils.getApiIndex(smali));
		int i = FileUtils.getDexVersionIndex(writeDex(AppConstants.dex039Magic));
		// The marker name is the API name for dex 039 with its whitespace removed; reading the
		// folder back gives API 28.
		new File(smali, "." + StringUtils.apiNames[i].replaceAll("\\s", "")).createNewFile();
		assertEquals(28, StringUtils.apiLevels[FileUtils.getApiIndex(smali)]);
	}

	@Test
	public void binaryXmlIsLocked() {
		// Bytes 3,0 then 8,0 open a binary XML chunk: little-endian type 0x0003 with an 8-byte
		// header. Such files are locked, while text XML and empty input are not.
		assertTrue(FileUtils.checkXml(new ByteArrayInputStream(new byte[] {3, 0, 8, 0, 1, 2})));
		assertFalse(FileUtils.checkXml(new ByteArrayInputStream("<?xml version=\"1.0\"?>".getBytes())));
		assertFalse(FileUtils.checkXml(new ByteArrayInputStream(new byte[0])));
	}

	@Test
	public void sharedFilesGetProviderUris() throws Exception {
		// FileProvider caches roots between tests, so they are cleared before any URI is built.
		FileProviderRoots.forget();
		Context context = RuntimeEnvironment.getApplication();
		File log = new File(context.getExternalFilesDir(null), "Apktool_M.crashlog.txt");
		FileIO.writeString(log, "x");
		Uri uri = FileUtils.getUri(context, log);
		assertEquals("content", uri.getScheme());
		assertEquals(FileUtils.AUTHORITY, uri.getAuthority());
		assertEquals("x", FileIO.readString(log));
		File cached = new File(context.getCacheDir(), "a b.png");
		cached.createNewFile();
		// The space in the file name survives in the decoded URI path.
		assertTrue(FileUtils.getUriForFile(context, cached).getPath().endsWith("a b.png"));
	}

	private File writeDex(byte[] magic) throws Exception {
		File dex = tmp.newFile();
		write(dex, magic);
		return dex;
	}

	private static void write(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

}
