package ru.solranor.apktool;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.view.View;

import java.util.ArrayList;

import ru.solranor.apktool.service.ActivityDetectingService;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktoolX.R;

/**
 * The activities the detector service recorded ("activity_list"), newest last. A tap copies one;
 * the menu clears the record.
 */
public class ActivityList extends BaseActivity implements AdapterView.OnItemClickListener {

	private ArrayList<String> activities;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		activities = getIntent().getStringArrayListExtra("activity_list");
		if (activities == null) {
			activities = new ArrayList<>();
		}
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, activities);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.reset, 0, R.string.clear_history);
		return true;
	}

	/**
	 * Clear history also empties the service's record.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.reset) {
			startService(new Intent(this, ActivityDetectingService.class).setAction("ru.solranor.apktool.AccessibilityService.RESET"));
			activities.clear();
			adapter.notifyDataSetChanged();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Messages.copyToClipboard(this, activities.get(position));
	}

}
