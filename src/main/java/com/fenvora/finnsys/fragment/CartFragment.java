/*
 * Lists the cart lines of one transaction type, lets the user tick lines, and then deletes the
 * ticked lines on the server or passes them on to SelectInvestorActivity. The whole cart arrives
 * as a JSON array through newInstance or reloadFragment. setLines filters it to this tab's type
 * and clears the selection. show refreshes the adapter and switches between the empty-cart text
 * and the Proceed button. The selection is kept as line ids, not positions, so it survives
 * rebinding. A successful delete restarts CartActivity on the same tab so every tab is rebuilt
 * from the server's cart.
 */
package com.fenvora.finnsys.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CartActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.listener.OnCartFragmentReloadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * One tab of the cart: the lines of one sub_txn_type (N lumpsum, S SIP, R sell, W switch). The
 * ticked lines are deleted from the cart, or go on together to the choice of transaction account.
 */
public class CartFragment extends Fragment implements OnCartFragmentReloadListener {

    /**
     * Type code of this tab. setLines drops every line whose sub_txn_type differs.
     */
    private String subTxnType;
    /**
     * The filtered lines in server order; the adapter reads this list directly, so every change
     * must be followed by show() to notify it.
     */
    private final List<JSONObject> lines = new ArrayList<>();
    /**
     * Ids of ticked lines. LinkedHashSet ignores a second tick of the same id and keeps tick order
     * for the "del" parameter.
     */
    private final Set<String> selectedIds = new LinkedHashSet<>();
    private View root;

    /**
     * The cart travels as a JSON string in the arguments, so the fragment can rebuild its lines in
     * onCreate after being recreated.
     */
    public static CartFragment newInstance(String subTxnType, JSONArray results) {
        CartFragment fragment = new CartFragment();
        Bundle args = new Bundle();
        args.putString("subTxnType", subTxnType);
        args.putString("results", results.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before setLines, whose filter compares against it.
        subTxnType = getArguments().getString("subTxnType");
        try {
            setLines(new JSONArray(getArguments().getString("results")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_cart, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.rvCart);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new CartAdapter());
        root.findViewById(R.id.btnProceed).setOnClickListener(v -> proceed());
        // onCreate has already loaded the lines before the view existed, so the first show happens
        // here.
        show();
        return root;
    }

    @Override
    public void reloadFragment(JSONArray results) {
        // May run before the view exists; show then does nothing, and onCreateView shows the new
        // lines later.
        setLines(results);
        show();
    }

    private void setLines(JSONArray results) {
        lines.clear();
        // The selection is cleared with every new cart, so no id from the previous cart stays
        // ticked.
        selectedIds.clear();
        for (int i = 0; i < results.length(); i++) {
            JSONObject line = results.optJSONObject(i);
            // optString gives "" for a missing key, so a line without sub_txn_type never matches
            // any tab.
            if (line != null && subTxnType.equals(line.optString("sub_txn_type"))) {
                lines.add(line);
            }
        }
    }

    private void show() {
        // root is null until onCreateView, so calls made before that only update the data.
        if (root != null) {
            ((RecyclerView) root.findViewById(R.id.rvCart)).getAdapter().notifyDataSetChanged();
            root.findViewById(R.id.tvEmptyCart).setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.btnProceed).setVisibility(lines.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private JSONArray selectedLines() {
        JSONArray selected = new JSONArray();
        for (JSONObject line : lines) {
            if (selectedIds.contains(line.optString("id"))) {
                selected.put(line);
            }
        }
        return selected;
    }

    private void proceed() {
        if (selectedIds.isEmpty()) {
            Toast.makeText(getActivity(), "Please select at least one scheme", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(getActivity(), SelectInvestorActivity.class);
        // The ticked lines are passed whole as a JSON string together with the tab's type, so the
        // next screen needs no second cart request.
        intent.putExtra("selectedProducts", selectedLines().toString());
        intent.putExtra("subTxnType", subTxnType);
        startActivity(intent);
    }

    public void deleteSelectedItems() {
        if (selectedIds.isEmpty()) {
            Toast.makeText(getActivity(), "Please select the schemes to delete", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // log and pwd are added only when the session holds them; the rest identify the service,
        // investor and lines.
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username")) {
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        params.put("svc", URLConstants.DELETE_CART);
        params.put("invid", Utility.getCurrentInvestorId(getActivity()));
        // Ids joined in tick order, e.g. ticking 12 then 7 sends "12,7".
        params.put("del", TextUtils.join(",", selectedIds));

        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // The reply can arrive after the fragment is detached; getActivity() is then null
                // and nothing more can be shown.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject res = new JSONObject(response.body());
                    // Only code 1 counts as success. A missing code makes getInt throw, which ends
                    // in the catch below.
                    if (res.getInt("code") != 1) {
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), res.optString("message"));
                        return;
                    }
                    Toast.makeText(getActivity(), res.optString("message"), Toast.LENGTH_SHORT).show();
                    // The cart opens again on this tab, so every tab and its count come from the
                    // server's cart as it now is.
                    Intent intent = new Intent(getActivity(), CartActivity.class);
                    // The current page of cart_pager is remembered so the restarted CartActivity
                    // opens on this same tab.
                    intent.putExtra("selectedTab", ((ViewPager) getActivity().findViewById(R.id.cart_pager)).getCurrentItem());
                    // finish() comes first so the old cart is not left under the new one; the
                    // fragment is still attached, so startActivity still works.
                    getActivity().finish();
                    startActivity(intent);
                } catch (JSONException e) {
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), getString(R.string.error_generic_with_error_code) + e.getMessage());
                }
            }

            @Override
            public void onResponseError() {
                Utility.dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }
        }));
    }

    /**
     * Turns a sip_freq code into a label; any other code, an empty one included, shows as
     * "Monthly".
     */
    private static String frequencyName(String code) {
        switch (code) {
            case "WD":
                return "Weekly";
            case "Q":
                return "Quarterly";
            case "H":
                return "Half-yearly";
            case "Y":
                return "Yearly";
            default:
                return "Monthly";
        }
    }

    private class CartAdapter extends RecyclerView.Adapter<CartAdapter.LineHolder> {

        class LineHolder extends RecyclerView.ViewHolder {
            final CheckBox select;
            final TextView schemeName, amount, details;

            LineHolder(View view) {
                super(view);
                select = view.findViewById(R.id.cbSelect);
                schemeName = view.findViewById(R.id.tvSchemeName);
                amount = view.findViewById(R.id.tvAmount);
                details = view.findViewById(R.id.tvDetails);
            }
        }

        @NonNull
        @Override
        public LineHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LineHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart, parent, false));
        }

        /**
         * The amount text is chosen in order: all_units "Y" (any case) gives "All Units", an empty
         * txn_amount gives the unit count, otherwise a rupee figure.
         */
        @Override
        public void onBindViewHolder(@NonNull LineHolder holder, int position) {
            JSONObject line = lines.get(position);
            String id = line.optString("id");
            holder.schemeName.setText(line.optString("prod_name"));
            if ("Y".equalsIgnoreCase(line.optString("all_units"))) {
                holder.amount.setText("All Units");
            } else if (TextUtils.isEmpty(line.optString("txn_amount"))) {
                holder.amount.setText(line.optString("txn_units") + " Units");
            } else {
                holder.amount.setText("Rs " + Utility.currencyFormat(line.optDouble("txn_amount")));
            }
            // An empty folio means the purchase opens a new folio.
            String folio = line.optString("folio");
            String details = TextUtils.isEmpty(folio) ? "New Folio" : "Folio - " + folio;
            // SIP lines add frequency, start and end; the fixed far-off end date in the code is
            // shown as "until cancelled" instead. Switch lines add the target scheme.
            if ("S".equals(subTxnType)) {
                details += "\n" + frequencyName(line.optString("sip_freq")) + " SIP from " + line.optString("sip_st_date")
                        + ("31-Dec-2099".equalsIgnoreCase(line.optString("sip_en_date")) ? " until cancelled" : " to " + line.optString("sip_en_date"));
            } else if ("W".equals(subTxnType)) {
                details += "\nSwitch to " + line.optString("tgt_prod_name");
            }
            holder.details.setText(details);
            // A recycled holder still carries the previous line's listener. Without this,
            // setChecked would tick or untick that other line's id.
            holder.select.setOnCheckedChangeListener(null);
            holder.select.setChecked(selectedIds.contains(id));
            // The lambda captures this line's id, so toggling changes only its own entry in
            // selectedIds.
            holder.select.setOnCheckedChangeListener((button, checked) -> {
                if (checked) {
                    selectedIds.add(id);
                } else {
                    selectedIds.remove(id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }
    }
}
