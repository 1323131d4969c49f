package com.amazon.otaverifier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OTAVerificationServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void bootCompletedStartsTheService() {
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(OTAVerificationService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
