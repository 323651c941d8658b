/*
 * Base activity for screens that show one fragment under a toolbar with an up button. onCreate
 * sets the layout and toolbar, then adds the subclass's getFragment only if the container holds
 * none, so a fragment restored after recreation is not added twice. Pressing up finishes the
 * activity.
 */
package com.mirero.eyesfreereader;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public abstract class ListFragmentActivity extends AppCompatActivity {
    private ActionBar mActionBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_list);
        setSupportActionBar((Toolbar)findViewById(R.id.activity_folder_actionbar));
        mActionBar=getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        FragmentManager fragmentManager=getSupportFragmentManager();
        HistoryFragment fragment=(HistoryFragment) fragmentManager.findFragmentById(R.id.activity_list_fragment_container);
        if(fragment==null) {
            fragmentManager.beginTransaction().add(R.id.activity_list_fragment_container,getFragment()).commit();
        }
    }

    protected abstract Fragment getFragment();

    /**
     * Must be called after onCreate, since mActionBar is set there.
     */
    protected void setTitle(@NonNull String title) {
        mActionBar.setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                // Returning false lets the framework pass other items on to the fragments, such as
                // HistoryFragment's clear action.
                return false;
        }
    }
}
