/*
 * Runs in the background under WorkManager: it reads the last seen batch id from private
 * preferences, asks the server for newer batches and app release info, and posts up to two
 * notifications. doWork drives the flow, httpGet fetches the JSON, and show registers the channel,
 * builds the tap intent and posts. The stored "last_batch" is the only state kept between runs,
 * and it is written only after a content notification has been shown. A failed request ends the
 * run as success, while errors such as malformed JSON ask for a retry.
 */
package com.calnobex.style;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vérification des notifications en arrière-plan (WorkManager). Lit son état
 * (last batch) dans la pref.
 */
public class NotifyWorker extends Worker {

    /**
     * Channel id used for both notification kinds and registered in show on Android O and later.
     */
    public static final String CHANNEL_ID = "vava_notify";

    /** Domaine de l'API. */
    private static final String BASE = "https://shop.example";

    /**
     * Name of the private preferences file holding "last_batch".
     */
    private static final String PREF = "vava";

    public NotifyWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // Reads 0 when nothing has been stored yet, so the first run asks for everything since
            // batch 0.
            int lastBatch = sp.getInt("last_batch", 0);

            String json = httpGet(BASE + "/api/notify/check?since=" + lastBatch + "&v=2");
            // httpGet returns null on any network error or non-200 status, so such runs end as
            // success rather than retry.
            if (json == null || json.isEmpty()) return Result.success();

            JSONObject o = new JSONObject(json);
            JSONArray batches = o.optJSONArray("batches");

            // ── Contenu : batches postés depuis le dernier batch lu ──
            if (batches != null && batches.length() > 0) {
                // Tracks the highest batch id seen, starting from the stored one so a lower or
                // missing id (read as 0) cannot move it back; e.g. stored 5 with ids 7 and 6 gives
                // 7.
                int latest = lastBatch;
                StringBuilder body = new StringBuilder();
                String firstTitle = null;
                for (int i = 0; i < batches.length(); i++) {
                    JSONObject b = batches.getJSONObject(i);
                    int id = b.optInt("id", 0);
                    if (id > latest) latest = id;
                    // The title comes from the first batch only; if that title is empty it stays
                    // "" instead of taking a later one, and the fallback below applies.
                    if (firstTitle == null) firstTitle = b.optString("title", "");
                    String bb = b.optString("body", "");
                    // Bodies are joined one per line; the last newline is removed by trim() when
                    // shown.
                    if (bb.length() > 0) body.append(bb).append("\n");
                }
                // The fixed id 1001 makes each run replace the previous content notification
                // instead of adding another.
                show(ctx, 1001,
                        (firstTitle == null || firstTitle.isEmpty()) ? "VAVA STYLE" : firstTitle,
                        body.toString().trim(),
                        "https://shop.example/c/new");
                // Saves only when the id grew; apply() writes asynchronously.
                if (latest != lastBatch) {
                    sp.edit().putInt("last_batch", latest).apply();
                }
            }

            // ── Mise à jour app (versionCode annoncé supérieur à 2) ──
            JSONObject app = o.optJSONObject("app");
            // Compares the announced code with the installed build's versionCode; a missing field
            // reads 0.
            if (app != null && app.optInt("versionCode", 0) > BuildConfig.VERSION_CODE) {
                String vn = app.optString("versionName", "");
                String notes = app.optString("notes", "");
                String url = app.optString("url", "");
                String body = (notes != null && !notes.isEmpty()) ? notes : "Nouvelle version disponible";
                show(ctx, 1002, "Mise a jour " + vn, body, url);
            }
            return Result.success();
        } catch (Exception e) {
            // Any exception reaching here asks WorkManager to retry; the stored batch id changes
            // only if the write above already ran.
            return Result.retry();
        }
    }

    /**
     * All failures are swallowed so a notification problem never turns into a retry of doWork.
     */
    private void show(Context ctx, int id, String title, String body, String url) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "VAVA STYLE", NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("Nouveaux modeles et mises a jour");
                nm.createNotificationChannel(ch);
            }
            // APK -> ouverture directe de l'URL ; sinon ouvre l'app sur l'URL.
            Intent launch;
            // A link ending in .apk goes to whatever app handles ACTION_VIEW; any other value,
            // even empty, reaches MainActivity as the "url" extra.
            if (url != null && url.endsWith(".apk")) {
                launch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                launch = new Intent(ctx, MainActivity.class);
                launch.putExtra("url", url);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            // Using the notification id as request code keeps the two PendingIntents apart, and
            // FLAG_UPDATE_CURRENT refreshes their extras when the same id is posted again.
            PendingIntent pi = PendingIntent.getActivity(ctx, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title == null ? "VAVA STYLE" : title)
                    .setContentText(body == null ? "" : body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            nm.notify(id, b.build());
        } catch (Exception ignored) {}
    }

    /** GET HTTP simple : renvoie le corps si la réponse est 200, sinon null. */
    private String httpGet(String urlStr) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = new BufferedInputStream(c.getInputStream());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early null return for a non-200 status.
            if (c != null) c.disconnect();
        }
    }
}
