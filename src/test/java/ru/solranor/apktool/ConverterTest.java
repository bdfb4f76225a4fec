/*
 * Drives the Converter activity through its two EditTexts under Robolectric. A spinner picks the
 * kind of conversion, and typing in one field fills the other. Menu items and image views switch
 * formats, open a colour picker, reset the fields and use the clipboard. Which way a conversion
 * runs depends on the focused field, so the helpers request focus before setting text. Spinner
 * positions are used as bare numbers, so reordering the spinner's items breaks these tests.
 */
package ru.solranor.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.solranor.apktool.util.Messages;
import ru.solranor.apktoolX.R;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {

	private Converter converter;
	private EditText source, target;

	@Before
	public void setUp() {
		converter = Robolectric.buildActivity(Converter.class).setup().get();
		source = (EditText) converter.findViewById(R.id.converterEditText1);
		target = (EditText) converter.findViewById(R.id.converterEditText2);
	}

	private void select(int type) {
		((Spinner) converter.findViewById(R.id.converterSpinner1)).setSelection(type);
		// The selection is delivered through the main looper, so idling it makes the new kind take
		// effect before any text is typed.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Types into the source and returns the target, or the other way round
	private String forward(String text) {
		// Focus marks this field as the one being edited, which the test relies on to convert
		// source into target.
		source.requestFocus();
		source.setText(text);
		return target.getText().toString();
	}

	private String back(String text) {
		target.requestFocus();
		target.setText(text);
		return source.getText().toString();
	}

	/**
	 * Checks both ways: text converts to converted, and typing converted into the target gives
	 * back exactly text.
	 */
	private void roundTrip(int type, String text, String converted) {
		select(type);
		assertEquals(converted, forward(text));
		assertEquals(text, back(converted));
	}

	private static boolean painted(EditText field) {
		// Red marking is a ForegroundColorSpan, and any such span anywhere in the text counts as
		// painted.
		return field.getText().getSpans(0, field.length(), ForegroundColorSpan.class).length > 0;
	}

	@Test
	public void eachKindConvertsBothWays() {
		roundTrip(0, "Привет", "0J/RgNC40LLQtdGC");
		roundTrip(1, "a\"\n", "a\\\"\\n");
		roundTrip(9, "Hi", "72\n105");
		// The hex menu item reformats the current value: "Hi" under kind 9 becomes "48 69" in the
		// target while the source keeps "Hi".
		shadowOf(converter).clickMenuItem(R.id.hex);
		assertEquals("48 69", target.getText().toString());
		assertEquals("Hi", source.getText().toString());
		roundTrip(13, "Hi", "48 69");
		// Kind 20 writes a negative int as a sign and eight hex digits, so -255 becomes
		// -0x000000ff.
		roundTrip(20, "-255", "-0x000000ff");
		roundTrip(25, "-1.5", "0xbfc00000");
		roundTrip(26, "#FFFF0000", "red");
		// Kind 27 gives the colour as a signed int: opaque black, 0xff000000, read as an int is
		// -16777216.
		roundTrip(27, "#ff000000", "-16777216");
		// Kind 28 gives alpha, red, green and blue in decimal, so the alpha 0x80 shows as 128.
		roundTrip(28, "#80ff0000", "128,255,0,0");

		select(6);
		// Kind 6 works one way only: the target is disabled and just shows the result for the
		// source.
		assertFalse(target.isEnabled());
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", forward("abc"));
	}

	@Test
	public void invalidInputIsPaintedRed() {
		select(16);
		forward("12x");
		// "12x" is rejected by kind 16, and the span painted over it is opaque red, 0xFFFF0000.
		assertEquals(0xFFFF0000, source.getText().getSpans(0, 3, ForegroundColorSpan.class)[0].getForegroundColor());
		source.setText("12");
		// Setting a valid value removes the red span.
		assertFalse(painted(source));
		select(0);
		back("@@@");
		assertEquals(true, painted(target));
		select(26);
		forward("#123456");
		// Kind 26 rejects "#123456" even though it is a well-formed colour, so the source is
		// painted.
		assertEquals(true, painted(source));
	}

	@Test
	public void pickedColourFillsTheFieldsAndCopyPasteUseTheClipboard() {
		select(28);
		forward("#80ff0000");
		shadowOf(converter).clickMenuItem(R.id.color_picker);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The picker opens with the source colour.
		assertEquals("#80ff0000", ((EditText) dialog.findViewById(R.id.pickerEditText1)).getText().toString());
		((SeekBar) dialog.findViewById(R.id.pickerSeekBar1)).setProgress(255);
		// With the alpha seek bar at 255 the colour becomes opaque red, and the second field shows
		// it by name.
		assertEquals("red", ((EditText) dialog.findViewById(R.id.pickerEditText2)).getText().toString());
		((EditText) dialog.findViewById(R.id.pickerEditText2)).setText("navy");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Typing "navy" and confirming writes #ff000080 back into the source, keeping the alpha
		// the seek bar set; kind 28 then shows 255,0,0,128.
		assertEquals("#ff000080", source.getText().toString());
		assertEquals("255,0,0,128", target.getText().toString());

		// converterImageView2 copies the target to the clipboard, and after reset empties the
		// fields, converterImageView4 pastes it into the source.
		converter.findViewById(R.id.converterImageView2).performClick();
		assertEquals("255,0,0,128", Messages.getClipboardText(converter));
		shadowOf(converter).clickMenuItem(R.id.reset);
		assertEquals("", source.getText().toString());
		converter.findViewById(R.id.converterImageView4).performClick();
		assertEquals("#ff000080", source.getText().toString());
	}

}
