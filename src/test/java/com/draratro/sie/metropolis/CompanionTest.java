package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import com.ralverio.companionutil.AccountChangeWatchService;
import com.ralverio.companionutil.CompanionInitializer;
import com.ralverio.companionutil.CompanionUtilAdjustProgressHorizontalView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The console companion library (com.ralverio.companionutil) through its own classes; then its rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String SSO = "com.draratro.snei.np.android.sso.service.action.";

    // Jobs

    @Test
    public void anotherAppsAccountChangeMarksTheAccountUpdated() {
        app.sendBroadcast(new Intent(SSO + "ACCOUNT_CHANGED").setPackage(app.getPackageName()).putExtra("callerUid", 99999));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AccountChangeWatchService.class.getName(), started.getComponent().getClassName());
        assertFalse(AccountChangeWatchService.isAccountUpdated(app));
        Robolectric.buildService(AccountChangeWatchService.class, started).create().startCommand(0, 1);
        assertTrue(AccountChangeWatchService.isAccountUpdated(app));
        // a broadcast that is not the sign-in app's (no caller uid) starts nothing
        app.sendBroadcast(new Intent(SSO + "ACCOUNT_CHANGED").setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void progressViewShowsFourSlotsAndAnimatesThem() {
        CompanionInitializer.init(app);
        CompanionUtilAdjustProgressHorizontalView view = new CompanionUtilAdjustProgressHorizontalView(app);
        ImageView slot = view.findViewById(app.getResources().getIdentifier(
                "com_ralverio_companionutil_id_progress_animation_imageview4", "id", app.getPackageName()));
        view.startAnimations();
        assertTrue(slot.getAnimation() != null);
        view.hide();
        assertEquals(android.view.View.INVISIBLE, view.getVisibility());
    }
}
