/*
 * Converts text between two fields according to a conversion type picked in a spinner, redoing the
 * conversion on every edit. Each field's text watcher calls convert only while that field has
 * focus, and convert reads focus again to pick a direction: a focused target is decoded into the
 * source, otherwise the source is encoded into the target. Failed conversions paint both fields
 * red through highlightErrors, and the next edit of a field removes that red. The chosen position
 * and the hex flag are stored in AppPrefs under "converter_select" and "converter_hex". The
 * options menu and a colour picker dialog feed back into the same fields, so they also pass
 * through the watchers.
 */
package ru.solranor.apktool;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.StringCodec;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;
import ru.solranor.color.ColorPickerDialog;

public class Converter extends BaseActivity {

    /**
     * Holds the activity itself so the inner listener classes can hand it to AppPrefs, toasts and
     * clipboard helpers.
     */
    private Context context;
    private EditText sourceField, targetField;
    private ImageView copySourceButton, copyTargetButton;
    private ImageView pasteSourceButton, pasteTargetButton;
    private Spinner typeSpinner;
    /**
     * Time in milliseconds of the last back press that showed the toast. Starting at 0 makes the
     * first press always show the toast, because the current time minus 0 is far above 2000.
     */
    private long lastBackPressTime = 0;
    /**
     * Which field last gained focus: set only by FocusListener when a field gains focus, and read
     * by TypeSelectedListener to give focus back after a type change. It starts true, so the
     * source field is the input until the user focuses the target.
     */
    private boolean sourceFocused = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls find nothing.
        setContentView(R.layout.converter);
        context = this;
        typeSpinner = (Spinner) findViewById(R.id.converterSpinner1);
        sourceField = (EditText) findViewById(R.id.converterEditText1);
        targetField = (EditText) findViewById(R.id.converterEditText2);
        copySourceButton = (ImageView) findViewById(R.id.converterImageView1);
        copyTargetButton = (ImageView) findViewById(R.id.converterImageView2);
        pasteSourceButton = (ImageView) findViewById(R.id.converterImageView3);
        pasteTargetButton = (ImageView) findViewById(R.id.converterImageView4);

        copySourceButton.setClickable(true);
        copyTargetButton.setClickable(true);
        pasteSourceButton.setClickable(true);
        pasteTargetButton.setClickable(true);

        // The icon set is chosen once here from AppPrefs.lightTheme, so a theme change shows up
        // only when the activity is created again.
        if (AppPrefs.lightTheme) {
            copySourceButton.setImageResource(R.drawable.ic_copy);
            copyTargetButton.setImageResource(R.drawable.ic_copy);
            pasteSourceButton.setImageResource(R.drawable.ic_paste_light);
            pasteTargetButton.setImageResource(R.drawable.ic_paste_light);
        } else {
            copySourceButton.setImageResource(R.drawable.ic_copy_dark);
            copyTargetButton.setImageResource(R.drawable.ic_copy_dark);
            pasteSourceButton.setImageResource(R.drawable.ic_paste_dark);
            pasteTargetButton.setImageResource(R.drawable.ic_paste_dark);
        }

        // One listener instance serves all four buttons and one serves both fields; each tells its
        // views apart by view id.
        ClipboardClickListener clipboardListener = new ClipboardClickListener();
        FocusListener focusListener = new FocusListener();

        sourceField.setOnFocusChangeListener(focusListener);
        targetField.setOnFocusChangeListener(focusListener);

        copySourceButton.setOnClickListener(clipboardListener);
        copyTargetButton.setOnClickListener(clipboardListener);
        pasteSourceButton.setOnClickListener(clipboardListener);
        pasteTargetButton.setOnClickListener(clipboardListener);

        // Spinner positions follow the order of this string array, and those positions are the
        // case numbers used in convert, onCreateOptionsMenu, TypeSelectedListener and
        // ColorPickerListener. Reordering the array changes what each position does.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.converter_items));
        typeSpinner.setAdapter(typeAdapter);
        // Restores the last saved type, defaulting to position 0 when nothing was saved yet.
        typeSpinner.setSelection(AppPrefs.getInt(context, "converter_select", 0));
        typeSpinner.setOnItemSelectedListener(new TypeSelectedListener());
        // A long press on the spinner swaps the texts of the two fields rather than opening the
        // list.
        typeSpinner.setOnLongClickListener(new SwapLongClickListener());

        // From here on every edit in either field can start a conversion, subject to the focus
        // checks in the watchers.
        sourceField.addTextChangedListener(new SourceTextWatcher());
        targetField.addTextChangedListener(new TargetTextWatcher());
    }

    // Converts between the two fields for the selected type; the focused field is the input
    private void convert() {
        // Read anew on each call, so a toggle from the menu takes effect at once; it only matters
        // for the byte cases 9 to 15.
        boolean hex = AppPrefs.getBoolean(this, "converter_hex", false);
        String sourceText = sourceField.getText().toString();
        String targetText = targetField.getText().toString();
        String result;

        // A position with no case below leaves both fields untouched.
        switch (typeSpinner.getSelectedItemPosition()) {
            // StringCodec signals failure by returning null rather than throwing, so null is what
            // paints the fields red here; the other field keeps its old text.
            case 0:
                if (targetField.isFocused()) {
                    result = StringCodec.decode(targetText);
                    if (result != null) {
                        // Writing into the unfocused source fires SourceTextWatcher, which only
                        // removes spans because the source does not have focus.
                        sourceField.setText(result);
                    } else {
                        highlightErrors(null);
                    }
                } else {
                    result = StringCodec.encode(sourceText);
                    if (result != null) {
                        targetField.setText(result);
                    } else {
                        highlightErrors(null);
                    }
                }
                break;
            // Failures here come as exceptions from the Messages helpers; the catch paints both
            // fields red and leaves the other field as it was.
            case 1:
                if (targetField.isFocused()) {
                    try {
                        result = Messages.unescape(targetText);
                        sourceField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        result = Messages.escape(sourceText);
                        targetField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            case 2:
                if (targetField.isFocused()) {
                    try {
                        result = Messages.decode(targetText);
                        sourceField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        result = Messages.encode(sourceText);
                        targetField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            // Cases 3 to 8 are one-way digests: they always read the source, whatever has focus,
            // and pass Messages.hash the algorithm name as a string. A null result is treated as
            // failure.
            case 3:
                result = Messages.hash(sourceText, "MD5");
                if (result != null) {
                    targetField.setText(result);
                } else {
                    highlightErrors(null);
                }
                break;
            case 4:
                result = Messages.hash(sourceText, "SHA-1");
                if (result != null) {
                    targetField.setText(result);
                } else {
                    highlightErrors(null);
                }
                break;
            case 5:
                result = Messages.hash(sourceText, "SHA-224");
                if (result != null) {
                    targetField.setText(result);
                } else {
                    highlightErrors(null);
                }
                break;
            case 6:
                result = Messages.hash(sourceText, "SHA-256");
                if (result != null) {
                    targetField.setText(result);
                } else {
                    highlightErrors(null);
                }
                break;
            case 7:
                result = Messages.hash(sourceText, "SHA-384");
                if (result != null) {
                    targetField.setText(result);
                } else {
                    highlightErrors(null);
                }
                break;
            case 8:
                result = Messages.hash(sourceText, "SHA-512");
                if (result != null) {
                    targetField.setText(result);
                } else {
                    highlightErrors(null);
                }
                break;
            // Cases 9 to 15 share one scheme and differ only in charset. Decoding in hex mode
            // first strips every character that is not a hex digit, so "48 69" reaches hexToBytes
            // as "4869"; without hex mode the target is split on newlines and the lines go to
            // Messages.parseBytes.
            case 9:
                if (targetField.isFocused()) {
                    try {
                        byte[] byteData = hex ? Messages.hexToBytes(targetText.replaceAll("[^A-Fa-f0-9]", "")) : Messages.parseBytes(targetText.split("\n"));
                        // Any exception from parsing or decoding lands in the catch and paints
                        // both fields red.
                        sourceField.setText(new String(byteData, "UTF-8"));
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        byte[] byteData = sourceText.getBytes("UTF-8");
                        // The regex matches each two-character pair not at the end of the string
                        // and appends a space after it, so "4869" becomes "48 69" with no trailing
                        // space. Without hex mode the bytes are joined one per line.
                        result = hex ? Messages.bytesToHex(byteData).replaceAll("..(?!$)", "$0 ") : Messages.joinBytes(byteData, "\n");
                        targetField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            case 10:
                if (targetField.isFocused()) {
                    try {
                        byte[] byteData = hex ? Messages.hexToBytes(targetText.replaceAll("[^A-Fa-f0-9]", "")) : Messages.parseBytes(targetText.split("\n"));
                        sourceField.setText(new String(byteData, "UTF-16"));
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        // Java's "UTF-16" encoder writes a big-endian byte order mark first, so
                        // "A" gives the bytes FE FF 00 41; decoding with "UTF-16" reads that mark
                        // to choose the byte order.
                        byte[] byteData = sourceText.getBytes("UTF-16");
                        result = hex ? Messages.bytesToHex(byteData).replaceAll("..(?!$)", "$0 ") : Messages.joinBytes(byteData, "\n");
                        targetField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            case 11:
                if (targetField.isFocused()) {
                    try {
                        byte[] byteData = hex ? Messages.hexToBytes(targetText.replaceAll("[^A-Fa-f0-9]", "")) : Messages.parseBytes(targetText.split("\n"));
                        sourceField.setText(new String(byteData, "UTF-16LE"));
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        // The explicit little-endian charset writes no byte order mark: "A" gives
                        // 41 00. The big-endian case below gives 00 41.
                        byte[] byteData = sourceText.getBytes("UTF-16LE");
                        result = hex ? Messages.bytesToHex(byteData).replaceAll("..(?!$)", "$0 ") : Messages.joinBytes(byteData, "\n");
                        targetField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            case 12:
                if (targetField.isFocused()) {
                    try {
                        byte[] byteData = hex ? Messages.hexToBytes(targetText.replaceAll("[^A-Fa-f0-9]", "")) : Messages.parseBytes(targetText.split("\n"));
                        sourceField.setText(new String(byteData, "UTF-16BE"));
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        byte[] byteData = sourceText.getBytes("UTF-16BE");
                        result = hex ? Messages.bytesToHex(byteData).replaceAll("..(?!$)", "$0 ") : Messages.joinBytes(byteData, "\n");
                        targetField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            case 13:
                if (targetField.isFocused()) {
                    try {
                        byte[] byteData = hex ? Messages.hexToBytes(targetText.replaceAll("[^A-Fa-f0-9]", "")) : Messages.parseBytes(targetText.split("\n"));
                        sourceField.setText(new String(byteData, "US-ASCII"));
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        // String.getBytes puts '?' in place of characters the charset cannot map,
                        // so text outside ASCII still produces output instead of failing.
                        byte[] byteData = sourceText.getBytes("US-ASCII");
                        result = hex ? Messages.bytesToHex(byteData).replaceAll("..(?!$)", "$0 ") : Messages.joinBytes(byteData, "\n");
                        targetField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            case 14:
                if (targetField.isFocused()) {
                    try {
                        byte[] byteData = hex ? Messages.hexToBytes(targetText.replaceAll("[^A-Fa-f0-9]", "")) : Messages.parseBytes(targetText.split("\n"));
                        sourceField.setText(new String(byteData, "ISO-8859-1"));
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        byte[] byteData = sourceText.getBytes("ISO-8859-1");
                        result = hex ? Messages.bytesToHex(byteData).replaceAll("..(?!$)", "$0 ") : Messages.joinBytes(byteData, "\n");
                        targetField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            case 15:
                if (targetField.isFocused()) {
                    try {
                        byte[] byteData = hex ? Messages.hexToBytes(targetText.replaceAll("[^A-Fa-f0-9]", "")) : Messages.parseBytes(targetText.split("\n"));
                        // A charset name the runtime does not support raises
                        // UnsupportedEncodingException, which the catch turns into red
                        // highlighting.
                        sourceField.setText(new String(byteData, "CP1251"));
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        byte[] byteData = sourceText.getBytes("CP1251");
                        result = hex ? Messages.bytesToHex(byteData).replaceAll("..(?!$)", "$0 ") : Messages.joinBytes(byteData, "\n");
                        targetField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            // Cases 16 to 20 convert between a decimal long and another radix. The minus sign is
            // removed and put back as text, so only non-negative values are converted: "-5"
            // becomes "5", then "101", then "-101"; decoding "-101" gives 5, shown as "-5".
            case 16:
                if (targetField.isFocused()) {
                    try {
                        String sign = "";
                        if (targetText.startsWith("-")) {
                            sign = "-";
                            targetText = targetText.substring(1);
                        }
                        // Long.parseLong throws NumberFormatException on empty text, on a digit
                        // outside the radix or on a value beyond the long range; the catch paints
                        // the fields red.
                        result = String.valueOf(Long.parseLong(targetText, 2));
                        sourceField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        String sign = "";
                        if (sourceText.startsWith("-")) {
                            sign = "-";
                            sourceText = sourceText.substring(1);
                        }
                        result = Long.toBinaryString(Long.parseLong(sourceText));
                        targetField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            // Same scheme in base 8: "-8" becomes "-10" and "17" decodes to 15.
            case 17:
                if (targetField.isFocused()) {
                    try {
                        String sign = "";
                        if (targetText.startsWith("-")) {
                            sign = "-";
                            targetText = targetText.substring(1);
                        }
                        result = String.valueOf(Long.parseLong(targetText, 8));
                        sourceField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        String sign = "";
                        if (sourceText.startsWith("-")) {
                            sign = "-";
                            sourceText = sourceText.substring(1);
                        }
                        result = Long.toOctalString(Long.parseLong(sourceText));
                        targetField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            // Decoding accepts an optional lowercase "0x" after the sign, so "-0xff" gives 255 and
            // is shown as "-255"; encoding 255 gives "ff" with no prefix.
            case 18:
                if (targetField.isFocused()) {
                    try {
                        String sign = "";
                        if (targetText.startsWith("-")) {
                            sign = "-";
                            targetText = targetText.substring(1);
                        }
                        // The sign is removed before the prefix, so only the order "-0x..." is
                        // handled; "0x-..." reaches parseLong with the minus inside and fails.
                        if (targetText.startsWith("0x")) {
                            targetText = targetText.substring(2);
                        }
                        result = String.valueOf(Long.parseLong(targetText, 16));
                        sourceField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        String sign = "";
                        if (sourceText.startsWith("-")) {
                            sign = "-";
                            sourceText = sourceText.substring(1);
                        }
                        result = Long.toHexString(Long.parseLong(sourceText));
                        targetField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            // Decodes like case 18, but encoding adds the "0x" prefix after any sign: "-255"
            // becomes "-0xff".
            case 19:
                if (targetField.isFocused()) {
                    try {
                        String sign = "";
                        if (targetText.startsWith("-")) {
                            sign = "-";
                            targetText = targetText.substring(1);
                        }
                        if (targetText.startsWith("0x")) {
                            targetText = targetText.substring(2);
                        }
                        result = String.valueOf(Long.parseLong(targetText, 16));
                        sourceField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        String sign = "";
                        if (sourceText.startsWith("-")) {
                            sign = "-";
                            sourceText = sourceText.substring(1);
                        }
                        result = Long.toHexString(Long.parseLong(sourceText));
                        targetField.setText(sign + "0x" + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            // Like case 19, but encoding pads the hex digits to at least eight.
            case 20:
                if (targetField.isFocused()) {
                    try {
                        String sign = "";
                        if (targetText.startsWith("-")) {
                            sign = "-";
                            targetText = targetText.substring(1);
                        }
                        if (targetText.startsWith("0x")) {
                            targetText = targetText.substring(2);
                        }
                        result = String.valueOf(Long.parseLong(targetText, 16));
                        sourceField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        String sign = "";
                        if (sourceText.startsWith("-")) {
                            sign = "-";
                            sourceText = sourceText.substring(1);
                        }
                        result = Long.toHexString(Long.parseLong(sourceText));
                        // Left-pad to 8 hex digits
                        int padding = 8 - result.length();
                        // Worked example: 255 gives "ff", padding is 6, and the result is
                        // "0x000000ff". Results already eight or more digits long skip the loop,
                        // since padding is then zero or less.
                        while (padding > 0) {
                            result = "0" + result;
                            padding--;
                        }
                        targetField.setText(sign + "0x" + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            // Cases 21 to 25 show the IEEE 754 bit pattern of a float. Encoding "1.0" gives the
            // pattern 0x3F800000, shown here in binary as "111111100000000000000000000000";
            // decoding that string gives back "1.0".
            case 21:
                if (targetField.isFocused()) {
                    try {
                        String sign = "";
                        if (targetText.startsWith("-")) {
                            sign = "-";
                            targetText = targetText.substring(1);
                        }
                        long bits = Long.parseLong(targetText, 2);
                        // intValue keeps only the low 32 bits of the parsed long, and
                        // intBitsToFloat reads them as a float pattern.
                        result = String.valueOf(Float.intBitsToFloat(new Long(bits).intValue()));
                        sourceField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        String sign = "";
                        if (sourceText.startsWith("-")) {
                            sign = "-";
                            sourceText = sourceText.substring(1);
                        }
                        // The sign was removed before parsing, so the pattern's top bit is 0 and
                        // the binary string has at most 31 digits; a leading "-" in the output is
                        // the text sign and not part of the pattern.
                        Float floatValue = new Float(Float.parseFloat(sourceText));
                        result = Long.toBinaryString(Float.floatToIntBits(floatValue));
                        targetField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            // Same as case 21 in base 8: "1.0" gives "7740000000", which is 0x3F800000 in octal.
            case 22:
                if (targetField.isFocused()) {
                    try {
                        String sign = "";
                        if (targetText.startsWith("-")) {
                            sign = "-";
                            targetText = targetText.substring(1);
                        }
                        long bits = Long.parseLong(targetText, 8);
                        result = String.valueOf(Float.intBitsToFloat(new Long(bits).intValue()));
                        sourceField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        String sign = "";
                        if (sourceText.startsWith("-")) {
                            sign = "-";
                            sourceText = sourceText.substring(1);
                        }
                        Float floatValue = new Float(Float.parseFloat(sourceText));
                        result = Long.toOctalString(Float.floatToIntBits(floatValue));
                        targetField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            // Encoding here does not strip the sign, so the sign bit stays in the pattern: "-1.0"
            // gives "bf800000". Decoding parses "bf800000" as the long 3212836864, and intValue
            // turns it into a negative int whose float is -1.0.
            case 23:
                if (targetField.isFocused()) {
                    try {
                        String sign = "";
                        if (targetText.startsWith("-")) {
                            sign = "-";
                            targetText = targetText.substring(1);
                        }
                        if (targetText.startsWith("0x")) {
                            targetText = targetText.substring(2);
                        }
                        long bits = Long.parseLong(targetText, 16);
                        result = String.valueOf(Float.intBitsToFloat(new Long(bits).intValue()));
                        sourceField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        Float floatValue = new Float(Float.parseFloat(sourceText));
                        int floatBits = Float.floatToIntBits(floatValue);
                        // "%x" prints a negative int as its unsigned 32-bit value, so no minus
                        // sign appears; OR-ing with 0 leaves the bits unchanged.
                        result = String.format("%x", new Integer(0 | floatBits));
                        targetField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            case 24:
                if (targetField.isFocused()) {
                    try {
                        String sign = "";
                        if (targetText.startsWith("-")) {
                            sign = "-";
                            targetText = targetText.substring(1);
                        }
                        if (targetText.startsWith("0x")) {
                            targetText = targetText.substring(2);
                        }
                        long bits = Long.parseLong(targetText, 16);
                        result = String.valueOf(Float.intBitsToFloat(new Long(bits).intValue()));
                        sourceField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        Float floatValue = new Float(Float.parseFloat(sourceText));
                        int floatBits = Float.floatToIntBits(floatValue);
                        result = String.format("%x", new Integer(0 | floatBits));
                        targetField.setText("0x" + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            // Like case 24, but "%08x" zero-pads to eight digits, so 0.0 gives "0x00000000" rather
            // than "0x0".
            case 25:
                if (targetField.isFocused()) {
                    try {
                        String sign = "";
                        if (targetText.startsWith("-")) {
                            sign = "-";
                            targetText = targetText.substring(1);
                        }
                        if (targetText.startsWith("0x")) {
                            targetText = targetText.substring(2);
                        }
                        long bits = Long.parseLong(targetText, 16);
                        result = String.valueOf(Float.intBitsToFloat(new Long(bits).intValue()));
                        sourceField.setText(sign + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        Float floatValue = new Float(Float.parseFloat(sourceText));
                        int floatBits = Float.floatToIntBits(floatValue);
                        // Worked example: the smallest positive float has the pattern 1, which
                        // prints as "00000001" and is shown as "0x00000001".
                        result = String.format("%08x", new Integer(0 | floatBits));
                        targetField.setText("0x" + result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            // StringUtils.convert and convertBack do this conversion; their exceptions paint the
            // fields red. The colour picker's onColorText also writes into the target for this
            // position.
            case 26:
                if (targetField.isFocused()) {
                    try {
                        result = StringUtils.convertBack(targetText);
                        sourceField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        result = StringUtils.convert(sourceText);
                        targetField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            // The source holds colour text and the target its int value in decimal. A missing "#"
            // is added first, so "ff0000" becomes "#ff0000", which Color.parseColor reads as
            // opaque red, 0xFFFF0000, shown as -65536.
            case 27:
                if (targetField.isFocused()) {
                    try {
                        // Decoding goes back through Integer.parseInt and "#%08x": "-65536" gives
                        // "#ffff0000".
                        result = String.format("#%08x", new Integer(0 | Integer.parseInt(targetText)));
                        sourceField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        sourceText = sourceText.startsWith("#") ? sourceText : "#" + sourceText;
                        // Color.parseColor throws IllegalArgumentException on text it cannot read,
                        // which the catch turns into red highlighting.
                        int input = Color.parseColor(sourceText);
                        targetField.setText(String.valueOf(input));
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
            // The target holds alpha, red, green and blue as a comma list: "#ff0000" gives
            // "255,255,0,0".
            case 28:
                if (targetField.isFocused()) {
                    try {
                        if (Messages.isArgb(targetText)) {
                            result = String.format("#%08x", new Integer(0 | Messages.parseArgb(targetText)));
                            sourceField.setText(result);
                        } else {
                            // Text that Messages.isArgb rejects is thrown as a plain Exception so
                            // it takes the same red-highlighting path as a parse failure.
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                } else {
                    try {
                        sourceText = sourceText.startsWith("#") ? sourceText : "#" + sourceText;
                        int input = Color.parseColor(sourceText);
                        result = String.format("%d,%d,%d,%d", new Integer(Color.alpha(input)), new Integer(Color.red(input)), new Integer(Color.green(input)), new Integer(Color.blue(input)));
                        targetField.setText(result);
                    } catch (Exception e) {
                        highlightErrors(e);
                    }
                }
                break;
        }
    }

    /**
     * Both fields are painted red over their whole length, whichever direction failed. Adding a
     * span is not a text change, so it does not start the text watchers again.
     */
    private void highlightErrors(Throwable throwable) {
        Editable sourceEdit = sourceField.getText();
        if (sourceEdit.length() > 0) {
            // SPAN_EXCLUSIVE_EXCLUSIVE is rejected on a zero-length range. The length checks let
            // this run on empty fields, e.g. after a type switch with no input.
            // The watchers remove these spans on the next edit.
            sourceEdit.setSpan(new ForegroundColorSpan(Color.RED), 0, sourceEdit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        Editable targetEdit = targetField.getText();
        if (targetEdit.length() > 0) {
            targetEdit.setSpan(new ForegroundColorSpan(Color.RED), 0, targetEdit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The dialog's starting colour comes from the given text and falls back to black when the text
     * is null, empty or cannot be parsed. An ARGB comma list is first turned into "#aarrggbb"; any
     * other text gets a "#" prefix if it lacks one.
     */
    public void showColorPicker(String input) {
        int color = Color.BLACK;
        if (input != null && !input.isEmpty()) {
            try {
                if (Messages.isArgb(input)) {
                    input = String.format("#%08x", new Integer(0 | Messages.parseArgb(input)));
                } else {
                    input = input.startsWith("#") ? input : "#" + input;
                }

                // Expand short forms (#argb, #rgb) by doubling each digit
                StringBuilder expanded = new StringBuilder();
                // Worked examples: "#f00" has length 4 and becomes "#ff0000", and "#8f00" has
                // length 5 and becomes "#88ff0000". Text of any other length is passed on
                // unchanged.
                if (input.length() == 5) {
                    expanded.append("#");
                    for (int j = 1; j < 5; j++) {
                        expanded.append(input.charAt(j)).append(input.charAt(j));
                    }
                } else if (input.length() == 4) {
                    expanded.append("#");
                    for (int j = 1; j < 4; j++) {
                        expanded.append(input.charAt(j)).append(input.charAt(j));
                    }
                } else {
                    expanded.append(input);
                }

                // Any exception here, including one from parseColor, is swallowed, so color stays
                // black.
                color = Color.parseColor(expanded.toString());
            } catch (Exception ignored) {
            }
        }

        // The chosen colour comes back through ColorPickerListener, which decides by spinner
        // position which field it fills.
        new ColorPickerDialog(this)
                .setInitialColor(color)
                .setTitle(getString(R.string.select_color))
                .setListener(new ColorPickerListener())
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.converter, menu);
        // The hex icon shows the stored flag; the menu is rebuilt through invalidateOptionsMenu
        // after the flag is toggled and after each type change.
        boolean hex = AppPrefs.getBoolean(this, "converter_hex", false);

        if (AppPrefs.lightTheme) {
            menu.findItem(R.id.reset).setIcon(R.drawable.ic_reload);
            menu.findItem(R.id.color_picker).setIcon(R.drawable.ic_palette_black);
            menu.findItem(R.id.hex).setIcon(hex ? R.drawable.ic_hexe : R.drawable.ic_hexd);
        } else {
            menu.findItem(R.id.reset).setIcon(R.drawable.ic_reload_dark);
            menu.findItem(R.id.color_picker).setIcon(R.drawable.ic_palette_white);
            menu.findItem(R.id.hex).setIcon(hex ? R.drawable.ic_hexe_dark : R.drawable.ic_hexd_dark);
        }

        int selected = typeSpinner.getSelectedItemPosition();
        // These ranges must match the positions in convert: the colour picker appears from 26
        // on, and hex formatting applies only to the byte cases 9–15.
        menu.findItem(R.id.color_picker).setVisible(selected >= 26);
        menu.findItem(R.id.hex).setVisible(selected >= 9 && selected <= 15);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.color_picker:
                // The picker always starts from the source text, whichever field has focus.
                showColorPicker(sourceField.getText().toString());
                break;
            case R.id.hex:
                // The new setting is saved first, then the target is re-rendered from the source
                // (the target's text is still in the old format) and the menu is redrawn so the
                // icon reflects it.
                AppPrefs.putBoolean(this, "converter_hex", !AppPrefs.getBoolean(this, "converter_hex", false));
                sourceField.requestFocus();
                convert();
                invalidateOptionsMenu();
                break;
            case R.id.reset:
                // Whichever watcher fires here only reacts if its own field has focus, and a
                // focused field that becomes empty just clears the other one, so both fields end
                // up empty.
                sourceField.setText("");
                targetField.setText("");
                sourceField.requestFocus();
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // A second press more than 2000 ms after the last shows the toast again rather than
        // leaving; exactly 2000 ms still counts as in time.
        if (currentTime - lastBackPressTime > 2000) {
            Messages.showToast(context, R.string.click_once_more);
            lastBackPressTime = currentTime;
        } else {
            // Reached only when this press comes within 2000 ms of the press that showed the
            // toast.
            this.finish();
        }
    }

    /**
     * Left empty: all setup of this screen happens in onCreate.
     */
    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
    }

    class ClipboardClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The clipboard is read on every click, including the copy buttons, where the value is
            // not used.
            String clipboardContent = Messages.getClipboardText(context);
            switch (v.getId()) {
                case R.id.converterImageView1:
                    Messages.copyToClipboard(context, sourceField.getText().toString());
                    break;
                case R.id.converterImageView3:
                    // Focus moves to the field before the paste, because that field's watcher
                    // converts only while its field has focus; the pasted text is then converted
                    // into the other field.
                    sourceField.requestFocus();
                    if (clipboardContent != null) {
                        Messages.insertText(sourceField, clipboardContent);
                    } else {
                        // A null clipboard text shows a toast instead of pasting.
                        Messages.showToast(context, R.string.empty);
                    }
                    break;
                case R.id.converterImageView2:
                    Messages.copyToClipboard(context, targetField.getText().toString());
                    break;
                case R.id.converterImageView4:
                    targetField.requestFocus();
                    if (clipboardContent != null) {
                        Messages.insertText(targetField, clipboardContent);
                    } else {
                        Messages.showToast(context, R.string.empty);
                    }
                    break;
            }
        }
    }

    class FocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only focus gains are recorded; losing focus leaves the flag as it was.
            if (hasFocus) {
                switch (v.getId()) {
                    case R.id.converterEditText1:
                        sourceFocused = true;
                        break;
                    case R.id.converterEditText2:
                        sourceFocused = false;
                        break;
                }
            }
        }
    }

    class TypeSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position is saved at once, so the next onCreate restores it.
            AppPrefs.putInt(context, "converter_select", position);
            // Hash types are one-way: the target field is read-only
            if (position >= 3 && position <= 8) {
                // With the target disabled, the focus choice below always falls back to the
                // source, since hash types can only be computed from it.
                targetField.setEnabled(false);
                // The paste button for the target is hidden along with disabling it, so nothing
                // can be pasted into a field that cannot be converted from.
                pasteTargetButton.setVisibility(View.GONE);
            } else {
                targetField.setEnabled(true);
                pasteTargetButton.setVisibility(View.VISIBLE);
            }

            // Only the source's red is removed here; the target's red goes when convert writes new
            // text into it and its watcher runs.
            Editable editable = sourceField.getText();
            Messages.removeSpans(editable, ForegroundColorSpan.class);

            if (sourceFocused || !targetField.isEnabled()) {
                sourceField.requestFocus();
            } else {
                targetField.requestFocus();
            }

            // Focus must be settled before convert, because it picks the direction from focus.
            invalidateOptionsMenu();
            // Converting right after a type change re-renders the existing input in the new
            // format, and can paint the fields red if the input does not fit it.
            convert();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    class SwapLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            // If the source has focus, the conversion its watcher starts on the first setText is
            // overwritten by the second. If the target has focus, the second setText makes the
            // target watcher convert the new target text back into the source.
            String source = sourceField.getText().toString();
            String target = targetField.getText().toString();
            sourceField.setText(target);
            targetField.setText(source);
            // Returning true consumes the long press.
            return true;
        }
    }

    /**
     * Each field converts only while it has focus. convert writes into the other, unfocused
     * field, whose watcher then only clears spans; without the isFocused checks the two watchers
     * would keep converting each other's output back and forth.
     */
    class SourceTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Spans are removed on every change, even when this field lacks focus, so text written
            // in by convert never keeps old red.
            Messages.removeSpans(s, ForegroundColorSpan.class);
            if (sourceField.isFocused()) {
                if (s.length() > 0) {
                    convert();
                } else {
                    // Empty input clears the other field instead of calling convert. That write
                    // does not bounce back, because the other field lacks focus.
                    targetField.setText("");
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    class TargetTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Mirrors SourceTextWatcher with the roles swapped: an edit in the focused target
            // decodes into the source.
            Messages.removeSpans(s, ForegroundColorSpan.class);
            if (targetField.isFocused()) {
                if (s.length() > 0) {
                    convert();
                } else {
                    // Setting the source to empty fires SourceTextWatcher, which only removes
                    // spans because the source lacks focus.
                    sourceField.setText("");
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    class ColorPickerListener implements ColorPickerDialog.Listener {
        @Override
        public void onColorInt(int color) {
            // The value is written into the target as a decimal int for position 27 or as an
            // "a,r,g,b" list for position 28. The target watcher converts it into the source only
            // if the target has focus.
            if (typeSpinner.getSelectedItemPosition() == 27) {
                targetField.setText(String.valueOf(color));
            } else if (typeSpinner.getSelectedItemPosition() == 28) {
                targetField.setText(String.format("%d,%d,%d,%d", new Integer(Color.alpha(color)), new Integer(Color.red(color)), new Integer(Color.green(color)), new Integer(Color.blue(color))));
            }
        }

        @Override
        public void onDismiss() {
        }

        @Override
        public void onColorText(String input) {
            // Only position 26 takes the text form; other positions ignore it.
            if (typeSpinner.getSelectedItemPosition() == 26) {
                targetField.setText(input);
            }
        }

        @Override
        public void onHexColor(String input) {
            // The source gets focus before its text is set so its watcher converts the new colour
            // text into the target; the cursor is then placed at the end of the text.
            sourceField.requestFocus();
            sourceField.setText(input);
            sourceField.setSelection(input.length());
        }
    }
}
