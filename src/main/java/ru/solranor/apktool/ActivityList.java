package ru.solranor.apktool;

import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.view.View;

import java.util.ArrayList;

import ru.solranor.apktool.util.Messages;

/**
 * The activities the detector service recorded ("activity_list"), newest last. A tap copies one.
 */
public class ActivityList extends BaseActivity implements AdapterView.OnItemClickListener {

	private ArrayList<String> activities;

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		activities = getIntent().getStringArrayListExtra("activity_list");
		if (activities == null) {
			activities = new ArrayList<>();
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, activities));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Messages.copyToClipboard(this, activities.get(position));
	}

}
