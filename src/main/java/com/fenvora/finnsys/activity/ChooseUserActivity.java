/*
 * Lists the investors in the userData reply by their invname and, when one is tapped, saves the
 * login for that investor's JSON entry with the phoneNumber extra, then closes this task's
 * screens. The list rows and the results array share one index, so a tapped position maps straight
 * back to its entry.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fenvora.finnsys.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks one of the investors registered on the mobile (extra userData: the OTP check's reply) and
 * logs in as that one, the way OTPActivity does for a single investor.
 */
public class ChooseUserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_user);
        setTitle("Choose User");
        try {
            // If userData is not JSON, has no results array, or an entry lacks invname, the catch
            // below runs before any adapter is set and the list stays empty.
            final JSONArray results = new JSONObject(getIntent().getStringExtra("userData")).getJSONArray("results");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                names.add(results.getJSONObject(i).getString("invname"));
            }
            ListView lvUsers = findViewById(R.id.lvUsers);
            lvUsers.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            lvUsers.setOnItemClickListener((parent, view, position, id) -> {
                try {
                    OTPActivity.saveLogin(this, results.getJSONObject(position), getIntent().getStringExtra("phoneNumber"));
                    // Finishes this activity and every activity beneath it in the task that shares
                    // its affinity.
                    ActivityCompat.finishAffinity(this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
