/*
 * Fills a detail screen entirely from the launching intent's string extras and makes no network
 * call of its own. onCreate sets up the action bar, loads the fund house logo through Picasso and
 * writes each text view in turn. onOptionsItemSelected turns the action bar's up arrow into a back
 * press.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Utility;
import com.squareup.picasso.Picasso;

/**
 * One scheme's details as the scheme list or a holding passes them: name, fund house logo, asset
 * and scheme type, NAV with its date and change, risk and objective.
 */
public class SchemeDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme_detail);

        // getSupportActionBar is used without a null check, so this screen needs a theme that
        // provides an action bar.
        getSupportActionBar().setTitle("Scheme Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The white back arrow replaces the default up indicator that the line above enables.
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        Intent intent = getIntent();
        // The logo URL is built by Utility.getImageUrl from the amcId extra; Picasso loads it into
        // imgAmc without blocking onCreate.
        Picasso.with(this).load(Utility.getImageUrl(intent.getStringExtra("amcId"))).into((ImageView) findViewById(R.id.imgAmc));
        ((TextView) findViewById(R.id.tvSchemeName)).setText(intent.getStringExtra("schemeName"));
        ((TextView) findViewById(R.id.tvAssetType)).setText(intent.getStringExtra("assetType") + " : " + intent.getStringExtra("schemeType"));
        ((TextView) findViewById(R.id.tvNav)).setText(intent.getStringExtra("nav") + " (as on " + intent.getStringExtra("navDate") + ")");

        TextView change = findViewById(R.id.tvChange);
        String changeValue = intent.getStringExtra("change");
        // An absent or empty change hides the whole line instead of showing a bare suffix.
        if (TextUtils.isEmpty(changeValue)) {
            change.setVisibility(View.GONE);
        } else {
            // The leading minus decides both the sign and the colour. For example "-0.42" stays as
            // it is and shows in app_red, while "0.42" becomes "+0.42 since previous NAV" in
            // color_23BC26, and so does "0".
            boolean down = changeValue.startsWith("-");
            change.setText((down ? "" : "+") + changeValue + " since previous NAV");
            change.setTextColor(ContextCompat.getColor(this, down ? R.color.app_red : R.color.color_23BC26));
        }

        TextView risk = findViewById(R.id.tvRisk);
        risk.setText(intent.getStringExtra("riskName"));
        // The colour comes from Utility.getRiskColor, applied to the same riskName text shown
        // above.
        risk.setTextColor(Utility.getRiskColor(this, intent.getStringExtra("riskName")));

        // Only the label is hidden. The objective view still receives the empty or missing text,
        // so it shows nothing.
        if (TextUtils.isEmpty(intent.getStringExtra("schemeObjective"))) {
            findViewById(R.id.tvObjectiveLabel).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.tvSchemeObjective)).setText(intent.getStringExtra("schemeObjective"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; every other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
