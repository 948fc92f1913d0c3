/*
 * Defines the three outcomes GenericCallBackWrapper dispatches: a 2xx reply, a non-2xx reply
 * already shown to the user, and a failed call.
 */
package com.fenvora.finnsys.api;

import retrofit2.Call;
import retrofit2.Response;

public interface GenericResponseInterface<T> {
    void onResponse(Call<T> call, Response<T> response);

    void onResponseError();

    void onFailure(Call<T> call, Throwable t);
}
