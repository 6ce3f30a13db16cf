/*
 * Walks the shop, food-info and search pages of MainFragmentActivity against MallServer. Pages are
 * reached through AppRun.controller(...).replace, given the tag of the page being left and of the
 * one to show, and from there by clicking rows, pressing the bar's left_btn or pressing back.
 * Expected names and texts are read from MallServer's JSON data through find, and some tests edit
 * that data in place before the app asks for it, to force missing fields. Dialogs are found by
 * fragment tag and read through dialogText. The main looper is idled explicitly wherever a tip's
 * one-second timer or a click's posted work must run.
 */
package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.Storage.ImageCache;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobilehospital.R;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.MallServer;

/**
 * J16 (shop categories -> list -> info -> website), J15 (personal-centre list -> food info) and
 * J17 (keyword search), opened through the activity's controller and the pages' own rows and
 * buttons, on the stub mall server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopFoodSearchTest {

	private MallServer mServer;
	/**
	 * Launched in setUp; every page and dialog is looked up in this activity's fragment manager.
	 */
	private MainFragmentActivity mMain;

	@Before
	public void setUp() throws Exception {
		mServer = MallServer.start(MallServer.PORT);
		// Deleting the favourites file makes favourite counts start at zero.
		mMain = AppRun.launch();
		// favourites and pictures live in the app's storage, which outlives a run
		new File(DiskStorage.getInstance().getDataDir(), Cache.SHOP_FAVORITE_FILE).delete();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void shopCategoriesLeadToTheListTheInfoPageAndTheShopsWebsite() throws Exception {
		// Swaps the home page for the first-level category page; title() reads the bar text by
		// position.
		AppRun.controller(mMain).replace("home", "shop_first_category");
		assertEquals("预约挂号", title());
		ListView departments = (ListView) page("shop_first_category").findViewById(R.id.category_list);
		assertEquals("内科", rowName(departments, 0));
		// Clicking the first row opens shop_list for that department.
		departments.getChildAt(0).performClick();
		assertEquals("专家", title());
		ListView doctors = (ListView) page("shop_list").findViewById(R.id.shop_list);
		// Row 1 is checked by name and then opened.
		assertEquals("李医生", rowName(doctors, 1));
		doctors.getChildAt(1).performClick();
		assertEquals("李医生", title());
		// Booking on shop_info must end in the toast checked on the next line.
		page("shop_info").findViewById(R.id.yuyue).performClick();
		assertEquals("预约成功", ShadowToast.getTextOfLatestToast());

		// Shop 171's Name and Url in the server data become the website page's name and url
		// arguments.
		JsonNode shop = find("Shops", "171");
		AppRun.controller(mMain).replace("shop_info", "electronic_commerce",
				map("name", shop.path("Name").asText(), "url", shop.path("Url").asText()));
		WebView web = (WebView) page("electronic_commerce").findViewById(R.id.webView);
		// The web view loaded the url argument unchanged.
		assertEquals(shop.path("Url").asText(), shadowOf(web).getLastLoadedUrl());
		assertEquals(shop.path("Name").asText(), title());
		// left_btn steps back one page, here to shop_info.
		mMain.findViewById(R.id.left_btn).performClick();
		assertNotNull(AppRun.page(mMain, "shop_info"));
		AppRun.pressBack(mMain);
		assertNotNull(AppRun.page(mMain, "shop_list"));
		AppRun.pressBack(mMain);
		assertNotNull(AppRun.page(mMain, "shop_first_category"));

		// the second level comes from the server, with the row pictures
		final List<String> children = new ArrayList<String>();
		final List<File> pictures = new ArrayList<File>();
		// Collects the second-level categories under parent 1 in data order, deleting their
		// pictures so each one must be fetched now.
		for (JsonNode c : mServer.getData().path("ShopCategories")) {
			if (c.path("Parent").asText().equals("1")) {
				children.add(c.path("Name").asText());
				pictures.add(deletePicture(c.path("PicUrlBase").asText(), c.path("ImageUrl").asText()));
			}
		}
		// Passing id 1 makes the page ask the server for parent 1's children.
		AppRun.controller(mMain).replace("shop_first_category", "shop_second_category", map("id", "1", "name", "专家"));
		final ListView categories = (ListView) page("shop_second_category").findViewById(R.id.category_list);
		// Rows arrive only after the server replies, hence the wait on the child count.
		AppRun.waitFor("the second level", () -> categories.getChildCount() == children.size());
		for (int i = 0; i < children.size(); i++) {
			assertEquals(children.get(i), rowName(categories, i));
		}
		// Every row picture must reach its local file.
		AppRun.waitFor("the row pictures", () -> pictures.stream().allMatch(File::isFile));
		categories.getChildAt(1).performClick();
		assertNotNull(AppRun.page(mMain, "shop_list"));
		// Three left_btn clicks unwind shop_list, shop_second_category and shop_first_category in
		// that order, ending at home.
		mMain.findViewById(R.id.left_btn).performClick();
		assertNotNull(AppRun.page(mMain, "shop_second_category"));
		mMain.findViewById(R.id.left_btn).performClick();
		assertNotNull(AppRun.page(mMain, "shop_first_category"));
		mMain.findViewById(R.id.left_btn).performClick();
		assertNotNull(AppRun.page(mMain, "home"));
	}

	@Test
	public void foodInfoShowsTheShopKeepsItAsFavouriteOpensItsWebsiteAndTheMap() throws Exception {
		// Shop 178's first gallery picture is deleted here, and its download is awaited later.
		final JsonNode shop = find("Shops", "178");
		final File gallery = deletePicture(shop.path("PicUrlBase").asText(), shop.path("Pictures").get(0).asText());
		// The food pages are entered from loading_page, then as a list opened with num 6.
		AppRun.controller(mMain).replace("loading_page", "food_category");
		AppRun.controller(mMain).replace("food_category", "food_list", map("num", "6"));
		assertEquals("检查结果", title());
		openFoodInfo(shop);
		View page = page("food_info");
		// Phone1 is shown in call_lv.
		assertEquals(shop.path("Phone1").asText(), text(page, R.id.call_lv));
		// show_offers puts a fixed label in front of event 202's Subject.
		assertEquals("优惠：" + find("Events", "202").path("Subject").asText(), text(page, R.id.show_offers));
		ViewGroup addresses = (ViewGroup) page.findViewById(R.id.address_layout);
		// Each location becomes a TextView in address_layout; the first holds
		// Locations[0].Address.
		assertEquals(shop.path("Locations").get(0).path("Address").asText(),
				((TextView) addresses.getChildAt(0)).getText().toString());
		AppRun.waitFor("the gallery picture", () -> gallery.isFile());

		// right_btn is the bar's favourite button, and its background resource shows whether the
		// shop is saved.
		View favourite = mMain.findViewById(R.id.right_btn);
		assertEquals(R.drawable.favorite_btn_bg, shadowOf(favourite.getBackground()).getCreatedFromResId());
		favourite.performClick();
		// A tips dialog tagged MyTipsialog confirms the add, and the background switches to
		// favorite_btn_s.
		assertEquals(mMain.getString(R.string.shopinfo_favorite_success), dialogText("MyTipsialog"));
		assertEquals(R.drawable.favorite_btn_s, shadowOf(favourite.getBackground()).getCreatedFromResId());
		// The saved favourite reads back through Cache with the shop's id.
		assertEquals("178", Cache.getInstance().readShopFavorite().get(0).id);
		// next time the shop shows as already added
		mMain.findViewById(R.id.left_btn).performClick();
		assertEquals("检查结果", title());
		// The page shows the saved state this time, since the shop is read from the stored list.
		openFoodInfo(shop);
		assertEquals(R.drawable.favorite_btn_s, shadowOf(favourite.getBackground()).getCreatedFromResId());

		page = page("food_info");
		// place opens food_electronic_commerce, which loads the shop's Url.
		page.findViewById(R.id.place).performClick();
		WebView web = (WebView) page("food_electronic_commerce").findViewById(R.id.webView);
		assertEquals(shop.path("Url").asText(), shadowOf(web).getLastLoadedUrl());
		AppRun.pressBack(mMain);
		assertNotNull(AppRun.page(mMain, "food_info"));
		// navigate replaces food_info with the map.
		page.findViewById(R.id.navigate).performClick();
		assertNotNull(AppRun.page(mMain, "map"));
		assertNull(AppRun.page(mMain, "food_info"));
	}

	@Test
	public void foodInfoNavigatesToALocationWithoutA3dName() throws Exception {
		// The first location's U3dNames list is emptied in the server data before the app fetches
		// the shop.
		JsonNode shop = find("Shops", "178");
		((ArrayNode) shop.path("Locations").get(0).path("U3dNames")).removeAll();
		AppRun.controller(mMain).replace("loading_page", "food_category");
		AppRun.controller(mMain).replace("food_category", "food_list", map("num", "6"));
		openFoodInfo(shop);
		// Navigating must still reach the map when there is no 3D name to point at.
		page("food_info").findViewById(R.id.navigate).performClick();
		assertNotNull(AppRun.page(mMain, "map"));
		assertNull(AppRun.page(mMain, "food_info"));
	}

	@Test
	public void keywordSearchFindsShopsAndCategoriesAndOpensTheirPages() throws Exception {
		AppRun.controller(mMain).replace("home", "search");
		View page = page("search");
		ListView shops = search(page, "咖啡");
		// The keyword is sent percent-encoded, together with type=shop and mallId=1.
		assertTrue(mServer.getRequests().toString(),
				mServer.getRequests().toString().contains("Search?type=shop&mallId=1&keyWord=%E5%92%96%E5%95%A1"));
		List<String> names = new ArrayList<String>();
		// The expected rows are the server's shops whose Name contains the keyword, in data order.
		for (JsonNode s : mServer.getData().path("Shops")) {
			if (s.path("Name").asText().contains("咖啡")) {
				names.add(s.path("Name").asText());
			}
		}
		assertEquals(names.size(), shops.getChildCount());
		assertEquals(names.get(0), rowName(shops, 0));
		// The first row opens shop_info_search, titled with that shop's name.
		shops.getChildAt(0).performClick();
		assertEquals(names.get(0), title());
		assertNotNull(AppRun.page(mMain, "shop_info_search"));
		mMain.findViewById(R.id.left_btn).performClick();
		assertNotNull(AppRun.page(mMain, "search"));

		// btn_category switches the same search box over to categories.
		page.findViewById(R.id.btn_category).performClick();
		ListView categories = search(page, "门诊");
		// Category 1's name is the first row for this keyword.
		assertEquals(find("ShopCategories", "1").path("Name").asText(), rowName(categories, 0));
		categories.getChildAt(0).performClick();
		final ListView second = (ListView) page("shop_second_category_search").findViewById(R.id.category_list);
		AppRun.waitFor("the second level", () -> second.getChildCount() > 0);
		// Its first child, category 11, heads the second-level list.
		assertEquals(find("ShopCategories", "11").path("Name").asText(), rowName(second, 0));
		AppRun.pressBack(mMain);
		assertNotNull(AppRun.page(mMain, "search"));

		// another parent opens its own children under its own name
		categories = search(page, "餐饮");
		// Parent 3's row opens its own children, 31 first, under 3's name.
		categories.getChildAt(0).performClick();
		final ListView dining = (ListView) page("shop_second_category_search").findViewById(R.id.category_list);
		AppRun.waitFor("the second level", () -> dining.getChildCount() > 0);
		assertEquals(find("ShopCategories", "3").path("Name").asText(), title());
		assertEquals(find("ShopCategories", "31").path("Name").asText(), rowName(dining, 0));
		AppRun.pressBack(mMain);
		assertNotNull(AppRun.page(mMain, "search"));

		// This keyword's first category row leads straight to a shop list instead of a second
		// level.
		categories = search(page, "儿科");
		categories.getChildAt(0).performClick();
		assertNotNull(AppRun.page(mMain, "shop_list_search"));
		AppRun.pressBack(mMain);
		assertNotNull(AppRun.page(mMain, "search"));
		// Back from search reaches home.
		AppRun.pressBack(mMain);
		assertNotNull(AppRun.page(mMain, "home"));
	}

	@Test
	public void searchShowsNoDataForAnEmptyResultAndTipsOnFailure() throws Exception {
		AppRun.controller(mMain).replace("home", "search");
		View page = page("search");
		// A first search fills the list that the empty result must then clear.
		ListView shops = search(page, "咖啡");
		// A keyword that matches nothing leaves zero rows, shows nodata_view and makes the list
		// INVISIBLE.
		search(page, "没有这个名字");
		assertEquals(0, shops.getAdapter().getCount());
		assertEquals(View.VISIBLE, page.findViewById(R.id.nodata_view).getVisibility());
		assertEquals(View.INVISIBLE, shops.getVisibility());

		// a shop or a category without its picture name makes the reply unreadable
		((ObjectNode) find("Shops", "176")).remove("ImageUrl");
		// With shop 176's ImageUrl removed, the reply cannot be read and the access_data_exception
		// tip shows.
		searchButton(page, "咖啡");
		AppRun.waitFor("the error tip", () -> dialogText("MyTipsialog") != null);
		assertEquals(mMain.getString(R.string.access_data_exception), dialogText("MyTipsialog"));
		// The tip closes itself before the next search starts.
		closeTips();
		// The category search gets the same treatment, with category 32's ImageUrl removed.
		page.findViewById(R.id.btn_category).performClick();
		((ObjectNode) find("ShopCategories", "32")).remove("ImageUrl");
		searchButton(page, "咖啡");
		AppRun.waitFor("the error tip", () -> dialogText("MyTipsialog") != null);
		assertEquals(mMain.getString(R.string.access_data_exception), dialogText("MyTipsialog"));
		closeTips();
		// Back to shop search before the server is stopped.
		page.findViewById(R.id.btn_shop).performClick();

		// With the server down, the connection failure shows the same access_data_exception tip.
		mServer.stop();
		searchButton(page, "咖啡");
		AppRun.waitFor("the error tip", () -> dialogText("MyTipsialog") != null);
		assertEquals(mMain.getString(R.string.access_data_exception), dialogText("MyTipsialog"));
		closeTips();

		// Offline, the no_network_tips tip is there as soon as searchButton has idled the looper,
		// with no wait.
		goOffline();
		searchButton(page, "咖啡");
		assertEquals(mMain.getString(R.string.no_network_tips), dialogText("MyTipsialog"));
	}

	@Test
	public void searchRowsShowTheirShopsPicturesOnceDownloaded() throws Exception {
		// two more clinics with their own pictures: five rows, one past the numbered placeholders
		ArrayNode data = (ArrayNode) mServer.getData().path("Shops");
		// Each copy takes every field of its source, picture included, then gets ID "9" plus the
		// source id, for example 9174, and a name containing the keyword.
		for (String id : new String[] { "174", "175" }) {
			ObjectNode from = (ObjectNode) find("Shops", id);
			ObjectNode shop = data.addObject();
			shop.putAll(from);
			shop.put("ID", "9" + id);
			shop.put("Name", "门诊 " + id);
		}
		final List<String> pictures = new ArrayList<String>();
		// pictures follows data order, which the row checks take as row order; each file is
		// deleted so it must be downloaded again.
		for (JsonNode s : data) {
			if (s.path("Name").asText().contains("门诊")) {
				pictures.add(deletePicture(s.path("PicUrlBase").asText(), s.path("ImageUrl").asText()).getPath());
			}
		}
		// Three shops in the data already match, plus the two copies.
		assertEquals(5, pictures.size());
		AppRun.controller(mMain).replace("home", "search");
		View page = page("search");
		searchButton(page, "门诊");
		// On this page the result list is taken straight from the page rather than through
		// contenter.
		final ListView shops = (ListView) page.findViewById(R.id.listView);
		AppRun.waitFor("the rows", () -> shops.getAdapter() != null && shops.getAdapter().getCount() == 5);
		// Each row in view must show the bitmap ImageCache holds for its file.
		AppRun.waitFor("the first rows' pictures", () -> showsPictures(shops, pictures));
		// the last row comes into view
		shops.setSelection(4);
		// After scrolling to position 4, the fifth row comes into view and its picture must load
		// the same way.
		AppRun.waitFor("the last row's picture", () -> showsPictures(shops, pictures));
	}

	@Test
	public void foodInfoAddsAFavouriteOnceAndShowsTipsOnFailure() throws Exception {
		AppRun.controller(mMain).replace("loading_page", "food_category");
		// This time the food list is opened with num 2.
		AppRun.controller(mMain).replace("food_category", "food_list", map("num", "2"));
		JsonNode shop = find("Shops", "175");
		openFoodInfo(shop);
		View favourite = mMain.findViewById(R.id.right_btn);
		// The first click adds the shop; once its tip has closed, the second click must show
		// shopinfo_has_favorite and leave a single entry.
		favourite.performClick();
		closeTips();
		favourite.performClick();
		assertEquals(mMain.getString(R.string.shopinfo_has_favorite), dialogText("MyTipsialog"));
		assertEquals(1, Cache.getInstance().readShopFavorite().size());
		closeTips();

		mMain.findViewById(R.id.left_btn).performClick();
		// Unknown id 999 brings up the access_data_exception tip.
		AppRun.controller(mMain).replace("food_list", "food_info", map("id", "999", "name", "x"));
		AppRun.waitFor("the error tip", () -> dialogText("MyTipsialog") != null);
		assertEquals(mMain.getString(R.string.access_data_exception), dialogText("MyTipsialog"));
		closeTips();

		mMain.findViewById(R.id.left_btn).performClick();
		goOffline();
		// Offline, food_info shows MyBackDialog with no_network_tips.
		AppRun.controller(mMain).replace("food_list", "food_info", map("id", "176", "name", "x"));
		AppRun.waitFor("the no-network dialog", () -> dialogText("MyBackDialog") != null);
		assertEquals(mMain.getString(R.string.no_network_tips), dialogText("MyBackDialog"));
		// A second later the back dialog returns to food_list and food_info is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(AppRun.page(mMain, "food_list"));
		assertNull(AppRun.page(mMain, "food_info"));

		// the system ends the screen (as on a rotation) while the dialog is up: its timer goes too
		AppRun.controller(mMain).replace("food_list", "food_info", map("id", "176", "name", "x"));
		AppRun.waitFor("the no-network dialog", () -> dialogText("MyBackDialog") != null);
		// Robolectric's own controller for this activity, read from its shadow, runs the lifecycle
		// steps the system would.
		ActivityController<?> system = ReflectionHelpers.getField(shadowOf(mMain), "controller");
		system.pause().stop().destroy();
		// Idling one second afterwards runs any timer left behind; an exception from it would fail
		// the test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(mMain.isDestroyed());
	}

	// ---------------------------------------------------------------- helpers

	private void openFoodInfo(final JsonNode shop) throws Exception {
		// The page arguments come from the shop's ID and Name.
		Map<String, String> params = map("id", shop.path("ID").asText(), "name", shop.path("Name").asText());
		// food_info is opened only when none is attached; otherwise the existing page is checked
		// as it is.
		if (AppRun.page(mMain, "food_info") == null) {
			AppRun.controller(mMain).replace("food_list", "food_info", params);
		}
		assertEquals(shop.path("Name").asText(), title());
		final View page = page("food_info");
		// Waits until show_text equals the shop's Introduction, which means the shop's data has
		// arrived.
		AppRun.waitFor("the shop's data", () -> text(page, R.id.show_text).equals(shop.path("Introduction").asText()));
	}

	/** Types the keyword, taps the search button and waits for the server's answer. */
	private ListView search(View page, String key) throws Exception {
		// Counting the requests first lets the wait tell this search's request apart from earlier
		// ones.
		final int before = mServer.getRequests().size();
		searchButton(page, key);
		// Done once a new request has been logged and the MyProgressDialog fragment is gone.
		AppRun.waitFor("the search result", () -> mServer.getRequests().size() > before
				&& AppRun.page(mMain, "MyProgressDialog") == null);
		// The result list sits in the first child of contenter.
		final ListView list = (ListView) ((ViewGroup) page.findViewById(R.id.contenter)).getChildAt(0)
				.findViewById(R.id.listView);
		// Rows are laid out once the child count reaches the adapter's count.
		AppRun.waitFor("the rows", () -> list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	private void searchButton(View page, String key) {
		((EditText) page.findViewById(R.id.search_edit)).setText(key);
		// Idling runs the work the click posted, so callers see its immediate effects.
		page.findViewById(R.id.search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void goOffline() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network plus the connectivity broadcast, handled by idling, put the app
		// offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the tips or back dialog with this tag, or null while it is not shown. */
	private String dialogText(String tag) {
		// Idled first, so a dialog shown or dismissed by posted work is seen.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment f = mMain.getSupportFragmentManager().findFragmentByTag(tag);
		// Not found, detached, or without its Dialog all count as not shown.
		if (f == null || !f.isAdded() || ((DialogFragment) f).getDialog() == null) {
			return null;
		}
		// Both dialog kinds keep their text in a TextView with id tips.
		return ((TextView) ((DialogFragment) f).getDialog().findViewById(R.id.tips)).getText().toString();
	}

	/** The tips dialog closes itself after a second. */
	private void closeTips() {
		// Running one second of looper time fires the self-close, which the assert then confirms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(dialogText("MyTipsialog"));
	}

	private View page(String tag) {
		Fragment f = AppRun.page(mMain, tag);
		// Fails with the tag as its message when the page is missing.
		assertNotNull(tag, f);
		return f.getView();
	}

	private String title() {
		shadowOf(Looper.getMainLooper()).idle();
		// the bar's root carries the fragment's id "title" too, so the title is found by place
		ViewGroup bar = (ViewGroup) mMain.findViewById(R.id.left_btn).getParent();
		// Child 1 of the bar, next to left_btn, is the title view.
		return ((TextView) bar.getChildAt(1)).getText().toString();
	}

	/** Whether each row in view shows the picture decoded from its shop's file. */
	private static boolean showsPictures(ListView list, List<String> pictures) {
		// Row i in view sits at list position getFirstVisiblePosition()+i, so it is matched with
		// that entry of pictures.
		for (int i = 0; i < list.getChildCount(); i++) {
			Drawable d = ((ImageView) list.getChildAt(i).findViewById(R.id.image)).getDrawable();
			Object picture = ImageCache.getInstance().getBitmapFromCache(pictures.get(list.getFirstVisiblePosition() + i));
			// The row must hold a BitmapDrawable whose Bitmap is the very object ImageCache keeps
			// under that file's path.
			if (!(d instanceof BitmapDrawable) || picture == null || ((BitmapDrawable) d).getBitmap() != picture) {
				return false;
			}
		}
		// Also false while nothing is laid out: getLastVisiblePosition is then -1 and the loop ran
		// zero times.
		return list.getLastVisiblePosition() >= 0;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String rowName(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText().toString();
	}

	/**
	 * Returns the server's own node, so the edits tests make change what the server sends; throws
	 * an AssertionError naming table and id when no row matches.
	 */
	private JsonNode find(String table, String id) {
		for (JsonNode n : mServer.getData().path(table)) {
			if (n.path("ID").asText().equals(id)) {
				return n;
			}
		}
		throw new AssertionError(table + " " + id);
	}

	/** Removes a picture the app may have kept from an earlier run; returns its local file. */
	private static File deletePicture(String base, String name) {
		// A NORMAL Picture maps base and name to the local path the app uses; deleting a file that
		// is not there is harmless.
		Picture picture = new Picture(Picture.PictureType.NORMAL);
		picture.setPicture(base, name);
		File file = new File(picture.pictureLocal);
		file.delete();
		return file;
	}

	/**
	 * Pairs run key, value, key, value; an odd count makes pairs[i + 1] throw on the last key.
	 */
	private static Map<String, String> map(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
