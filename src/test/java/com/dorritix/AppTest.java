package com.dorritix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import backend.BackendServer;

import com.androidquery.callback.BitmapAjaxCallback;
import com.dorritix.activity.HomeActivity;
import com.dorritix.activity.LifeActivity;
import com.dorritix.dao.User;
import com.dorritix.until.MD5;
import com.dorritix.until.TimeJudgmentUtils;
import com.dorritix.until.UserDbService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared helper of the tests: the backend stand-in, a bounded looper wait, and shadows that let
 * the real TabHost start MainActivity's tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTest.RealTabHost.class, AppTest.RealTabSpec.class, AppTest.RealParentActivity.class,
		AppTest.RealActivityGroup.class, AppTest.RealTabActivity.class, AppTest.NoSandboxActivities.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	public static final String DEMO_PHONE = "13800138000";
	public static final String DEMO_PASSWORD = "abc123";
	private static BackendServer server;

	protected static BackendServer backend() {
		return server;
	}

	@Before
	public void startBackend() {
		if (server == null) {
			server = BackendServer.start(18080);
		}
		server.reset();
	}

	/**
	 * Statics outlive a test while Robolectric restarts the clock and the screens: the bus starts
	 * empty, the tap guards count from this test's clock, and no image load waits behind an old one.
	 */
	/** The sliders' timers run on real time and outlive their test: they are stopped after it. */
	private final List<Activity> created = new ArrayList<Activity>();

	@Before
	public void watchScreens() {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				created.add(activity);
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	@After
	public void stopSliderTimers() {
		for (Activity activity : created) {
			if (activity instanceof HomeActivity || activity instanceof LifeActivity) {
				((Timer) ReflectionHelpers.getField(activity, "mTimer")).cancel();
			}
		}
	}

	@Before
	public void freshStatics() {
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
		TimeJudgmentUtils.isFastDoubleClick();
		ReflectionHelpers.callStaticMethod(BitmapAjaxCallback.class, "clearTasks");
		BitmapAjaxCallback.clearCache();
	}

	/** Stores the given account as the logged-in user, as LoginActivity does. */
	protected static void storeUser(String phone, String password) {
		User user = new User();
		user.setPhone(phone);
		user.setPassWord(new MD5().md5s(password));
		UserDbService.getInstance(context()).saveUser(user);
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static boolean waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** Runs the main looper for the given real time, for replies that change nothing visible. */
	protected static void settle(long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A user's tap: a second apart from the last one, so the double-click guards let it through. */
	protected static void tap(View view) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void tap(Activity activity, int id) {
		tap(activity.findViewById(id));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The stand-in's address of one of its web pages. */
	protected static String page(String name) {
		return "http://127.0.0.1:" + backend().port() + "/pages/" + name + ".html";
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	/** Waits until a toast with the given text shows. */
	protected static boolean toastShows(String text) {
		return waitFor(() -> text.equals(toast()));
	}

	/**
	 * The stand-in loses the named data while the scroll's page is asked for, so that request fails
	 * (HTTP 500) and the app says so; then the data is back.
	 */
	protected static void pageFails(String key, Runnable scroll) throws Exception {
		Object kept = backend().data().remove(key);
		scroll.run();
		assertTrue(toastShows("网络连接失败，请检查网络"));
		backend().data().put(key, kept);
	}

	/** The next activity any screen started, or null. */
	protected static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Creates and shows the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls, new Intent(context(), cls)).setup().get();
	}

	/** The activity shown in MainActivity's current tab. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T currentTab(TabActivity main) {
		return (T) main.getLocalActivityManager().getCurrentActivity();
	}

	protected static void selectTab(TabActivity main, int index) {
		TabHost host = main.getTabHost();
		host.setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every visible text on the activity's screen, in layout order. */
	protected static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	protected static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Lets the real TabHost run: Robolectric's own shadow never starts a tab's activity. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** getParent() returns the real parent, so tab children can reach MainActivity. */
	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		@RealObject
		Activity realActivity;

		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParentActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealParentActivity {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandboxActivities {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
