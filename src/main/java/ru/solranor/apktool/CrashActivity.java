package ru.solranor.apktool;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.solranor.apktool.util.CrashLogSender;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktoolX.R;

/**
 * Opened from the crash notification: shows the saved crash log and sends, copies or closes it.
 */
public class CrashActivity extends BaseActivity implements View.OnClickListener {

	private CrashLogSender sender;
	private String log;

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		setContentView(R.layout.crash);
		sender = new CrashLogSender(this);
		log = sender.readLog();
		((TextView) findViewById(R.id.crashTextView1)).setText(log);
		findViewById(R.id.crashButton1).setOnClickListener(this);
		findViewById(R.id.crashButton2).setOnClickListener(this);
		findViewById(R.id.crashButton3).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.crashButton1:
				sender.sendReport("");
				break;
			case R.id.crashButton2:
				Messages.copyToClipboard(this, log);
				break;
			default:
				finish();
				break;
		}
	}

}
