/*
 * Gives multi-step flows their shared plumbing. A subclass calls setUpSteps from onCreate; it
 * inflates the layout, finds the step bar, registers the back-stack listener and adds the first
 * step. From then on, back-stack changes, back presses and permission results all act on whichever
 * fragment currently sits in fragment_container.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.kofigyan.stateprogressbar.StateProgressBar;

/**
 * The host of a flow of steps (KYC, account opening): each step is added on top of the last in
 * fragment_container, with a back-stack entry, under the step bar. The step that comes back to the
 * top is told it is visible (a step without a number hides the bar), the back key goes first to the
 * step on top, and so do the answers to the permissions the steps ask for through the activity.
 * Camera and gallery results reach the step that asked through the activity's own onActivityResult.
 */
public abstract class StepsActivity extends AppCompatActivity {
    /**
     * Assigned only in setUpSteps, so setStateProgressBar and showHideState need that call to have
     * run first.
     */
    private StateProgressBar stateProgressBar;

    protected void setUpSteps(Bundle savedInstanceState, int layout, Fragment firstStep) {
        setContentView(layout);
        stateProgressBar = findViewById(R.id.stateProgressBar);
        // The listener fires on every push and pop. After each change, whatever fragment is on top
        // either refreshes itself through onFragmentVisible or has the bar hidden for it.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment top = currentFragment();
            if (top instanceof IFragmentVisibleListener) {
                ((IFragmentVisibleListener) top).onFragmentVisible();
            } else {
                showHideState(false);
            }
        });
        // Only a fresh start adds the first step, because after recreation the fragment manager
        // restores the steps itself and adding again would stack a duplicate. The first step has
        // no back-stack entry, so a back press on it reaches the default handling.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstStep).commit();
        }
    }

    /** The step on top (the last one added). */
    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public void setStateProgressBar(StateProgressBar.StateNumber stateNumber) {
        stateProgressBar.setCurrentStateNumber(stateNumber);
    }

    public void showHideState(boolean show) {
        stateProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        Fragment top = currentFragment();
        // The default back handling runs unless the top step implements
        // IFragmentBackPressedListener and returns true. A step returning true stays on screen.
        if (!(top instanceof IFragmentBackPressedListener) || !((IFragmentBackPressedListener) top).backPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The top step is checked for null because the container can be empty. Only that one
        // fragment gets the result, after the superclass has seen it.
        Fragment top = currentFragment();
        if (top != null) {
            top.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
