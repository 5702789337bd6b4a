/*
 * Exercises the life, goods, order and business screens under Robolectric by starting MainActivity
 * with the demo login stored, switching tabs by index and reading views once waitFor sees the
 * asynchronous replies. Each tap that leaves a screen is checked through the intent nextStarted
 * returns, which open then turns into the next activity. tapItem and scrollToEnd imitate user
 * gestures on adapter views. openGoods keeps the detail screen's controller in detailScreen, so a
 * test can later drive that screen's pause, stop and resume. Some tests edit the backend's data
 * before the first screen starts, so the app's first request already meets the unreadable entry or
 * the failing page.
 */
package com.dorritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorritix.activity.BusDetailActivity;
import com.dorritix.activity.HomeActivity;
import com.dorritix.activity.HuoDongActivity;
import com.dorritix.activity.IndentDetailActivity;
import com.dorritix.activity.LifeActivity;
import com.dorritix.activity.MyTicketActivity;
import com.dorritix.activity.TicketActivity;
import com.dorritix.activity.TicketDetailActivity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Life and goods jobs: life services, web pages, goods, orders, businesses. Native graphics like
 * the other test classes, so all share one sandbox and with it AppTest's one backend stand-in.
 */
public class LifeGoodsTest extends AppTest {

	/**
	 * Stores the login before building the activity, so MainActivity is created with the demo user
	 * already in place; setup runs create, start and resume.
	 */
	private MainActivity start() {
		storeUser(DEMO_PHONE, DEMO_PASSWORD);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** A user's tap on an item of a list, grid or gallery. */
	private static void tapItem(AdapterView<?> view, int position) {
		// Moves the Robolectric clock a second forward before every click, so two taps in one test
		// never fall on the same instant of the app's clock.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// No row view is passed, and the position doubles as the item id the listener receives.
		view.performItemClick(null, position, position);
	}

	/** The texts a grid cell shows. */
	private static List<String> cellTexts(AdapterView<?> grid, int position) {
		// A fresh cell is built with no view to reuse, so it shows exactly what the adapter binds
		// for that position, whether or not the cell is on screen.
		View cell = grid.getAdapter().getView(position, null, (android.view.ViewGroup) grid);
		List<String> out = new ArrayList<String>();
		for (int id : new int[] { R.id.lifeItemName, R.id.lifeItemTag }) {
			TextView t = (TextView) cell.findViewById(id);
			// Hidden or empty texts are skipped, so a cell without a tag gives one text and a
			// padding cell gives none.
			if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0) {
				out.add(t.getText().toString());
			}
		}
		return out;
	}

	/** The windows added through the window manager. */
	private static List<View> windows(WindowManager wm) {
		// The shadow records each view handed to addView, which is how the detail screen's
		// floating buy bar is counted and found.
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	private static void assertStarts(Class<?> cls, Intent intent) {
		// Fails with a message when no screen started, instead of with a null pointer at
		// getComponent.
		assertTrue("nothing started", intent != null);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void lifeTabShowsSliderAndServicesWhichOpenTheirPages() {
		MainActivity main = start();
		selectTab(main, 1);
		LifeActivity life = currentTab(main);
		AdapterView<?> gallery = (AdapterView<?>) life.findViewById(R.id.home_headview_gallery);
		AdapterView<?> grid = (AdapterView<?>) life.findViewById(R.id.jobType_gridview);
		// Both adapters fill only after their replies arrive, so the test waits before it counts.
		assertTrue(waitFor(() -> gallery.getCount() > 0 && grid.getCount() > 0));
		// five services padded to two rows of three
		assertEquals(6, grid.getCount());
		// hot before new, padding cells blank
		assertEquals(Arrays.asList("水费查询", "热"), cellTexts(grid, 0));
		// Position 3 is the first cell of the second row.
		assertEquals(Arrays.asList("公交查询", "新"), cellTexts(grid, 3));
		assertEquals(Arrays.asList("燃气缴费"), cellTexts(grid, 2));
		// Position 5 is the only cell past the five services, so it holds no text, and tapping it
		// further down must start nothing.
		assertEquals(Arrays.asList(), cellTexts(grid, 5));

		// Position 1 is the second service; its page opens in HuoDongActivity, titled with the
		// service name.
		tapItem(grid, 1);
		Intent page = nextStarted();
		assertStarts(HuoDongActivity.class, page);
		HuoDongActivity web = open(page);
		assertEquals("电费查询", web.getTitle().toString());
		// page builds the expected address from a key, and it is compared with the last URL the
		// WebView was asked to load.
		assertEquals(page("power"),
				shadowOf((WebView) web.findViewById(R.id.huodongWeb)).getLastLoadedUrl());

		tapItem(grid, 5);
		assertNull(nextStarted());

		// Gallery slides open the same web screen that services do.
		tapItem(gallery, 1);
		web = open(nextStarted());
		assertEquals("今日天气", web.getTitle().toString());
		assertEquals(page("weather"),
				shadowOf((WebView) web.findViewById(R.id.huodongWeb)).getLastLoadedUrl());

		View banner = life.findViewById(R.id.life_rl);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Tapping chadiao hides the banner with GONE, so it no longer takes any space.
		tap(life, R.id.chadiao);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void servicesBeforeOneThatCannotBeReadStillShow() throws Exception {
		// The third service loses its des field before the app starts, so the very first reply
		// carries the entry that cannot be read, and the grid must still show the two services
		// listed before it.
		backend().data().getJSONArray("life_services").getJSONObject(2).remove("des");
		MainActivity main = start();
		selectTab(main, 1);
		AdapterView<?> grid = (AdapterView<?>) currentTab(main).findViewById(R.id.jobType_gridview);
		assertTrue(waitFor(() -> grid.getCount() == 2));
	}

	@Test
	public void closingTheAppStopsBothSliders() {
		storeUser(DEMO_PHONE, DEMO_PASSWORD);
		// The controller is kept, unlike in start, so the whole app can be torn down afterwards.
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		selectTab(app.get(), 1);
		LifeActivity life = currentTab(app.get());
		// Both tabs are visited so that both slider activities exist before teardown.
		selectTab(app.get(), 0);
		HomeActivity home = currentTab(app.get());
		app.pause().stop().destroy();
		for (Object slider : new Object[] { home, life }) {
			// mTimer is read by reflection. java.util.Timer.schedule throws IllegalStateException
			// once the timer is cancelled, so the assertion shows each slider cancelled its timer
			// on destroy. The 60 second delay keeps the task from running even if scheduling were
			// to succeed.
			Timer timer = ReflectionHelpers.getField(slider, "mTimer");
			assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 60000));
		}
	}

	@Test
	public void homeSliderLinksOpenWebPages() {
		MainActivity main = start();
		HomeActivity home = currentTab(main);
		AdapterView<?> gallery = (AdapterView<?>) home.findViewById(R.id.home_headview_gallery);
		assertTrue(waitFor(() -> gallery.getCount() > 0));

		tapItem(gallery, 0);
		HuoDongActivity web = open(nextStarted());
		assertEquals("南小惠新人活动", web.getTitle().toString());
		assertEquals(page("activity"),
				shadowOf((WebView) web.findViewById(R.id.huodongWeb)).getLastLoadedUrl());

		tapItem(gallery, 4);
		web = open(nextStarted());
		assertEquals("南通本地新闻", web.getTitle().toString());
		assertEquals(page("news"),
				shadowOf((WebView) web.findViewById(R.id.huodongWeb)).getLastLoadedUrl());
	}

	/** The goods detail screen openGoods opened, focused as the system does once it shows. */
	private ActivityController<TicketDetailActivity> detailScreen;

	/** Goods tab, then the detail of the goods in the given row. */
	private TicketDetailActivity openGoods(MainActivity main, int row) throws Exception {
		// Tab index 2 is the goods list.
		selectTab(main, 2);
		TicketActivity goods = currentTab(main);
		AbsListView listView = (AbsListView) goods.findViewById(R.id.ticketListView);
		// The count includes the footer, so a count above row + 1 means the wanted row exists. For
		// example, row 8 needs at least ten entries: nine rows and the footer.
		assertTrue(waitFor(() -> listView.getCount() > row + 1));
		tapItem(listView, row);
		Intent next = nextStarted();
		assertStarts(TicketDetailActivity.class, next);
		// The screen is built here rather than through open, so the controller can deliver window
		// focus and be kept for the lifecycle calls a test makes later.
		detailScreen = Robolectric.buildActivity(TicketDetailActivity.class, next).setup().windowFocusChanged(true);
		TicketDetailActivity detail = detailScreen.get();
		// ticket_ll turns visible once the detail reply has filled the screen, so callers always
		// get a loaded detail.
		assertTrue(waitFor(() -> detail.findViewById(R.id.ticket_ll).getVisibility() == View.VISIBLE));
		return detail;
	}

	/** Drags the list to its end as a user does; there it comes to rest. */
	private static void scrollToEnd(AbsListView listView) {
		// At most 20 drags of half the list height each, stopping once the last entry, the footer,
		// is visible, so a list that never reaches its end cannot loop forever.
		for (int i = 0; i < 20 && listView.getLastVisiblePosition() < listView.getCount() - 1; i++) {
			listView.scrollListBy(listView.getHeight() / 2);
		}
		// The list's own scroll listener is read from a private AbsListView field and told that
		// scrolling stopped, the state a real drag ends in.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(listView, "mOnScrollListener");
		listener.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// A second of looper time lets the page request and its reply run before the caller checks
		// the count.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void goodsTabPagesToTheEnd() throws Exception {
		MainActivity main = start();
		selectTab(main, 2);
		TicketActivity goods = currentTab(main);
		AbsListView listView = (AbsListView) goods.findViewById(R.id.ticketListView);
		// ten rows of the first page and the footer
		assertTrue(waitFor(() -> listView.getCount() == 11));
		// Row 0 is bound fresh from the adapter to read the first goods' fields.
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("咖啡双人券", ((TextView) row.findViewById(R.id.ticketItemTitle)).getText().toString());
		assertEquals("崇川区人民中路18号", ((TextView) row.findViewById(R.id.ticketItemAddress)).getText().toString());
		assertEquals("¥39.9", ((TextView) row.findViewById(R.id.ticketItemPrice)).getText().toString());
		TextView old = (TextView) row.findViewById(R.id.ticketOldPrice);
		assertEquals("¥60", old.getText().toString());
		// The old price is struck through by a paint flag, which is tested bit by bit rather than
		// through the text.
		assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// the next page fails once: a later scroll asks for it again
		pageFails("goods", () -> scrollToEnd(listView));
		scrollToEnd(listView);
		// 13 is the ten first-page rows, the two rows of the second page and the footer.
		assertTrue(waitFor(() -> listView.getCount() == 13));
		View more = goods.findViewById(R.id.foot);
		assertEquals(View.VISIBLE, more.getVisibility());
		// the second page was short: no further page is asked for, and the footer says so
		scrollToEnd(listView);
		// The footer stays visible at the end, now showing its end text in place of the loading
		// one.
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals("没有更多内容了", text(goods, R.id.add));
	}

	@Test
	public void goodsDetailShowsTheGoodsAndFloatsTheBuyBar() throws Exception {
		TicketDetailActivity detail = openGoods(start(), 1);
		assertEquals("下午茶套餐", detail.getTitle().toString());
		assertEquals("下午茶套餐", text(detail, R.id.ticketName));
		assertEquals("¥58", text(detail, R.id.ticketPrice));
		assertEquals("¥87", text(detail, R.id.ticketValue));
		TextView old = (TextView) detail.findViewById(R.id.ticketValue);
		assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("2025-01-01至2099-12-31", text(detail, R.id.ticketValidity));
		assertEquals("下午茶套餐，到店使用。", text(detail, R.id.productDescription));
		assertEquals("购买后凭消费码到店使用，过期作废。", text(detail, R.id.useRule));
		assertEquals("节假日通用，无需预约。", text(detail, R.id.purchaseNotes));

		WindowManager wm = (WindowManager) detail.getSystemService(Context.WINDOW_SERVICE);
		// Windows added earlier in the same test are counted first, so only the change is checked.
		int before = windows(wm).size();
		View scroll = detail.findViewById(R.id.ticket_ll);
		View buy = detail.findViewById(R.id.buy);
		// Scrolling 10 pixels past the top of the buy view must add exactly one window, the
		// floating bar, at index before.
		scroll.scrollTo(0, buy.getTop() + 10);
		assertEquals(before + 1, windows(wm).size());
		View bar = windows(wm).get(before);
		// The bar is added as a TYPE_PHONE window and repeats the goods' price.
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) bar.getLayoutParams()).type);
		assertEquals("¥58", ((TextView) bar.findViewById(R.id.ticketPrice)).getText().toString());
		// Scrolling back to the top removes the bar again.
		scroll.scrollTo(0, 0);
		assertEquals(before, windows(wm).size());

		// leaving for the business and coming back: the bar shows again only when scrolled past
		tap(detail, R.id.bus_ll);
		assertStarts(BusDetailActivity.class, nextStarted());
		// A full pause, stop and resume cycle while at the top must not bring the bar back.
		detailScreen.pause().stop().restart().start().resume();
		assertEquals(before, windows(wm).size());
		scroll.scrollTo(0, buy.getTop() + 10);
		// The same cycle while scrolled past the buy view brings it back.
		detailScreen.pause().stop().restart().start().resume();
		assertEquals(before + 1, windows(wm).size());

		// buying from the floating bar opens the order for this goods
		scroll.scrollTo(0, buy.getTop() + 10);
		// snapUp is tapped inside the floating window, not on the screen's own buy view.
		tap(windows(wm).get(before).findViewById(R.id.snapUp));
		Intent order = nextStarted();
		assertStarts(IndentDetailActivity.class, order);
		// Row 1 of the goods list is goods 302, and its id travels as the goodsId extra.
		assertEquals("302", order.getStringExtra("goodsId"));
		// Pausing alone is enough to remove the bar.
		detailScreen.pause();
		assertEquals(before, windows(wm).size());
	}

	@Test
	public void orderIsPlacedAndShowsUnpaidInMyOrders() throws Exception {
		MainActivity main = start();
		TicketDetailActivity detail = openGoods(main, 1);
		tap(detail, R.id.snapUp);
		Intent next = nextStarted();
		assertStarts(IndentDetailActivity.class, next);
		IndentDetailActivity indent = open(next);
		// The order screen loads the goods itself, so the name is awaited before the totals are
		// read.
		assertTrue(waitFor(() -> "下午茶套餐".equals(text(indent, R.id.indentName))));
		assertEquals("¥58", text(indent, R.id.indentPrice));
		assertEquals("¥58.00", text(indent, R.id.indentTotal));
		tap(indent, R.id.indentPlus);
		tap(indent, R.id.indentPlus);
		// Starting from 1, two plus taps and one minus give 2, and the total becomes 2 × 58 =
		// 116.00.
		tap(indent, R.id.indentMinus);
		assertEquals("2", text(indent, R.id.indentNum));
		assertEquals("¥116.00", text(indent, R.id.indentTotal));
		tap(indent, R.id.indentSubmit);
		assertTrue(toastShows("下单成功"));
		assertEquals(View.VISIBLE, indent.findViewById(R.id.indentOrderId_ll).getVisibility());
		// The order id is kept to check that My orders reopens this same order.
		String orderId = text(indent, R.id.indentOrderId);
		assertEquals(View.GONE, indent.findViewById(R.id.indentSubmit).getVisibility());

		// Tab index 3 is the Mine tab.
		selectTab(main, 3);
		tap(currentTab(main), R.id.mineIndent);
		Intent mine = nextStarted();
		assertStarts(MyTicketActivity.class, mine);
		MyTicketActivity orders = open(mine);
		AbsListView listView = (AbsListView) orders.findViewById(R.id.myTicketLv);
		// the new order comes first, unpaid
		assertTrue(waitFor(() -> texts(orders).size() > 4));
		List<String> first = texts(orders).subList(0, 4);
		// Of the first row's four texts, positions 0, 1 and 3 are name, total and state; position
		// 2 is not checked.
		assertEquals(Arrays.asList("下午茶套餐", "¥116.00", "待付款"), Arrays.asList(first.get(0), first.get(1), first.get(3)));
		tapItem(listView, 0);
		Intent row = nextStarted();
		assertStarts(IndentDetailActivity.class, row);
		IndentDetailActivity unpaid = open(row);
		assertTrue(waitFor(() -> "下午茶套餐".equals(text(unpaid, R.id.indentName))));
		assertEquals(orderId, text(unpaid, R.id.indentOrderId));
		assertEquals("2", text(unpaid, R.id.indentNum));
		// The reopened order shows the unit price with two decimals, where the new order form
		// showed ¥58.
		assertEquals("¥58.00", text(unpaid, R.id.indentPrice));
		assertEquals("¥116.00", text(unpaid, R.id.indentTotal));
		assertEquals(View.GONE, unpaid.findViewById(R.id.indentSubmit).getVisibility());
	}

	@Test
	public void orderQuantityStopsAtOneAndAFailedOrderKeepsTheForm() throws Exception {
		// an account the server no longer knows
		storeUser("13900000000", DEMO_PASSWORD);
		// Built directly rather than through start, which would store the demo login over this
		// one.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TicketDetailActivity detail = openGoods(main, 0);
		tap(detail, R.id.snapUp);
		IndentDetailActivity indent = open(nextStarted());
		// Row 0 is the ¥39.9 goods, so one unit totals 39.90.
		assertTrue(waitFor(() -> "¥39.90".equals(text(indent, R.id.indentTotal))));
		// the quantity does not go below one
		tap(indent, R.id.indentMinus);
		assertEquals("1", text(indent, R.id.indentNum));
		assertEquals("¥39.90", text(indent, R.id.indentTotal));
		tap(indent, R.id.indentSubmit);
		// On failure the server's reason is shown, and the form keeps its submit button and shows
		// no order id row.
		assertTrue(toastShows("下单失败：用户不存在"));
		assertEquals(View.GONE, indent.findViewById(R.id.indentOrderId_ll).getVisibility());
		assertEquals(View.VISIBLE, indent.findViewById(R.id.indentSubmit).getVisibility());
	}

	/** Waits for the caller's reply (its view readyId filled), taps its business row and opens it. */
	private static BusDetailActivity business(android.app.Activity caller, int readyId) {
		// The business row is tapped only after readyId has text, that is after the caller's reply
		// arrived.
		assertTrue(waitFor(() -> text(caller, readyId).length() > 0));
		tap(caller, R.id.bus_ll);
		Intent next = nextStarted();
		assertStarts(BusDetailActivity.class, next);
		BusDetailActivity bus = open(next);
		// Waits for the business name, which the business screen fills from its own reply.
		assertTrue(waitFor(() -> text(bus, R.id.busDetailName).length() > 0));
		return bus;
	}

	@Test
	public void businessOpensFromGoodsCouponWelfareAndConsumerCode() throws Exception {
		MainActivity main = start();
		// goods 309 of business 3
		BusDetailActivity bus = business(openGoods(main, 8), R.id.busName);
		assertEquals("濠河影城", text(bus, R.id.busDetailName));
		assertEquals("崇川区濠河北路9号", text(bus, R.id.busDetailAddress));
		assertEquals("0513-85000003", text(bus, R.id.busDetailPhone));
		assertEquals("六个影厅，周二半价。", text(bus, R.id.busDetailDetail));

		// home slides 3 and 4: a welfare of business 2 and a coupon of business 1
		selectTab(main, 0);
		HomeActivity home = currentTab(main);
		AdapterView<?> gallery = (AdapterView<?>) home.findViewById(R.id.home_headview_gallery);
		assertTrue(waitFor(() -> gallery.getCount() > 0));
		tapItem(gallery, 2);
		// The welfare and coupon screens are opened from their started intents, and business waits
		// for each one's busName before following its business row.
		assertEquals("滨江面包坊", text(business(open(nextStarted()), R.id.busName), R.id.busDetailName));
		tapItem(gallery, 3);
		assertEquals("南小惠咖啡馆", text(business(open(nextStarted()), R.id.busName), R.id.busDetailName));

		// consumer code of a paid order in My orders: goods 303 of business 1
		MyTicketActivity orders = open(MyTicketActivity.class);
		AbsListView listView = (AbsListView) orders.findViewById(R.id.myTicketLv);
		assertTrue(waitFor(() -> listView.getCount() > 1));
		tapItem(listView, 2);
		// This screen shows a consumer code, so business waits on xiaofeima instead of busName.
		assertEquals("南小惠咖啡馆", text(business(open(nextStarted()), R.id.xiaofeima), R.id.busDetailName));

		// a business the server does not know
		BusDetailActivity unknown = open(new Intent(context(), BusDetailActivity.class).putExtra("id", "999"));
		assertTrue(toastShows("商家不存在"));
		// The name stays empty when the business is unknown.
		assertEquals("", text(unknown, R.id.busDetailName));
	}
}
