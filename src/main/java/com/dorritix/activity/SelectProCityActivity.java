/*
 * Hosts the province-then-city selection flow as a stack of fragments in selectFL, starting with a
 * SelectProFragment that receives this activity's intent extras. Each changeFragment call adds a
 * fragment to the back stack and pushes its title onto a static title stack. Both the home button
 * and the back key go through popFragment. It hides the keyboard and finishes the activity when
 * only the first fragment remains; otherwise it pops one title and one back-stack entry.
 */
package com.dorritix.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.MenuItem;
import com.dorritix.fragment.SelectProFragment;
import com.dorritix.southcoupon.R;

import java.util.Stack;

/**
 * 选择省份
 * 
 */
public class SelectProCityActivity extends BaseActivity {

	private String title = "选择省份";
	/**
	 * Static, so titles pushed here outlive this activity instance and are shared by every
	 * instance.
	 */
	public static Stack<String> stack = new Stack<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectprocity_layout);
		setTitle(title);
		Fragment f = new SelectProFragment();
		Bundle bundle=getIntent().getExtras();
		changeFragment(f, title,bundle);
	}

	public void changeFragment(Fragment targetFragment, String stringtitle) {
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.fragment_slide_right_enter,
						R.anim.fragment_slide_left_exit,
						R.anim.fragment_slide_left_enter,
						R.anim.fragment_slide_right_exit).addToBackStack(null)
				.add(R.id.selectFL, targetFragment, "fragment").commit();
		stack.add(stringtitle);
		getSupportActionBar().setIcon(R.drawable.back);
	}
	/**
	 * commit only schedules the transaction, so the arguments set right after it are in place
	 * before the fragment is attached.
	 */
	public void changeFragment(Fragment targetFragment, String stringtitle,Bundle bundle) {
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.fragment_slide_right_enter,
						R.anim.fragment_slide_left_exit,
						R.anim.fragment_slide_left_enter,
						R.anim.fragment_slide_right_exit).addToBackStack(null)
				.add(R.id.selectFL, targetFragment, "fragment").commit();
		targetFragment.setArguments(bundle);
		stack.push(stringtitle);
		getSupportActionBar().setIcon(R.drawable.back);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			popFragment();
		}
		return super.onOptionsItemSelected(item);
	}

	public void popFragment() {
		ViewGroup view = (ViewGroup) getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// With one entry left the first fragment is showing, so the activity closes instead of
			// leaving an empty container.
			if (this.getSupportFragmentManager().getBackStackEntryCount() == 1) {
				SelectProCityActivity.this.finish();
			} else {
				String backStr = stack.pop();
				setTitle(backStr);
				// Calls the inherited back handling directly, because this class's own
				// onBackPressed is empty; the inherited code pops one fragment back-stack entry.
				super.onBackPressed();
			}
		}
	}

	/**
	 * Left empty so the system back press does nothing here; onKeyUp handles the back key, which
	 * avoids popping twice.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			popFragment();
		}
		return super.onKeyUp(keyCode, event);
	}
}
