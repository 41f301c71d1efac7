package com.mivavan.enhancedcalls;

import static org.junit.Assert.*;

import android.content.Intent;

import com.mivavan.enhancedcalls.ui.activity.MainActivity;
import com.mivavan.enhancedcalls.ui.activity.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void newUserGetsRegister() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
    }
}
