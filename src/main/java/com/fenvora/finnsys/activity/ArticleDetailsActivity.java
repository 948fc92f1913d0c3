package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * One article of the Learn tab; written with the home tabs.
 */
public class ArticleDetailsActivity extends AppCompatActivity {
}
