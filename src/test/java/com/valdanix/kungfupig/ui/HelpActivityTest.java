/*
 * Starts HelpActivity with and without the "start" extra, and with or without a current user. It
 * leaves the screen by the Close button or by Back, then checks which activity starts next, its
 * showmenu extra, and that the screen finishes.
 */
package com.valdanix.kungfupig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valdanix.kungfupig.AppTest;
import com.valdanix.kungfupig.BaseSetting;
import com.valdanix.kungfupig.R;

import org.junit.Test;

/** The launcher's help screen leads to creating the first user, or to the main screen. */
public class HelpActivityTest extends AppTest {

    @Test
    public void leavingTheLauncherOpensProfileCreationWithoutUser() {
        // With no extra, the screen takes the launcher default.
        HelpActivity help = start(HelpActivity.class, intent(HelpActivity.class));
        click(help, R.id.btnClose);
        Intent next = nextStarted(help);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("showmenu", true));
        assertTrue(help.isFinishing());
    }

    @Test
    public void leavingTheLauncherOpensMainWithUser() {
        addCurrentUser("kim@example.com", "Kim", "Male", "Novice");
        HelpActivity help = start(HelpActivity.class, intent(HelpActivity.class));
        // Back goes through the same close() as the Close button.
        help.onBackPressed();
        Intent next = nextStarted(help);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showmenu", false));
    }

    @Test
    public void settingScreenKeepsTheBluetoothChoiceAndJustCloses() {
        HelpActivity setting = start(HelpActivity.class, intent(HelpActivity.class).putExtra("start", false));
        // Clicking the checkbox toggles it, and its listener writes the new value to BaseSetting
        // at once.
        click(setting, R.id.chkBtOnForce);
        assertTrue(BaseSetting.isBtOnForce(app));
        click(setting, R.id.btnClose);
        // In settings mode close() only finishes, so no next activity is recorded.
        assertNull(nextStarted(setting));
        assertTrue(setting.isFinishing());
    }
}
