/*
 * Picks one row of the title, input-label and result-label tables from the calculator_type extra.
 * On tap, it reads three numbers and fills three result fields in rupees. type is the zero-based
 * row used by both onCreate and calculate, so all three tables must keep the same row order.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.Utility;

/**
 * The SIP (calculator_type 1), lumpsum (2) and EMI (3) calculators, computed here from the amount,
 * the yearly rate and the years entered.
 */
public class CalculatorActivity extends AppCompatActivity {

    private static final String[] TITLES = {"SIP Calculator", "Lumpsum Calculator", "EMI Calculator"};
    private static final String[][] INPUTS = {
            {"Monthly investment (₹)", "Expected return (% p.a.)", "Time period (years)"},
            {"Total investment (₹)", "Expected return (% p.a.)", "Time period (years)"},
            {"Loan amount (₹)", "Interest rate (% p.a.)", "Loan tenure (years)"}};
    private static final String[][] RESULTS = {
            {"Invested amount", "Estimated returns", "Total value"},
            {"Invested amount", "Estimated returns", "Total value"},
            {"Monthly EMI", "Total interest", "Total amount payable"}};

    private int type;
    private EditText[] inputs;
    private TextView[] results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);
        // The extra is converted to zero-based, so 1 maps to row 0 (SIP). A missing extra gives
        // the SIP calculator.
        type = getIntent().getIntExtra(AppConstants.IntentParams.CALCULATOR_TYPE, 1) - 1;
        setTitle(TITLES[type]);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inputs = new EditText[]{findViewById(R.id.etAmount), findViewById(R.id.etRate), findViewById(R.id.etYears)};
        int[] inputLabels = {R.id.tvAmountLabel, R.id.tvRateLabel, R.id.tvYearsLabel};
        int[] resultLabels = {R.id.tvResultLabel1, R.id.tvResultLabel2, R.id.tvResultLabel3};
        results = new TextView[]{findViewById(R.id.tvResult1), findViewById(R.id.tvResult2), findViewById(R.id.tvResult3)};
        for (int i = 0; i < 3; i++) {
            ((TextView) findViewById(inputLabels[i])).setText(INPUTS[type][i]);
            ((TextView) findViewById(resultLabels[i])).setText(RESULTS[type][i]);
        }
        findViewById(R.id.btnCalculate).setOnClickListener(v -> calculate());
    }

    private void calculate() {
        double[] in = new double[3];
        for (int i = 0; i < 3; i++) {
            String text = inputs[i].getText().toString().trim();
            // A lone dot would make parseDouble throw, so it is treated as empty. The first empty
            // field takes focus and stops the calculation.
            if (TextUtils.isEmpty(text) || text.equals(".")) {
                Toast.makeText(this, "Please enter " + INPUTS[type][i], Toast.LENGTH_SHORT).show();
                inputs[i].requestFocus();
                return;
            }
            in[i] = Double.parseDouble(text);
        }
        // The month count and monthly rate are shared by SIP and EMI. For example, 10 years at 12%
        // gives 120 months at 0.01 per month.
        double amount = in[0], months = in[2] * 12, monthlyRate = in[1] / 12 / 100;
        double growth = Math.pow(1 + monthlyRate, months);
        double[] out;
        if (type == 0) {
            // an instalment at the start of each month, compounded monthly
            double invested = amount * months;
            // This is the future value of payments made at the start of each month. For example,
            // 1000 for 1 month at 0.01 gives 1000 * 0.01 / 0.01 * 1.01 = 1010. A zero rate falls
            // back to the sum paid in, because the formula would divide by zero.
            double total = monthlyRate == 0 ? invested : amount * (growth - 1) / monthlyRate * (1 + monthlyRate);
            out = new double[]{invested, total - invested, total};
        } else if (type == 1) {
            // Lumpsum compounds yearly, not monthly. For example, 10000 at 10% for 2 years gives
            // 10000 * 1.21 = 12100, so the returns are 2100.
            double total = amount * Math.pow(1 + in[1] / 100, in[2]);
            out = new double[]{amount, total - amount, total};
        } else {
            // This is the reducing-balance instalment. With a zero rate the loan is split evenly,
            // so 120000 over 1 year gives 10000 a month. The formula would divide by zero in that
            // case.
            double emi = monthlyRate == 0 ? amount / months : amount * monthlyRate * growth / (growth - 1);
            out = new double[]{emi, emi * months - amount, emi * months};
        }
        for (int i = 0; i < 3; i++) {
            results[i].setText("₹" + Utility.currencyFormat(out[i]));
        }
        findViewById(R.id.llResult).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
