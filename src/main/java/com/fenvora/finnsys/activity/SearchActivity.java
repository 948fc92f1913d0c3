/*
 * Lets the user pick search filters (asset type, optional fund sub category, product type and AMC)
 * and then opens SearchResultsActivity with the chosen IDs as extras. getMasters combines three
 * RestClient.getMasters calls with zip, parses and filters the replies into the JSONArray fields
 * on an IO thread, and then calls setupDropDown on the main thread. setupDropDown wires the
 * dropdown clicks and applies any prefill from the launching intent. Each selection dialog writes
 * its choice into a selected* field, and the proceed click handler reads those fields, with -1 or
 * null meaning nothing chosen. In NFO mode the AMC, sub category and product type dropdowns are
 * hidden, and only the asset type is forwarded.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.fragment.ListDialogFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

  private ImageView imgAMC, imgAsset, imgFund, imgProduct;
  /**
   * These stay null until the zip function gets a zero code from all three masters.
   * currentSubAssetTypeArray holds only the subset shown in the latest sub category dialog, so
   * that dialog's indices point into it rather than into subAssetTypeArray.
   */
  private JSONArray amcArray, assetTypeArray, subAssetTypeArray, currentSubAssetTypeArray;
  /**
   * -1 means not chosen. The proceed handler adds an extra only for values that are not -1, so any
   * of these can be left out of the results intent.
   */
  private int selectedAssetId = -1, selectedSubAssetTypeId = -1, selectedAmcId = -1;
  private String selectedProductType;
  /**
   * Set in onCreate from the invest_in_nfo extra. When true, the proceed handler no longer
   * requires an AMC.
   */
  private boolean isInvestingInNFO = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both layouts must contain every id looked up in this class, because the findViewById results
    // are used without null checks.
    if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
      setContentView(R.layout.activity_search);
    } else {
      setContentView(R.layout.custom_activity_search);
    }

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    setTitle("Find Scheme");

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

    imgAMC = findViewById(R.id.imgAMC);
    imgAsset = findViewById(R.id.imgAsset);
    imgFund = findViewById(R.id.imgFund);
    imgProduct = findViewById(R.id.imgProduct);

    findViewById(R.id.rlProceed)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // In NFO mode the search needs only the flag and the asset type when one is
                // chosen. For example, asset 3 gives the extras invest_in_nfo=true and
                // assetTypeId=3.
                if (isInvestingInNFO) {
                  Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
                  intent.putExtra("invest_in_nfo", true);
                  if(selectedAssetId != -1) {
                    intent.putExtra("assetTypeId", selectedAssetId);
                  }
                  startActivity(intent);
                } else {
                  // Outside NFO mode an AMC is mandatory and the other filters are optional. For
                  // example, AMC 12 with nothing else picked sends only amcId=12.
                  if (selectedAmcId == -1) {
                    Toast.makeText(
                        SearchActivity.this,
                        "Please select an AMC/ Fund House",
                        Toast.LENGTH_SHORT)
                        .show();
                  } else {
                    Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
                    intent.putExtra("amcId", selectedAmcId);
                    if(selectedAssetId != -1)
                      intent.putExtra("assetTypeId", selectedAssetId);
                    if(selectedSubAssetTypeId != -1)
                      intent.putExtra("subAssetId", selectedSubAssetTypeId);
                    if(selectedProductType != null)
                      intent.putExtra("productType", selectedProductType);
                    startActivity(intent);
                  }
                }
              }
            });

    // This runs before getMasters, so the hidden dropdowns never appear. Their listeners are still
    // attached later in setupDropDown.
    if (getIntent() != null && getIntent().hasExtra("invest_in_nfo") &&
        getIntent().getBooleanExtra("invest_in_nfo", false)) {
      findViewById(R.id.amc_dropdown).setVisibility(View.GONE);
      findViewById(R.id.fund_sub_category_dropdown).setVisibility(View.GONE);
      findViewById(R.id.product_type_dropdown).setVisibility(View.GONE);
      isInvestingInNFO = true;
    }

    // The page container and proceed button are made visible only in setupDropDown, after the
    // masters load successfully.
    getMasters();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Handles the toolbar up arrow set above by acting like the back button.
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void getMasters() {
    // When offline, only a toast is shown. setupDropDown is never reached, so no dropdown
    // listeners are attached.
    if (NetworkUtil.isConnectedToInternet(this)) {
      List<Observable<String>> apis = new ArrayList<>();
      // zip hands the results to the function in this list order. So objects[0] is parsed as the
      // AMC master, objects[1] as asset types and objects[2] as sub asset types.
      apis.add(RestClient.getMasters(1));
      apis.add(RestClient.getMasters(2));
      apis.add(RestClient.getMasters(3));

      // zip waits for one emission from each source before calling the function. The function
      // writes the fields on the IO thread, and the consumer reads them on the main thread after
      // observeOn.
      Observable.zip(
          apis,
          new Function<Object[], Object>() {
            @Override
            public Object apply(Object[] objects) throws Exception {
              JSONObject amcMasterResponse = new JSONObject((String) objects[0]);
              JSONObject assetTypeMasterResponse = new JSONObject((String) objects[1]);
              JSONObject subAssetTypeMasterResponse = new JSONObject((String) objects[2]);
              // If any code is non-zero, the arrays stay null. The consumer treats that as a
              // failure and closes the screen.
              if (amcMasterResponse.getInt("code") == 0
                  && assetTypeMasterResponse.getInt("code") == 0
                  && subAssetTypeMasterResponse.getInt("code") == 0) {
                // Use a set for removing the 3 filters, we don't want to show: currency, others -
                // commodities and precious metal
                Set removeAssetTypeSet = new HashSet();
                removeAssetTypeSet.add("Currency");
                removeAssetTypeSet.add("Others - Commodities");
                removeAssetTypeSet.add("Precious Metal");
                // The asset list is rebuilt without the names in the set. The match uses exact,
                // case-sensitive string equality, so "currency" would not be removed.
                assetTypeArray = new JSONArray();
                for (int i = 0;
                    i < assetTypeMasterResponse.getJSONArray("result").length();
                    i++) {
                  JSONObject assetTypeMaster =
                      assetTypeMasterResponse.getJSONArray("result").getJSONObject(i);
                  if (!removeAssetTypeSet.contains(assetTypeMaster.getString("ASSET_TYPE_NAME"))) {
                    assetTypeArray.put(assetTypeMaster);
                  }
                }

                amcArray = new JSONArray();
                for (int i = 0;
                    i < amcMasterResponse.getJSONArray("result").length();
                    i++) {
                  JSONObject amcMaster =
                      amcMasterResponse.getJSONArray("result").getJSONObject(i);
                  // The AMC entry named "BSE / NSE" is dropped, matched without regard to case.
                  if (!"BSE / NSE".equalsIgnoreCase(amcMaster.getString("AMC_NAME"))) {
                    amcArray.put(amcMaster);
                  }
                }

                // The sub asset list is kept whole. Filtering by the chosen asset happens each
                // time its dialog opens.
                subAssetTypeArray = subAssetTypeMasterResponse.getJSONArray("result");
              }
              // The returned object carries no data; the parsed results reach the consumer only
              // through the fields.
              return new Object();
            }
          })
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              new Consumer<Object>() {
                @Override
                public void accept(Object object) throws Exception {
                  // Any null array here means at least one master reply had a non-zero code.
                  if (amcArray != null && assetTypeArray != null && subAssetTypeArray != null) {
                    setupDropDown();
                  } else {
                    Toast.makeText(
                            SearchActivity.this,
                            getString(R.string.generic_error),
                            Toast.LENGTH_LONG)
                        .show();
                    finish();
                  }
                }
              },
              error -> {
                // A failed master call, or a reply that does not parse
                Toast.makeText(SearchActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG)
                    .show();
                // This also closes the screen, so a failed load never leaves a half-built page.
                finish();
              });

    } else {
      Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT)
          .show();
    }
  }

  private void setupDropDown() {
    // Listeners are attached only after the masters load, so every dialog reads non-null arrays.
    findViewById(R.id.asset_dropdown).setOnClickListener(view -> showAssetSelectionDialog());

    findViewById(R.id.fund_sub_category_dropdown)
            .setOnClickListener(view -> {
              // The sub category list is filtered by selectedAssetId, so it cannot be built while
              // that value is still -1.
              if(selectedAssetId != -1) {
                showSubAssetCategorySelectionDialog();
              } else {
                Toast.makeText(SearchActivity.this, "Please select an Asset Type.", Toast.LENGTH_LONG).show();
              }
            });

    findViewById(R.id.product_type_dropdown)
            .setOnClickListener(view -> showProductTypeSelectionDialog());

    findViewById(R.id.amc_dropdown)
            .setOnClickListener(view -> showAmcSelectionDialog());

    // Prefill runs before the page is shown, so the locked fields are already filled when it
    // appears.
    prefillIfNeeded();

    findViewById(R.id.page_container).setVisibility(View.VISIBLE);
    findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
    findViewById(R.id.progress_bar).setVisibility(View.GONE);
  }

  private void prefillIfNeeded() {
    // The ID is matched only against the filtered asset list, so an ID for a removed type such as
    // Currency selects nothing. On a match, the asset dropdown and its caret are hidden, which
    // locks the choice.
    if (getIntent().hasExtra("assetId")) {
      int assetId = getIntent().getIntExtra("assetId", 0);
      try {
        for (int i = 0; i < assetTypeArray.length(); i++) {
          if (assetId == assetTypeArray.getJSONObject(i).getInt("ASSET_TYPE_ID")) {
            selectedAssetId = assetId;
            ((TextView) findViewById(R.id.asset)).setText(assetTypeArray.getJSONObject(i).getString("ASSET_TYPE_NAME"));
            findViewById(R.id.asset_dropdown).setVisibility(View.GONE);
            findViewById(R.id.asset_caret).setVisibility(View.GONE);
            break;
          }
        }

        // The sub category extra is read only when an assetId extra is present. It is matched
        // against the full sub asset list, without checking that it belongs to the prefilled
        // asset.
        if(getIntent().hasExtra("subCategoryId")) {
          int subAssetId = getIntent().getIntExtra("subCategoryId", 0);
          for (int i = 0; i < subAssetTypeArray.length(); i++) {
            if (subAssetId == subAssetTypeArray.getJSONObject(i).getInt("SUB_ASSET_ID")) {
              selectedSubAssetTypeId = subAssetId;
              ((TextView) findViewById(R.id.fund_sub_category)).setText(subAssetTypeArray.getJSONObject(i).getString("SUB_ASSET_NAME"));
              findViewById(R.id.fund_sub_category_dropdown).setVisibility(View.GONE);
              findViewById(R.id.fund_sub_category_caret).setVisibility(View.GONE);
              break;
            }
          }
        }
      } catch (JSONException e) {
        // A JSON error stops the rest of the prefill and is only logged. Any selections already
        // made are kept.
        e.printStackTrace();
      }
    }
  }

  private void showAssetSelectionDialog() {
    // Items are added in assetTypeArray order, so the dialog's selectedIndex is used directly as
    // an index into that array.
    ArrayList<String> listItems = new ArrayList<>();

    for (int i = 0; i < assetTypeArray.length(); i++) {
      try {
        listItems.add(assetTypeArray.getJSONObject(i).getString("ASSET_TYPE_NAME"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    ListDialogFragment dialogFragment =
        ListDialogFragment.newInstance(
            "Asset Classification", "Please select Asset Classification", listItems);
    dialogFragment.setListDialogListener(
        new ListDialogFragment.ListDialogListener() {
          @Override
          public void onItemSelected(int selectedIndex) {
            try {
              // Picking the same asset again changes nothing. A different asset clears the sub
              // category, because sub categories belong to one asset. For example, switching from
              // asset 2 to 5 resets selectedSubAssetTypeId to -1 and restores the hint.
              if (selectedAssetId != assetTypeArray.getJSONObject(selectedIndex)
                  .getInt("ASSET_TYPE_ID")) {
                selectedAssetId = assetTypeArray.getJSONObject(selectedIndex).getInt("ASSET_TYPE_ID");
                ((TextView) findViewById(R.id.asset))
                    .setText(assetTypeArray.getJSONObject(selectedIndex).getString("ASSET_TYPE_NAME"));
                selectedSubAssetTypeId = -1;
                ((TextView) findViewById(R.id.fund_sub_category)).setText("");
                ((TextView) findViewById(R.id.fund_sub_category)).setHint("Select Fund Sub Category (Optional)");
                ((GradientDrawable) imgAsset.getBackground()).setStroke(2, ContextCompat.getColor(SearchActivity.this, R.color.color_23BC26));
                findViewById(R.id.imgTickAsset).setVisibility(View.VISIBLE);
                findViewById(R.id.imgTickFund).setVisibility(View.GONE);
                ((GradientDrawable) imgFund.getBackground()).setStroke(2, ContextCompat.getColor(SearchActivity.this, R.color.color_999));
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });

    // All four dialogs use the same "ListDialog" tag.
    dialogFragment.show(getFragmentManager(), "ListDialog");
  }

  private void showSubAssetCategorySelectionDialog() {
    // Rebuilt on each open, and filled in step with listItems so that index i refers to the same
    // entry in both. Only entries of the selected asset are kept, and "Stocks / Shares" is always
    // left out.
    currentSubAssetTypeArray = new JSONArray();
    ArrayList<String> listItems = new ArrayList<>();
    for (int i = 0; i < subAssetTypeArray.length(); i++) {
      try {
        JSONObject subAssetCurrent = subAssetTypeArray.getJSONObject(i);
        if(subAssetCurrent.getInt("ASSET_TYPE_ID") == selectedAssetId &&
                !"Stocks / Shares".equalsIgnoreCase(subAssetCurrent.getString("SUB_ASSET_NAME"))) {
          listItems.add(subAssetCurrent.getString("SUB_ASSET_NAME"));
          currentSubAssetTypeArray.put(subAssetTypeArray.get(i));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    ListDialogFragment dialogFragment =
            ListDialogFragment.newInstance(
                    "Fund Sub Category", "Please select Fund Sub Category", listItems);
    dialogFragment.setListDialogListener(
            new ListDialogFragment.ListDialogListener() {
              @Override
              public void onItemSelected(int selectedIndex) {
                try {
                  // The index is taken from the filtered currentSubAssetTypeArray. The full array
                  // would give the wrong entry.
                  selectedSubAssetTypeId = currentSubAssetTypeArray.getJSONObject(selectedIndex)
                          .getInt("SUB_ASSET_ID");
                  ((TextView) findViewById(R.id.fund_sub_category))
                          .setText(currentSubAssetTypeArray.getJSONObject(selectedIndex).getString("SUB_ASSET_NAME"));
                  ((GradientDrawable) imgFund.getBackground()).setStroke(2, ContextCompat.getColor(SearchActivity.this, R.color.color_23BC26));
                  findViewById(R.id.imgTickFund).setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            });

    dialogFragment.show(getFragmentManager(), "ListDialog");
  }

  private void showProductTypeSelectionDialog() {
    final ArrayList<String> listItems = new ArrayList<>();
    listItems.add("Growth");
    listItems.add("Dividend");

    ListDialogFragment dialogFragment =
            ListDialogFragment.newInstance(
                    "Product Type", "Please select Product Type", listItems);
    dialogFragment.setListDialogListener(
            new ListDialogFragment.ListDialogListener() {
              @Override
              public void onItemSelected(int selectedIndex) {
                // The list has exactly two entries: index 0 (Growth) becomes "G", and any other
                // index (Dividend) becomes "D". This code, not the label, is what gets sent as
                // productType.
                if(selectedIndex == 0) {
                  selectedProductType = "G";
                } else {
                  selectedProductType = "D";
                }
                ((TextView) findViewById(R.id.product_type)).setText(listItems.get(selectedIndex));
                ((GradientDrawable) imgProduct.getBackground()).setStroke(2, ContextCompat.getColor(SearchActivity.this, R.color.color_23BC26));
                findViewById(R.id.imgTickProduct).setVisibility(View.VISIBLE);
              }
            });

    dialogFragment.show(getFragmentManager(), "ListDialog");
  }

  private void showAmcSelectionDialog() {
    ArrayList<String> listItems = new ArrayList<>();

    // The names are listed in amcArray order, so the selected index maps straight back to an
    // AMC_ID.
    for (int i = 0; i < amcArray.length(); i++) {
      try {
        listItems.add(amcArray.getJSONObject(i).getString("AMC_NAME"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    ListDialogFragment dialogFragment =
            ListDialogFragment.newInstance(
                    "AMC/Fund House", "Please select AMC/Fund House", listItems);
    dialogFragment.setListDialogListener(
            new ListDialogFragment.ListDialogListener() {
              @Override
              public void onItemSelected(int selectedIndex) {
                try {
                  ((GradientDrawable) imgAMC.getBackground()).setStroke(2, ContextCompat.getColor(SearchActivity.this, R.color.color_23BC26));
                  findViewById(R.id.imgTickAMC).setVisibility(View.VISIBLE);
                  // The AMC can be chosen any number of times, and the last pick replaces
                  // selectedAmcId. The proceed button outside NFO mode depends on this value.
                  selectedAmcId = amcArray.getJSONObject(selectedIndex).getInt("AMC_ID");
                  ((TextView) findViewById(R.id.amc)).setText(amcArray.getJSONObject(selectedIndex).getString("AMC_NAME"));
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            });

    dialogFragment.show(getFragmentManager(), "ListDialog");
  }

}
