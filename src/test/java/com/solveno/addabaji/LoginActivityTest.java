package com.solveno.addabaji;

import static org.junit.Assert.assertTrue;

import com.solveno.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startsOnTheNumberPageWhenTheServerDoesNotKnowTheNumber() {
        Device device = new Device();
        LoginActivity login = device.launch(LoginActivity.class);
        assertTrue(device.waitFor(() -> login.getSupportFragmentManager()
                .findFragmentByTag("LoginPopupFragment") != null, 15000));
        assertTrue(login.findViewById(R.id.login_mobile).isShown());
    }
}
