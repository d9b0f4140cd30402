/*
 * Wraps a PreferenceActivity so it can show an AppCompat action bar and menus. Each content-view,
 * menu and action-bar call goes to one AppCompatDelegate, created on first use. Each lifecycle
 * callback is forwarded to that delegate, so subclasses only need to supply their preferences.
 */
package com.vallalin.tinyplayer.misc;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
	/**
	 * Created lazily by getDelegate(), so whichever override runs first (usually onCreate) creates
	 * it; never reset afterwards.
	 */
	private AppCompatDelegate delegate;

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
		getDelegate().addContentView(view, layoutParams);
	}

	private AppCompatDelegate getDelegate() {
		if (this.delegate == null) {
			// Passing a null callback means the delegate is not notified of action-mode events.
			this.delegate = AppCompatDelegate.create(this, null);
		}
		return this.delegate;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		getDelegate().onConfigurationChanged(configuration);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		// The view factory must be installed before anything is inflated, and the delegate must
		// run before super.onCreate, which may already inflate the preference layout.
		getDelegate().installViewFactory();
		getDelegate().onCreate(bundle);
		super.onCreate(bundle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);
		getDelegate().onPostCreate(bundle);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence charSequence, int i) {
		super.onTitleChanged(charSequence, i);
		// Copies the new title to the delegate so the support action bar shows it, not only the
		// framework title.
		getDelegate().setTitle(charSequence);
	}

	@Override
	public void setContentView(int i) {
		getDelegate().setContentView(i);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
		getDelegate().setContentView(view, layoutParams);
	}
}
