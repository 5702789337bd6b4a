/*
 * Exercises the Mine tab and the screens it leads to, each test starting from mine(), which opens
 * MainActivity with the demo login and selects tab 3. Tests that need more data add rows to the
 * demo user through demo(), or to the backend's shared arrays, before mine() runs, because each
 * screen requests its data as it opens. Paged lists are measured through rows, which leaves out
 * the footer, and advanced by scrollToEnd, which lays the whole list out and reports whether the
 * footer showed its loading text. Consumer code screens are checked by decoding their QR bitmap
 * with ZXing, and forms by the toast each missing field produces.
 */
package com.dorritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorritix.activity.AboutUsActivity;
import com.dorritix.activity.AddAddressActivity;
import com.dorritix.activity.BusDetailActivity;
import com.dorritix.activity.CouponDetailActivity;
import com.dorritix.activity.EditAddressActivity;
import com.dorritix.activity.FeedBackActivity;
import com.dorritix.activity.IndentDetailActivity;
import com.dorritix.activity.MessageActivity;
import com.dorritix.activity.MineActivity;
import com.dorritix.activity.MyCouponActivity;
import com.dorritix.activity.MyTicketActivity;
import com.dorritix.activity.MyWelfareActivity;
import com.dorritix.activity.MyWelfareDetailActivity;
import com.dorritix.activity.RecieverAddressActivity;
import com.dorritix.activity.SelectProCityActivity;
import com.dorritix.activity.SettingActivity;
import com.dorritix.activity.TicketDetailActivity;
import com.dorritix.activity.WelfareDetailActivity;
import com.dorritix.entity.City;
import com.dorritix.entity.Province;
import com.dorritix.entity.WelfareEntity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Mine tab jobs: profile, my welfare, coupons and orders, consumer codes, addresses, messages, feedback. */
public class MineTabTest extends AppTest {

	/**
	 * Forgets the image loads an earlier test left queued: android-query keeps them in a static
	 * map and would keep a new load of the same image (the Mine tab's head) waiting behind them.
	 */
	/** The demo user's Mine tab, as the app opens it. */
	private static MineActivity mine() {
		// Stores the login before MainActivity opens, so the Mine tab is built for the demo user.
		storeUser(DEMO_PHONE, DEMO_PASSWORD);
		MainActivity main = open(MainActivity.class);
		// Index 3 is the Mine tab among MainActivity's tabs.
		selectTab(main, 3);
		return currentTab(main);
	}

	/** Taps a view and returns the class name of the screen it started. */
	private static String opens(Activity activity, int id) {
		tap(activity, id);
		Intent next = nextStarted();
		// Gives null when the tap started nothing, so assertEquals reports null instead of failing
		// on a null intent.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void mineTabShowsTheProfileAndTheRedDotUntilMessagesAreRead() {
		MineActivity mine = mine();
		// The profile arrives asynchronously, so the nickname is awaited before the points and sex
		// are read.
		assertTrue(waitFor(() -> "小惠".equals(text(mine, R.id.NickName))));
		assertEquals("120", text(mine, R.id.jifen));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.mine_ll).getVisibility());
		ImageView sex = (ImageView) mine.findViewById(R.id.mineSex);
		// getCreatedFromResId tells which resource the sex icon's drawable was made from.
		assertEquals(R.drawable.women, shadowOf(sex.getDrawable()).getCreatedFromResId());
		ImageView head = (ImageView) mine.findViewById(R.id.headImg);
		// The head image loads in the background; a bitmap 64 pixels wide shows the downloaded
		// picture is in place.
		assertTrue(waitFor(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 64));
		View redPoint = mine.findViewById(R.id.redPoint);
		assertTrue(waitFor(() -> redPoint.getVisibility() == View.VISIBLE));

		// Each entry taps one Mine row and checks which screen it starts.
		assertEquals(MyWelfareActivity.class.getName(), opens(mine, R.id.mineWelfare));
		assertEquals(MyTicketActivity.class.getName(), opens(mine, R.id.mineIndent));
		assertEquals(MyCouponActivity.class.getName(), opens(mine, R.id.mineCoupon));
		assertEquals(RecieverAddressActivity.class.getName(), opens(mine, R.id.mineAddress));
		assertEquals(AboutUsActivity.class.getName(), opens(mine, R.id.mineAboutUs));
		assertEquals(SettingActivity.class.getName(), opens(mine, R.id.mineSetting));
		tap(mine, R.id.mineMessage);
		MessageActivity messages = open(nextStarted());
		// After the messages screen opens, the red dot turns INVISIBLE, not GONE, so it keeps its
		// place in the layout.
		assertTrue(waitFor(() -> redPoint.getVisibility() == View.INVISIBLE));
		assertTrue(texts(messages).contains("欢迎使用南小惠！"));
	}

	/** The list's rows, without the footer. */
	private static int rows(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		// The footer counts as an item, so 11 entries with one footer are 10 rows.
		return list.getCount() - list.getFooterViewsCount();
	}

	/**
	 * Lays the whole list out, so its footer shows, and lets its scroll listener load the next page.
	 * Returns whether the footer said it was loading more.
	 */
	private static boolean scrollToEnd(ListView list) {
		// An exact 480 by 20000 pixel measure and layout lay out every row and the footer at once,
		// with no scrolling needed.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		// The list's own listener is read from a private AbsListView field and told the list is
		// idle, as after a real scroll.
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The footer is read before the looper runs, so it catches the loading text the scroll set
		// and not the state that follows the reply.
		boolean loading = list.findViewById(R.id.foot).getVisibility() == View.VISIBLE
				&& "更多数据加载中...".equals(((TextView) list.findViewById(R.id.add)).getText().toString());
		// A second of looper time lets the page request and its reply complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		return loading;
	}

	/** The text the QR code image on the consumer code screen decodes to. */
	private static String qrText(Activity detail) throws Exception {
		// The image must be a BitmapDrawable; its ARGB pixels feed ZXing's luminance source.
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.welfareQRCode)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		// PURE_BARCODE tells ZXing the image holds only the code, unrotated and with no
		// surroundings; if no code is found, decode throws and the test fails.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	/** Opens the screen a list row starts. */
	private static <T extends Activity> T openRow(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// No clock advance here, so callers move the clock a second themselves before opening a
		// row.
		list.performItemClick(null, position, position);
		return open(nextStarted());
	}

	/** The demo user's stored data in the running backend stand-in. */
	private static JSONObject demo() throws Exception {
		// Finds the demo user by telephone in the backend's users array. Tests add rows to the
		// returned object, and the screens opened later show those rows.
		JSONArray users = backend().data().getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (DEMO_PHONE.equals(users.getJSONObject(i).getString("telephone"))) {
				return users.getJSONObject(i);
			}
		}
		// Fails the test, rather than returning null, when the data holds no demo user.
		throw new AssertionError("no demo user");
	}

	@Test
	public void myWelfareTabsPagesAndConsumerCodeWithItsQrCode() throws Exception {
		// Eleven more rows of welfare 213 in state 2, each with its own code and time, so the list
		// needs a second page: 10 rows first, then 12.
		for (int i = 0; i < 11; i++) {
			demo().getJSONArray("welfare").put(new JSONObject().put("welid", "213").put("consumer_code", "5999999999" + (10 + i))
					.put("state", "2").put("time", "2025-02-01 10:00:" + (10 + i)));
		}
		MineActivity mine = mine();
		tap(mine, R.id.mineWelfare);
		MyWelfareActivity welfare = open(nextStarted());
		assertTrue(waitFor(() -> rows(welfare, R.id.myWelfare_lv) == 10));
		ListView list = (ListView) welfare.findViewById(R.id.myWelfare_lv);
		// True means the footer showed the loading text when the list reached its end.
		assertTrue(scrollToEnd(list));
		assertTrue(waitFor(() -> rows(welfare, R.id.myWelfare_lv) == 12));
		// With all 12 rows shown, a further scroll asks for nothing, and the footer shows its end
		// text.
		assertFalse(scrollToEnd(list));
		assertEquals("没有更多内容了", text(welfare, R.id.add));
		// The other two tabs each hold one welfare, told apart by welid.
		tap(welfare, R.id.indentNotReceiving);
		assertTrue(waitFor(() -> rows(welfare, R.id.myWelfare_lv) == 1));
		assertEquals("212", ((WelfareEntity) list.getItemAtPosition(0)).getWelid());
		tap(welfare, R.id.indentCompleted);
		assertTrue(waitFor(() -> rows(welfare, R.id.myWelfare_lv) == 1));
		assertEquals("221", ((WelfareEntity) list.getItemAtPosition(0)).getWelid());

		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		MyWelfareDetailActivity detail = openRow(welfare, R.id.myWelfare_lv, 0);
		// myWelfare_bg shows once the detail reply has arrived.
		assertTrue(waitFor(() -> detail.findViewById(R.id.myWelfare_bg).getVisibility() == View.VISIBLE));
		assertEquals("512345678902", text(detail, R.id.xiaofeima));
		assertEquals("美式咖啡", text(detail, R.id.Title));
		// The QR code holds a show link with type 1 and the same code as on screen; coupons use
		// type 2 and orders type 3.
		assertEquals("http://www.qrshow.example/show.aspx?type=1&code=512345678902", qrText(detail));
		tap(detail, R.id.welfareDetail_ll);
		Intent item = nextStarted();
		assertEquals(WelfareDetailActivity.class.getName(), item.getComponent().getClassName());
		// The item row opens welfare 221 by id, and the business row opens business 1.
		assertEquals("221", item.getStringExtra("id"));
		tap(detail, R.id.bus_ll);
		Intent bus = nextStarted();
		assertEquals(BusDetailActivity.class.getName(), bus.getComponent().getClassName());
		assertEquals("1", bus.getStringExtra("id"));
	}

	@Test
	public void aCouponTabChosenWhileAPageLoadsShowsOnlyItsOwnCoupons() throws Exception {
		// Eleven extra coupons push the first tab past one page of ten.
		for (int i = 0; i < 11; i++) {
			demo().getJSONArray("coupons").put(new JSONObject().put("coupon_id", "104").put("consumer_code", "6999999999" + (10 + i))
					.put("state", "2").put("time", "2025-02-01 10:00:" + (10 + i)));
		}
		MineActivity mine = mine();
		tap(mine, R.id.mineCoupon);
		MyCouponActivity coupons = open(nextStarted());
		assertTrue(waitFor(() -> rows(coupons, R.id.myCouponListView) == 10));
		// The scroll starts the second page's request, and the tab is switched while that request
		// is still under way.
		assertTrue(scrollToEnd((ListView) coupons.findViewById(R.id.myCouponListView)));
		tap(coupons, R.id.indentNotReceiving);
		assertTrue(waitFor(() -> texts(coupons).contains("满30减10")));
		// settle lets the late reply for the first tab arrive; the list must still hold only the
		// chosen tab's single coupon.
		settle(300);
		assertEquals(1, rows(coupons, R.id.myCouponListView));
	}

	@Test
	public void myCouponTabsLeadToTheConsumerCodeAndTheCoupon() throws Exception {
		MineActivity mine = mine();
		tap(mine, R.id.mineCoupon);
		MyCouponActivity coupons = open(nextStarted());
		// Each tab is awaited by both its row count and its coupon's name, so a stale list of the
		// right length cannot pass.
		assertTrue(waitFor(() -> rows(coupons, R.id.myCouponListView) == 1 && texts(coupons).contains("8.8折券")));
		tap(coupons, R.id.indentCompleted);
		assertTrue(waitFor(() -> rows(coupons, R.id.myCouponListView) == 1));
		assertTrue(texts(coupons).contains("满50减15"));
		tap(coupons, R.id.indentNotReceiving);
		assertTrue(waitFor(() -> rows(coupons, R.id.myCouponListView) == 1 && texts(coupons).contains("满30减10")));

		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		MyWelfareDetailActivity detail = openRow(coupons, R.id.myCouponListView, 0);
		// The consumer code is awaited, then decoded from the QR code as type 2.
		assertTrue(waitFor(() -> "612345678901".equals(text(detail, R.id.xiaofeima))));
		assertEquals("http://www.qrshow.example/show.aspx?type=2&code=612345678901", qrText(detail));
		tap(detail, R.id.welfareDetail_ll);
		Intent coupon = nextStarted();
		assertEquals(CouponDetailActivity.class.getName(), coupon.getComponent().getClassName());
		// The coupon row opens CouponDetailActivity for coupon 101.
		assertEquals("101", coupon.getStringExtra("id"));
	}

	@Test
	public void myOrdersPageAndOpenTheUnpaidOrderOrTheConsumerCodeOfItsGoods() throws Exception {
		// Eight paid orders of goods 304 make 11 orders in all, so the first page of 10 leaves one
		// row for the second.
		for (int i = 0; i < 8; i++) {
			demo().getJSONArray("orders").put(new JSONObject().put("order_id", "49" + i).put("goods_id", "304").put("num", "1")
					.put("single_price", "9.90").put("price", "9.90").put("state_num", "2").put("time", "2025-02-01 10:00:1" + i)
					.put("consumer_code", "79999999999" + i));
		}
		MineActivity mine = mine();
		tap(mine, R.id.mineIndent);
		MyTicketActivity orders = open(nextStarted());
		assertTrue(waitFor(() -> rows(orders, R.id.myTicketLv) == 10));
		// the next page fails once: a later scroll asks for it again
		pageFails("goods", () -> assertTrue(scrollToEnd((ListView) orders.findViewById(R.id.myTicketLv))));
		assertTrue(scrollToEnd((ListView) orders.findViewById(R.id.myTicketLv)));
		// Ten rows plus the one from the second page.
		assertTrue(waitFor(() -> rows(orders, R.id.myTicketLv) == 11));
		assertTrue(texts(orders).contains("待付款"));

		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// Row 0 is the unpaid order 401 of goods 301; it opens the order screen with its total of
		// 79.80.
		IndentDetailActivity unpaid = openRow(orders, R.id.myTicketLv, 0);
		assertEquals("401", text(unpaid, R.id.indentOrderId));
		assertEquals("¥79.80", text(unpaid, R.id.indentTotal));
		assertEquals("301", unpaid.getIntent().getStringExtra("goodsId"));

		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// Row 1 is a paid order, which opens the consumer code screen instead of the order screen.
		MyWelfareDetailActivity detail = openRow(orders, R.id.myTicketLv, 1);
		assertTrue(waitFor(() -> "712345678901".equals(text(detail, R.id.xiaofeima))));
		assertEquals("http://www.qrshow.example/show.aspx?type=3&code=712345678901", qrText(detail));
		tap(detail, R.id.welfareDetail_ll);
		Intent goods = nextStarted();
		assertEquals(TicketDetailActivity.class.getName(), goods.getComponent().getClassName());
		// The goods row of that screen opens goods 302 and passes its title along with the id.
		assertEquals("302", goods.getStringExtra("goodsId"));
		assertEquals("下午茶套餐", goods.getStringExtra("title"));
	}

	/**
	 * Sets the field's text directly, without key events.
	 */
	private static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** Fills the address form field by field, checking the message each missing or wrong field gives. */
	private static void fillAddressChecked(Activity form, String detail) {
		// All four fields are cleared first, so each tap meets the first field still missing, in
		// the order recipient, phone, phone format, zip code, detail.
		for (int id : new int[] { R.id.addAddressRecipients, R.id.addAddressPhone, R.id.addAddressZipCode, R.id.addAddressDetail }) {
			type(form, id, "");
		}
		tap(form, R.id.savaAddress);
		assertEquals("请设置收件人", toast());
		type(form, R.id.addAddressRecipients, "王小南");
		tap(form, R.id.savaAddress);
		assertEquals("请填写手机号", toast());
		// Seven digits fail the format check that the eleven-digit number below passes.
		type(form, R.id.addAddressPhone, "1380013");
		tap(form, R.id.savaAddress);
		assertEquals("请填写正确手机号", toast());
		type(form, R.id.addAddressPhone, "13900139000");
		tap(form, R.id.savaAddress);
		assertEquals("请设置邮政编码", toast());
		type(form, R.id.addAddressZipCode, "226000");
		tap(form, R.id.savaAddress);
		assertEquals("请填写详细地址", toast());
		type(form, R.id.addAddressDetail, detail);
		// The last tap saves; the caller checks its toast, since adding and editing show different
		// ones.
		tap(form, R.id.savaAddress);
	}

	@Test
	public void addressIsAddedEditedAndDeleted() throws Exception {
		// An empty address list makes the screen open in its empty state, address_ll1.
		demo().put("addresses", new JSONArray());
		MineActivity mine = mine();
		tap(mine, R.id.mineAddress);
		RecieverAddressActivity address = open(nextStarted());
		assertTrue(waitFor(() -> address.findViewById(R.id.address_ll1).getVisibility() == View.VISIBLE));

		tap(address, R.id.addAddress);
		AddAddressActivity add = open(nextStarted());
		fillAddressChecked(add, "崇川区工农路1号");
		assertTrue(toastShows("地址添加成功"));
		assertTrue(add.isFinishing());
		// The saved address shows as a province and city prefix followed by the detail typed into
		// the form.
		assertTrue(waitFor(() -> "江苏省南通市崇川区工农路1号".equals(text(address, R.id.addressItemAddress))));
		assertEquals(View.VISIBLE, address.findViewById(R.id.address_ll2).getVisibility());
		assertEquals(View.GONE, address.findViewById(R.id.address_ll1).getVisibility());
		assertEquals("王小南", text(address, R.id.addressItemName));

		// Tapping the address row opens the edit form filled with the stored values.
		tap(address, R.id.address_ll);
		EditAddressActivity edit = open(nextStarted());
		assertEquals("13900139000", text(edit, R.id.addAddressPhone));
		assertEquals("崇川区工农路1号", text(edit, R.id.addAddressDetail));
		fillAddressChecked(edit, "港闸区北大街2号");
		assertTrue(toastShows("地址修改成功"));
		assertTrue(edit.isFinishing());
		assertTrue(waitFor(() -> "江苏省南通市港闸区北大街2号".equals(text(address, R.id.addressItemAddress))));

		tap(address, R.id.address_ll);
		EditAddressActivity again = open(nextStarted());
		tap(again, R.id.deleteAddress);
		assertTrue(toastShows("地址删除成功"));
		assertTrue(waitFor(() -> address.findViewById(R.id.address_ll1).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, address.findViewById(R.id.address_ll2).getVisibility());
		// The delete reached the backend: the demo user's stored addresses are empty again.
		assertEquals(0, backend().user(DEMO_PHONE).getJSONArray("addresses").length());
	}

	/** Opens the province/city picker from the add-address screen's region row. */
	private static SelectProCityActivity picker(AddAddressActivity add) {
		tap(add, R.id.proCity);
		// The picker is started for a result, so its intent is read from the started-for-result
		// record.
		Intent intent = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(SelectProCityActivity.class.getName(), intent.getComponent().getClassName());
		return open(intent);
	}

	/** The list of the picker's top fragment (provinces, or a province's cities). */
	private static ListView pickerList(SelectProCityActivity picker) {
		// Idling first lets fragment transactions finish, so the fragment tagged fragment is the
		// current one.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) picker.getSupportFragmentManager().findFragmentByTag("fragment").getView()
				.findViewById(R.id.province_listview);
	}

	private static void pick(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Items are Province in the first list and City otherwise; any other item type would
			// fail the cast.
			String itemName = item instanceof Province ? ((Province) item).getProvinceName() : ((City) item).getCityName();
			if (name.equals(itemName)) {
				// Each pick advances the clock a second and idles afterwards, so the picker's next
				// fragment or its finish has happened by the time pick returns.
				ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A name not in the list fails the test.
		throw new AssertionError("no " + name);
	}

	@Test
	public void regionPickerReturnsAMunicipalityOrAProvinceAndCity() throws Exception {
		MineActivity mine = mine();
		tap(mine, R.id.mineAddress);
		RecieverAddressActivity address = open(nextStarted());
		tap(address, R.id.addAddress);
		AddAddressActivity add = open(nextStarted());

		SelectProCityActivity picker = picker(add);
		// The first list holds 34 provinces.
		assertEquals(34, pickerList(picker).getCount());
		// A municipality returns at once: the picker finishes with the name alone as content.
		pick(pickerList(picker), "上海市");
		assertTrue(picker.isFinishing());
		assertEquals("上海市", shadowOf(picker).getResultIntent().getStringExtra("content"));

		picker = picker(add);
		pick(pickerList(picker), "江苏省");
		assertEquals("选择城市", picker.getTitle().toString());
		// A province opens its 13 cities under a new title.
		assertEquals(13, pickerList(picker).getCount());
		// Home goes back to the provinces without finishing the picker.
		shadowOf(picker).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(picker.isFinishing());
		assertEquals("选择省份", picker.getTitle().toString());
		assertEquals(34, pickerList(picker).getCount());
		pick(pickerList(picker), "浙江省");
		pick(pickerList(picker), "杭州市");
		assertTrue(picker.isFinishing());
		// The picker's result code and intent are handed to the add form by hand.
		shadowOf(add).receiveResult(new Intent(add, SelectProCityActivity.class), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		// Province and city are joined with no separator.
		assertEquals("浙江省杭州市", text(add, R.id.proCity));
	}

	@Test
	public void messagesPageAndTheRedDotGoesWhenAllAreRead() throws Exception {
		// Ten notices with an empty telephone are added to the shared notices, pushing the list
		// past its first page.
		JSONArray notices = backend().data().getJSONArray("notices");
		for (int i = 0; i < 10; i++) {
			notices.put(new JSONObject().put("id", "69" + i).put("message", "通知" + i).put("sendtime", "2025-04-0" + i + " 09:00:00")
					.put("telephone", ""));
		}
		MineActivity mine = mine();
		View redPoint = mine.findViewById(R.id.redPoint);
		assertTrue(waitFor(() -> redPoint.getVisibility() == View.VISIBLE));
		tap(mine, R.id.mineMessage);
		MessageActivity messages = open(nextStarted());
		assertTrue(waitFor(() -> rows(messages, R.id.messageListView) == 10));
		settle(300);
		// With unread notices left beyond the first page, the red dot stays even after the first
		// page is shown and time has passed.
		assertEquals(View.VISIBLE, redPoint.getVisibility());
		// the next page fails once: a later scroll asks for it again
		pageFails("notices", () -> assertTrue(scrollToEnd((ListView) messages.findViewById(R.id.messageListView))));
		assertTrue(scrollToEnd((ListView) messages.findViewById(R.id.messageListView)));
		// 14 rows means four more came with the second page.
		assertTrue(waitFor(() -> rows(messages, R.id.messageListView) == 14));
		// Once the remaining notices are loaded, the dot hides.
		assertTrue(waitFor(() -> redPoint.getVisibility() == View.INVISIBLE));
	}

	@Test
	public void feedbackChecksItsFieldsThanksAndIsSentOnlyOnce() throws Exception {
		MineActivity mine = mine();
		tap(mine, R.id.mineAboutUs);
		AboutUsActivity about = open(nextStarted());
		assertEquals("南小惠", text(about, R.id.aboutUsName));
		tap(about, R.id.aboutUsFeedBack);
		FeedBackActivity feedback = open(nextStarted());
		// The empty form is refused on the contact field first.
		tap(feedback, R.id.feedback_buttton);
		assertEquals("请输入联系方式", toast());
		type(feedback, R.id.feedback_title, "qq 10001");
		// Content made only of spaces counts as missing.
		type(feedback, R.id.feedback_content, "  ");
		tap(feedback, R.id.feedback_buttton);
		assertEquals("请输入意见内容", toast());
		type(feedback, R.id.feedback_content, "希望多些电影票");
		tap(feedback, R.id.feedback_buttton);
		assertTrue(toastShows("感谢您的宝贵意见"));
		assertTrue(feedback.isFinishing());
		// The feedback reached the backend as its first entry.
		assertEquals("希望多些电影票", backend().data().getJSONArray("feedback").getJSONObject(0).getString("detail"));

		tap(about, R.id.aboutUsFeedBack);
		FeedBackActivity again = open(nextStarted());
		type(again, R.id.feedback_title, "qq 10001");
		type(again, R.id.feedback_content, "再提一条");
		tap(again, R.id.feedback_buttton);
		// A second submission by the same user is refused and nothing new is stored, so the
		// feedback array still has one entry.
		assertEquals("您已提交过意见", toast());
		assertEquals(1, backend().data().getJSONArray("feedback").length());
	}
}
