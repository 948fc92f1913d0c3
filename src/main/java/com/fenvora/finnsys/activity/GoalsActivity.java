/*
 * Lists the investor's targets and drives one shared form for creating, editing and deleting them,
 * with every request going through call, which adds the login and investor id and runs the given
 * handler only on a reply with code 1. The form's state lives in editingGoalId (null for a new
 * target) and goalType. openGoal fills the form from the server before listing the target's mapped
 * investments, and saveGoal and deleteGoal reload the list afterwards. Mapping holdings opens the
 * holdings screen with the target's id, and the list reloads in onRestart to pick up the new
 * mapped value.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.ConversionHelper;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.UIVersion;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.InvestmentBean;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The investor's targets (goals): the list (svc mygoals), a new one of the goalType the goals tab
 * passes (1 education, 2 marriage, 3 retirement, 4 other; goal "crorepati" for one crore), a
 * target's details and mapped investments (getgoal, goalinvestments), saving (setgoal), deleting
 * (deletegoal) and mapping holdings to it on the holdings screen (goal_id).
 */
public class GoalsActivity extends AppCompatActivity {
    /**
     * Indexed by goalType, so slot 0 is an unused placeholder and slots 1 to 4 hold the display
     * names; out-of-range types are mapped to 4 before indexing.
     */
    private static final String[] GOAL_NAMES = {"", "Child's Education", "Marriage", "Retirement", "Miscellaneous"};

    /**
     * Id of the target the form is editing, or null when the form is for a new target; saveGoal
     * sends gid only when this is set.
     */
    private String editingGoalId;
    /**
     * Sent as gtype on save; it comes from the intent for a new target and from the server's
     * gtype, default 4, when a target is opened.
     */
    private int goalType;
    private EditText etGoalName, etGoalAmount, etGoalYear;

    /** What a reply with code 1 is used for. */
    private interface OnSuccess {
        /**
         * Handlers may throw JSONException while reading the reply; call catches it and shows the
         * generic error toast.
         */
        void run(JSONObject reply) throws JSONException;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goals);
        setTitle("My Targets");
        etGoalName = findViewById(R.id.etGoalName);
        etGoalAmount = findViewById(R.id.etGoalAmount);
        etGoalYear = findViewById(R.id.etGoalYear);
        findViewById(R.id.tvSaveGoal).setOnClickListener(view -> saveGoal());

        // The form opens at start only when the goals tab passed a type; otherwise only the list
        // is shown.
        if (getIntent().hasExtra(AppConstants.IntentParams.GOAL_TYPE)) {
            goalType = getIntent().getIntExtra(AppConstants.IntentParams.GOAL_TYPE, 4);
            boolean crorepati = "crorepati".equalsIgnoreCase(getIntent().getStringExtra(AppConstants.IntentParams.GOAL));
            // A type outside 1 to 4 gets the name at index 4, so goalType 0 shows Miscellaneous
            // while 2 shows Marriage. The crorepati goal overrides the name and prefills the
            // amount with 10000000, but keeps the goalType that was passed.
            showForm(null, "New Target", crorepati ? "Crorepati" : GOAL_NAMES[goalType < 1 || goalType > 4 ? 4 : goalType],
                    crorepati ? "10000000" : "", "");
        }
        loadGoals();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads on return, for example from the holdings screen after mapping investments, so
        // each row's mapped value is current.
        loadGoals();
    }

    /**
     * Resets the form for a new or fetched target; the mapped-investment rows are cleared so that
     * a previously opened target's holdings do not remain under the new one.
     */
    private void showForm(String goalId, String title, String name, String amount, String year) {
        editingGoalId = goalId;
        findViewById(R.id.llGoalForm).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvGoalFormTitle)).setText(title);
        ((LinearLayout) findViewById(R.id.llGoalInvestments)).removeAllViews();
        etGoalName.setText(name);
        etGoalAmount.setText(amount);
        etGoalYear.setText(year);
    }

    private void loadGoals() {
        Map<String, Object> params = new HashMap<>();
        params.put("svc", URLConstants.MY_GOALS);
        call(params, reply -> {
            LinearLayout llGoals = findViewById(R.id.llGoals);
            // Cleared before refilling so that each reload replaces the rows instead of appending
            // to them.
            llGoals.removeAllViews();
            // A reply without a results array counts as no targets, which leaves the list empty
            // and shows tvNoGoals.
            for (final JSONObject goal : ConversionHelper.convertToGoalsList(reply.optJSONArray("results") == null ? new JSONArray() : reply.getJSONArray("results"))) {
                View row = LayoutInflater.from(this).inflate(R.layout.item_goal, llGoals, false);
                ((TextView) row.findViewById(R.id.tvGoalName)).setText(goal.optString("gname"));
                ((TextView) row.findViewById(R.id.tvGoalDetails)).setText("₹" + goal.optString("gamount") + " by " + goal.optString("gyear")
                        + " · mapped ₹" + goal.optString("currval"));
                row.setOnClickListener(view -> openGoal(goal.optString("gid")));
                row.findViewById(R.id.tvMapInvestments).setOnClickListener(view -> {
                    // The holdings screen is chosen by UI version, and the target's gid goes along
                    // so holdings can be mapped to it.
                    Intent intent = new Intent(this, Config.getUIVersion() == UIVersion.v2 ? MyInvestmentsActivityV2.class : MyInvestmentsActivity.class);
                    intent.putExtra(AppConstants.IntentParams.GOAL_ID, goal.optString("gid"));
                    startActivity(intent);
                });
                row.findViewById(R.id.tvDeleteGoal).setOnClickListener(view -> new AlertDialog.Builder(this)
                        .setTitle("Delete Target")
                        .setMessage("Are you sure you want to delete " + goal.optString("gname") + "?")
                        .setPositiveButton("Delete", (dialog, which) -> deleteGoal(goal.optString("gid")))
                        .setNegativeButton("Cancel", null)
                        .show());
                llGoals.addView(row);
            }
            findViewById(R.id.tvNoGoals).setVisibility(llGoals.getChildCount() == 0 ? View.VISIBLE : View.GONE);
        });
    }

    private void openGoal(final String goalId) {
        Map<String, Object> params = new HashMap<>();
        params.put("svc", URLConstants.GET_GOAL);
        params.put("gid", goalId);
        call(params, reply -> {
            // An empty results array makes getJSONObject(0) throw; call then shows the generic
            // error toast and the form is not opened.
            JSONObject goal = reply.getJSONArray("results").getJSONObject(0);
            goalType = goal.optInt("gtype", 4);
            showForm(goalId, "Edit Target", goal.optString("gname"), goal.optString("gamount"), goal.optString("gyear"));

            Map<String, Object> investments = new HashMap<>();
            investments.put("svc", URLConstants.GOAL_INVESTMENTS);
            investments.put("gid", goalId);
            // Mapped investments are fetched only after the target has loaded and showForm has
            // emptied their container, so these rows are appended to a clean list.
            call(investments, mapped -> {
                LinearLayout llGoalInvestments = findViewById(R.id.llGoalInvestments);
                for (InvestmentBean bean : ConversionHelper.convertToInvestmentList(mapped.getJSONArray("results"), false)) {
                    TextView tv = new TextView(this);
                    tv.setText(bean.getSchemeName() + " (Folio # " + bean.getFolioNumber() + "): ₹" + Utility.currencyFormat(bean.getCurrentValue()));
                    llGoalInvestments.addView(tv);
                }
            });
        });
    }

    private void saveGoal() {
        String name = etGoalName.getText().toString().trim();
        String amount = etGoalAmount.getText().toString().trim();
        String year = etGoalYear.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "Please enter target name", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(amount) || Long.parseLong(amount) <= 0) {
            Toast.makeText(this, "Please enter target amount", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(year) || Integer.parseInt(year) < Calendar.getInstance().get(Calendar.YEAR)) {
            Toast.makeText(this, "Please enter a valid target year", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("svc", URLConstants.SET_GOAL);
            // A new target is sent without gid; an edited one sends the id it was opened with.
            if (editingGoalId != null)
                params.put("gid", editingGoalId);
            params.put("gtype", goalType);
            params.put("gname", name);
            params.put("gamount", amount);
            params.put("gyear", year);
            call(params, reply -> {
                // Shows the server's message when there is one, otherwise Target saved, then hides
                // the form and reloads the list to show the change.
                Toast.makeText(this, reply.optString("message", "Target saved"), Toast.LENGTH_SHORT).show();
                findViewById(R.id.llGoalForm).setVisibility(View.GONE);
                loadGoals();
            });
        }
    }

    private void deleteGoal(String goalId) {
        Map<String, Object> params = new HashMap<>();
        params.put("svc", URLConstants.DELETE_GOAL);
        params.put("gid", goalId);
        call(params, reply -> {
            // The form is hidden only if it shows the deleted target, so that target cannot be
            // saved again under its gid; a form for another target stays open.
            if (goalId.equals(editingGoalId))
                findViewById(R.id.llGoalForm).setVisibility(View.GONE);
            loadGoals();
        });
    }

    /** One goal call for the investor shown, with the login; a reply with another code is told in a dialog. */
    private void call(Map<String, Object> params, final OnSuccess onSuccess) {
        // With no connection only a toast appears and onSuccess never runs.
        if (!NetworkUtil.isConnectedToInternet(this)) {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // The caller's params map is changed in place: the stored login is added when present, and
        // invid is always set to the investor currently shown.
        if (SessionUtil.hasKey(this, "username"))
            params.put("log", SessionUtil.getValueForKey(this, "username"));
        if (SessionUtil.hasKey(this, "password"))
            params.put("pwd", SessionUtil.getValueForKey(this, "password"));
        params.put("invid", Utility.getCurrentInvestorId(this));
        Utility.showProgressDialog(this);
        RestClient.callService(this, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                try {
                    JSONObject reply = new JSONObject(response.body());
                    // Only code 1 counts as success; any other code shows the reply's message in
                    // an error dialog, or the generic error when the reply has no message.
                    if (reply.getInt("code") == 1) {
                        onSuccess.run(reply);
                    } else {
                        DialogUtil.showDialog(GoalsActivity.this, getString(R.string.dialog_title_error), reply.optString("message", getString(R.string.generic_error)));
                    }
                } catch (JSONException e) {
                    Toast.makeText(GoalsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                Toast.makeText(GoalsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponseError() {
                // Only the progress dialog is closed here; no message is shown.
                Utility.dismissProgressDialog();
            }
        }));
    }
}
