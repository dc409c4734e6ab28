/*
 * Opens the Settings section and checks the profile texts and the change-password panel. The
 * panel's local checks refuse bad input with no request, the backend refuses a wrong old password
 * or an unknown session, and the back key deletes characters in the focused field. The stub
 * backend's password starts as 1234, so tests compare backend.password() against it to see whether
 * a change was sent.
 */
package tm.dynsite.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;

import stub.StubBackend;

/** Job 15: profile, password change and its checks. */
public class SettingsTest extends AppTestBase {

    /**
     * Position 8 of the main grid opens Settings. The screen is ready once the profile has loaded
     * and activityLayout shows.
     */
    private Settings open() throws Exception {
        Settings settings = openSection(8, Settings.class);
        waitFor("profile", () -> shown(settings, R.id.activityLayout));
        return settings;
    }

    /**
     * Opens the panel, fills all three fields, then presses save. Every call goes through the same
     * buttons.
     */
    private static void fill(Settings settings, String old, String pwd, String confirm) {
        click(settings.getWindow().getDecorView(), "Change password");
        ((EditText) settings.findViewById(R.id.oldPassword)).setText(old);
        ((EditText) settings.findViewById(R.id.newPassword)).setText(pwd);
        ((EditText) settings.findViewById(R.id.confirmPassword)).setText(confirm);
        click(settings.getWindow().getDecorView(), "save");
    }

    @Test
    public void profileShowsAndPasswordChanges() throws Exception {
        Settings settings = open();
        assertEquals("Mac Id:" + mac(), text(settings, R.id.macTxt));
        assertEquals("Service Plan: Family HD", text(settings, R.id.packageTxt));
        assertEquals("Service Expiry: 31-12-2027", text(settings, R.id.expiryTxt));
        // 1234 is the backend's initial password. A successful change closes the panel and stores
        // 5678.
        fill(settings, "1234", "5678", "5678");
        waitFor("panel closed", () -> !shown(settings, R.id.changePasswordPanel));
        assertEquals("5678", backend.password());
    }

    @Test
    public void profileRefusedByTheBackendEndsOnTheErrorScreen() throws Exception {
        MainActivity main = startApp(true);
        // a restarted backend knows no session
        backend.stop();
        backend = new StubBackend();
        backend.useAsProxy();
        ((android.widget.GridView) main.findViewById(R.id.MenuGrid)).performItemClick(null, 8, 8);
        Unauthorized screen = next(next(main, Settings.class), Unauthorized.class);
        assertEquals("Application error", text(screen, R.id.headingTxt));
    }

    @Test
    public void wrongOldPasswordIsRefusedByTheBackend() throws Exception {
        Settings settings = open();
        fill(settings, "9999", "5678", "5678");
        waitFor("error", () -> shown(settings, R.id.errorTxt));
        assertEquals("Provided old password is wrong!", text(settings, R.id.errorTxt));
        assertEquals("1234", backend.password());
    }

    @Test
    public void panelChecksRefuseWithoutARequest() throws Exception {
        Settings settings = open();
        // An old password of "1" fails the local check. The mismatched confirmation and the
        // one-character "5" both show the mismatch message.
        fill(settings, "1", "5678", "5678");
        assertEquals("Please provided old password!", text(settings, R.id.errorTxt));
        fill(settings, "1234", "5678", "8765");
        assertEquals("password doesnot match!", text(settings, R.id.errorTxt));
        fill(settings, "1234", "5", "5");
        assertEquals("password doesnot match!", text(settings, R.id.errorTxt));
        // The panel stays open and the backend still holds 1234, which shows that none of these
        // checks sent a request.
        assertTrue(shown(settings, R.id.changePasswordPanel));
        assertEquals("1234", backend.password());
    }

    @Test
    public void backDeletesTheLastCharacterOfTheFocusedField() throws Exception {
        Settings settings = open();
        click(settings.getWindow().getDecorView(), "Change password");
        EditText confirm = settings.findViewById(R.id.confirmPassword);
        confirm.setText("abc");
        confirm.requestFocus();
        // Back is consumed while a field has focus. It removes one character from that field and
        // leaves the activity open.
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("ab", confirm.getText().toString());
        assertFalse(settings.isFinishing());
    }
}
