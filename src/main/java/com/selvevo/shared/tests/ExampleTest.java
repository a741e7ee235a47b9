package com.selvevo.shared.tests;

import android.test.InstrumentationTestCase;

public class ExampleTest extends InstrumentationTestCase {

    /**
     * Compares two fixed constants; no app code is run.
     */
    public void test() throws Exception {
        final int expected = 1;
        final int reality = 5;

        assertEquals(expected, reality);
    }
}
