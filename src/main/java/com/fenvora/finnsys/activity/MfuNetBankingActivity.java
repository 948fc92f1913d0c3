/*
 * Lists the bank accounts passed in the Intent as "bankList" and starts a net-banking purchase
 * with the account the user taps. It builds on AbstractMfuPurchaseActivity: the purchase total,
 * prepareCommonRequest and mfuPurchase come from that superclass. This class adds the payment mode
 * and the tapped bank's details to the request. The screen closes at once when the list is missing
 * or empty.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.BankBean;
import com.fenvora.finnsys.model.mfu.MfuPurchaseTransactionDto;

import java.util.List;

public class MfuNetBankingActivity extends AbstractMfuPurchaseActivity {

    private TextView tvGroupHeadName,tvGroupHeadEmail,tvAdvisor;
    private RecyclerView rvBank;
    /**
     * Filled once in displayBankList and read by the adapter. The adapter is attached only when
     * this list is non-null and non-empty.
     */
    private List<BankBean> mFUBankList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either layout is used with the same view ids below, so both must provide
        // tvGroupHeadName, tvGroupHeadEmail, tvAdvisor and rvBank.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_mfu_net_banking);
        else
            setContentView(R.layout.custom_activity_net_banking);

        getSupportActionBar().setTitle("Select Bank");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        tvGroupHeadName = findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor=findViewById(R.id.tvAdvisor) ;
        rvBank = findViewById(R.id.rvBank);
        Utility.setHeader(MfuNetBankingActivity.this, tvGroupHeadName, tvGroupHeadEmail,tvAdvisor);
        // setup() runs before the list is shown, so anything it prepares is ready before a row can
        // be tapped.
        setup();
        displayBankList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void displayBankList() {
        // The extra is cast unchecked. Anything other than a list of BankBean would only fail
        // later, when the adapter reads an element.
        mFUBankList = (List<BankBean>) getIntent().getSerializableExtra("bankList");

        if (null != mFUBankList && mFUBankList.size() > 0) {
            rvBank.setLayoutManager(new LinearLayoutManager(this));
            rvBank.setAdapter(new BankListAdapter());
        } else {
            // With no accounts there is nothing to pay from, so the user is told and the screen
            // closes.
            Toast.makeText(this, "You do not have any supported bank associated with your account.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Starts from the superclass's common request and adds the payment mode from the Intent plus
     * this account's bank id, type, MICR, IFSC and account number.
     */
    private MfuPurchaseTransactionDto prepareMfuPurchaseRequest(BankBean mfuBankDto) {
        MfuPurchaseTransactionDto mfuPurchaseTransactionDto = prepareCommonRequest();

        mfuPurchaseTransactionDto.setPaymentMode(getIntent().getStringExtra("paymentMode"));
        mfuPurchaseTransactionDto.setPaymentBankId(mfuBankDto.getBankId());
        mfuPurchaseTransactionDto.setPaymentBankAccountType(mfuBankDto.getBankAccountType());
        mfuPurchaseTransactionDto.setPaymentBankMicrNo(mfuBankDto.getBankMicr());
        mfuPurchaseTransactionDto.setPaymentBankIfscCode(mfuBankDto.getBankIfsc());
        mfuPurchaseTransactionDto.setPaymentBankAccountNo(mfuBankDto.getBankAccountNo());

        return mfuPurchaseTransactionDto;
    }

    private class BankListAdapter extends RecyclerView.Adapter<BankListAdapter.BankViewHolder> {

        @Override
        public BankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bank_for_net_banking, parent, false);
            return new BankViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BankViewHolder holder, int position) {
            // Each row captures its own BankBean, so a tap always pays from the account shown in
            // that row.
            final BankBean mfuBankDto = mFUBankList.get(position);
            holder.tvBank.setText(mfuBankDto.getBankName());
            holder.tvIFSC.setText(mfuBankDto.getBankIfsc());
            holder.tvBankAccount.setText(String.format("%s %s", mfuBankDto.getBankAccountType(), mfuBankDto.getBankAccountNo()));
            // total is not declared in this class and comes from the superclass, so every row
            // shows the same purchase amount.
            holder.tvAmount.setText(String.format("Rs %s", Utility.currencyFormat(total)));
            holder.rlPayNow.setOnClickListener(v -> {
                mfuPurchase(prepareMfuPurchaseRequest(mfuBankDto));
            });
        }

        @Override
        public int getItemCount() {
            return mFUBankList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so RecyclerView never
            // recycles one row's view for another position.
            return position;
        }

        private class BankViewHolder extends RecyclerView.ViewHolder {

            private TextView tvBank, tvIFSC, tvBankAccount, tvAmount;
            private RelativeLayout rlPayNow;

            public BankViewHolder(View itemView) {
                super(itemView);
                tvBank = itemView.findViewById(R.id.tvBank);
                tvIFSC = itemView.findViewById(R.id.tvIFSC);
                tvBankAccount = itemView.findViewById(R.id.tvBankAccount);
                tvAmount = itemView.findViewById(R.id.tvAmount);
                rlPayNow = itemView.findViewById(R.id.rlPayNow);
            }
        }
    }
}
