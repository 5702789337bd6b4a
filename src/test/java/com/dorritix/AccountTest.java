package com.dorritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.dorritix.activity.HomeActivity;
import com.dorritix.register.LoginActivity;
import com.dorritix.southcoupon.MainActivity;
import com.dorritix.southcoupon.R;
import com.dorritix.until.UserDbService;
import com.dorritix.view.GuideGallery;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Account jobs: start, log in, register, profile, password, settings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTest {

	@Test
	public void loggingInTheDemoAccountReachesTheTabsWithTheHomeSlider() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_phone)).setText(DEMO_PHONE);
		((EditText) login.findViewById(R.id.login_password)).setText(DEMO_PASSWORD);
		tap(login, R.id.login_button_login);
		assertTrue(waitFor(() -> UserDbService.getInstance(context()).loadUser(1L) != null));
		assertEquals(DEMO_PHONE, UserDbService.getInstance(context()).loadUser(1L).getPhone());
		Intent next = nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = open(next);
		assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
		HomeActivity home = currentTab(main);
		assertNotNull(home);
		GuideGallery gallery = (GuideGallery) home.findViewById(R.id.home_headview_gallery);
		assertTrue(waitFor(() -> gallery.getCount() > 0));
		screenshot(main, new File("target/home.png"));
	}
}
