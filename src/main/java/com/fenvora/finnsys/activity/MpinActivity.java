/*
 * Collects a four-digit login MPIN through four one-character boxes and either sets it up or
 * checks it against the value in the session. init gives each box a text watcher and a key
 * listener, so focus moves forward on input and back on deletion. It also picks create or entry
 * mode from whether login_mpin is already stored. onClick treats the proceed label as its state:
 * creating keeps the first entry in mpin, confirming saves it when both entries match, and SUBMIT
 * compares with the stored value. Every successful path goes home and finishes this screen.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.ArrayList;
import java.util.List;

public class MpinActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The four boxes in display order; the list index is the position both listeners use to find
     * neighbouring boxes.
     */
    private List<EditText> etMpinList;
    private RelativeLayout rlProceed;
    private TextView tvProceed;
    private TextView tvCreateMpin;
    private TextView tvHeader;
    /**
     * First entry kept between the create and confirm steps; it is compared but never saved
     * directly.
     */
    private String mpin;
    private TextView tvAdvisorName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpin);
        init();
    }

    private void init() {
        etMpinList = new ArrayList<>();
        etMpinList.add(findViewById(R.id.etMPIN1));
        etMpinList.add(findViewById(R.id.etMPIN2));
        etMpinList.add(findViewById(R.id.etMPIN3));
        etMpinList.add(findViewById(R.id.etMPIN4));
        etMpinList.get(0).requestFocus();

        // Each box gets its own listener instances bound to its index, so no state is shared
        // between boxes.
        for (int i = 0; i < etMpinList.size(); i++) {
            etMpinList.get(i).addTextChangedListener(new TextChangeListener(i, etMpinList.get(i)));
            etMpinList.get(i).setOnKeyListener(new KeyPressListener(i, etMpinList.get(i)));
        }

        rlProceed = findViewById(R.id.rlProceed);
        rlProceed.setOnClickListener(this);

        tvProceed = findViewById(R.id.tvProceed);
        tvCreateMpin = findViewById(R.id.tvCreateMpin);
        tvHeader = findViewById(R.id.tvHeader);
        tvAdvisorName = findViewById(R.id.tvAdvisorName);
        tvAdvisorName.setText(SessionUtil.getValueForKey(this, "advisor_name"));

        // A non-empty stored login_mpin selects entry mode and leaves the proceed label as the
        // layout sets it; otherwise the label CREATE MPIN starts the create-and-confirm sequence.
        if (getIntent() == null || !SessionUtil.getValueForKey(this, "login_mpin").isEmpty()) {
            tvCreateMpin.setText("Enter Login MPIN");
            tvHeader.setText("Please enter your 4 digit Login MPIN");
        } else {
            tvProceed.setText("CREATE MPIN");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Utility.dispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rlProceed) {
            // The switch matches the exact label text, so any label change must also be made in
            // the matching case value.
            switch (tvProceed.getText().toString()) {
                case "CREATE MPIN":
                    if (isValidMPIN()) {
                        tvProceed.setText("CONFIRM MPIN");
                        tvCreateMpin.setText("CONFIRM LOGIN MPIN");
                        // The first entry is captured before the boxes are cleared for the
                        // confirmation pass.
                        mpin = getMPIN();
                        for (EditText etMPIN : etMpinList) {
                            etMPIN.setText("");
                        }
                        etMpinList.get(0).requestFocus();
                    }
                    break;
                case "CONFIRM MPIN":
                    if (isValidMPIN()) {
                        if (getMPIN().equalsIgnoreCase(mpin)) {
                            // Only a matching second entry is saved, and the saved value puts
                            // later launches into entry mode.
                            SessionUtil.saveValueForKey(this, "login_mpin", getMPIN());
                            Utility.goToHome(this);
                            finish();
                        } else {
                            DialogUtil.showDialog(MpinActivity.this, "", "MPINs do not match.");
                        }
                    }
                    break;
                case "SUBMIT":
                    if (isValidMPIN()) {
                        if (getMPIN().equalsIgnoreCase(SessionUtil.getValueForKey(this, "login_mpin"))) {
                            SessionUtil.saveValueForKey(this, "login_mpin", getMPIN());
                            Utility.goToHome(this);
                            finish();
                        } else {
                            DialogUtil.showDialog(MpinActivity.this, "", "Incorrect MPIN.");
                        }
                    }
                    break;
            }
        }
    }

    private boolean isValidMPIN() {
        // Length must be exactly 4, so any empty box fails validation.
        if (TextUtils.isEmpty(getMPIN())) {
            DialogUtil.showDialog(MpinActivity.this, "", "MPIN is required.");
            return false;
        } else if (getMPIN().length() != 4) {
            DialogUtil.showDialog(MpinActivity.this, "", "Please enter a valid MPIN.");
            return false;
        }
        return true;
    }

    /**
     * Joins the non-empty boxes in order and drops gaps; for example, boxes 1, empty, 3, 4 give
     * 134, which then fails the length check.
     */
    private String getMPIN() {
        String mpin = "";
        for (EditText val : etMpinList) {
            if (!TextUtils.isEmpty(val.getText())) {
                mpin += val.getText();
            }
        }
        return mpin;
    }

    /**
     * Handles delete and back key presses for one box, moving focus toward the first box.
     */
    private class KeyPressListener implements View.OnKeyListener {
        private int position;
        private EditText editText;

        public KeyPressListener(int position, EditText editText) {
            this.position = position;
            this.editText = editText;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                    // On an already empty box the key only steps back; the first box has no box
                    // before it.
                    if (editText.getText().length() == 0 && position != 0) {
                        etMpinList.get(position - 1).requestFocus();
                        if (!TextUtils.isEmpty(etMpinList.get(position - 1).getText())) {
                            // The cursor goes after the single character so the next delete clears
                            // it.
                            etMpinList.get(position - 1).setSelection(1);
                        }
                    }
                    if (editText.getText().length() != 0) {
                        // Clearing the text also fires this box's text watcher, which moves focus
                        // back as well; both move focus to the same previous box.
                        etMpinList.get(position).setText("");
                        if (position != 0) {
                            etMpinList.get(position - 1).requestFocus();
                            if (!TextUtils.isEmpty(etMpinList.get(position - 1).getText())) {
                                etMpinList.get(position - 1).setSelection(1);
                            }
                        }
                    }
                    // Returning true consumes the key-down so the default delete or back handling
                    // does not also run; other keys pass through.
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }
    }

    private class TextChangeListener implements TextWatcher {
        private int position;
        private EditText editText;

        public TextChangeListener(int position, EditText editText) {
            this.position = position;
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // One character advances focus to the next box, except in the last box; an emptied box
            // steps back just as the delete key does.
            if (editText.getText().length() == 1) {
                if (position < etMpinList.size() - 1) {
                    etMpinList.get(position + 1).requestFocus();
                }
            } else if (editText.getText().length() == 0) {
                if (position != 0) {
                    etMpinList.get(position - 1).requestFocus();
                    if (!TextUtils.isEmpty(etMpinList.get(position - 1).getText())) {
                        etMpinList.get(position - 1).setSelection(1);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
