/*
 * Covers the magazine list and a magazine's page viewer against the test server. The cover tests
 * shrink iq_common.pageSize to 2, so a third cover needs a second page, fetched when scrolling
 * stops twice at the grid's bottom. They then check the extras a cover tap hands to
 * magazine_content_list. The viewer tests start that activity directly with the same extras and
 * drive its Gallery through its touch listener, since page turns, page fetches and moving to a
 * neighbouring magazine all hang on drags.
 */
package com.torveto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Gallery;
import android.widget.GridView;

import com.torveto.R;
import com.torveto.start.StartApp;
import com.torveto.util.iq_common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 21 and 22: magazine covers, a magazine's pages, swiping between magazines, the buy button. */
@RunWith(RobolectricTestRunner.class)
public class MagazineTest {
	@Before
	public void server() {
		StartApp.useServer();
	}

	@After
	public void pageSize() {
		// iq_common.pageSize is static and outlives the test, so it goes back to 10 after each
		// one, whatever the test set.
		iq_common.pageSize = "10";
	}

	@Test
	public void coversLoadMoreAndOpenAMagazine() {
		// Two covers a page: the first load shows two, and the third cover only comes with the
		// next page.
		iq_common.pageSize = "2";
		magazine_list list = Robolectric.buildActivity(magazine_list.class).setup().get();
		GridView grid = list.findViewById(R.id.gridview);
		assertTrue(StartApp.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
		assertEquals("[Spring looks] [2013-01-10 ] ", StartApp.texts(grid.getAdapter().getView(0, null, grid)));
		// the second stop at the bottom of the grid asks for the next page
		AbsListView.OnScrollListener scroll = shadowOf(grid).getOnScrollListener();
		scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(StartApp.idleUntil(() -> grid.getAdapter().getCount() == 3));
		// The picture inside the third cover's view carries the click that opens it.
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.image).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(magazine_content_list.class.getName(), open.getComponent().getClassName());
		// Cover index 2 is the third magazine, id 303; pageindex is its one-based place, 3, and
		// resultcount is how many covers were loaded.
		assertEquals("303", open.getStringExtra("projectid"));
		assertEquals(3, open.getIntExtra("pageindex", 0));
		assertEquals(3, open.getIntExtra("resultcount", 0));
	}

	/** A tap on a cover beside its picture opens that magazine too (nothing opened), at its one-based index. */
	@Test
	public void coverTapOutsideThePictureOpensIt() {
		iq_common.pageSize = "2";
		magazine_list list = Robolectric.buildActivity(magazine_list.class).setup().get();
		GridView grid = list.findViewById(R.id.gridview);
		assertTrue(StartApp.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
		AbsListView.OnScrollListener scroll = shadowOf(grid).getOnScrollListener();
		scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(StartApp.idleUntil(() -> grid.getAdapter().getCount() == 3));
		// This goes through the grid's item listener rather than the picture's own click, and must
		// give the same extras.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals("303", open.getStringExtra("projectid"));
		assertEquals(3, open.getIntExtra("pageindex", 0));
	}

	@Test
	public void pagesBuyAndSwipeToTheNextMagazine() {
		magazine_content_list m = open("301", "Spring looks", 1);
		Gallery g = m.findViewById(R.id.gallery);
		// Three pages are in the gallery while the counter reports four in all, so the fourth is
		// fetched later.
		assertTrue(StartApp.idleUntil(() -> g.getAdapter() != null && g.getAdapter().getCount() == 3));
		assertEquals("[1/4] ", StartApp.texts(g));
		View buy = m.findViewById(R.id.rightbtn);
		// The buy button stays hidden on the first page; on the second page it opens
		// WebViewActivity in magazine mode with that page's goods id.
		assertEquals(View.INVISIBLE, buy.getVisibility());
		select(g, 1);
		buy.performClick();
		Intent web = shadowOf(m).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getBooleanExtra("ismagazine", false));
		assertEquals("tb102", web.getStringExtra("taobaoid"));
		swipe(g, -150); // near the end of the cached pages: the next page
		// Four items after three means the fetched page was added to the pages already shown.
		assertTrue(StartApp.idleUntil(() -> g.getAdapter().getCount() == 4));
		select(g, 3);
		swipe(g, -150); // past the last page: the next magazine
		assertTrue(StartApp.idleUntil(() -> g.getAdapter() != null && g.getAdapter().getCount() == 2));
		// Past the last page the activity swaps its project id and its pages: magazine 302 has
		// two, and the counter starts again at one.
		assertEquals("302", m.projectId);
		assertEquals("[1/2] ", StartApp.texts(g));
	}

	@Test
	public void swipeBackFromTheFirstPageOpensThePreviousMagazine() {
		// Magazine 302 is opened as the second cover, so a backward drag has a previous magazine,
		// 301, to go to.
		magazine_content_list m = open("302", "Tea season", 2);
		Gallery g = m.findViewById(R.id.gallery);
		assertTrue(StartApp.idleUntil(() -> g.getAdapter() != null && g.getAdapter().getCount() == 2));
		// A positive dx drags rightwards, the way back to earlier pages.
		swipe(g, 150);
		assertTrue(StartApp.idleUntil(() -> g.getAdapter() != null && g.getAdapter().getCount() == 3));
		assertEquals("301", m.projectId);
	}

	/** Started as a cover's tap starts it. */
	private static magazine_content_list open(String id, String title, int index) {
		// The same four extras a cover tap passes, with resultcount fixed at 3 covers.
		Intent start = new Intent().putExtra("projectid", id).putExtra("projecttitle", title)
				.putExtra("pageindex", index).putExtra("resultcount", 3);
		return Robolectric.buildActivity(magazine_content_list.class, start).setup().get();
	}

	private static void select(Gallery g, int page) {
		g.setSelection(page);
		// The wait lets the selection settle before a click or drag relies on it; its result is
		// not checked.
		StartApp.idleUntil(() -> g.getSelectedItemPosition() == page);
	}

	/** A drag by dx through the gallery's touch listener (a Gallery fling never ends under the paused clock). */
	private static void swipe(View v, int dx) {
		View.OnTouchListener l = shadowOf(v).getOnTouchListener();
		// All three events share one down time and are 50 ms apart, a slow drag; a negative dx
		// moves left, towards later pages.
		long t = SystemClock.uptimeMillis();
		l.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 400, 0));
		l.onTouch(v, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 240 + dx, 400, 0));
		l.onTouch(v, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 240 + dx, 400, 0));
	}
}
