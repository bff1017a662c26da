package com.callatro.cta;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void homeStarts() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(Helper.class, home.getApplication().getClass());
    }
}
