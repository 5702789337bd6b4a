/*
 * Drives the account screens end to end under Robolectric. Each test opens activities, fills
 * fields and taps, then checks the toast, the next started intent, the user row that UserDbService
 * keeps as id 1, and the server record read through backend(). Field checks are read with toast()
 * right after the tap, while server replies are awaited with toastShows or waitFor. pickHead
 * answers the gallery, camera and crop requests by writing images to their output uris.
 */
package com.dorritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.util.AQUtility;
import com.dorritix.activity.EditInfoActivity;
import com.dorritix.activity.HomeActivity;
import com.dorritix.activity.MineActivity;
import com.dorritix.register.LoginActivity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.UserDbService;
import com.dorritix.view.GuideGallery;


import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Account jobs: start, log in, register, profile, password, settings. */
public class AccountTest extends AppTest {

	@Test
	public void loggingInTheDemoAccountReachesTheTabsWithTheHomeSlider() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_phone)).setText(DEMO_PHONE);
		((EditText) login.findViewById(R.id.login_password)).setText(DEMO_PASSWORD);
		tap(login, R.id.login_button_login);
		// The login reply is handled later, so the test waits for the saved row; it lands as id 1,
		// the id the screens read back.
		assertTrue(waitFor(() -> UserDbService.getInstance(context()).loadUser(1L) != null));
		assertEquals(DEMO_PHONE, UserDbService.getInstance(context()).loadUser(1L).getPhone());
		Intent next = nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = open(next);
		assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
		HomeActivity home = currentTab(main);
		assertNotNull(home);
		GuideGallery gallery = (GuideGallery) home.findViewById(R.id.home_headview_gallery);
		// The slider's items load after the tab opens, hence the second wait before the
		// screenshot.
		assertTrue(waitFor(() -> gallery.getCount() > 0));
		screenshot(main, new File("target/home.png"));
	}

	@Test
	public void aStoredUserStartsOnTheFourTabsWithHomeFirst() {
		storeUser(DEMO_PHONE, DEMO_PASSWORD);
		// setup() runs the create-to-resume cycle; with a stored user, nothing else is started and
		// the activity stays open.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(main.isFinishing());
		assertNull(nextStarted());
		assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertTrue(currentTab(main) instanceof HomeActivity);
	}

	@Test
	public void loginChecksItsFieldsBeforeAsking() {
		LoginActivity login = open(LoginActivity.class);
		// Each row is phone, password and expected toast, and each breaks one rule while the other
		// field stays valid. "12345678901" has 11 digits but starts with 12, and "abc12" has five
		// characters. "abc中123" shows that the Chinese check runs before the letters-and-digits
		// check.
		String[][] cases = { { "", DEMO_PASSWORD, "请输入手机号码" }, { "138中00138000", DEMO_PASSWORD, "用户名不能输入中文" },
				{ "12345678901", DEMO_PASSWORD, "请输入正确手机号" }, { DEMO_PHONE, "", "请输入密码" },
				{ DEMO_PHONE, "abc中123", "密码不能输入中文" }, { DEMO_PHONE, "abc_123", "密码为字母数字组合" },
				{ DEMO_PHONE, "abc12", "请输入6~12位密码" } };
		for (String[] c : cases) {
			assertEquals(c[2], loginAs(login, c[0], c[1]));
		}
		// Gives any delayed work a chance to run before asserting that nothing was started or
		// stored.
		settle(300);
		assertNull(nextStarted());
		assertNull(UserDbService.getInstance(context()).loadUser(1L));
	}

	@Test
	public void loginShowsTheServersRefusals() {
		LoginActivity login = open(LoginActivity.class);
		// The server refuses 13800138002 as not activated and 13800138003 as disabled, then
		// refuses the demo phone with a wrong password.
		loginAs(login, "13800138002", DEMO_PASSWORD);
		assertTrue(toastShows("用户尚未激活"));
		loginAs(login, "13800138003", DEMO_PASSWORD);
		assertTrue(toastShows("用户被禁用"));
		loginAs(login, DEMO_PHONE, "abc124");
		assertTrue(toastShows("手机号或密码错误"));
		assertNull(nextStarted());
		assertNull(UserDbService.getInstance(context()).loadUser(1L));
	}

	/**
	 * Returns the toast current right after the tap; callers waiting for a server answer use
	 * toastShows instead.
	 */
	private static String loginAs(LoginActivity login, String phone, String password) {
		((EditText) login.findViewById(R.id.login_phone)).setText(phone);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		tap(login, R.id.login_button_login);
		return toast();
	}

	@Test
	public void getCodeAndRegisterCheckTheirFieldsTheServerAndCountDown() throws Exception {
		String phone = "13912345678";
		Activity register = openRegister();
		TextView sendCode = (TextView) register.findViewById(R.id.send_code);
		// Registration words its password errors differently from login: an underscore gives
		// "密码不能含有特殊字符", while Chinese gives "密码为字母数字组合".
		String[][] cases = { { "", "abc123", "请输入你的手机号码" }, { "1391234567", "abc123", "请输入正确手机号" },
				{ phone, "", "请输入密码" }, { phone, "abc12", "请输入6~12位密码" }, { phone, "abc_123", "密码不能含有特殊字符" },
				{ phone, "abc中文123", "密码为字母数字组合" } };
		for (String[] c : cases) {
			setText(register, R.id.register_phone, c[0]);
			setText(register, R.id.reigter_password, c[1]);
			tap(sendCode);
			assertEquals(c[2], toast());
		}
		setText(register, R.id.register_phone, DEMO_PHONE);
		setText(register, R.id.reigter_password, "abc456");
		tap(sendCode);
		assertTrue(toastShows("手机号已被注册"));
		// A refused phone leaves the button text unchanged, so no countdown started.
		assertEquals("获取验证码", sendCode.getText().toString());

		sendCode(register, phone);
		// The countdown starts at 30 and follows the main looper's clock. Ten seconds later it
		// reads 20, and after 31 seconds in all the button is back and clickable.
		assertEquals("重发(30)", sendCode.getText().toString());
		assertFalse(sendCode.isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("重发(20)", sendCode.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertEquals("获取验证码", sendCode.getText().toString());
		assertTrue(sendCode.isClickable());

		// backend() keeps the last code sent to each phone, so the test can type the real one.
		String code = backend().lastCode(phone);
		String[][] codes = { { "", "请输入验证码" }, { "12345", "验证码为6位" } };
		for (String[] c : codes) {
			setText(register, R.id.register_code, c[0]);
			tap(register, R.id.register_button_register);
			assertEquals(c[1], toast());
		}
		// A code certain to differ from the real one: "111111" if the real code is "000000",
		// otherwise "000000".
		setText(register, R.id.register_code, code.equals("000000") ? "111111" : "000000");
		tap(register, R.id.register_button_register);
		assertTrue(toastShows("验证码错误"));
		// A wrong code starts nothing and leaves the account inactive.
		assertNull(nextStarted());
		assertEquals("inactive", backend().user(phone).getString("status"));
	}

	@Test
	public void registeringANewPhoneLeadsThroughTheProfileToTheTabs() throws Exception {
		String phone = "13912345678";
		Activity register = openRegister();
		sendCode(register, phone);
		// Sending the code already stores the phone locally as user 1, before the account is
		// confirmed.
		assertEquals(phone, UserDbService.getInstance(context()).loadUser(1L).getPhone());
		setText(register, R.id.register_code, backend().lastCode(phone));
		tap(register, R.id.register_button_register);
		Intent next = waitForStart();
		// A correct code activates the account and moves on to PerfectInformation.
		assertEquals("com.dorritix.register.PerfectInformation", next.getComponent().getClassName());
		assertEquals("active", backend().user(phone).getString("status"));

		Activity perfect = open(next);
		tap(perfect, R.id.submitRegisterInfo);
		assertEquals("请填写昵称", toast());
		// Woman, man, woman: the last tap wins, and the chosen label turns mainColor.
		tap(perfect, R.id.registerWoman_ll);
		tap(perfect, R.id.registerMan_ll);
		tap(perfect, R.id.registerWoman_ll);
		assertEquals(perfect.getResources().getColor(R.color.mainColor),
				((TextView) perfect.findViewById(R.id.registerWoman_tv)).getCurrentTextColor());
		// the head from the gallery (the picker crops into the given output uri), then from the camera
		ImageView head = (ImageView) perfect.findViewById(R.id.registerImg);
		// The head shows whichever image the latest crop wrote: 40 wide from the gallery, then 60
		// wide from the camera.
		pickHead(perfect, R.id.registerImg, true, 40);
		assertEquals(40, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
		pickHead(perfect, R.id.registerImg, false, 60);
		assertEquals(60, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());

		setText(perfect, R.id.registerNickName, "小惠");
		tap(perfect, R.id.submitRegisterInfo);
		next = waitForStart();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The head upload finishes after MainActivity is started, so the test waits for it before
		// checking nickname and sex.
		assertTrue(waitFor(() -> backend().user(phone).optString("head").length() > 0));
		assertEquals("小惠", backend().user(phone).getString("nickname"));
		assertEquals("女", backend().user(phone).getString("sex"));

		// The Mine tab shows the new profile: the nickname, the women icon for 女, and the 60-pixel
		// head from the last crop.
		MineActivity mine = mineTab(open(next));
		assertTrue(waitFor(() -> "小惠".equals(text(mine, R.id.NickName))));
		assertEquals(R.drawable.women, shadowOf(((ImageView) mine.findViewById(R.id.mineSex)).getDrawable()).getCreatedFromResId());
		ImageView mineHead = (ImageView) mine.findViewById(R.id.headImg);
		assertTrue(waitFor(() -> mineHead.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) mineHead.getDrawable()).getBitmap().getWidth() == 60));
	}

	/**
	 * Registration is reached through the login screen's register button.
	 */
	private static Activity openRegister() {
		LoginActivity login = open(LoginActivity.class);
		tap(login, R.id.login_button_register);
		return open(nextStarted());
	}

	/**
	 * Fills a valid phone and password and expects the server to confirm that the code was sent.
	 */
	private static void sendCode(Activity register, String phone) {
		setText(register, R.id.register_phone, phone);
		setText(register, R.id.reigter_password, "abc456");
		tap(register, R.id.send_code);
		assertTrue(toastShows("验证码已发送"));
	}

	@Test
	public void aForgottenPasswordIsResetWithTheTextedCode() {
		LoginActivity login = open(LoginActivity.class);
		tap(login, R.id.login_forget_password);
		Activity find = open(nextStarted());
		// A code is sent only to a known phone: an empty field is caught locally, and an
		// unregistered number is caught by the server.
		tap(find, R.id.getVerificationCode);
		assertEquals("请输入你的手机号码", toast());
		setText(find, R.id.findPwdPhone, "13911112222");
		tap(find, R.id.getVerificationCode);
		assertTrue(toastShows("手机号错误"));
		setText(find, R.id.findPwdPhone, DEMO_PHONE);
		tap(find, R.id.getVerificationCode);
		assertTrue(toastShows("验证码已发送至您的手机"));
		String code = backend().lastCode(DEMO_PHONE);
		// A five-digit "12345" gets "请输入验证码" rather than a length message, and "new45" falls below
		// the six-character minimum.
		String[][] cases = { { "12345", "new456", "请输入验证码" }, { code, "", "请输入新密码" }, { code, "new45", "新密码必须大于六位" },
				{ code, "new中文456", "密码为字母数字组合" } };
		for (String[] c : cases) {
			setText(find, R.id.findPwdVerificationCode, c[0]);
			setText(find, R.id.findPwdNewPwd, c[1]);
			tap(find, R.id.modifyPwd);
			assertEquals(c[2], toast());
		}
		setText(find, R.id.findPwdVerificationCode, code.equals("000000") ? "111111" : "000000");
		setText(find, R.id.findPwdNewPwd, "new456");
		tap(find, R.id.modifyPwd);
		assertTrue(toastShows("验证码错误"));
		setText(find, R.id.findPwdVerificationCode, code);
		tap(find, R.id.modifyPwd);
		assertTrue(toastShows("密码找回成功，请登录"));
		// A successful reset finishes the screen; the login activity opened at the start is reused
		// below.
		assertTrue(find.isFinishing());

		// The old password is now refused, and the new one logs in.
		loginAs(login, DEMO_PHONE, DEMO_PASSWORD);
		assertTrue(toastShows("手机号或密码错误"));
		loginAs(login, DEMO_PHONE, "new456");
		assertEquals(MainActivity.class.getName(), waitForStart().getComponent().getClassName());
	}

	/** The demo user on the tabs, Mine selected and loaded. */
	private MineActivity mineOfStoredDemo() {
		storeUser(DEMO_PHONE, DEMO_PASSWORD);
		MineActivity mine = mineTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		// The demo nickname appearing on the Mine tab shows that its profile has loaded.
		assertTrue(waitFor(() -> "小惠".equals(text(mine, R.id.NickName))));
		return mine;
	}

	/**
	 * Tab index 3 is the fourth tab, Mine; currentTab returns its activity.
	 */
	private MineActivity mineTab(MainActivity main) {
		selectTab(main, 3);
		return currentTab(main);
	}

	@Test
	public void personalInfoChangesReachTheServerAndRefreshMine() throws Exception {
		MineActivity mine = mineOfStoredDemo();
		tap(mine, R.id.mineSetting);
		Activity setting = open(nextStarted());
		tap(setting, R.id.personalInfo);
		Activity person = open(nextStarted());
		assertTrue(waitFor(() -> "小惠".equals(text(person, R.id.personNickName))));

		tap(person, R.id.personNickName_ll);
		// The nickname editor is started for a result, which Robolectric does not deliver by
		// itself. The test opens the editor from the recorded intent and hands its result back
		// with receiveResult.
		ShadowActivity.IntentForResult asked = shadowOf(person).getNextStartedActivityForResult();
		EditInfoActivity edit = open(asked.intent);
		// The save action is the menu item held in the activity's menu_manage field; calling
		// onOptionsItemSelected with it acts as tapping it.
		MenuItem save = ReflectionHelpers.getField(edit, "menu_manage");
		// Each save follows a one-second clock advance, which keeps the two presses further apart
		// than the 500 ms that TimeJudgmentUtils treats as a double click.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		edit.onOptionsItemSelected(save);
		assertEquals("请填写内容", toast());
		// The surrounding spaces are trimmed before saving, as the later checks show.
		setText(edit, R.id.editInfoContent, " 南小惠迷 ");
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		edit.onOptionsItemSelected(save);
		assertTrue(edit.isFinishing());
		shadowOf(person).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertTrue(waitFor(() -> "南小惠迷".equals(text(mine, R.id.NickName))));
		assertEquals("南小惠迷", text(person, R.id.personNickName));
		assertEquals("南小惠迷", backend().user(DEMO_PHONE).getString("nickname"));

		tap(person, R.id.personSex_ll);
		// Item 0 of the sex dialog is 男. The change reaches the server and the Mine tab's icon,
		// and the nickname stays unchanged.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(waitFor(() -> "男".equals(backend().user(DEMO_PHONE).optString("sex"))));
		ImageView sex = (ImageView) mine.findViewById(R.id.mineSex);
		assertTrue(waitFor(() -> shadowOf(sex.getDrawable()).getCreatedFromResId() == R.drawable.man));
		assertEquals("南小惠迷", backend().user(DEMO_PHONE).getString("nickname"));

		pickHead(person, R.id.personHead_ll, true, 50);
		assertTrue(waitFor(() -> ShadowToast.showedToast("头像修改成功")));
		ImageView head = (ImageView) mine.findViewById(R.id.headImg);
		assertTrue(waitFor(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 50));
	}

	@Test
	public void changingThePasswordChecksItsFieldsAndTheNewOneLogsIn() {
		MineActivity mine = mineOfStoredDemo();
		tap(mine, R.id.mineSetting);
		Activity setting = open(nextStarted());
		tap(setting, R.id.changePwd);
		Activity change = open(nextStarted());
		// Rows are old password, new password, confirmation and expected toast. New passwords of 5
		// and 13 characters fail, and "abc124" passes every local check until the server refuses
		// it.
		String[][] cases = { { "", "new456", "new456", "请输入原密码" }, { "abc124", "", "new456", "请输入新密码" },
				{ "abc124", "new45", "new45", "新密码必须大于六位" }, { "abc124", "new4567890123", "", "新密码必须小于十二位" },
				{ "abc124", "new中文456", "", "密码为字母数字组合" }, { "abc124", "new456", "", "请再次输入新密码" },
				{ "abc124", "new456", "new457", "两次输入的密码不一致" } };
		for (String[] c : cases) {
			setText(change, R.id.changePwdOld, c[0]);
			setText(change, R.id.changePwdNew, c[1]);
			setText(change, R.id.changePwdConfirm, c[2]);
			tap(change, R.id.changePwdSubmit);
			assertEquals(c[3], toast());
		}
		setText(change, R.id.changePwdConfirm, "new456");
		tap(change, R.id.changePwdSubmit);
		// The fields now pass the local checks, and the server rejects the wrong old password.
		assertTrue(toastShows("原密码错误"));
		setText(change, R.id.changePwdOld, DEMO_PASSWORD);
		tap(change, R.id.changePwdSubmit);
		assertTrue(toastShows("修改成功"));
		assertTrue(change.isFinishing());

		// A fresh login screen confirms that the old password is gone and the new one works.
		LoginActivity login = open(LoginActivity.class);
		loginAs(login, DEMO_PHONE, DEMO_PASSWORD);
		assertTrue(toastShows("手机号或密码错误"));
		loginAs(login, DEMO_PHONE, "new456");
		assertEquals(MainActivity.class.getName(), waitForStart().getComponent().getClassName());
	}

	@Test
	public void clearingTheCacheAndLoggingOutAskFirst() throws Exception {
		MineActivity mine = mineOfStoredDemo();
		tap(mine, R.id.mineSetting);
		Activity setting = open(nextStarted());
		// A file placed in the image cache directory shows whether clearing the cache really
		// deletes anything.
		File cached = new File(AQUtility.getCacheDir(setting), "cached-image");
		cached.createNewFile();

		tap(setting, R.id.wipeCache);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定是否清除缓存", ((TextView) dialog.findViewById(R.id.my_tishi_dialog_title)).getText().toString());
		tap(dialog.findViewById(R.id.my_tishi_dialog_quxiao));
		assertFalse(dialog.isShowing());
		assertTrue(cached.exists());
		tap(setting, R.id.wipeCache);
		dialog = ShadowDialog.getLatestDialog();
		tap(dialog.findViewById(R.id.my_tishi_dialog_queding));
		assertFalse(dialog.isShowing());
		assertEquals("缓存已清除", toast());
		assertFalse(cached.exists());

		tap(setting, R.id.login_off);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("退出登录", ((TextView) dialog.findViewById(R.id.my_tishi_dialog_title)).getText().toString());
		tap(dialog.findViewById(R.id.my_tishi_dialog_quxiao));
		assertFalse(dialog.isShowing());
		assertFalse(setting.isFinishing());
		// Cancelling logout keeps both the stored user and the settings screen.
		assertNotNull(UserDbService.getInstance(context()).loadUser(1L));
		tap(setting, R.id.login_off);
		dialog = ShadowDialog.getLatestDialog();
		tap(dialog.findViewById(R.id.my_tishi_dialog_queding));
		// Confirming clears the stored user, finishes the settings screen and starts the login
		// screen.
		assertNull(UserDbService.getInstance(context()).loadUser(1L));
		assertTrue(setting.isFinishing());
		Intent next = nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// a new, cleared task: back from the login screen leaves the app
		int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masking with both flags checks that they are set, whatever other flags are present.
		assertEquals(task, next.getFlags() & task);
	}

	/** Taps the head, picks gallery or camera in the popup, and answers as those apps would. */
	private static void pickHead(Activity activity, int headId, boolean gallery, int size) throws Exception {
		tap(activity, headId);
		// The popup is read from the activity's picPopupWindow field, the name both head screens
		// here use for it.
		PopupWindow popup = ReflectionHelpers.getField(activity, "picPopupWindow");
		assertTrue(popup.isShowing());
		tap(popup.getContentView().findViewById(gallery ? R.id.btn_pick_photo : R.id.btn_take_photo));
		// Choosing an item closes the popup before the picker starts.
		assertFalse(popup.isShowing());
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xffcc3333);
		if (gallery) {
			// The gallery request asks for content and, as the picker would, has its cropped
			// result written straight to the request's output uri.
			assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
		} else {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
			// A camera shot 2x by 3x the size is written to the capture output and answered with
			// no data. The app must then request a crop, and the crop's square output sets the
			// final size.
			write(asked.intent, Bitmap.createBitmap(size * 2, size * 3, Bitmap.Config.ARGB_8888));
			shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
			asked = shadow.getNextStartedActivityForResult();
			assertEquals("com.android.camera.action.CROP", asked.intent.getAction());
		}
		write(asked.intent, bitmap);
		// The crop or pick request is answered with an empty, non-null intent.
		shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
		// Clears the starts recorded along the way, so a later nextStarted sees only what follows.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/**
	 * Writes the bitmap as a JPEG to the file behind the request's EXTRA_OUTPUT uri, as a camera
	 * or crop app would.
	 */
	private static void write(Intent request, Bitmap bitmap) throws Exception {
		Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream stream = new FileOutputStream(new File(out.getPath()));
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		stream.close();
	}

	/**
	 * Waits until an activity start is recorded, then consumes it.
	 */
	private static Intent waitForStart() {
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		return nextStarted();
	}

	private static void setText(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
