/*
 * Adapts a GenericResponseInterface into a Retrofit Callback. Callers then handle only 2xx
 * replies, while the wrapper reports other statuses to the user before passing them on.
 */
package com.fenvora.finnsys.api;

import android.app.Activity;
import android.content.Context;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.DialogUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands a successful (2xx) reply to the delegate's onResponse. Any other status is told to the user
 * in an error dialog and then reaches onResponseError; a call that failed reaches onFailure.
 */
public class GenericCallBackWrapper<T> implements Callback<T> {

    /**
     * Used both for the error strings and as the dialog's host; only an Activity can show the
     * dialog.
     */
    private final Context context;
    private final GenericResponseInterface<T> delegate;

    public GenericCallBackWrapper(Context context, GenericResponseInterface<T> delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // isSuccessful means a status from 200 to 299; only then does the delegate see the reply.
        if (response.isSuccessful()) {
            delegate.onResponse(call, response);
            return;
        }
        // With a context that is not an Activity, the status skips the dialog and goes straight to
        // onResponseError. The message is the error string followed by the code, for example that
        // text plus 404.
        if (context instanceof Activity) {
            DialogUtil.showDialog((Activity) context, context.getString(R.string.dialog_title_error),
                    context.getString(R.string.error_generic_with_error_code) + response.code());
        }
        delegate.onResponseError();
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Failed calls pass through without a dialog, so each delegate must tell the user itself.
        delegate.onFailure(call, t);
    }
}
