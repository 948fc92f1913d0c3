/*
 * Static helpers that each take a target object as the first argument and make exactly one call or
 * field write on it with the remaining arguments, returning its result unchanged. They share no
 * state and need no call order; callers choose a helper by its name and parameter types.
 */
package com.rd.utils;

import android.transition.PathMotion;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.transition.platform.MaterialContainerTransform;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Each method forwards one call unchanged. Overloads differ only by parameter types, so two
 * methods with the same parameters need different names (m and m$2, m and m$1).
 */
public final /* synthetic */ class IdUtils$$ExternalSyntheticApiModelOutline0 {
    /**
     * Pairs with m$1 below, which has the same parameters but calls
     * onProvideAutofillVirtualStructure instead.
     */
    public static /* synthetic */ void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    public static /* synthetic */ AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static /* synthetic */ long m(MaterialContainerTransform materialContainerTransform) {
        return materialContainerTransform.getDuration();
    }

    /**
     * This cannot be named m, because m(MaterialContainerTransform) above already takes the same
     * single parameter, and Java overloads cannot differ only by return type.
     */
    public static /* synthetic */ PathMotion m$2(MaterialContainerTransform materialContainerTransform) {
        return materialContainerTransform.getPathMotion();
    }

    /**
     * Transition.addListener returns the same transition it was called on, so the result can be
     * chained.
     */
    public static /* synthetic */ Transition m(MaterialContainerTransform materialContainerTransform, Transition.TransitionListener transitionListener) {
        return materialContainerTransform.addListener(transitionListener);
    }

    public static /* synthetic */ Transition m$1(MaterialContainerTransform materialContainerTransform, Transition.TransitionListener transitionListener) {
        return materialContainerTransform.removeListener(transitionListener);
    }

    /**
     * Assigns the public field directly rather than calling a setter.
     */
    public static /* synthetic */ void m(TransitionValues transitionValues, View view) {
        transitionValues.view = view;
    }

    /**
     * The boolean is AutoCompleteTextView's filter flag, so passing false sets the text without
     * running the suggestion filter.
     */
    public static /* synthetic */ void m(MaterialAutoCompleteTextView materialAutoCompleteTextView, CharSequence charSequence, boolean z) {
        materialAutoCompleteTextView.setText(charSequence, z);
    }

    public static /* synthetic */ void m(CircleImageView circleImageView, ViewOutlineProvider viewOutlineProvider) {
        circleImageView.setOutlineProvider(viewOutlineProvider);
    }

    public static /* synthetic */ void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }
}
