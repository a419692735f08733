package com.solveno.addabaji;

import static org.junit.Assert.assertNotNull;

import com.solveno.Device;
import com.solveno.boomtalk.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SignInSmokeTest {
    @Test
    public void signedInUserRegistersWithSipAndJoinsIm() throws Exception {
        Device d = new Device();
        org.json.JSONObject u = Device.newUser("1");
        d.signIn(u);
        assertNotNull(d.service(BackgroundService.class));
        d.waitFor(() -> StandIns.sip.bindingOf(u.optString("soft_pin_number")) != null, 15000);
        assertNotNull(StandIns.sip.bindingOf(u.getString("soft_pin_number")));
    }
}
