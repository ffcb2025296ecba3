package ru.dalbeza.project1.jobs;

import org.junit.Test;

import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 7: welcome, sign in, sign out, staying signed in. */
public class SignInTest extends JobTest {

    @Test
    public void signInOpensTheHomeScreen() throws Exception {
        server.addAccount("anna", "secret", "Anna", null);
        VehicleListActivity home = signIn("anna", "secret");
        assertNotNull(home);
        assertTrue(Account.isSignIn());
    }
}
