/*
 * Checks SmaliHelpAdapter.filter. The filter must narrow the rows by entry name, ignoring case and
 * surrounding spaces, and must search the directive list as well. A row's two text views must show
 * the entry and its description, and an empty filter must bring back the full count.
 */
package ru.solranor.apktool.view;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solranor.apktoolX.R;

@RunWith(RobolectricTestRunner.class)
public class SmaliHelpAdapterTest {

	@Test
	public void filtersNamesAndKeepsTheirValues() throws Exception {
		SmaliHelpAdapter adapter = new SmaliHelpAdapter(RuntimeEnvironment.getApplication());
		// The unfiltered count is kept so the empty filter at the end can be checked against it.
		int all = adapter.getCount();
		adapter.filter("  INVOKE-STATIC ");
		assertEquals(1, adapter.getCount());
		// A null convertView makes the adapter build a new row; the FrameLayout is only its
		// parent.
		View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("invoke-static {vC, ...}, Lclass;->name(params)ret",
			((TextView) row.findViewById(R.id.permentryTextView1)).getText().toString());
		assertEquals("Calls a static method.", ((TextView) row.findViewById(R.id.permentryTextView2)).getText().toString());
		// the directives of the second list are searched too
		adapter.filter(".locals");
		assertEquals(1, adapter.getCount());
		// Text that matches nothing leaves no rows.
		adapter.filter("no such entry");
		assertEquals(0, adapter.getCount());
		adapter.filter("");
		assertEquals(all, adapter.getCount());
	}
}
