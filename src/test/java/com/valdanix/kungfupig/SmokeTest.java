package com.valdanix.kungfupig;

import static org.junit.Assert.assertNotNull;

import com.valdanix.kungfupig.ui.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        assertNotNull(Robolectric.buildActivity(HelpActivity.class).setup().get());
    }
}
