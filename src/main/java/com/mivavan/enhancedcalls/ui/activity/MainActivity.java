/*
 * Builds the four-tab pager only for a registered user; otherwise it waits for RegisterActivity's
 * result and either builds the tabs or closes. Once the tabs exist, it starts a call log observer
 * that stamps the last enhanced call and then runs a callback that a tab may set. It also loads
 * the contact list and broadcasts when that finishes, starts MyService, and opens the product tour
 * on a first run. Fragments reach the call log and the shared suggestion list through its public
 * getters and setters.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.model.CallLogItem;
import com.mivavan.enhancedcalls.model.SuggestionCallInfo;
import com.mivavan.enhancedcalls.service.MyService;
import com.mivavan.enhancedcalls.utils.ContactUtils;
import com.mivavan.enhancedcalls.utils.TaskCallBack;
import com.mivavan.enhancescalls.observer.CallObserver;
import com.mivavan.util.LocaleUtil;
import com.mirivex.R;

import java.util.List;

/**
 * The launcher. A user who has not registered is sent to RegisterActivity first; a registered
 * one gets the four tabs: dial pad, call log, contacts and enhanced call.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The code onActivityResult matches to recognise the registration result.
     */
    private static final int REQUEST_REGISTER = 1;
    private static final int[] TAB_TITLES = {R.string.tab_dial, R.string.tab_calllog,
            R.string.tab_contact, R.string.tab_enhanced_call};

    private List<SuggestionCallInfo> mOrginalSuggestionList;
    private Runnable mUpdateCallLogCallback;
    private CallObserver mCallObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before any layout is inflated so the tabs use the chosen language.
        LocaleUtil.setLocale(this);
        if (Config.isRegistered(this)) {
            initTabs();
        } else {
            startActivityForResult(new Intent(this, RegisterActivity.class).putExtra(
                    RegisterActivity.EXTRA_FROM_ACTIVITY, RegisterActivity.FROM_MAIN_ACITIVTY),
                    REQUEST_REGISTER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGISTER) {
            // A successful registration marks a first run, so initTabs opens the product tour.
            // Cancelling closes the app.
            if (resultCode == RESULT_OK) {
                Config.setIsFirstRun(this, true);
                initTabs();
            } else {
                finish();
            }
        }
    }

    private void initTabs() {
        setContentView(R.layout.activity_main);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // With four tabs the limit is 3, so every tab stays alive once it has been created.
        pager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The order must match TAB_TITLES; any position past 2 gets RCDialFragment.
                return position == 0 ? new DialFragment() : position == 1 ? new CalllogFragment()
                        : position == 2 ? new ContactFragment() : new RCDialFragment();
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });

        // Exists only once the tabs are built, so onDestroy checks it for null.
        mCallObserver = new CallObserver(new Handler());
        mCallObserver.start(this, new Runnable() {
            @Override
            public void run() {
                MyService.stampLastestCall(MainActivity.this);
                // Null until a tab registers one; the stamp runs first, so a refreshed log already
                // carries the new date.
                if (mUpdateCallLogCallback != null) {
                    mUpdateCallLogCallback.run();
                }
            }
        });
        ContactUtils.initContactList(this, new TaskCallBack.SimplestTaskCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Tabs listening for this action learn that the contact list is ready.
                sendBroadcast(new Intent("action_init_contact_complete"));
            }
        });
        // Started without an action, so the service syncs contacts; the user is registered on this
        // path.
        MyService.startService(this);
        if (Config.getIsFirstRun(this)) {
            startActivity(new Intent(this, ProductTourActivity.class));
        }
    }

    /**
     * Reloads through ContactUtils on each call; nothing is cached here.
     */
    public List<CallLogItem> getCallLog() {
        return ContactUtils.loadAllCallLogs(this);
    }

    public void setUpdateCallLogCallback(Runnable callback) {
        mUpdateCallLogCallback = callback;
    }

    /**
     * Shared between tabs; null until one of them sets it.
     */
    public List<SuggestionCallInfo> getOrginalSuggestionList() {
        return mOrginalSuggestionList;
    }

    public void setOrginalSuggestionList(List<SuggestionCallInfo> list) {
        mOrginalSuggestionList = list;
    }

    @Override
    protected void onDestroy() {
        // Null when the user left registration without the tabs being built.
        if (mCallObserver != null) {
            mCallObserver.stop(this);
        }
        super.onDestroy();
    }
}
