package com.fenteno.androidapp.activities;

import static com.fenteno.androidapp.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.database.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J05: e-mail sign-in against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void signInWithTheRightPasswordStoresTheUser() {
        AppTestSupport.signIn(AppTestSupport.ANA, AppTestSupport.ANA_PASSWORD);
        AppTestSupport.waitUntil(() -> app().getMyUser() != null && app().getMyUser().getAuth_token() != null);

        assertEquals(AppTestSupport.ANA, app().getMyUser().getEmail());
        assertEquals(AppTestSupport.ANA, new DatabaseHandler(app()).getUserDetails().getEmail());
    }

    @Test
    public void aWrongPasswordSignsNobodyIn() {
        AppTestSupport.signIn(AppTestSupport.ANA, "wrong");
        AppTestSupport.settle();

        assertNull(new DatabaseHandler(app()).getUserDetails().getEmail());
    }
}
