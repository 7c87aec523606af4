/*
 * Lets a PreferenceActivity use AppCompat's action bar, menu inflater and widgets. It does this by
 * passing lifecycle callbacks and content-view calls to one lazily created AppCompatDelegate, so
 * subclasses get getSupportActionBar() on top of the platform preference screen.
 */
package com.brinodex.polarh10ecganalysis;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class ActivityCompatPreference extends PreferenceActivity {
    
    /**
     * Created on first use by getDelegate(); every override reaches it through that method, so no
     * call sees it null.
     */
    private AppCompatDelegate delegate;
    
    /**
     * Support library version of {@link android.app.Activity#getActionBar()}.
     *
     * @return AppCompat's action bar abstraction.
     */
    
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }
    
    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory and delegate onCreate run before super.onCreate, so layouts inflated
        // from then on pass through AppCompat's view factory.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The post-create, destroy, post-resume, configuration and stop hooks call super first and
        // then tell the delegate, so it reacts after the platform has done its part.
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }
    
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the support action bar title in step with the activity title.
        getDelegate().setTitle(title);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }
    
    @Override
    public void invalidateOptionsMenu() {
        // Only the delegate rebuilds the menu; super is not called.
        getDelegate().invalidateOptionsMenu();
    }
    
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // Created once per activity instance and then reused, because later calls depend on
            // the action bar and window state it holds.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
    
    @Override
    public void setContentView(@LayoutRes final int resId) {
        // Content-view setters go through the delegate so that the content sits inside its decor,
        // under the support action bar.
        getDelegate().setContentView(resId);
    }
    
    @Override
    public void setContentView(final View view) {
        getDelegate().setContentView(view);
    }
    
    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
    
    @Override
    public void addContentView(final View view, final ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }
}
