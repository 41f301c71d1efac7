/*
 * Tests MainActivity's start-up paths. A user who is not registered is sent to RegisterActivity,
 * and the activity finishes if that registration is cancelled. A registered user gets four tab
 * fragments and a running MyService. The first successful registration opens ProductTourActivity,
 * and the first-run flag stays set until the tour's start button is pressed. Registration state is
 * set directly through Config before the activity is built, and activity results are fed back with
 * receiveResult.
 */
package com.mivavan.enhancedcalls.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.mirivex.R;
import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.support.AppTestCase;
import com.mivavan.enhancedcalls.ui.activity.CalllogFragment;
import com.mivavan.enhancedcalls.ui.activity.ContactFragment;
import com.mivavan.enhancedcalls.ui.activity.DialFragment;
import com.mivavan.enhancedcalls.ui.activity.MainActivity;
import com.mivavan.enhancedcalls.ui.activity.ProductTourActivity;
import com.mivavan.enhancedcalls.ui.activity.RCDialFragment;
import com.mivavan.enhancedcalls.ui.activity.RegisterActivity;
import com.mivavan.enhancedcalls.service.MyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTestCase {

    @Test
    public void newUserIsSentToRegistration() {
        // setup() takes the activity through create, start and resume, so the start of
        // RegisterActivity is already queued when it returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent register = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(RegisterActivity.FROM_MAIN_ACITIVTY,
                register.getExtras().getInt(RegisterActivity.EXTRA_FROM_ACTIVITY));

        // A cancelled registration must close the main screen.
        shadowOf(main).receiveResult(register, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void registeredUserGetsTheFourTabs() {
        Config.toggleRegisteredState(app, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Delivers the services MainActivity started and runs queued main-looper work before the
        // tabs are inspected.
        settle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        List<Class<?>> tabs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Fragments are found by the tag FragmentPagerAdapter gives them: "android:switcher:",
            // then the pager id, then the position.
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            tabs.add(f.getClass());
            assertNotNull(f.getView());
        }
        assertEquals(Arrays.asList(DialFragment.class, CalllogFragment.class, ContactFragment.class,
                RCDialFragment.class), tabs);
        assertEquals("Call log", pager.getAdapter().getPageTitle(1));
        // MyService is present in services only because settle() delivered its start through
        // runStartedServices.
        assertNotNull(services.get(MyService.class));

        // Counts call-log observers before teardown; exactly one must be unregistered by pause,
        // stop and destroy.
        int observers = shadowOf(app.getContentResolver()).getContentObservers(android.provider.CallLog.Calls.CONTENT_URI).size();
        controller.pause().stop().destroy();
        assertEquals(observers - 1, shadowOf(app.getContentResolver()).getContentObservers(android.provider.CallLog.Calls.CONTENT_URI).size());
    }

    @Test
    public void firstRegistrationShowsTheTourUntilItsStartButton() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Intent register = shadowOf(main).getNextStartedActivity();
        // Marks the user as registered before the result comes back, as a successful
        // RegisterActivity would.
        Config.toggleRegisteredState(app, true);
        shadowOf(main).receiveResult(register, Activity.RESULT_OK, null);
        settle();
        // Still true after registration: the flag is cleared only when the tour's start button is
        // pressed.
        assertTrue(Config.getIsFirstRun(app));
        Intent tour = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductTourActivity.class.getName(), tour.getComponent().getClassName());

        ProductTourActivity tourActivity = Robolectric.buildActivity(ProductTourActivity.class, tour).setup().get();
        tourActivity.findViewById(R.id.start_now).performClick();
        assertFalse(Config.getIsFirstRun(app));
        assertTrue(tourActivity.isFinishing());
    }
}
