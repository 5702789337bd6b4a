/*
 * Launches MainActivity with no user stored, checks that it finishes and queues LoginActivity,
 * then builds the login screen from that intent, saves a 480 by 800 screenshot under target and
 * prints the screen's visible texts.
 */
package com.dorritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorritix.register.LoginActivity;
import com.dorritix.southcoupon.MainActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: MainActivity, the launcher. Also the README's start command (screenshot + texts). */
public class AppStartTest extends AppTest {

	@Test
	public void withNobodyStoredTheLoginScreenOpens() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		// nextStarted pops the intent queued by the launcher.
		Intent next = nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = open(next);
		screenshot(login, new File("target/start.png"));
		System.out.println("screen texts: " + texts(login));
	}
}
