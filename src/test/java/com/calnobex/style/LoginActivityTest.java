/*
 * Tests LoginActivity under Robolectric against ApiStub's login endpoint: each test opens the
 * screen, fills the phone and password fields, taps the button and reads the result code, error
 * text or stored cookie. The await helper runs the main looper while requests finish on other
 * threads, and MainActivityTest reuses it and BASE.
 */
package com.calnobex.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    static final String BASE = "https://portal.example";

    interface Check {
        boolean done() throws Exception;
    }

    /** Runs the main looper until the check holds: requests and WorkManager run on other threads. */
    static void await(Check check) throws Exception {
        // At most 400 rounds of idling plus a 50 ms sleep, about 20 seconds; the check runs before
        // each round, so one already true returns at once.
        for (int i = 0; i < 400 && !check.done(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more so that a timeout fails the test rather than returning quietly.
        assertTrue(check.done());
    }

    private static LoginActivity open() {
        // setup() runs create, start and resume, so anything the screen does on creation, such as
        // finishing, has already happened on return.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types both fields, taps the button, waits until the screen closes or takes input again. */
    private static String submit(LoginActivity a, String phone, String pw) throws Exception {
        ((EditText) a.findViewById(R.id.phone)).setText(phone);
        ((EditText) a.findViewById(R.id.pw)).setText(pw);
        View btn = a.findViewById(R.id.btn);
        btn.performClick();
        // A finishing screen marks an accepted login; an enabled button marks a refusal or network
        // error, with its message in err.
        await(() -> a.isFinishing() || btn.isEnabled());
        return ((TextView) a.findViewById(R.id.err)).getText().toString();
    }

    @Test
    public void goodLoginKeepsSessionCookie() throws Exception {
        ApiStub stub = ApiStub.start(null);
        try {
            LoginActivity a = open();
            // the stub knows the phone without spaces only
            submit(a, " 0612345678 ", "secret 1");
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            // The stub's Set-Cookie reply must reach the WebView's CookieManager, where
            // MainActivity's pages read it.
            assertTrue(CookieManager.getInstance().getCookie(BASE).startsWith("csess="));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void refusalsShowTheirMessageAndEnableTheButton() throws Exception {
        LoginActivity a = open();
        ((EditText) a.findViewById(R.id.phone)).setText("0612345678");
        // An empty password is refused before any request, which is why no server is running yet
        // and the result holds right after the click.
        a.findViewById(R.id.btn).performClick();
        assertTrue(a.findViewById(R.id.btn).isEnabled());
        assertEquals(a.getString(R.string.err_empty), ((TextView) a.findViewById(R.id.err)).getText().toString());

        ApiStub stub = ApiStub.start(null);
        try {
            // The stub answers ok 0 with the account's state as why, and each state gets its own
            // message.
            assertEquals(a.getString(R.string.err_pending), submit(a, "0622222222", "attente"));
            assertEquals(a.getString(R.string.err_rejected), submit(a, "0633333333", "refus"));
            // the password is sent as typed
            assertEquals(a.getString(R.string.err_bad), submit(a, "0612345678", "secret 1 "));
        } finally {
            stub.stop();
        }
        // With the server stopped the request fails, which must show err_net and keep the screen
        // open.
        assertEquals(a.getString(R.string.err_net), submit(a, "0612345678", "secret 1"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void onlyStoredCsessSkipsLogin() {
        CookieManager.getInstance().setCookie(BASE, "lang=fr");
        assertFalse(open().isFinishing());
        CookieManager.getInstance().setCookie(BASE, "csess=abc");
        LoginActivity a = open();
        // A stored csess makes the screen finish during setup with RESULT_OK, which MainActivity
        // takes as a login.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void linksOpenRegisterAndPrivacyPages() {
        LoginActivity a = open();
        a.findViewById(R.id.register).performClick();
        Intent register = shadowOf(a).getNextStartedActivity();
        // Both links leave through ACTION_VIEW intents on portal paths, not through the WebView.
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals(BASE + "/register", register.getDataString());
        a.findViewById(R.id.privacy).performClick();
        assertEquals(BASE + "/privacy", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
