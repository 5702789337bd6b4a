/*
 * Activity with no members; all its behavior comes from SherlockActivity.
 */
package com.dorritix.activity;

import com.actionbarsherlock.app.SherlockActivity;

public class IndentActivity extends SherlockActivity{
}
