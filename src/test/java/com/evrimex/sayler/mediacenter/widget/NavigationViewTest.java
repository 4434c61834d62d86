/*
 * Checks NavigationView's menu as views: group headers are TextViews with their titles, and items
 * are Buttons found by their ids. A fresh view is made for each test. The tests cover hiding
 * groups, which also hides their items and decides whether the Miscellaneous header shows, the
 * yellow text of the item checked in each group, and clicks, which reach the listener with the
 * item's id only when an item, not a header, is clicked.
 */
package com.evrimex.sayler.mediacenter.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NavigationViewTest {
	private NavigationView mView;

	@Before
	public void setUp() {
		mView = new NavigationView(RuntimeEnvironment.getApplication());
	}

	@Test
	public void menuGroupsGetHeadersAndItemsGetButtons() {
		// Each group's header carries its title as the text of a TextView with the group's id.
		assertEquals("View", ((TextView) mView.findViewById(R.id.nav_group_view)).getText().toString());
		assertEquals("Filter", ((TextView) mView.findViewById(R.id.nav_group_filter)).getText().toString());
		assertEquals("Miscellaneous", ((TextView) mView.findViewById(R.id.nav_group_main)).getText().toString());
		assertTrue(mView.findViewById(R.id.nav_about) instanceof Button);
		assertEquals("Quit", ((Button) mView.findViewById(R.id.nav_quit)).getText().toString());
	}

	@Test
	public void hidingGroupsHidesTheirItemsAndTheMainHeader() {
		// Hiding the filter group hides its header and its items, while the Miscellaneous header
		// stays.
		mView.setGroupVisible(R.id.nav_group_filter, false);
		assertEquals(View.GONE, mView.findViewById(R.id.nav_group_filter).getVisibility());
		assertEquals(View.GONE, mView.findViewById(R.id.nav_filter_video).getVisibility());
		assertEquals(View.VISIBLE, mView.findViewById(R.id.nav_group_main).getVisibility());

		// With both the view and filter groups hidden, the Miscellaneous header goes too, though
		// its own items stay; showing the view group again brings the header back.
		mView.setGroupVisible(R.id.nav_group_view, false);
		assertEquals(View.GONE, mView.findViewById(R.id.nav_group_main).getVisibility());
		assertEquals(View.VISIBLE, mView.findViewById(R.id.nav_about).getVisibility());

		mView.setGroupVisible(R.id.nav_group_view, true);
		assertEquals(View.VISIBLE, mView.findViewById(R.id.nav_view_grid).getVisibility());
		assertEquals(View.VISIBLE, mView.findViewById(R.id.nav_group_main).getVisibility());
	}

	@Test
	public void checkedItemOfAGroupIsYellow() {
		// Checking audio and then video in the filter group leaves only video yellow and audio
		// white again, and the check in the view group is kept apart from it.
		mView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_audio);
		mView.setGroupChecked(R.id.nav_group_view, R.id.nav_view_grid);
		mView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_video);

		assertEquals(Color.YELLOW, ((Button) mView.findViewById(R.id.nav_filter_video)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((Button) mView.findViewById(R.id.nav_filter_audio)).getCurrentTextColor());
		assertEquals(Color.YELLOW, ((Button) mView.findViewById(R.id.nav_view_grid)).getCurrentTextColor());
	}

	@Test
	public void clickReachesTheListenerWithTheItemId() {
		final ArrayList<Integer> ids = new ArrayList<>();
		mView.setOnNavigationListener(new NavigationView.OnNavigationListener() {
			public void onNavigationSelected(int itemId) {
				ids.add(itemId);
			}
		});
		// Of the two clicks, only the item's reaches the listener; the click on a group header
		// reports nothing.
		mView.findViewById(R.id.nav_settings).performClick();
		mView.findViewById(R.id.nav_group_main).performClick();
		assertEquals(1, ids.size());
		assertEquals(R.id.nav_settings, (int) ids.get(0));
	}
}
