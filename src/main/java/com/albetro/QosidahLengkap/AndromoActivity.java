package com.albetro.QosidahLengkap;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. onCreate installs the screen's layout through setContentView(); the theme
 * supplies the action bar, which shows the Up arrow when a parent screen is reachable. Once the
 * screen's onCreate has set up its controls, they get the toolbar colour through
 * onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Finds the parent screen for Up navigation: the first activity named by
	 * getParentClassNamesArray() that the app declares and that is not the screen itself.
	 */
	public static class ParentChecker
	{
		public boolean isReachable(AndromoActivity activity, String navigationStyle)
		{
			return findParent(activity) != null;
		}

		static ComponentName findParent(AndromoActivity activity)
		{
			PackageManager packageManager = activity.getPackageManager();
			for (String name : activity.getParentClassNamesArray())
			{
				if (name.equals(activity.getClass().getName()))
					continue;
				ComponentName component = new ComponentName(activity, name);
				try
				{
					packageManager.getActivityInfo(component, 0);
					return component;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// Not an activity of this app.
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isToolbarEnabled())
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	/**
	 * Runs after the screen's onCreate, so its controls exist when they are coloured. The text
	 * colour -1 lets the screen take it from the toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		if (isToolbarEnabled())
			onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleRes)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleRes);
	}

	/**
	 * Ends the screen's onCreateOptionsMenu: the base adds no items of its own, and true shows the
	 * menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			ComponentName parent = ParentChecker.findParent(this);
			if (parent != null)
			{
				Intent intent = new Intent();
				intent.setComponent(parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called when ads may be loaded after the screen has started. No ad service is built in, so
	 * nothing calls it here; screens extend it.
	 */
	public void onDelayedAdLoad()
	{
	}

	protected abstract void setContentView();

	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();
}
