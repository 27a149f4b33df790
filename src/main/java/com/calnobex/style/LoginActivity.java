/*
 * Shows a phone-and-password sign-in screen that closes with RESULT_OK once a session cookie
 * exists for BASE. On create it checks the WebView CookieManager first. If there is no session, it
 * wires the button, the keyboard Done action and two links that open HOST pages in a browser.
 * doLogin checks the input on the UI thread, then posts JSON from a background thread and passes
 * results back through runOnUiThread. A successful reply stores the session cookie in the shared
 * CookieManager, so later hasSession calls find it.
 */
package com.calnobex.style;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class LoginActivity extends Activity {

    private static final String HOST = "https://portal.example";
    private static final String BASE = "https://portal.example";

    private EditText phone;
    private EditText pw;
    private Button btn;
    private TextView err;
    private ProgressBar spin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        phone = findViewById(R.id.phone);
        pw = findViewById(R.id.pw);
        btn = findViewById(R.id.btn);
        err = findViewById(R.id.err);
        spin = findViewById(R.id.spin);

        // Already logged in? Skip the login screen entirely.
        if (hasSession()) {
            // Returning here skips all listener setup, and the caller gets RESULT_OK without any
            // login request.
            setResult(RESULT_OK);
            finish();
            return;
        }

        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doLogin(); }
        });
        pw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent ev) {
                // Only the Done action submits; returning false leaves other editor actions to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) { doLogin(); return true; }
                return false;
            }
        });
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any exception from startActivity, such as no app able to handle the VIEW intent,
                // is swallowed, so the tap does nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HOST + "/register")));
                } catch (Exception ignored) {}
            }
        });
        findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HOST + "/privacy")));
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * A session counts only when the cookie string for BASE contains csess=; a null string or any
     * CookieManager exception gives false.
     */
    private boolean hasSession() {
        try {
            String c = CookieManager.getInstance().getCookie(BASE);
            return c != null && c.contains("csess=");
        } catch (Exception e) { return false; }
    }

    private void doLogin() {
        // The phone is trimmed but the password is sent exactly as typed, so its spaces count.
        final String phone = this.phone.getText().toString().trim();
        final String pwText = this.pw.getText().toString();
        // A phone of only spaces trims to empty and stops here before any network call.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pwText)) {
            showErr(getString(R.string.err_empty));
            return;
        }
        // Each failure path below re-enables the button and hides the spinner.
        btn.setEnabled(false);
        spin.setVisibility(View.VISIBLE);
        err.setVisibility(View.GONE);

        // Network calls run off the main thread, which Android forbids for network access; views
        // are touched only inside runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("phone", phone);
                    body.put("pw", pwText);
                    URL url = new URL(BASE + "/api/login");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes(Charset.forName("UTF-8")));
                    os.flush();
                    os.close();

                    String setCookie = conn.getHeaderField("Set-Cookie");
                    // An HTTP error status makes getInputStream throw, so server errors end in the
                    // network-error branch.
                    String resp = readAll(conn.getInputStream());
                    conn.disconnect();

                    // readAll returns an empty string rather than null, and an empty string makes
                    // JSONObject throw, which also reaches the catch.
                    JSONObject js = new JSONObject(resp == null ? "{}" : resp);
                    // Success needs ok equal to 1 and a csess cookie; ok 1 without the cookie is
                    // handled as a failure using its why code.
                    if (js.optInt("ok", 0) == 1 && setCookie != null && setCookie.contains("csess=")) {
                        // Pull out just the cookie name=value pair for the WebView CookieManager.
                        String nameVal = setCookie.split(";")[0];
                        // For a header such as csess=abc; Path=/; HttpOnly, the split keeps
                        // csess=abc, which is stored for BASE.
                        CookieManager.getInstance().setCookie(BASE, nameVal);
                        // flush writes the cookie to persistent storage before the activity
                        // finishes.
                        CookieManager.getInstance().flush();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    } else {
                        // A missing why becomes bad, which, like any unknown code, shows err_bad.
                        final String why = js.optString("why", "bad");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                spin.setVisibility(View.GONE);
                                btn.setEnabled(true);
                                if ("pending".equals(why)) showErr(getString(R.string.err_pending));
                                else if ("rejected".equals(why)) showErr(getString(R.string.err_rejected));
                                else showErr(getString(R.string.err_bad));
                            }
                        });
                    }
                } catch (Exception e) {
                    // Reached on JSON errors, I/O errors and timeouts after 15 seconds of
                    // connecting or reading.
                    if (conn != null) conn.disconnect();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            spin.setVisibility(View.GONE);
                            btn.setEnabled(true);
                            showErr(getString(R.string.err_net));
                        }
                    });
                }
            }
        }).start();
    }

    private void showErr(String msg) {
        err.setText(msg);
        err.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the stream in 4096-byte chunks until read reports end of stream, then decodes the
     * bytes as UTF-8; any read error returns an empty string.
     */
    private String readAll(InputStream in) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return bos.toString("UTF-8");
        } catch (Exception e) { return ""; }
    }
}
