/*
 * Drives a logged-in demo user's home tab through Robolectric against the local backend, checking
 * which screens each slider picture and button starts, how the paged lists load, fail and retry,
 * and what claiming, joining, shaking, egg hitting and sharing show. Most tests start from home(),
 * which stores the user, builds MainActivity and waits for the five slides. Each started intent is
 * then popped in order with assertStarted and opened. Backend data is edited before a screen asks
 * for it, and restored where a later step needs it. Helpers feed accelerometer events, scroll
 * lists to their end and reach the options menu by reflection.
 */
package com.dorritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.dorritix.activity.BusDetailActivity;
import com.dorritix.activity.CouponActivity;
import com.dorritix.activity.CouponDetailActivity;
import com.dorritix.activity.EggActivity;
import com.dorritix.activity.HomeActivity;
import com.dorritix.activity.HuoDongActivity;
import com.dorritix.activity.LotteryActivity;
import com.dorritix.activity.MyWelfareDetailActivity;
import com.dorritix.activity.ShakeActivity;
import com.dorritix.activity.WelfareDetailActivity;
import com.dorritix.entity.CouponEntity;
import com.dorritix.entity.Home_pic_entity;
import com.dorritix.entity.LotteryEntity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.ShakeTime;
import com.dorritix.view.FlowIndicator;
import com.dorritix.view.GuideGallery;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Home tab jobs: slider, coupons, lucky draw, grab welfare, shake, golden egg, share. */
public class HomeTabTest extends AppTest {

	/** The shake guard keeps its last shake time across tests, whose clocks start over. */
	@Before
	public void forgetLastShake() {
		ReflectionHelpers.setStaticField(ShakeTime.class, "lastShakeTime", -1L);
	}

	/** The demo user's home tab, with the slider loaded. */
	private static HomeActivity home() {
		// Storing the account first makes MainActivity open its tabs; with nobody stored it hands
		// over to the login screen instead.
		storeUser(DEMO_PHONE, DEMO_PASSWORD);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first tab's activity is the home screen, reached through the LocalActivityManager
		// that the real TabHost fills.
		HomeActivity home = currentTab(main);
		FlowIndicator indicator = (FlowIndicator) home.findViewById(R.id.home_headview_indicator);
		// Five indicator dots mean the slide list has arrived from the backend; waitFor polls in
		// real time for up to ten seconds.
		assertTrue(waitFor(() -> indicator.getCount() == 5));
		return home;
	}

	/**
	 * Pops the next started intent, checks its class, then checks each key and value pair in
	 * extras, so extras must have even length. A missing start fails the first assert rather than
	 * throwing, and calls must follow the order in which the screens started.
	 */
	private static Intent assertStarted(Class<?> cls, String... extras) {
		Intent next = nextStarted();
		assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
		for (int i = 0; i < extras.length; i += 2) {
			assertEquals(extras[i], extras[i + 1], next.getStringExtra(extras[i]));
		}
		return next;
	}

	private static GuideGallery slider(HomeActivity home) {
		return (GuideGallery) home.findViewById(R.id.home_headview_gallery);
	}

	@Test
	public void homeSliderScrollsAndOpensEachLinkTheButtonsOpenTheirScreens() {
		HomeActivity home = home();
		GuideGallery gallery = slider(home);
		FlowIndicator indicator = (FlowIndicator) home.findViewById(R.id.home_headview_indicator);
		// Position 6 wraps to the second slide (6 mod 5 = 1), so the gallery repeats its five
		// items.
		assertEquals("slider/home2.png", ((Home_pic_entity) gallery.getItemAtPosition(6)).getImage());
		// a tap on each picture (positions wrap round the five slides)
		gallery.performItemClick(null, 5, 5);
		// Position 5 wraps to the first slide, a web activity; positions 1 to 4 below hit slides
		// two to five in turn.
		assertStarted(HuoDongActivity.class, "name", "南小惠新人活动", "externalLink", page("activity"));
		gallery.performItemClick(null, 1, 1);
		assertStarted(WelfareDetailActivity.class, "id", "211", "type", "2", "exist", "0");
		gallery.performItemClick(null, 2, 2);
		assertStarted(WelfareDetailActivity.class, "id", "202", "type", "1", "exist", "0");
		gallery.performItemClick(null, 3, 3);
		assertStarted(CouponDetailActivity.class, "id", "104", "exist", "0");
		gallery.performItemClick(null, 4, 4);
		// The web intent is kept and opened at the end, after the back-key checks.
		Intent web = assertStarted(HuoDongActivity.class, "externalLink", page("news"));

		// Each tap moves the clock a second, so the home screen's double-click guard lets all four
		// through in a row; both lottery buttons open one screen, told apart by type.
		tap(home, R.id.lottery);
		assertStarted(LotteryActivity.class, "type", "1");
		tap(home, R.id.shake);
		assertStarted(LotteryActivity.class, "type", "2");
		tap(home, R.id.egg);
		assertStarted(EggActivity.class);
		tap(home, R.id.homeCoupon);
		assertStarted(CouponActivity.class);

		// the timer steps the slider on, the indicator follows
		assertEquals(0, indicator.getSelection());
		// The slider timer runs on real time, so waitFor's sleeping loop lets it step to the
		// second slide.
		assertTrue(waitFor(() -> indicator.getSelection() == 1));

		// Both back presses go to the parent MainActivity, which getParent reaches through
		// RealParentActivity. The check at the loop's head proves home is still alive before the
		// second press, and the exit toast stays the latest one after it.
		for (int i = 0; i < 2; i++) {
			assertFalse(home.isFinishing());
			home.getParent().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			home.getParent().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertEquals("再按一次退出南小惠", toast());
		}
		assertTrue(home.isFinishing());
		// The web page screen from the fifth slide builds and stays open.
		assertFalse(open(web).isFinishing());
	}

	@Test
	public void outsideTheLotteryPeriodTheLotteryButtonSaysNotStarted() throws Exception {
		// Moving the period's start far ahead, before home() loads, makes the home screen's period
		// check come out false.
		backend().data().getJSONObject("lottery_period").put("start", "2098-01-01 00:00:00");
		HomeActivity home = home();
		// The flag is private, so it is read by reflection until the period reply has been
		// handled.
		assertTrue(waitFor(() -> !(Boolean) ReflectionHelpers.getField(home, "isTimeForLottery")));
		tap(home, R.id.lottery);
		assertEquals("活动未开始", toast());
		// Besides the toast, no screen was queued to start.
		assertEquals(null, nextStarted());
	}

	/** A user's scroll to the list's end: the last row shows and the scroll comes to rest. */
	private static void scrollToEnd(ListView list) {
		// At most 20 steps of one list height each, stopping once the last position, the footer,
		// is visible; each step idles the looper 20 ms so rows lay out.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight());
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		// The scroll listener the screen installed is read from AbsListView's private field and
		// handed the idle state directly.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Text lookup under any view, for list rows and dialog windows that the activity overload
	 * cannot reach.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void couponsPageToTheEndAndADetailClaimsTheCouponAndReloadsTheList() throws Exception {
		tap(home(), R.id.homeCoupon);
		CouponActivity coupons = open(nextStarted());
		ListView list = (ListView) coupons.findViewById(R.id.couponListView);
		// Ten coupons of page 1 plus one footer row, since ListView counts its footer.
		assertTrue(waitFor(() -> list.getCount() == 10 + 1));
		// the next page fails once: a later scroll asks for it again
		pageFails("coupons", () -> {
			// Inside pageFails the coupons data is gone, so the page-2 request fails with a toast;
			// the extra looper second passes before the data is put back.
			scrollToEnd(list);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		});
		// A second scroll asks for page 2 again, and the footer shows while it loads.
		scrollToEnd(list);
		assertEquals(View.VISIBLE, coupons.findViewById(R.id.foot).getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Page 2 holds three coupons at positions 10 to 12, with the footer at 13; position 11 is
		// the second of them.
		assertTrue(waitFor(() -> list.getCount() == 13 + 1));
		assertEquals("限量抢券", ((CouponEntity) list.getItemAtPosition(11)).getName());
		// the last page was short: no more loading, and the footer says so
		scrollToEnd(list);
		// Three rows, under the ten of a full page, end the paging: the footer stays visible with
		// its end-of-list text.
		assertEquals(View.VISIBLE, coupons.findViewById(R.id.foot).getVisibility());
		assertEquals("没有更多内容了", text(coupons, R.id.add));

		// Row 3 is coupon 104, the same coupon the slider's fourth picture opens.
		tapRow(list, 3);
		CouponDetailActivity detail = open(nextStarted());
		// The detail fills in after its own request, so the title is awaited before the other
		// fields are read.
		assertTrue(waitFor(() -> "满100减30".equals(text(detail, R.id.couponDetailTitle))));
		assertEquals("南小惠咖啡馆", text(detail, R.id.busName));
		assertEquals("47", text(detail, R.id.couponDetailParcel));
		// Claiming turns the button to its claimed label and, as the next wait shows, reloads the
		// list from page 1, so the count drops back to 10 + 1.
		tap(detail, R.id.couponDetailGet);
		assertTrue(waitFor(() -> "已领取".equals(text(detail, R.id.couponDetailGet))));
		// the list went back to page 1 and row 104 is now held
		assertTrue(waitFor(() -> list.getCount() == 10 + 1 && "1".equals(((CouponEntity) list.getItemAtPosition(3)).getExist())));

		// The business block opens that business's detail screen, here id 1.
		tap(detail, R.id.bus_ll);
		assertFalse(open(assertStarted(BusDetailActivity.class, "id", "1")).isFinishing());
	}

	@Test
	public void claimingAHeldOrSoldOutCouponFailsAndNoCouponsShowsTheEmptyView() throws Exception {
		// Slider position 3 opens coupon 104 with exist 0; the same intent is reused below.
		HomeActivity home = home();
		GuideGallery gallery = slider(home);
		gallery.performItemClick(null, 3, 3);
		Intent fromSlider = nextStarted();
		CouponDetailActivity detail = open(fromSlider);
		assertTrue(waitFor(() -> "满100减30".equals(text(detail, R.id.couponDetailTitle))));
		tap(detail, R.id.couponDetailGet);
		assertTrue(waitFor(() -> "已领取".equals(text(detail, R.id.couponDetailGet))));
		// A second screen from that intent still offers claiming, since its exist extra is 0; the
		// backend refuses the repeat claim with a toast.
		CouponDetailActivity again = open(fromSlider);
		assertEquals("免费领取", text(again, R.id.couponDetailGet));
		tap(again, R.id.couponDetailGet);
		assertTrue(toastShows("该优惠券已领取"));

		// Coupon 112 is opened directly; its claim fails and the button keeps its unclaimed label.
		CouponDetailActivity soldOut = open(new Intent(context(), CouponDetailActivity.class).putExtra("id", "112").putExtra("exist", "0"));
		tap(soldOut, R.id.couponDetailGet);
		assertTrue(toastShows("领取失败"));
		assertEquals("免费领取", text(soldOut, R.id.couponDetailGet));

		// An empty coupons array leaves page 1 empty: the screen shows its empty view and hides
		// the list.
		backend().data().put("coupons", new JSONArray());
		CouponActivity coupons = open(CouponActivity.class);
		assertTrue(waitFor(() -> coupons.findViewById(R.id.coupon_no).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, coupons.findViewById(R.id.couponListView).getVisibility());
	}

	/** The row view at the list position, after a layout pass. */
	private static View row(ListView list, int position) {
		// 100 ms of looper time lets the list lay out. Only visible rows are children, so the
		// position is made relative to the first visible one, and an off-screen position yields
		// null.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A user's tap on a list row. */
	private static void tapRow(ListView list, int position) {
		// The clock moves a second as tap does, then the row view itself is passed so the listener
		// gets the real child.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		list.performItemClick(row(list, position), position, position);
		ShadowLooper.idleMainLooper();
	}

	private static String joinText(ListView list, int position) {
		return text(row(list, position), R.id.join);
	}

	private static ListView lotteryRows(LotteryActivity lottery) {
		return (ListView) lottery.findViewById(R.id.lotteryListView);
	}

	/**
	 * Taps a home button, opens the queued LotteryActivity and waits for the given rows plus the
	 * footer row.
	 */
	private static LotteryActivity lotteryList(HomeActivity home, int button, int rows) {
		tap(home, button);
		LotteryActivity lottery = open(nextStarted());
		assertTrue(waitFor(() -> lotteryRows(lottery).getCount() == rows + 1));
		return lottery;
	}

	@Test
	public void luckyDrawRowsJoinFromARowAndOpenTheDetail() throws Exception {
		// The lottery button lists three draws; row 0 is already joined, and row 1 is draw 202, as
		// the joined check below shows.
		LotteryActivity lottery = lotteryList(home(), R.id.lottery, 3);
		assertEquals("幸运大抽奖", lottery.getTitle().toString());
		ListView list = lotteryRows(lottery);
		assertEquals("已参与", joinText(list, 0));
		assertEquals("18人已参与", text(row(list, 1), R.id.content1));
		assertEquals("马上参与", joinText(list, 1));
		// the period ends while the list is open: the server refuses
		JSONObject period = backend().data().getJSONObject("lottery_period");
		// The old end is kept for restoring; the new end makes the backend refuse the join while
		// the list stays open.
		String end = period.getString("end");
		period.put("end", "2025-01-02");
		// The join button inside the row is tapped, not the row, so the list's row click does not
		// fire.
		tap(row(list, 1).findViewById(R.id.join));
		assertTrue(toastShows("参与失败"));
		assertEquals("马上参与", joinText(list, 1));
		// With the end restored, the same tap succeeds, the row turns to joined, and the backend
		// records 202 for the demo user.
		period.put("end", end);
		tap(row(list, 1).findViewById(R.id.join));
		assertTrue(toastShows("参与成功"));
		assertEquals("已参与", joinText(list, 1));
		assertTrue(backend().user(DEMO_PHONE).getJSONArray("joined").toString().contains("202"));

		// Row 2, draw 203, opens its detail with exist 1.
		tapRow(list, 2);
		assertStarted(WelfareDetailActivity.class, "id", "203", "type", "1", "exist", "1");
	}

	@Test
	public void luckyDrawListAsksAgainForAPageThatFailed() throws Exception {
		// Eight copies of the first draw, ids 240 to 247, make eleven draws: ten on page 1 and one
		// on page 2.
		JSONArray welfare = backend().data().getJSONArray("welfare");
		for (int i = 0; i < 8; i++) {
			welfare.put(new JSONObject(welfare.getJSONObject(0).toString()).put("welid", "24" + i));
		}
		LotteryActivity lottery = lotteryList(home(), R.id.lottery, 10);
		ListView list = lotteryRows(lottery);
		// Page 2 fails once while the welfare data is removed; the next scroll fetches it and adds
		// its single row.
		pageFails("welfare", () -> {
			scrollToEnd(list);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		});
		scrollToEnd(list);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(waitFor(() -> list.getCount() == 11 + 1));
		// One row, under a full page, ends the paging.
		assertEquals("没有更多内容了", text(lottery, R.id.add));
	}

	@Test
	public void grabWelfareRowsShowWhatIsLeftAndOpenTheShake() {
		// The grab button opens the same list screen with type 2; its rows show the remaining
		// stock and one label per state: shakeable, owned and sold out.
		LotteryActivity grab = lotteryList(home(), R.id.shake, 3);
		assertEquals("抢福利", grab.getTitle().toString());
		ListView list = lotteryRows(grab);
		assertEquals("还剩12件", text(row(list, 0), R.id.content));
		assertEquals("摇一摇", joinText(list, 0));
		assertEquals("已抢到", joinText(list, 1));
		assertEquals("已抢光", joinText(list, 2));
		// The row's join button opens the shake screen for welfare 211.
		tap(row(list, 0).findViewById(R.id.join));
		assertStarted(ShakeActivity.class, "id", "211");
	}

	@Test
	public void welfareDetailJoinsTheDrawAndReloadsTheListAGrabDetailHidesJoining() {
		HomeActivity home = home();
		// Row 1 is draw 202; its detail loads by its own request before the fields are read.
		LotteryActivity lottery = lotteryList(home, R.id.lottery, 3);
		ListView list = lotteryRows(lottery);
		tapRow(list, 1);
		WelfareDetailActivity detail = open(nextStarted());
		assertTrue(waitFor(() -> "生日蛋糕一个".equals(text(detail, R.id.name))));
		assertEquals("¥128", text(detail, R.id.price));
		assertEquals("0人已领取", text(detail, R.id.hasJoin));
		// A lottery-type detail shows the joining block. Joining turns its label and reloads the
		// list, so row 1 comes back marked joined.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.welfare_ll).getVisibility());
		assertEquals("立即参与", text(detail, R.id.welfareJoin));
		tap(detail, R.id.welfareJoin);
		assertTrue(toastShows("参与成功"));
		assertEquals("已参与", text(detail, R.id.welfareJoin));
		assertTrue(waitFor(() -> list.getCount() == 3 + 1 && "1".equals(((LotteryEntity) list.getItemAtPosition(1)).getExist())));

		// the slider still offers the draw as not joined: the server says it is
		slider(home).performItemClick(null, 2, 2);
		WelfareDetailActivity again = open(nextStarted());
		tap(again, R.id.welfareJoin);
		assertTrue(toastShows("已参与该抽奖"));

		// Slider position 1 opens welfare 211, a grab-type item: the joining block is hidden and
		// the remaining count shows instead.
		slider(home).performItemClick(null, 1, 1);
		WelfareDetailActivity grab = open(nextStarted());
		assertTrue(waitFor(() -> "拿铁一杯".equals(text(grab, R.id.name))));
		assertEquals(View.GONE, grab.findViewById(R.id.welfare_ll).getVisibility());
		assertEquals("8人已领取", text(grab, R.id.hasJoin));
		assertEquals("12", text(grab, R.id.shengyu));
	}

	/** The phone's accelerometer; screens shaken before have left. */
	private static SensorManager sensors() {
		// Unregistering every listener left by earlier shake screens means an event reaches only
		// the screen opened next.
		SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
		for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
			sensors.unregisterListener(listener);
		}
		// An accelerometer is added when the manager has none, which is why callers run this
		// before opening a shake screen.
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		return sensors;
	}

	/** Opens the shake screen for the welfare as the grab list does. */
	private static ShakeActivity shakeScreen(String welid) {
		storeUser(DEMO_PHONE, DEMO_PASSWORD);
		sensors();
		return open(new Intent(context(), ShakeActivity.class).putExtra("id", welid));
	}

	/** Shakes the phone and waits for the result dialog. */
	private static Dialog shake(float x) {
		SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
		// Clearing the dialog record makes getLatestDialog below report only a dialog this shake
		// raised, or null.
		ShadowDialog.reset();
		// Two seconds of looper time move the clock on from the screen's opening or the previous
		// shake before the event goes out.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The event carries x as the sideways value, with 9.8 on the y axis as gravity.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { x, 9.8f, 0 }).build());
		// the shake is handled now, and asks the server once its 1600 ms of animation and sound are over
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
		// Only a value above 14 either way is awaited as a shake; 9.8 gets no wait, and with no
		// dialog raised the result is null.
		if (Math.abs(x) > 14) {
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		}
		// 200 ms of real time with the looper running lets the backend's reply fill the dialog.
		settle(200);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Reads the failure message from the result dialog's own window.
	 */
	private static String failure(Dialog dialog) {
		return text(dialog.getWindow().getDecorView(), R.id.failureMessage);
	}

	@Test
	public void shakingWinsTheWelfareAndOpensItsConsumerCode() throws Exception {
		// With winChance at 1, the shake below is expected to win.
		backend().winChance = 1;
		// Sensors are prepared first, so the accelerometer exists when the list opens the shake
		// screen.
		sensors();
		LotteryActivity grab = lotteryList(home(), R.id.shake, 3);
		tap(row(lotteryRows(grab), 0).findViewById(R.id.join));
		ShakeActivity shake = open(nextStarted());
		Dialog won = shake(20);
		// A won dialog has the collect button, and the backend now lists 211 among the demo user's
		// welfare.
		assertNotNull(won.findViewById(R.id.getWelfare));
		assertTrue(backend().user(DEMO_PHONE).getJSONArray("welfare").toString().contains("211"));
		// Collecting opens the consumer code screen with the user's phone as the exist extra and
		// closes the shake screen.
		tap(won.findViewById(R.id.getWelfare));
		assertStarted(MyWelfareDetailActivity.class, "type", "1", "id", "211", "exist", DEMO_PHONE);
		assertTrue(shake.isFinishing());
	}

	@Test
	public void shakingCanMissAndTellsOfOwnedSoldOutAndUsedUpChances() {
		// With winChance at 0, no shake in this test wins.
		backend().winChance = 0;
		ShakeActivity shake = shakeScreen("211");
		// a phone at rest does not count as a shake
		assertEquals(null, shake(9.8f));
		// A shake to the other side, -20, also raises the dialog.
		Dialog missed = shake(-20);
		assertEquals("差一点就抢到这个福利了", failure(missed));
		// The more-welfare button closes the shake screen.
		tap(missed.findViewById(R.id.moreWelfare));
		assertTrue(shake.isFinishing());

		// Each call opens a new screen and drops the old screens' listeners; 212 is already owned,
		// 213 is sold out, and zero daily chances refuse even 211.
		shakeScreen("212");
		assertEquals("已拥有该福利", failure(shake(20)));
		shakeScreen("213");
		assertEquals("手慢，福利已被抢光", failure(shake(20)));
		backend().dailyChances = 0;
		shakeScreen("211");
		assertEquals("机会已用光，明天再来试试手气吧", failure(shake(20)));
	}

	/** Taps the golden egg and waits for the result dialog after the hammer's swing. */
	private static Dialog hitEgg(EggActivity egg) {
		// Dialogs are cleared, so only this hit's result is returned.
		ShadowDialog.reset();
		tap(egg, R.id.eggIV);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void goldenEggPagesItsPrizesAndAHitWinsOneWithItsConsumerCode() throws Exception {
		// Nine copies of the last welfare entry, ids 300 to 308 with their own names, give the egg
		// list more than one page.
		JSONArray welfare = backend().data().getJSONArray("welfare");
		for (int i = 0; i < 9; i++) {
			welfare.put(new JSONObject(welfare.getJSONObject(welfare.length() - 1).toString()).put("welid", "30" + i).put("name", "奖品" + i));
		}
		backend().winChance = 1;
		tap(home(), R.id.egg);
		EggActivity egg = open(nextStarted());
		ListView list = (ListView) egg.findViewById(R.id.eggListView);
		// One header row, ten prizes and the footer; the first prize sits at position 1, behind
		// the header.
		assertTrue(waitFor(() -> list.getCount() == 1 + 10 + 1));
		View first = row(list, 1);
		assertEquals("美式咖啡", text(first, R.id.eggTitle));
		assertEquals("剩余20份", text(first, R.id.eggIndate));
		assertEquals("10", text(first, R.id.eggNum));
		// the next page fails once: a later scroll asks for it again
		pageFails("welfare", () -> {
			scrollToEnd(list);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		});
		scrollToEnd(list);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Page 2 brings the prizes to twelve.
		assertTrue(waitFor(() -> list.getCount() == 1 + 12 + 1));
		scrollToEnd(list);
		assertEquals(View.VISIBLE, egg.findViewById(R.id.foot).getVisibility());
		assertEquals("没有更多内容了", text(egg, R.id.add));

		// With winChance 1 the hit wins, and the suiEgg view turns visible alongside the dialog.
		Dialog won = hitEgg(egg);
		assertNotNull(won.findViewById(R.id.getWelfare));
		assertEquals(View.VISIBLE, egg.findViewById(R.id.suiEgg).getVisibility());
		JSONArray held = backend().user(DEMO_PHONE).getJSONArray("welfare");
		// Which prize was won is read from the last welfare entry the backend holds for the user,
		// since the test does not fix it.
		String prize = held.getJSONObject(held.length() - 1).getString("welid");
		// Collecting opens that prize's consumer code and closes the egg screen.
		tap(won.findViewById(R.id.getWelfare));
		assertStarted(MyWelfareDetailActivity.class, "type", "1", "id", prize, "exist", DEMO_PHONE);
		assertTrue(egg.isFinishing());
	}

	@Test
	public void goldenEggWithNoChanceLeftSaysSo() {
		// Zero daily chances make the hit show the used-up message; the more-welfare button then
		// closes the egg screen.
		backend().dailyChances = 0;
		tap(home(), R.id.egg);
		EggActivity egg = open(nextStarted());
		Dialog none = hitEgg(egg);
		assertEquals("机会已用光，明天再来试试手气吧", failure(none));
		tap(none.findViewById(R.id.moreWelfare));
		assertTrue(egg.isFinishing());
	}

	/** The options menu the window shows in the action bar. */
	private static Menu menu(Activity activity) {
		// The window's hidden getPanelState, asked to create the options panel state, holds the
		// menu the action bar shows; its menu field may be null, which menuSize counts as zero.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, true));
		return ReflectionHelpers.getField(panel, "menu");
	}

	private static int menuSize(Activity activity) {
		return menu(activity) == null ? 0 : menu(activity).size();
	}

	/** Taps the action bar's share item and picks the platform from the list. */
	private static Platform.ShareParams share(Activity activity, String platformName) {
		// The platform is reset, so getLastShare returns only what this call shares.
		Platform platform = ShareSDK.getPlatform(platformName);
		platform.reset();
		// A second on the clock lets the share item pass the double-click guard; item 0 is then
		// performed by its id.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		menu(activity).performIdentifierAction(menu(activity).getItem(0).getItemId(), 0);
		// The platform list is the latest alert dialog; its four entries must appear in this order
		// before the named one is clicked by index.
		AlertDialog platforms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[Wechat, WechatMoments, SinaWeibo, QQ]", Arrays.toString(shadowOf(platforms).getItems()));
		shadowOf(platforms).clickOnItem(Arrays.asList(shadowOf(platforms).getItems()).indexOf(platformName));
		assertEquals("分享成功", toast());
		return platform.getLastShare();
	}

	@Test
	public void couponAndWelfareDetailsShareOnceLoaded() {
		HomeActivity home = home();
		GuideGallery gallery = slider(home);
		gallery.performItemClick(null, 3, 3);
		Intent couponIntent = nextStarted();
		CouponDetailActivity coupon;
		// the server holds its reply: no share item before the coupon has loaded
		synchronized (backend()) {
			// While this thread holds the backend's monitor, the reply waits, so after 100 ms the
			// menu has no item; leaving the block lets the reply through.
			coupon = open(couponIntent);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			assertEquals(0, menuSize(coupon));
		}
		CouponDetailActivity loaded = coupon;
		// Once the coupon loads, the menu gains its single share item.
		assertTrue(waitFor(() -> menuSize(loaded) == 1));
		Platform.ShareParams moments = share(coupon, "WechatMoments");
		// The Moments text is the title followed by the share link, which carries coupon id 104
		// and type 2.
		String url = "http://www.share-host.example/share.aspx?id=104&type=2", says = "我在南小惠领免费的优惠券，这么多优惠领到手软~满100减30";
		assertEquals(says, moments.getTitle());
		assertEquals(says + url, moments.getText());
		assertEquals(url, moments.getUrl());
		// The image path names a file that exists on disk.
		assertTrue(new File(moments.getImagePath()).isFile());

		// Welfare 211 shares with type 1. On Weibo the text puts the item name between the title
		// and the link, and the link is also the title link.
		gallery.performItemClick(null, 1, 1);
		WelfareDetailActivity welfare = open(nextStarted());
		assertTrue(waitFor(() -> "拿铁一杯".equals(text(welfare, R.id.name))));
		Platform.ShareParams weibo = share(welfare, "SinaWeibo");
		url = "http://www.share-host.example/share.aspx?id=211&type=1";
		says = "我在南小惠抢免费福利，你要来试试手气吗？";
		assertEquals(says, weibo.getTitle());
		assertEquals(says + "拿铁一杯" + url, weibo.getText());
		assertEquals(url, weibo.getUrl());
		assertEquals(url, weibo.getTitleUrl());
		assertTrue(new File(weibo.getImagePath()).isFile());
	}
}
