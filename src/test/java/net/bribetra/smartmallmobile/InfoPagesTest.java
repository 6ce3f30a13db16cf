/*
 * Robolectric tests for pages opened through the activity's controller, checked against the data
 * held by the local MallServer. Tests that need replies start MallServer on its fixed port before
 * launching, and tearDown stops it and any ad-hoc HttpServer so the port is free for the next
 * test. Helpers read rows straight from each ListView's adapter and build the expected lists by
 * filtering the server's JSON on a field value. They poll with a local waitFor that also advances
 * the main looper's clock so that delayed posts fire. Picture files are deleted up front, so a
 * later wait for a file shows that this run fetched it.
 */
package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.sharesdk.onekeyshare.OnekeyShare;

import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobilehospital.R;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.MallServer;

/**
 * J18 (membership news), J19 (offers), J20 (hospital departments), J21 (mall info and parking) and
 * J22 (QR page): pages that no button of the home screen opens, opened through the activity's
 * controller as the program does, then driven through their own rows and buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

	/**
	 * Server holding the data the app fetches; it stays null in tests that run without one.
	 */
	private MallServer mServer;
	/**
	 * A plain JDK HttpServer for a test that needs a reply MallServer does not give.
	 */
	private HttpServer mOther;

	@After
	public void tearDown() {
		// Both servers are optional, and a test that never started one leaves its field null.
		if (mServer != null) {
			mServer.stop();
		}
		if (mOther != null) {
			mOther.stop(0);
		}
	}

	private MainFragmentActivity launchWithServer() throws Exception {
		// The server is started before launch so that requests made during launch are answered.
		mServer = MallServer.start(MallServer.PORT);
		return AppRun.launch();
	}

	/** Waits while the main looper's clock runs on, for the pages' delayed posts (500 ms, 2 s). */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Each poll advances the looper clock by 100 ms, so a 2 s delayed post fires after about
		// 20 polls, well within AppRun's wall-clock deadline.
		AppRun.waitFor(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	private static View view(MainFragmentActivity main, String tag) {
		Fragment page = AppRun.page(main, tag);
		assertNotNull(tag + " is not shown", page);
		return page.getView();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String title(MainFragmentActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		// the title bar's root takes the id "title" of its fragment tag: the text is beside the back button
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.left_btn).getParent();
		// Child 1 of the bar is taken as the title text, so this lookup depends on the title text
		// sitting right after the back button in the bar's layout.
		return ((TextView) bar.getChildAt(1)).getText().toString();
	}

	/** The data rows of a list, footers left out, as its adapter makes them. */
	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		// Footer views come after the data in the adapter's count and are excluded: with 5 data
		// rows and 1 footer the count is 6, so i runs from 0 to 4.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			// Each row is built fresh from the adapter with no recycled view, so it reflects the
			// adapter's data even when the list has not laid it out.
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	private static List<String> rowTexts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows(list)) {
			texts.add(text(row, id));
		}
		return texts;
	}

	/** The data's items whose field has the value, in the data's order. */
	private List<JsonNode> data(String list, String field, String value) {
		List<JsonNode> items = new ArrayList<JsonNode>();
		// path returns a missing node for an absent list, which iterates as empty, so the result
		// is then an empty list.
		for (JsonNode item : mServer.getData().path(list)) {
			// Values are compared as text, so numeric fields are matched against strings such as
			// "2".
			if (item.path(field).asText().equals(value)) {
				items.add(item);
			}
		}
		return items;
	}

	private static List<String> subjects(List<JsonNode> items) {
		List<String> subjects = new ArrayList<String>();
		for (JsonNode item : items) {
			subjects.add(item.path("Subject").asText());
		}
		return subjects;
	}

	/** A picture's file where the app keeps it, removed first: files outlive a run. */
	private static File pictureFile(String base, JsonNode name) {
		// The Picture object computes the local path the app uses for this base and name.
		Picture picture = new Picture(Picture.PictureType.NORMAL);
		picture.setPicture(base, name.asText());
		File file = new File(picture.pictureLocal);
		// Deleting first means waitForFile only succeeds once the file is written again during
		// this run; the result of delete is ignored, for instance when no file exists yet.
		file.delete();
		return file;
	}

	private static void waitForFile(final File file) throws Exception {
		waitFor(file.getName(), () -> file.isFile());
	}

	private static ListView newsList(MainFragmentActivity main) {
		return (ListView) view(main, "membership_info").findViewById(R.id.new_list);
	}

	/** Opens the news page and waits for the list's first page (type 2). */
	private List<JsonNode> openNews(final MainFragmentActivity main) throws Exception {
		// replace(from, to) swaps the home page for the news page, in the way the program's pages
		// call it.
		AppRun.controller(main).replace("home", "membership_info");
		// The expected news items are the server's items whose NewsType is 2, in the server's
		// order.
		final List<JsonNode> news = data("News", "NewsType", "2");
		// The first page holds 5 rows, matching the num=5 page size seen in the page-two request.
		waitFor("the first news page", () -> rows(newsList(main)).size() == 5);
		assertEquals(subjects(news.subList(0, 5)), rowTexts(newsList(main), R.id.subject));
		return news;
	}

	private void loadMoreToPageTwo(final MainFragmentActivity main, List<JsonNode> news) throws Exception {
		view(main, "membership_info").findViewById(R.id.loadMoreButton).performClick();
		// Seven rows after loading more means the second page added 2 items, fewer than the page
		// size of 5.
		waitFor("the second news page", () -> rows(newsList(main)).size() == 7);
		assertEquals(subjects(news.subList(0, 7)), rowTexts(newsList(main), R.id.subject));
	}

	@Test
	public void membershipNewsLoadsMoreAndOpensANewsPage() throws Exception {
		final MainFragmentActivity main = launchWithServer();
		// Index 5 is the sixth type 2 item, the first one on the second page.
		JsonNode item = data("News", "NewsType", "2").get(5);
		File logo = pictureFile(item.path("PicBase").asText(), item.path("LogoUrl"));
		File picture = pictureFile(item.path("PicBase").asText(), item.path("Pictures").get(0));
		List<JsonNode> news = openNews(main);
		loadMoreToPageTwo(main, news);
		// The request log must contain the page-two query for type 2, page number 2 and page size
		// 5.
		assertTrue(mServer.getRequests().toString().contains("type=2&pageno=2&num=5"));
		waitForFile(logo);

		// Row 5 is the item chosen above, and tapping it opens the boche detail page.
		rows(newsList(main)).get(5).performClick();
		View boche = view(main, "boche");
		assertEquals(item.path("Subject").asText(), text(boche, R.id.subject));
		assertEquals(item.path("ReleasedDateTimeStr").asText(), text(boche, R.id.date));
		assertEquals(item.path("Description").asText(), text(boche, R.id.description));
		waitForFile(picture);

		main.findViewById(R.id.left_btn).performClick();
		assertNull(AppRun.page(main, "boche"));
		// Going back shows all 7 rows again rather than only the first page.
		assertEquals(subjects(news.subList(0, 7)), rowTexts(newsList(main), R.id.subject));

		// the gallery holds the type 1 news and opens them the same way
		List<JsonNode> top = data("News", "NewsType", "1");
		AdapterView<?> gallery = (AdapterView<?>) view(main, "membership_info").findViewById(R.id.gallery);
		// The gallery's current selection is clicked by its position.
		int at = gallery.getSelectedItemPosition();
		gallery.performItemClick(gallery.getSelectedView(), at, at);
		// The modulo allows for gallery positions that run past the item count: with 3 items,
		// position 4 maps to item 1.
		assertEquals(top.get(at % top.size()).path("Subject").asText(), text(view(main, "boche"), R.id.subject));
	}

	@Test
	public void offersListOpensAnOfferItsAssociatedOfferAndShares() throws Exception {
		final MainFragmentActivity main = launchWithServer();
		AppRun.controller(main).replace("home", "offers");
		// Offers are the Events items whose EventType is offers.
		final List<JsonNode> offers = data("Events", "EventType", "offers");
		final ListView list = (ListView) view(main, "offers").findViewById(R.id.offers_list);
		// The row count must equal the number of offers, so all of them appear in one list.
		waitFor("the offers", () -> rows(list).size() == offers.size());
		assertEquals(subjects(offers), rowTexts(list, R.id.subject));

		JsonNode offer = offers.get(0);
		File picture = pictureFile(offer.path("PicUrlBase").asText(), offer.path("Pictures").get(0));
		rows(list).get(0).performClick();
		final View info = view(main, "offers_info");
		// The detail fields fill in after the page's own request, so the wait ends once the
		// subject text is non-empty.
		waitFor("the offer", () -> text(info, R.id.show_subject).length() > 0);
		assertEquals(offer.path("Subject").asText(), title(main));
		assertEquals(offer.path("Subject").asText(), text(info, R.id.show_subject));
		assertEquals(offer.path("StartDate").asText(), text(info, R.id.show_startdate));
		assertEquals(offer.path("EndDate").asText(), text(info, R.id.show_enddate));
		assertEquals(offer.path("Description").asText(), text(info, R.id.show_description));
		waitForFile(picture);

		// The right title button shares the offer, and getLastShared returns the parameters of the
		// latest share.
		main.findViewById(R.id.right_btn).performClick();
		Map<String, String> shared = OnekeyShare.getLastShared();
		assertTrue(shared.get("text").contains(offer.path("Subject").asText()));
		// The image URL must end with "/" followed by the offer's logo file name.
		assertTrue(shared.get("imageUrl").endsWith("/" + offer.path("LogoUrl").asText()));
		// A silent value of "false" asks for the share editor to be shown rather than sharing at
		// once.
		assertEquals("false", shared.get("silent"));

		// The associated offer is the Events item whose ID equals the first entry of AssociateIds,
		// and the sub list must show exactly that one item.
		JsonNode associated = data("Events", "ID", offer.path("AssociateIds").get(0).asText()).get(0);
		ListView associatedList = (ListView) info.findViewById(R.id.subenents_listview);
		assertEquals(subjects(Collections.singletonList(associated)), rowTexts(associatedList, R.id.subject));
		rows(associatedList).get(0).performClick();
		final View sub = view(main, "offers_info_sub");
		waitFor("the associated offer", () -> text(sub, R.id.show_subject).length() > 0);
		assertEquals(associated.path("Subject").asText(), text(sub, R.id.show_subject));

		// The title back button leaves the sub page; after that the back key walks up to offers
		// and then home.
		main.findViewById(R.id.left_btn).performClick();
		assertNotNull(AppRun.page(main, "offers_info"));
		AppRun.pressBack(main);
		assertNotNull(AppRun.page(main, "offers"));
		assertNull(AppRun.page(main, "offers_info"));
		AppRun.pressBack(main);
		assertNotNull(AppRun.page(main, "home"));
		assertNull(AppRun.page(main, "offers"));

		// the event detail page, which the events_info rows open the same way, shares with the editor
		Map<String, String> params = new HashMap<String, String>();
		// These parameters are what an events_info row passes: id, subject, and a full logo URL
		// built as base + "/" + name.
		params.put("id", associated.path("ID").asText());
		params.put("subject", associated.path("Subject").asText());
		params.put("logoUrl", associated.path("PicUrlBase").asText() + "/" + associated.path("LogoUrl").asText());
		// The source tag is events_info, the page whose rows open this detail page; only the
		// target page is checked afterwards.
		AppRun.controller(main).replace("events_info", "events_info_sub", params);
		final View event = view(main, "events_info_sub");
		waitFor("the event", () -> text(event, R.id.show_subject).length() > 0);
		main.findViewById(R.id.right_btn).performClick();
		assertTrue(OnekeyShare.getLastShared().get("text").contains(associated.path("Subject").asText()));
		assertEquals("false", OnekeyShare.getLastShared().get("silent"));
	}

	@Test
	public void departmentChainReachesTheExpertAndBacksOut() throws Exception {
		MainFragmentActivity main = AppRun.launch();
		AppRun.page(main, "home").getView().findViewById(R.id.even).performClick();
		assertNotNull(AppRun.page(main, "events_list"));
		// No button here leads to department_category, so it is opened through the controller from
		// events_list, which it replaces.
		AppRun.controller(main).replace("events_list", "department_category");
		assertNull(AppRun.page(main, "events_list"));

		ListView categories = (ListView) view(main, "department_category").findViewById(R.id.shop_list);
		// The first category row and the names and titles below are fixed texts, not server data,
		// because this test runs without a server.
		assertEquals("内科", rowTexts(categories, R.id.name).get(0));
		rows(categories).get(0).performClick();
		assertEquals("科室列表", title(main));
		ListView departments = (ListView) view(main, "department_list").findViewById(R.id.shop_list);
		rows(departments).get(0).performClick();

		View introduction = view(main, "department_introduction");
		assertEquals("000-55501234", text(introduction, R.id.phonenum));
		// btn_time swaps the experts list into the introduction page itself, not into a new page.
		introduction.findViewById(R.id.btn_time).performClick();
		// back to the introduction and again to the experts: the same four rows
		introduction.findViewById(R.id.btn_overview).performClick();
		introduction.findViewById(R.id.btn_time).performClick();
		ListView experts = (ListView) introduction.findViewById(R.id.shop_list);
		assertEquals(Arrays.asList("王医生", "李医生", "孙医生", "刘医生"), rowTexts(experts, R.id.name));
		rows(experts).get(0).performClick();
		assertNotNull(AppRun.page(main, "expert_info"));
		assertEquals("王医生", title(main));

		// The left button and the back key unwind one page at a time: expert_info,
		// department_introduction, department_list, department_category, and back to events_list.
		main.findViewById(R.id.left_btn).performClick();
		assertNotNull(AppRun.page(main, "department_introduction"));
		AppRun.pressBack(main);
		assertNotNull(AppRun.page(main, "department_list"));
		AppRun.pressBack(main);
		assertNotNull(AppRun.page(main, "department_category"));
		AppRun.pressBack(main);
		assertNotNull(AppRun.page(main, "events_list"));
		assertNull(AppRun.page(main, "department_category"));
	}

	@Test
	public void mallInfoAndTheParkingChainReachThePayPage() throws Exception {
		final MainFragmentActivity main = launchWithServer();
		JsonNode mall = mServer.getData().path("Mall");
		AppRun.controller(main).replace("home", "mall_info");
		View info = view(main, "mall_info");
		// The introduction text comes from the server's Mall object.
		assertEquals(mall.path("Introduction").asText(), text(info, R.id.text));
		info.findViewById(R.id.btn_time).performClick();
		ViewGroup firstRow = (ViewGroup) ((ViewGroup) info.findViewById(R.id.showtimell)).getChildAt(0);
		// BusinessHours is a comma-separated list; its first entry must equal the first row's two
		// text views joined with nothing between them, so an entry "ab" must show as "a" and "b".
		String firstHours = mall.path("BusinessHours").asText().split(",")[0];
		assertEquals(firstHours, ((TextView) firstRow.getChildAt(0)).getText() + "" + ((TextView) firstRow.getChildAt(1)).getText());
		info.findViewById(R.id.btn_contact).performClick();
		assertEquals(mall.path("Phone1").asText(), text(info, R.id.call_text));
		// The address text only has to end with the server's address, which leaves room for a
		// label before it.
		assertTrue(text(info, R.id.address_text).endsWith(mall.path("Address").asText()));
		info.findViewById(R.id.btn_customer).performClick();
		assertEquals(mall.path("CustomerCenter").get(0).path("Phone1").asText(), text(info, R.id.service_phone1));
		// show_place opens the map page in place of mall_info; two backs return first to mall_info
		// and then to home.
		info.findViewById(R.id.show_place).performClick();
		assertNotNull(AppRun.page(main, "map"));
		assertNull(AppRun.page(main, "mall_info"));
		AppRun.pressBack(main);
		assertNotNull(AppRun.page(main, "mall_info"));
		AppRun.pressBack(main);
		assertNotNull(AppRun.page(main, "home"));

		AppRun.controller(main).replace("home", "park_info");
		View park = view(main, "park_info");
		park.findViewById(R.id.btn_time).performClick();
		// The space selection button does not exist until btn_park puts the parking content into
		// the page.
		assertNull(park.findViewById(R.id.Selection_parking_spaces_btn));
		park.findViewById(R.id.btn_park).performClick();
		park.findViewById(R.id.Selection_parking_spaces_btn).performClick();
		// Parking spaces are the Shops items with CategoryID 2, which matches the GetShopList?id=2
		// request checked below.
		final List<JsonNode> spaces = data("Shops", "CategoryID", "2");
		final ListView list = (ListView) view(main, "selection_park_space").findViewById(R.id.shop_list);
		waitFor("the parking spaces", () -> rows(list).size() == spaces.size());
		assertTrue(mServer.getRequests().toString().contains("GetShopList?id=2&"));

		rows(list).get(0).performClick();
		View space = view(main, "parking_space");
		// The tapped row passes the space's id and name to parking_space as fragment arguments.
		assertEquals(spaces.get(0).path("ID").asText(), AppRun.page(main, "parking_space").getArguments().getString("id"));
		assertEquals(spaces.get(0).path("Name").asText(), AppRun.page(main, "parking_space").getArguments().getString("name"));
		// pay opens stoprecording_a_pay, whose title is a fixed text.
		space.findViewById(R.id.pay).performClick();
		assertNotNull(AppRun.page(main, "stoprecording_a_pay"));
		assertEquals("停车记录", title(main));

		main.findViewById(R.id.left_btn).performClick();
		assertNotNull(AppRun.page(main, "parking_space"));
		assertNull(AppRun.page(main, "stoprecording_a_pay"));
		// The right title button on parking_space opens stoprecording_n_pay, which is expected to
		// list one row per parking space.
		main.findViewById(R.id.right_btn).performClick();
		final ListView records = (ListView) view(main, "stoprecording_n_pay").findViewById(R.id.shop_list);
		waitFor("the parking records", () -> rows(records).size() == spaces.size());
		AppRun.pressBack(main);
		assertNotNull(AppRun.page(main, "parking_space"));
		AppRun.pressBack(main);
		assertNotNull(AppRun.page(main, "selection_park_space"));
		main.findViewById(R.id.left_btn).performClick();
		assertNotNull(AppRun.page(main, "park_info"));

		// a tab tapped on a parking page leaves it
		view(main, "park_info").findViewById(R.id.Selection_parking_spaces_btn).performClick();
		assertNotNull(AppRun.page(main, "selection_park_space"));
		main.findViewById(R.id.menu1).performClick();
		assertNotNull(AppRun.page(main, "home"));
		assertNull(AppRun.page(main, "selection_park_space"));
	}

	@Test
	public void qrPageOpensAndLeavesForHome() throws Exception {
		MainFragmentActivity main = AppRun.launch();
		// qr_info is left once with the title back button and once with the back key, and both
		// return home.
		AppRun.controller(main).replace("home", "qr_info");
		assertNotNull(AppRun.page(main, "qr_info"));
		assertEquals("二维码", title(main));
		main.findViewById(R.id.left_btn).performClick();
		assertNotNull(AppRun.page(main, "home"));

		AppRun.controller(main).replace("home", "qr_info");
		assertNotNull(AppRun.page(main, "qr_info"));
		AppRun.pressBack(main);
		assertNotNull(AppRun.page(main, "home"));
		assertNull(AppRun.page(main, "qr_info"));
	}

	@Test
	public void newsPagingStopsAtTheLastPage() throws Exception {
		final MainFragmentActivity main = launchWithServer();
		List<JsonNode> news = openNews(main);
		loadMoreToPageTwo(main, news);

		Button loadMore = (Button) view(main, "membership_info").findViewById(R.id.loadMoreButton);
		loadMore.performClick();
		// The third tap is expected to stop at a toast, keep the button's label and send no
		// request for page 3.
		assertEquals("没有更多新闻", ShadowToast.getTextOfLatestToast());
		assertEquals("加载更多", loadMore.getText().toString());
		// Advancing the clock 3 s lets any delayed post, up to the 2 s delay noted above, run
		// before the request log is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(mServer.getRequests().toString().contains("pageno=3"));
		assertEquals(subjects(news.subList(0, 7)), rowTexts(newsList(main), R.id.subject));
	}

	@Test
	public void newsListKeepsItsRowsWhenTheNextPageFails() throws Exception {
		final MainFragmentActivity main = launchWithServer();
		List<JsonNode> news = openNews(main);
		// Stopping the server after the first page makes the request for the next page fail.
		mServer.stop();
		final Button loadMore = (Button) view(main, "membership_info").findViewById(R.id.loadMoreButton);
		loadMore.performClick();
		// The wait ends once the button label is back and the progress dialog fragment is gone.
		waitFor("the failed page", () -> loadMore.getText().toString().equals("加载更多")
				&& AppRun.page(main, "MyProgressDialog") == null);
		// After the failure the list stays visible and still shows its first 5 rows.
		assertEquals(View.VISIBLE, newsList(main).getVisibility());
		assertEquals(subjects(news.subList(0, 5)), rowTexts(newsList(main), R.id.subject));
	}

	@Test
	public void offersReplyWithoutEventsShowsTheNoDataView() throws Exception {
		MainFragmentActivity main = AppRun.launch();
		// a mall server that knows no offers: its reply carries no "Events" at all
		mOther = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), MallServer.PORT), 0);
		mOther.createContext("/", exchange -> {
			// Every path gets the same 200 reply, carrying a ResponseInfo code of 0 and no Events
			// field.
			byte[] body = "{\"ResponseInfo\":{\"Code\":0,\"Message\":\"\"}}".getBytes("UTF-8");
			// The length passed is the byte count; here it equals the character count because the
			// body is ASCII.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		mOther.start();

		AppRun.controller(main).replace("home", "offers");
		final View offers = view(main, "offers");
		waitFor("the no-data view", () -> offers.findViewById(R.id.nodata_view).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, offers.findViewById(R.id.offers_list).getVisibility());
		// No back dialog appears, so a reply without events is not treated as a failure.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("MyBackDialog"));
	}

	@Test
	public void offersListFailingAfterThePageIsOpenedAnewLeavesTheOldPageAlone() throws Exception {
		// no mall server: the offers list request fails
		MainFragmentActivity main = AppRun.launch();
		AppRun.controller(main).replace("home", "offers");
		// mHandler is the page's private handler, read by reflection so the test can watch its
		// queue.
		Handler first = ReflectionHelpers.getField(AppRun.page(main, "offers"), "mHandler");
		long end = System.currentTimeMillis() + 20000;
		// the failure (GET_LIST_FAIL) waits in the first page's queue while the page is opened anew
		while (!first.hasMessages(2) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(first.hasMessages(2));
		// The page is reopened while the old failure is still queued; executePendingTransactions
		// applies the replace before the looper is next idled.
		AppRun.controller(main).replace("home", "offers");
		main.getSupportFragmentManager().executePendingTransactions();
		// The new page's own failure brings up MyBackDialog, and the old page's queued message
		// must not remove the offers page.
		waitFor("the new page's failure", () -> AppRun.page(main, "MyBackDialog") != null);
		assertNotNull(AppRun.page(main, "offers"));
	}
}
