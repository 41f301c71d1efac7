/*
 * Sets the app locale, inflates a single-container layout and places the product tour fragment in
 * it.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.mivavan.util.LocaleUtil;
import com.mirivex.R;

/**
 * Hosts the product tour, which finishes this activity from its start button.
 */
public class ProductTourActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtil.setLocale(this);
        setContentView(R.layout.fragment_wrapper);
        // The saved state is not checked, so after a recreation the restored fragment is replaced
        // by a new one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new ProductTourFragment()).commit();
    }
}
