/*
 * Checks that AppStart.launch, with the seeded data and no stored login, yields a LoginActivity.
 */
package com.draravex.esports786;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void seed() throws Exception {
        Given.seed();
    }

    @Test
    public void launcherOpensLoginWithoutStoredLogin() throws Exception {
        // Only the class of the returned activity is compared.
        assertEquals(LoginActivity.class, AppStart.launch().getClass());
    }
}
