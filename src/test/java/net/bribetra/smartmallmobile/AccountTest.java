/*
 * Robolectric tests that drive the account pages through their real views against a stub
 * MallServer, started fresh for each test. Helpers find a page's fragment by name with
 * AppRun.page, set texts and click buttons on its view, and wait for pages or toasts, because
 * server replies arrive asynchronously. Assertions check three things: the latest toast text,
 * which pages are open, and the state saved in the server's user map or in Config. Every logged-in
 * test starts from logIn, which types test/123456 and waits for food_category.
 */
package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.Callable;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.remind.Alarmalert;
import net.bribetra.smartmallmobile.remind.CallAlarm;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobilehospital.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MallServer;

/**
 * J10-J14: login, registration, personal centre and info, change password, appointment reminder,
 * opened as the program opens them (replace("home", "loading_page"), then the pages' buttons).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private MallServer mServer;

	@Before
	public void setUp() throws Exception {
		// A new server per test: the tests expect user test to have password 123456 at the start,
		// even after changedPasswordIsTheOneThatLogsIn has changed it.
		mServer = MallServer.start(MallServer.PORT);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void registrationIsStoredAndFillsTheLoginPage() throws Exception {
		MainFragmentActivity main = openLogin();
		click(main, "loading_page", R.id.registration);
		type(main, "Registration_page", R.id.username, "newuser");
		type(main, "Registration_page", R.id.pwd1, "abc123");
		type(main, "Registration_page", R.id.pwd2, "abc123");
		click(main, "Registration_page", R.id.confirmation);
		waitForPage(main, "loading_page");

		assertEquals("abc123", mServer.getUsers().get("newuser"));
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// The registration page is closed, and the login fields already hold the new credentials.
		assertNull(AppRun.page(main, "Registration_page"));
		assertEquals("newuser", text(main, "loading_page", R.id.username));
		assertEquals("abc123", text(main, "loading_page", R.id.password));
	}

	@Test
	public void loginOpensThePersonalCentreAndTitleBackGoesHome() throws Exception {
		MainFragmentActivity main = logIn();
		assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
		assertNull(AppRun.page(main, "loading_page"));
		// A successful login stores the typed name and password in Config, which a later start
		// uses to log in by itself.
		assertEquals("test", Config.getInstance().getUniqueConfig().getUserName());
		assertEquals("123456", Config.getInstance().getUniqueConfig().getPassword());

		// left_btn leads straight home from the personal centre and closes it.
		main.findViewById(R.id.left_btn).performClick();
		assertNotNull(AppRun.page(main, "home"));
		assertNull(AppRun.page(main, "food_category"));
	}

	@Test
	public void personalInfoSwitchesBetweenViewAndEditMode() throws Exception {
		MainFragmentActivity main = logIn();
		click(main, "food_category", R.id.g1);
		View info = AppRun.page(main, "personal_info").getView();
		assertFalse(info.findViewById(R.id.name).isEnabled());
		assertEquals(View.GONE, info.findViewById(R.id.radiogroup).getVisibility());

		// right_btn switches to edit mode and swaps the plain sex text for the radio group;
		// confirmation and cancel both return to view mode, and cancel also hides itself.
		main.findViewById(R.id.right_btn).performClick();
		assertTrue(info.findViewById(R.id.name).isEnabled());
		assertEquals(View.VISIBLE, info.findViewById(R.id.radiogroup).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.sex).getVisibility());

		info.findViewById(R.id.confirmation).performClick();
		assertFalse(info.findViewById(R.id.name).isEnabled());
		assertEquals(View.VISIBLE, info.findViewById(R.id.sex).getVisibility());
		main.findViewById(R.id.right_btn).performClick();
		info.findViewById(R.id.cancel).performClick();
		assertFalse(info.findViewById(R.id.name).isEnabled());
		assertEquals(View.GONE, info.findViewById(R.id.cancel).getVisibility());

		// Back closes personal_info and returns to the personal centre, not home.
		AppRun.pressBack(main);
		assertNotNull(AppRun.page(main, "food_category"));
		assertNull(AppRun.page(main, "personal_info"));
	}

	@Test
	public void changedPasswordIsTheOneThatLogsIn() throws Exception {
		MainFragmentActivity main = logIn();
		click(main, "food_category", R.id.g7);
		type(main, "change_password", R.id.username, "test");
		// The server must refuse a wrong old password and leave the stored password as it was.
		type(main, "change_password", R.id.oldpwd, "wrong1");
		type(main, "change_password", R.id.pwd1, "654321");
		type(main, "change_password", R.id.pwd2, "654321");
		click(main, "change_password", R.id.confirmation);
		waitForToast("修改失败!");
		assertEquals("123456", mServer.getUsers().get("test"));

		type(main, "change_password", R.id.oldpwd, "123456");
		click(main, "change_password", R.id.confirmation);
		waitForPage(main, "food_category");
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("654321", mServer.getUsers().get("test"));
		assertNull(AppRun.page(main, "change_password"));
		assertNull(AppRun.page(main, "loading_page"));

		// the next start logs in by itself with the saved, new password
		int logins = count("/UserService/Login");
		MainFragmentActivity again = AppRun.launch();
		AppRun.controller(again).replace("home", "loading_page");
		waitForPage(again, "food_category");
		// Counting before and after means exactly one new Login request shows that the second
		// activity logged in by itself with the saved 654321.
		assertEquals(logins + 1, count("/UserService/Login"));
	}

	@Test
	public void reminderSetsTheAlarmForCallAlarmWhichStartsTheAlert() throws Exception {
		MainFragmentActivity main = logIn();
		click(main, "food_category", R.id.g3);
		assertEquals("当前没有设置闹钟!", text(main, "appointment_reninder", R.id.textview1));
		click(main, "appointment_reninder", R.id.setclock);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// the minute now has begun already today: the alarm rings at it tomorrow
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(System.currentTimeMillis());
		// Seconds and milliseconds are zeroed because the alarm is expected at the start of the
		// minute; e.g. at 14:05:30 the picker gets 14:05 and the alarm is expected at 14:05:00 the
		// next day.
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		int hour = at.get(Calendar.HOUR_OF_DAY);
		int minute = at.get(Calendar.MINUTE);
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Application app = RuntimeEnvironment.getApplication();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		at.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
		// The PendingIntent's saved intent must target CallAlarm, which the test then calls
		// directly instead of waiting for the alarm.
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(CallAlarm.class.getName(), broadcast.getComponent().getClassName());

		// the page shows the time set, also when opened again
		String shown = hour + ":" + minute;
		assertEquals(shown, text(main, "appointment_reninder", R.id.textview1));
		main.findViewById(R.id.left_btn).performClick();
		click(main, "food_category", R.id.g3);
		assertEquals(shown, text(main, "appointment_reninder", R.id.textview1));

		// Delivering the broadcast directly must start Alarmalert; its dialog's positive button
		// finishes the activity once the main looper runs its pending work.
		new CallAlarm().onReceive(app, broadcast);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Alarmalert.class.getName(), started.getComponent().getClassName());
		Alarmalert alert = Robolectric.buildActivity(Alarmalert.class, started).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alert.isFinishing());

		// unsetclock must cancel the alarm and restore the no-alarm text.
		click(main, "appointment_reninder", R.id.unsetclock);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertEquals("当前没有设置闹钟!", text(main, "appointment_reninder", R.id.textview1));
	}

	@Test
	public void registrationRejectsBadInputAndTakenNames() throws Exception {
		MainFragmentActivity main = openLogin();
		click(main, "loading_page", R.id.registration);
		// Each row holds a username, a password, the repeated password and the expected toast; the
		// second name has 31 characters (abcdefghij three times plus 1), and it is rejected as bad
		// format, like the two-letter one.
		String[][] cases = {
				{ "ab", "abc", "abc", "用户名格式错误!" },
				{ "abcdefghijabcdefghijabcdefghij1", "abc", "abc", "用户名格式错误!" },
				{ "newuser", "", "", "密码不可为空!" },
				{ "newuser", "abc", "abd", "请输入相同密码!" } };
		for (String[] c : cases) {
			type(main, "Registration_page", R.id.username, c[0]);
			type(main, "Registration_page", R.id.pwd1, c[1]);
			type(main, "Registration_page", R.id.pwd2, c[2]);
			click(main, "Registration_page", R.id.confirmation);
			// The username is the assertion message, so a failure names the row that failed.
			assertEquals(c[0], c[3], ShadowToast.getTextOfLatestToast());
		}
		// None of the four rows may reach the server; the page rejects them before sending
		// anything.
		assertFalse(mServer.getRequests().toString().contains("Register"));

		type(main, "Registration_page", R.id.username, "test");
		type(main, "Registration_page", R.id.pwd1, "abc");
		type(main, "Registration_page", R.id.pwd2, "abc");
		click(main, "Registration_page", R.id.confirmation);
		waitForToast("注册失败，当前用户名已存在!");
		// The server refuses the taken name "test", its password stays 123456, and the
		// registration page stays open for another try.
		assertEquals("123456", mServer.getUsers().get("test"));
		assertNotNull(AppRun.page(main, "Registration_page"));
	}

	@Test
	public void failedLoginStaysOnTheLoginPageAndSavesNothing() throws Exception {
		MainFragmentActivity main = openLogin();
		click(main, "loading_page", R.id.navigate);
		// Tapping login with both fields empty must show a toast without sending any Login
		// request.
		assertEquals("用户名和密码不可为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(mServer.getRequests().toString().contains("Login"));

		type(main, "loading_page", R.id.username, "test");
		type(main, "loading_page", R.id.password, "654321");
		click(main, "loading_page", R.id.navigate);
		waitForToast("登陆失败，账号或密码错误!");
		assertNotNull(AppRun.page(main, "loading_page"));
		assertNull(AppRun.page(main, "food_category"));
		// Config keeps an empty user name after a failed login, so nothing was saved.
		assertEquals("", Config.getInstance().getUniqueConfig().getUserName());

		AppRun.pressBack(main);
		assertNotNull(AppRun.page(main, "home"));
	}

	// ---------------------------------------------------------------- helpers

	private static MainFragmentActivity openLogin() throws Exception {
		// Opens the login page the same way the program does, through the controller's replace
		// from home.
		MainFragmentActivity main = AppRun.launch();
		AppRun.controller(main).replace("home", "loading_page");
		assertNotNull(AppRun.page(main, "loading_page"));
		return main;
	}

	/** Logs in as the data file's user through the login page's own button. */
	private MainFragmentActivity logIn() throws Exception {
		MainFragmentActivity main = openLogin();
		type(main, "loading_page", R.id.username, "test");
		type(main, "loading_page", R.id.password, "123456");
		click(main, "loading_page", R.id.navigate);
		waitForPage(main, "food_category");
		return main;
	}

	private int count(String path) {
		// Counts the recorded requests whose text contains path; e.g. two recorded logins give 2.
		int n = 0;
		for (String request : mServer.getRequests()) {
			n += request.contains(path) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Sets the text directly on the view, with no key events, before the page's button reads it.
	 */
	private static void type(MainFragmentActivity main, String page, int id, String text) {
		((TextView) AppRun.page(main, page).getView().findViewById(id)).setText(text);
	}

	private static String text(MainFragmentActivity main, String page, int id) {
		return ((TextView) AppRun.page(main, page).getView().findViewById(id)).getText().toString();
	}

	private static void click(MainFragmentActivity main, String page, int id) {
		AppRun.page(main, page).getView().findViewById(id).performClick();
	}

	private static void waitForPage(final MainFragmentActivity main, final String page) throws Exception {
		// The first argument labels what is awaited; the condition turns true once a fragment with
		// that name is found.
		AppRun.waitFor("page " + page, new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.page(main, page) != null;
			}
		});
	}

	private static void waitForToast(final String text) throws Exception {
		AppRun.waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
