package ru.solranor.apktool;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.solranor.apktool.util.CrashLogSender;
import ru.solranor.apktoolX.R;

/**
 * Opened from the crash notification: shows the saved crash log and sends it with a description.
 */
public class CrashActivity extends BaseActivity implements View.OnClickListener {

	private CrashLogSender sender;
	private EditText description;

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		setContentView(R.layout.crash);
		sender = new CrashLogSender(this);
		((TextView) findViewById(R.id.crashTextView1)).setText(sender.readLog());
		description = (EditText) findViewById(R.id.reportEditText1);
		findViewById(R.id.crashButton1).setOnClickListener(this);
		findViewById(R.id.crashButton2).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.crashButton1) {
			sender.sendReport(description.getText().toString());
		}
		finish();
	}

}
