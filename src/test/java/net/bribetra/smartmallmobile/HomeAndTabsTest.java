/*
 * Robolectric tests that launch the app through AppRun and then use the main screen's home tile,
 * bottom tabs, title back button and back key. After each tap they check which tagged page is
 * shown and which toast appears.
 */
package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobilehospital.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J2 (home tiles and tabs) and J4 (back and exit), through the main screen's own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeAndTabsTest {

	/**
	 * Expected toast text from the entries that show a toast instead of a page, here the
	 * department introduction button and the third tab; it is compared exactly.
	 */
	private static final String CLOSED = "该功能暂未开放!";

	@Test
	public void hospitalInfoTileAndSearchTabOpenTheHospitalInfoPage() throws Exception {
		MainFragmentActivity main = AppRun.launch();
		AppRun.page(main, "home").getView().findViewById(R.id.even).performClick();
		// Opening the page replaces home rather than stacking on top of it, so home is no longer
		// attached.
		assertNotNull(AppRun.page(main, "events_list"));
		assertNull(AppRun.page(main, "home"));

		View page = AppRun.page(main, "events_list").getView();
		page.findViewById(R.id.redepartmentl_introduction).performClick();
		assertEquals(CLOSED, ShadowToast.getTextOfLatestToast());

		// menu1 and menu2 are bottom tabs that switch between the home and events_list pages.
		main.findViewById(R.id.menu1).performClick();
		assertNotNull(AppRun.page(main, "home"));
		main.findViewById(R.id.menu2).performClick();
		assertNotNull(AppRun.page(main, "events_list"));
		assertNull(AppRun.page(main, "home"));
	}

	@Test
	public void offersTabShowsItsToastAndStaysHome() throws Exception {
		MainFragmentActivity main = AppRun.launch();
		main.findViewById(R.id.menu3).performClick();
		assertEquals(CLOSED, ShadowToast.getTextOfLatestToast());
		assertNotNull(AppRun.page(main, "home"));
	}

	@Test
	public void titleBackReturnsHomeAndTwoBacksAtHomeExit() throws Exception {
		MainFragmentActivity main = AppRun.launch();
		main.findViewById(R.id.menu2).performClick();
		assertNotNull(AppRun.page(main, "events_list"));
		main.findViewById(R.id.left_btn).performClick();
		assertNotNull(AppRun.page(main, "home"));
		assertNull(AppRun.page(main, "events_list"));

		// At home, the first back only shows a toast and leaves the activity running; the second
		// back right after it finishes the activity.
		AppRun.pressBack(main);
		assertEquals(main.getString(R.string.again_press_finish), ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		AppRun.pressBack(main);
		assertTrue(main.isFinishing());
	}
}
