package com.fenvora.finnsys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.AppTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class GenericCallBackWrapperTest extends AppTestSupport {

    private final List<String> outcomes = new ArrayList<>();

    private GenericCallBackWrapper<String> wrapper(AppCompatActivity activity) {
        return new GenericCallBackWrapper<>(activity, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                outcomes.add("response " + response.body());
            }

            @Override
            public void onResponseError() {
                outcomes.add("error");
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                outcomes.add("failure");
            }
        });
    }

    @Test
    public void settingSendsAFixedHostToThisMachineAndEachOutcomeReachesItsCallback() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);

        // the vendor's fixed host answers from the stand-in server: a 2xx reaches onResponse
        RestClient.callWrapper("3350", wrapper(activity));
        waitUntil(() -> outcomes.size() == 1);
        assertTrue(outcomes.get(0), outcomes.get(0).contains("\"ARN\":\"3350\""));

        // any other status is told to the user, then reaches onResponseError
        RestClient.callFinnsysParent("no.such.service.php", new HashMap<>(), wrapper(activity));
        waitUntil(() -> outcomes.size() == 2);
        assertEquals("error", outcomes.get(1));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Something went wrong. Error: 404", message.getText().toString());

        // a call that cannot reach any server reaches onFailure
        System.setProperty("finnsys.server", "http://127.0.0.1:1");
        RestClient.callWrapper("3350", wrapper(activity));
        waitUntil(() -> outcomes.size() == 3);
        assertEquals("failure", outcomes.get(2));
    }
}
