package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertNotNull;

import net.bribetra.smartmallmobile.ui.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Test
	public void launcherReachesTheHomePage() throws Exception {
		MainFragmentActivity main = AppRun.launch();
		assertNotNull(AppRun.page(main, "home"));
	}
}
