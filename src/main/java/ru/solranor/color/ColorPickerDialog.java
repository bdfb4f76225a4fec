/*
 * Builder-style setters store the title, initial colour and listener; create reads them while it
 * inflates the layout and wires one shared seek-bar listener and two text watchers. Every change,
 * whether from a slider, the hex field or the name field, goes through setColor, which stores the
 * colour and refills the other views under the updating flag. OK reports the stored colour to the
 * listener, and the dismiss listener reports every close.
 */
package ru.solranor.color;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

/**
 * Colour picker: the initial and the new colour side by side over a checkerboard, a slider per
 * channel (A, R, G, B), the hex form and the colour's name. OK hands the colour to the listener
 * as an int, as its name when it has one, and as "#aarrggbb".
 */
public class ColorPickerDialog {

	public interface Listener {
		void onColorInt(int color);
		void onDismiss();
		void onColorText(String text);
		void onHexColor(String hex);
	}

	private static final String[] CHANNELS = {"A", "R", "G", "B"};

	private Context context;
	/**
	 * Opaque black unless setInitialColor runs before create.
	 */
	private int initialColor = 0xFF000000;
	private int color;
	private String title;
	private Listener listener;
	private View newColor;
	private SeekBar[] bars = new SeekBar[4];
	private TextView[] labels = new TextView[4];
	private EditText hexEdit, nameEdit;
	// Set while the views are filled from the colour, so their listeners do not feed it back.
	private boolean updating;

	public ColorPickerDialog(Context context) {
		this.context = context;
	}

	public ColorPickerDialog setInitialColor(int color) {
		initialColor = color;
		return this;
	}

	public ColorPickerDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	public ColorPickerDialog setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	public AlertDialog create() {
		View view = LayoutInflater.from(context).inflate(R.layout.picker, null);
		view.findViewById(R.id.pickerOldColor).setBackgroundColor(initialColor);
		newColor = view.findViewById(R.id.pickerNewColor);
		int[] barIds = {R.id.pickerSeekBar1, R.id.pickerSeekBar2, R.id.pickerSeekBar3, R.id.pickerSeekBar4};
		int[] labelIds = {R.id.pickerTextView1, R.id.pickerTextView2, R.id.pickerTextView3, R.id.pickerTextView4};
		ChannelListener channelListener = new ChannelListener();
		for (int i = 0; i < 4; i++) {
			bars[i] = (SeekBar) view.findViewById(barIds[i]);
			labels[i] = (TextView) view.findViewById(labelIds[i]);
			bars[i].setOnSeekBarChangeListener(channelListener);
		}
		hexEdit = (EditText) view.findViewById(R.id.pickerEditText1);
		nameEdit = (EditText) view.findViewById(R.id.pickerEditText2);
		hexEdit.addTextChangedListener(new HexWatcher());
		nameEdit.addTextChangedListener(new NameWatcher());
		// Runs after the listeners are attached; the updating flag keeps their callbacks from
		// re-entering setColor while the views are filled.
		setColor(initialColor, null);
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(view)
			.setPositiveButton(R.string.ok, new OkClickListener())
			.setNegativeButton(R.string.cancel, null)
			.create();
		dialog.setOnDismissListener(new DismissListener());
		return dialog;
	}

	// Fills every view except the one the change came from
	private void setColor(int value, View source) {
		color = value;
		updating = true;
		// E.g. 0x80FF0000 gives 128, 255, 0 and 0 for A, R, G and B.
		int[] channels = {Color.alpha(value), Color.red(value), Color.green(value), Color.blue(value)};
		for (int i = 0; i < 4; i++) {
			bars[i].setProgress(channels[i]);
			labels[i].setText(CHANNELS[i] + ": " + channels[i]);
		}
		// Skipping the source field leaves the user's text as typed, e.g. "FF0000" is not
		// rewritten to "#ffff0000" while the user is still typing.
		if (source != hexEdit) {
			// Always eight lowercase digits including alpha, e.g. 0xFF000000 becomes "#ff000000".
			hexEdit.setText(String.format("#%08x", value));
		}
		if (source != nameEdit) {
			nameEdit.setText(nameOf(value));
		}
		newColor.setBackgroundColor(value);
		updating = false;
	}

	private static String nameOf(int value) {
		try {
			// Any exception from the conversion yields an empty name, which OK treats as having no
			// name.
			return StringUtils.convert(String.format("#%08x", value));
		} catch (Exception e) {
			return "";
		}
	}

	class ChannelListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (!updating) {
				// All four bars are read, not just the moved one, so the colour is rebuilt whole;
				// e.g. 255, 255, 0, 0 gives 0xFFFF0000.
				setColor(Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress()), bar);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {}

	}

	/**
	 * Takes 6 or 8 hex digits, with or without "#"; anything else waits for more typing.
	 */
	class HexWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString().trim();
			// E.g. "ff0000" becomes "#ff0000", which is 7 long and parses as opaque red;
			// "#80ff0000" is 9 long and carries alpha.
			text = text.startsWith("#") ? text : "#" + text;
			if (!updating && (text.length() == 7 || text.length() == 9)) {
				try {
					// Text of the right length that is not hex, e.g. "#gggggg", is ignored, and
					// the colour keeps its last value.
					setColor(Color.parseColor(text), hexEdit);
				} catch (IllegalArgumentException e) {}
			}
		}

	}

	class NameWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			if (!updating) {
				try {
					// Any failure, whether in the conversion or in the parsing, leaves the colour
					// unchanged while typing goes on.
					setColor(Color.parseColor(StringUtils.convertBack(s.toString())), nameEdit);
				} catch (Exception e) {}
			}
		}

	}

	class OkClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (listener == null) return;
			listener.onColorInt(color);
			// The name is worked out again from the final colour, so it matches whichever field
			// set that colour.
			String name = nameOf(color);
			if (!name.isEmpty()) {
				listener.onColorText(name);
			}
			listener.onHexColor(String.format("#%08x", color));
		}

	}

	class DismissListener implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (listener != null) {
				// AlertDialog also dismisses after OK, so onDismiss follows the colour callbacks;
				// after Cancel it comes alone.
				listener.onDismiss();
			}
		}

	}

}
