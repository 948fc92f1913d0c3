/*
 * Parses both posts from JSON text in the intent extras and shows the current post as a full card.
 * The other posts follow as tappable cards. Tapping one rebuilds the whole list in place around
 * it. allArticles is parsed once in onCreate and reused on every rebuild. JSON that cannot be
 * parsed closes the screen.
 */
package com.fenvora.finnsys.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.AppConstants;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One post of the Learn tab whole (current_article), and the other posts of its list (all_articles,
 * when given) to read next.
 */
public class ArticleDetailsActivity extends AppCompatActivity {

    /**
     * Both tables are indexed by post_type_id minus one, so they must keep the same length and
     * order.
     */
    private static final String[] POST_TYPES = {"Article", "News", "Tips", "Announcement"};
    private static final String[] POST_COLORS = {"#6895F7", "#E16E38", "#9E7E59", "#9859A2"};

    private JSONArray allArticles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_details);
        setTitle("Learn");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            String all = getIntent().getStringExtra(AppConstants.IntentParams.ALL_ARTICLES);
            // A missing list becomes empty, so only the current post is shown.
            allArticles = new JSONArray(all == null ? "[]" : all);
            showArticle(new JSONObject(getIntent().getStringExtra(AppConstants.IntentParams.CURRENT_ARTICLE)));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }

    private void showArticle(JSONObject article) throws JSONException {
        LinearLayout llArticles = findViewById(R.id.llArticles);
        // The list is cleared first because taps also call this method, and each call rebuilds the
        // list around the chosen post.
        llArticles.removeAllViews();
        View current = addPost(llArticles, article);
        ((TextView) current.findViewById(R.id.tvDescription)).setText(article.optString("desc"));
        current.findViewById(R.id.tvAction).setVisibility(View.GONE);
        if (!TextUtils.isEmpty(article.optString("thumbnail"))) {
            Picasso.with(this).load(article.optString("thumbnail")).into((ImageView) current.findViewById(R.id.imgNews));
        }
        for (int i = 0; i < allArticles.length(); i++) {
            final JSONObject other = allArticles.getJSONObject(i);
            // Posts are matched by title, so the current post and any other post with the same
            // title are left out of the list.
            if (other.optString("title").equals(article.optString("title"))) {
                continue;
            }
            // A child count of 1 means only the current card is present. The heading is therefore
            // added once, before the first other post, and never when no other post remains.
            if (llArticles.getChildCount() == 1) {
                TextView tvMore = new TextView(this);
                tvMore.setText("More to read");
                tvMore.setPadding(0, 24, 0, 0);
                llArticles.addView(tvMore);
            }
            addPost(llArticles, other).setOnClickListener(v -> {
                try {
                    showArticle(other);
                    // The view scrolls to the top because the newly chosen post is now the first
                    // card.
                    findViewById(R.id.svArticle).scrollTo(0, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /** A post's card (item_article) with its type badge and title. */
    private View addPost(LinearLayout parent, JSONObject post) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_article, parent, false);
        // Types outside 1 to 4, including the default 0, keep the layout's own badge text and
        // colour.
        int type = post.optInt("post_type_id", 0);
        TextView tvPostType = view.findViewById(R.id.tvPostType);
        if (type >= 1 && type <= 4) {
            tvPostType.setText(POST_TYPES[type - 1]);
            ((GradientDrawable) tvPostType.getBackground().mutate()).setColor(Color.parseColor(POST_COLORS[type - 1]));
        }
        ((TextView) view.findViewById(R.id.tvTitle)).setText(post.optString("title"));
        parent.addView(view);
        return view;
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
