/*
 * Tests FileIO on temporary files. readPublicXml must turn each public line that has type, name
 * and id into a ResourceEntry, whatever the attribute order. The string and line readers must
 * return empty results for a missing file rather than throw.
 */
package ru.solranor.apktool.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.solranor.apktool.util.ResourceEntry;

public class FileIOTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void publicXmlGivesOneEntryPerPublicLine() throws Exception {
		File xml = tmp.newFile("public.xml");
		FileIO.writeString(xml, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
			+ "    <public type=\"drawable\" name=\"ic_launcher\" id=\"0x7f020000\" />\n"
			+ "    <public name=\"app_name\" id=\"0x7f060001\" type=\"string\"/>\n"
			+ "    <public type=\"id\" name=\"broken\" />\n"
			+ "</resources>\n");
		List<ResourceEntry> entries = FileIO.readPublicXml(xml);
		assertEquals(2, entries.size());
		ResourceEntry icon = entries.get(0);
		assertEquals("drawable", icon.getType());
		assertEquals("ic_launcher", icon.getName());
		assertEquals("0x7f020000", icon.getId());
		// hashCode is the numeric value of the hex id.
		assertEquals(0x7f020000, icon.hashCode());
		assertEquals("string", entries.get(1).getType());
		assertEquals("app_name", entries.get(1).getName());
	}

	@Test
	public void lineReadersNeverFail() throws Exception {
		File smali = tmp.newFile("A.smali");
		FileIO.write(smali, ".class public La/A;\n.super Ljava/lang/Object;\n", "UTF-8");
		// With a count of 1, readLines returns the first line as one string without its newline.
		assertEquals(".class public La/A;", FileIO.readLines(smali, 1));
		assertEquals(2, FileIO.readLines(smali).size());
		File missing = new File(tmp.getRoot(), "missing");
		assertTrue(FileIO.readLines(missing).isEmpty());
		// For a missing file the counted form gives an empty string and the list form gives an
		// empty list.
		assertEquals("", FileIO.readLines(missing, 1));
		assertEquals("", FileIO.readString(missing));
	}

}
