package ru.solranor.apktool.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import jadx.api.JavaClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JavaTranslatorTest {

	/**
	 * One class with one static method that returns p0 + p0; the first test expects its int
	 * parameter to be named i in the output.
	 */
	static final String SMALI = ".class public Lcom/example/Calc;\n"
		+ ".super Ljava/lang/Object;\n"
		+ ".method public static twice(I)I\n"
		+ "    .locals 1\n"
		+ "    add-int v0, p0, p0\n"
		+ "    return v0\n"
		+ ".end method\n";

	@Test
	public void showsTheClassAndItsMethod() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		JavaClass cls = JavaTranslator.translate(context, SMALI, null, "Lcom/example/Calc;");
		String code = cls.getCode();
		assertTrue(code, code.contains("public class Calc {"));
		assertTrue(code, code.contains("public static int twice(int i) {"));
		assertEquals("twice", cls.getMethods().get(0).getName());
		// getDefPos is an offset into the code string, and the text from it must begin with the
		// name, so it points at the method name and not at its modifiers or return type.
		assertTrue(code.substring(cls.getMethods().get(0).getDefPos()).startsWith("twice"));
	}

	@Test
	public void decompilerSettingsApply() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("jadx_fallback_mode", true).commit();
		String code = JavaTranslator.translate(context, SMALI, null, "Lcom/example/Calc;").getCode();
		// In fallback mode registers stay as r0 and r1 instead of named locals, so add-int v0, p0,
		// p0 shows up as r1 + r1.
		assertTrue(code, code.contains("int r0 = r1 + r1"));
	}
}
