/*
 * Holds the smali check's messages, looked up by numeric string keys. {0} and {1} are filled by
 * MessageFormat. The {n,number,#} form prints a number without grouping separators, so 1000 shows
 * as "1000", not "1,000".
 */
package ru.solranor.apktool.service;

import java.util.ListResourceBundle;

/**
 * Texts of the smali check, read by InstructionChecker through ResourceBundle and filled in with
 * MessageFormat.
 */
public class Messages extends ListResourceBundle {

	@Override
	protected Object[][] getContents() {
		return new Object[][] {
			{"1", "Class {0} not found"},
			{"2", "Field {0} not found in {1}"},
			{"3", "Method {0} not found in {1}"},
			{"4", "{0} is not a 4-bit literal (-8..7)"},
			{"5", "{0}: the low 16 bits must be 0"},
			{"6", "{0}: the low 48 bits must be 0"},
			{"7", "{0} is not a 16-bit literal (-32768..32767)"},
			{"8", ".registers/.locals value {0} is out of range"},
			{"9", "Missing .registers or .locals"},
			{"10", "Register {0} must be v0..v15"},
			{"11", "Register {0} must be v0..v255"},
			{"12", "Register {0} must be v0..v65535"},
			{"13", "{0} is not an 8-bit literal (-128..127)"},
			{"14", "A range of {0,number,#} registers is longer than 255"},
			{"15", "Register v{0,number,#} is past the last register v{1,number,#}"},
		};
	}
}
