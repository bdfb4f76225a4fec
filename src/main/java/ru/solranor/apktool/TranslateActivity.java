package ru.solranor.apktool;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.translate.EmbedProvider;
import ru.solranor.apktool.util.translate.ResourceSearchTask;
import ru.solranor.apktool.util.translate.SaveFilesTask;
import ru.solranor.apktool.util.translate.StringEntry;
import ru.solranor.apktool.util.translate.TranslateMatchTask;
import ru.solranor.apktoolX.R;

/**
 * Translates the texts of a decoded project (extra "projectPath"): the strings of one values
 * folder against another, or the hard-coded texts of the layouts and the manifest. A tap edits an
 * entry's translation; Save writes them back.
 */
public class TranslateActivity extends BaseActivity {

	private File project;
	private String[] folders;
	private Spinner sourceSpinner, targetSpinner;
	private List<StringEntry> entries = new ArrayList<>();
	private EntryAdapter adapter;

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		setContentView(R.layout.translate);
		String path = getIntent().getStringExtra("projectPath");
		if (path == null) {
			Messages.showError(this, getString(R.string.no_data));
			finish();
			return;
		}
		project = new File(path);
		setTitle(project.getName());
		folders = new File(project, "res").list(new ValuesFilter());
		if (folders == null) {
			folders = new String[0];
		}
		Arrays.sort(folders);
		sourceSpinner = (Spinner) findViewById(R.id.translateSpinner1);
		targetSpinner = (Spinner) findViewById(R.id.translateSpinner2);
		sourceSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, folders));
		targetSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, folders));
		// The default folder is the source, the next one the translation.
		if (folders.length > 1) {
			targetSpinner.setSelection(1);
		}
		ListView list = (ListView) findViewById(R.id.translateListView1);
		adapter = new EntryAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new EditClickListener());
	}

	/**
	 * Hard-coded texts found by ResourceSearchTask.
	 */
	public void openResourceEntries(List<StringEntry> list) {
		openEntries(true, list);
	}

	/**
	 * Shows the entries for editing. Paired strings are saved into the strings.xml of the
	 * translation folder.
	 */
	public void openEntries(boolean embedded, List<StringEntry> list) {
		if (list.isEmpty()) {
			Messages.showError(this, getString(R.string.not_found));
		}
		if (!embedded) {
			File strings = new File(new File(new File(project, "res"), (String) targetSpinner.getSelectedItem()), EmbedProvider.STRINGS);
			for (StringEntry e : list) {
				e.setFile(strings);
			}
		}
		entries = new ArrayList<>(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.translate, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.translate:
				if (folders.length == 0) {
					Messages.showError(this, getString(R.string.not_found));
					break;
				}
				File res = new File(project, "res");
				new TranslateMatchTask(this, new File(res, (String) sourceSpinner.getSelectedItem()).getPath(),
					new File(res, (String) targetSpinner.getSelectedItem()).getPath()).execute(new String[0]);
				break;
			case R.id.search:
				new ResourceSearchTask(this, project).execute(new String[0]);
				break;
			case R.id.save:
				new SaveFilesTask(this, entries).execute(new String[0]);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	class ValuesFilter implements java.io.FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith("values") && new File(new File(dir, name), EmbedProvider.STRINGS).isFile();
		}

	}

	class EntryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public StringEntry getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.translate_item, parent, false);
			}
			StringEntry e = getItem(position);
			((TextView) view.findViewById(R.id.itemName)).setText(e.getName());
			((TextView) view.findViewById(R.id.itemValue)).setText(e.getValue());
			((TextView) view.findViewById(R.id.itemValueTrans)).setText(e.getTranslation());
			return view;
		}

	}

	class EditClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			StringEntry e = entries.get(position);
			EditText edit = new EditText(TranslateActivity.this);
			edit.setText(e.getTranslation());
			new AlertDialog.Builder(TranslateActivity.this)
				.setTitle(e.getName())
				.setMessage(e.getValue())
				.setView(edit)
				.setPositiveButton(R.string.ok, new TranslationSetListener(e, edit))
				.setNegativeButton(R.string.cancel, null)
				.show();
		}

	}

	class TranslationSetListener implements DialogInterface.OnClickListener {

		private final StringEntry entry;
		private final EditText edit;

		TranslationSetListener(StringEntry entry, EditText edit) {
			this.entry = entry;
			this.edit = edit;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			entry.setTranslation(edit.getText().toString());
			adapter.notifyDataSetChanged();
		}

	}

}
