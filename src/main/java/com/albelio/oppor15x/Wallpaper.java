/*
 * Shows one wallpaper image, given by id and URL in the launching intent, and lets the user set it
 * as the device wallpaper, save it as a JPEG in the public Pictures folder, or toggle a like.
 * Likes are stored locally as an encrypted comma-separated id list in private preferences. Each
 * set, download or like also posts the user and wallpaper ids as JSON to a server on an AsyncTask,
 * and the like reply can override the local like state. Set and download actions advance a
 * persisted counter that opens a rate dialog every fifth action until the user rates or declines.
 * Tapping the image toggles the bars and ad containers.
 */
package com.albelio.oppor15x;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crypto.util.StringCrypto;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Wallpaper extends Activity {
    /**
     * Read from preference key "u" and sent with every server report; stays empty when the key is
     * absent.
     */
    private String userId = "";
    /**
     * Plain comma-separated liked ids, decrypted from encryptedLikedIds at start; the empty string
     * means no likes, and every change is persisted through saveLikedIds.
     */
    private String likedWallpaperIds = "";
    private String encryptedLikedIds = "";
    private String wallpaperId = "";
    private String wallpaperUrl = "";
    /**
     * "1" while the current wallpaper is in the liked list and "0" otherwise; kept as a string so
     * LikeTask can compare it directly with the server's "liked" value.
     */
    private String likedState = "0";

    private ImageButton backButton;
    private ImageButton setButton;
    private ImageButton downloadButton;
    private ImageButton likeButton;
    private ImageView wallpaperImage;
    private ProgressBar setProgressBar;
    private ProgressBar downloadProgressBar;
    /**
     * Flipped by taps on the image; AdLoadedListener reads it, so a banner that loads while the
     * controls are hidden is not shown over the full-screen image.
     */
    boolean controlsHidden = false;
    /**
     * Set by the banner listener on load; the image tap only shows or hides the banner when this
     * is true.
     */
    boolean adLoaded = false;
    boolean nativeAdLoaded = false;
    private boolean rateDialogShown = false;
    /**
     * In-memory copy of preference key "sd": the number of set and download actions since the rate
     * dialog last appeared.
     */
    private int showCount = 0;
    /**
     * Mirror of preference key "r": 0 when never asked, 1 after Rate, 2 after No, 3 after Later;
     * only 1 and 2 stop recordShowCount from counting.
     */
    private int rateChoice = 0;
    /**
     * Package-private so the ad listeners in this package can read and change it directly.
     */
    AdView adView;
    InterstitialAd interstitialAd;
    // Picasso holds a Target only weakly, so these keep the set and download loads alive
    private Target setTarget, downloadTarget;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (rateDialogShown) {

        }

        finish();
        // Called right after finish() so the closing screen uses these slide animations instead of
        // the default transition.
        overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
    }

    /**
     * Binds the views, starts both ad loads, reads the wallpaper from the intent and the stored
     * state, then installs the button handlers; all later work starts from those handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper);

        backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        setButton = (ImageButton) findViewById(R.id.imageButtonSet);
        downloadButton = (ImageButton) findViewById(R.id.imageButtonDownload);
        likeButton = (ImageButton) findViewById(R.id.imageButtonLike);
        wallpaperImage = (ImageView) findViewById(R.id.imageView);
        setProgressBar = (ProgressBar) findViewById(R.id.progressBarSet);
        downloadProgressBar = (ProgressBar) findViewById(R.id.progressBarDownload);
        adView = (AdView) findViewById(R.id.adView);
        // Each listener is attached before its load starts so the load callback cannot be missed;
        // the interstitial's listener shows it at once, so opening this screen shows an
        // interstitial whenever one loads.
        adView.setAdListener(new AdLoadedListener(this));
        adView.loadAd();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdListener(new InterstitialAdListener(this));
        interstitialAd.loadAd();

        // The launching intent supplies the wallpaper id and image URL; without extras both stay
        // empty strings, and a Bundle returns null for a missing key.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            wallpaperId = extras.getString("wallpaperId");
            wallpaperUrl = extras.getString("url");
        }

        // The placeholder shows until the image arrives; this load only fills the view, and the
        // set and download actions fetch the URL again through their own targets.
        Picasso.with(getApplicationContext()).load(wallpaperUrl).placeholder(R.drawable.placeholder).into(wallpaperImage);
        // The heart starts untinted and is tinted red below only when this id is found in the
        // liked list.
        likeButton.setImageResource(R.drawable.ic_favorite_white_24dp);

        // All persisted state lives in one private preferences file: "u" user id, "al" encrypted
        // liked list, "sd" action count, "r" rate choice; each read falls back to an empty or zero
        // default.
        SharedPreferences sp = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        userId = sp.getString("u","");
        encryptedLikedIds = sp.getString("al","");
        showCount = sp.getInt("sd", 0);
        rateChoice = sp.getInt("r",0);

        // Liked wallpaper ids are kept encrypted as a comma-separated list
        if (!(encryptedLikedIds.equalsIgnoreCase(""))) {
            // If decryption throws, the exception is caught with no action and likedWallpaperIds
            // stays empty, so the screen treats nothing as liked.
            try {
                likedWallpaperIds = StringCrypto.decrypt("YOUR_ENCRYPTION_KEY",encryptedLikedIds);
            }

            catch (GeneralSecurityException e) {}
        }

        // Case-insensitive linear scan of the list; for example, list "12,7,30" with wallpaperId
        // "7" sets exists, so likedState becomes "1" and the heart turns red.
        if (!(likedWallpaperIds.equalsIgnoreCase(""))) {
            String ids[] = likedWallpaperIds.split(",");
            boolean exists = false;

            for (int i=0;i<ids.length;i++) {
                if (ids[i].equalsIgnoreCase(wallpaperId)) {
                    exists = true;
                    break;
                }
            }

            if (exists) {
                likedState = "1";
                likeButton.setColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);
            }
        }

        // The on-screen back button fades and closes the screen without the slide transition that
        // the system back key uses.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                backButton.startAnimation(anim);

                if (rateDialogShown) {

                }

                finish();
            }
        });

        // Swaps the button for a spinner so the action cannot be started twice while the image is
        // fetched; every outcome below swaps them back.
        setButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (findViewById(R.id.imageButtonSet).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.imageButtonSet).setVisibility(View.GONE);
                }

                if (findViewById(R.id.progressBarSet).getVisibility() == View.GONE) {
                    findViewById(R.id.progressBarSet).setVisibility(View.VISIBLE);
                }

                // The bitmap fetch starts 300 ms later on the main thread through this Handler,
                // while the server report and the counter below run at once, so they happen
                // whether or not setting the wallpaper succeeds.
                final Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Loading into a Target instead of a view hands over the decoded Bitmap,
                        // which WallpaperManager needs.
                        Picasso.with(getApplicationContext()).load(wallpaperUrl).into(setTarget = new Target() {
                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {}

                            // A failed fetch restores the button and asks the user to retry.
                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                if (findViewById(R.id.progressBarSet).getVisibility() == View.VISIBLE) {
                                    findViewById(R.id.progressBarSet).setVisibility(View.GONE);
                                }

                                if (findViewById(R.id.imageButtonSet).getVisibility() == View.GONE) {
                                    findViewById(R.id.imageButtonSet).setVisibility(View.VISIBLE);
                                }

                                Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // WallpaperManager.setBitmap can throw IOException; any exception
                                // here takes the same restore-and-retry path as a failed fetch.
                                try {
                                    WallpaperManager myWallpaperManager = WallpaperManager.getInstance(Wallpaper.this);

                                    myWallpaperManager.setBitmap(bitmap);

                                    if (findViewById(R.id.progressBarSet).getVisibility() == View.VISIBLE) {
                                        findViewById(R.id.progressBarSet).setVisibility(View.GONE);
                                    }

                                    if (findViewById(R.id.imageButtonSet).getVisibility() == View.GONE) {
                                        findViewById(R.id.imageButtonSet).setVisibility(View.VISIBLE);
                                    }

                                    Toast.makeText(getApplicationContext(), "Wallpaper set", Toast.LENGTH_SHORT).show();
                                }

                                catch (Exception e) {
                                    if (findViewById(R.id.progressBarSet).getVisibility() == View.VISIBLE) {
                                        findViewById(R.id.progressBarSet).setVisibility(View.GONE);
                                    }

                                    if (findViewById(R.id.imageButtonSet).getVisibility() == View.GONE) {
                                        findViewById(R.id.imageButtonSet).setVisibility(View.VISIBLE);
                                    }

                                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }, 300);

                // The report is sent only when a network is connected; otherwise it is skipped,
                // not queued.
                if (isNetworkAvailable()) {
                    new SetWallpaperTask().execute();
                }

                // Counts toward the rate prompt on every tap, including taps whose fetch or set
                // fails.
                recordShowCount();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without storage permission, the request uses code 1, which
                // onRequestPermissionsResult handles by running the same three steps as the else
                // branch once permission is granted.
                if (ContextCompat.checkSelfPermission(Wallpaper.this,"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Wallpaper.this,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                }

                else {
                    downloadWallpaper();

                    if (isNetworkAvailable()) {
                        new DownloadTask().execute();
                    }

                    recordShowCount();
                }
            }
        });

        // Updates the local state first, saves it, then tells the server, whose reply in LikeTask
        // may override the local choice.
        likeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                likeButton.startAnimation(anim);

                if (likedState.equalsIgnoreCase("1")) {
                    likedState = "0";

                    likeButton.clearColorFilter();

                    // Unliking rebuilds the list without every case-insensitive match of this id,
                    // joining the rest with commas; for example, "12,7,30" without "7" becomes
                    // "12,30", and "7" alone becomes the empty string.
                    String[] ids = likedWallpaperIds.split(",");

                    likedWallpaperIds = "";

                    for (int i=0;i<ids.length;i++) {
                        if (!(ids[i].equalsIgnoreCase(wallpaperId))) {
                            if (likedWallpaperIds.equalsIgnoreCase("")) {
                                likedWallpaperIds = ids[i];
                            }

                            else {
                                likedWallpaperIds = likedWallpaperIds + "," + ids[i];
                            }
                        }
                    }
                }

                else {
                    likedState = "1";

                    likeButton.setColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);

                    // Liking appends the id, with no leading comma when the list is empty: ""
                    // becomes "7", and "12" becomes "12,7".
                    if (likedWallpaperIds.equalsIgnoreCase("")) {
                        likedWallpaperIds = wallpaperId;
                    }

                    else {
                        likedWallpaperIds = likedWallpaperIds + "," + wallpaperId;
                    }
                }

                // Saved before the network call so the choice persists even when offline.
                saveLikedIds();

                if (isNetworkAvailable()) {
                    new LikeTask().execute();
                }
            }
        });

        // Each tap flips between full-screen viewing and the normal layout, hiding or showing both
        // bars and the ad containers together.
        wallpaperImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (controlsHidden) {
                    controlsHidden = false;

                    if (findViewById(R.id.linearLayoutTop).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutTop).setVisibility(View.VISIBLE);
                    }

                    if (findViewById(R.id.linearLayoutBottom).getVisibility() == View.GONE) {
                        findViewById(R.id.linearLayoutBottom).setVisibility(View.VISIBLE);
                    }

                    // An ad container is shown again only if its ad has loaded, so a container
                    // stays hidden while its ad has not arrived.
                    if (nativeAdLoaded) {
                        if (findViewById(R.id.linearLayoutNativeSmallContainer).getVisibility() == View.GONE) {
                            findViewById(R.id.linearLayoutNativeSmallContainer).setVisibility(View.VISIBLE);
                        }
                    }

                    if (adLoaded) {
                        if (adView.getVisibility() == View.GONE) {
                            adView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                else {
                    controlsHidden = true;

                    if (findViewById(R.id.linearLayoutTop).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutTop).setVisibility(View.GONE);
                    }

                    if (findViewById(R.id.linearLayoutBottom).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linearLayoutBottom).setVisibility(View.GONE);
                    }

                    if (nativeAdLoaded) {
                        if (findViewById(R.id.linearLayoutNativeSmallContainer).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.linearLayoutNativeSmallContainer).setVisibility(View.GONE);
                        }
                    }

                    if (adLoaded) {
                        if (adView.getVisibility() == View.VISIBLE) {
                            adView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Encrypts the current list and writes it under "al" with apply(), which updates memory at
     * once and writes to disk in the background. If encryption throws, encryptedLikedIds keeps its
     * previous value, and that value is written again.
     */
    private void saveLikedIds() {
        try {
            encryptedLikedIds = StringCrypto.encrypt("YOUR_ENCRYPTION_KEY",likedWallpaperIds);
        } catch (GeneralSecurityException e) { }

        SharedPreferences sp = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("al",encryptedLikedIds);
        ed.apply();
    }

    /**
     * True only when an active network exists and reports itself connected; it gates all three
     * server reports.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Swaps the download button for a spinner, fetches the image through downloadTarget and writes
     * it to shared storage; every outcome restores the button and shows a toast.
     */
    private void downloadWallpaper() {
        if (findViewById(R.id.imageButtonDownload).getVisibility() == View.VISIBLE) {
            findViewById(R.id.imageButtonDownload).setVisibility(View.GONE);
        }

        if (findViewById(R.id.progressBarDownload).getVisibility() == View.GONE) {
            findViewById(R.id.progressBarDownload).setVisibility(View.VISIBLE);
        }

        Picasso.with(getApplicationContext()).load(wallpaperUrl).into(downloadTarget = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                if (findViewById(R.id.progressBarDownload).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.progressBarDownload).setVisibility(View.GONE);
                }

                if (findViewById(R.id.imageButtonDownload).getVisibility() == View.GONE) {
                    findViewById(R.id.imageButtonDownload).setVisibility(View.VISIBLE);
                }

                Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    // The image goes into a named subfolder of the public Pictures directory,
                    // which is created on first use.
                    File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    File directory = new File(sdCard,"Wallpapers for Note 9");

                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    
                    // Files are named by local time to the second in the yyyyMMdd_HHmmss pattern,
                    // with a .jpg suffix.
                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                    File file = new File(directory.getPath() + File.separator + timestamp + ".jpg");
                    FileOutputStream out = new FileOutputStream(file);
                    // JPEG at quality 100, the top of the 0 to 100 range that compress accepts.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();

                    // Tells the media scanner about the new file so gallery apps can list it
                    // without waiting for a later scan.
                    MediaScannerConnection.scanFile(getApplicationContext(),new String[]{file.getPath()},new String[]{"image/jpeg"},null);

                    if (findViewById(R.id.progressBarDownload).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.progressBarDownload).setVisibility(View.GONE);
                    }

                    if (findViewById(R.id.imageButtonDownload).getVisibility() == View.GONE) {
                        findViewById(R.id.imageButtonDownload).setVisibility(View.VISIBLE);
                    }

                    Toast.makeText(getApplicationContext(), "Wallpaper downloaded", Toast.LENGTH_SHORT).show();
                }

                catch (Exception e) {
                    // Any failure while writing, such as a directory that could not be created and
                    // so a stream that cannot open, lands here and restores the button with a
                    // retry toast.
                    if (findViewById(R.id.progressBarDownload).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.progressBarDownload).setVisibility(View.GONE);
                    }

                    if (findViewById(R.id.imageButtonDownload).getVisibility() == View.GONE) {
                        findViewById(R.id.imageButtonDownload).setVisibility(View.VISIBLE);
                    }

                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Counts set/download actions until the user has rated or declined to rate
    private void recordShowCount() {
        // Counting continues while rateChoice is 0 or 3. Example: with "sd" at 4, the fifth action
        // makes showCount 5, which resets the stored and in-memory count to 0 and opens the
        // dialog; at any lower count the new value is stored instead.
        if (!(rateChoice == 1 || rateChoice == 2)) {
            showCount++;
            
            if (showCount >= 5) {
                SharedPreferences sp = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("sd", 0);
                ed.apply();
                
                showCount = 0;
                rateDialogShown = true;
                new RateDialog(this).show();
            }
            
            else {
                SharedPreferences sp = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("sd", showCount);
                ed.apply();
            }
        }
    }

    /**
     * Reports a set action: posts the user and wallpaper ids as a UTF-8 JSON body and reads the
     * reply to its end before closing the stream. Network and encoding errors end the task with no
     * effect on the screen.
     */
    class SetWallpaperTask extends AsyncTask<String,String,String> {
        @Override
        protected String doInBackground(String... f_url) {
            try {
                JSONObject jObject = new JSONObject();

                // On a fresh object accumulate sets each key once, giving a body such as
                // {"user_id":"u1","wallpaper_id":"7"}.
                jObject.accumulate("user_id", userId);
                jObject.accumulate("wallpaper_id",wallpaperId);

                String json = jObject.toString();

                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost("http://backend.example/wallpapers_for_galaxy_s8/a_set_wallpaper.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept","application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                Charset encoding = Charset.forName("utf-8");

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, encoding), 8);

                String result = "";

                String line = null;

                while ((line = reader.readLine()) != null) {
                    result = result + line;
                }

                inputStream.close();
            }

            catch (org.json.JSONException e) {}

            catch (UnsupportedEncodingException e) {}

            catch (IOException e) { }

            return null;
        }

        protected void onPostExecute(String fileUrl) {}
    }

    /**
     * Same request shape as SetWallpaperTask, reporting a download to a different endpoint.
     */
    class DownloadTask extends AsyncTask<String,String,String> {
        @Override
        protected String doInBackground(String... f_url) {
            try {
                JSONObject jObject = new JSONObject();

                jObject.accumulate("user_id", userId);
                jObject.accumulate("wallpaper_id",wallpaperId);

                String json = jObject.toString();

                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost("http://backend.example/wallpapers_for_galaxy_s8/a_download_wallpaper.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept","application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                Charset encoding = Charset.forName("utf-8");

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, encoding), 8);

                String result = "";

                String line = null;

                while ((line = reader.readLine()) != null) {
                    result = result + line;
                }

                inputStream.close();
            }

            catch (org.json.JSONException e) {}

            catch (UnsupportedEncodingException e) {}

            catch (IOException e) { }

            return null;
        }

        protected void onPostExecute(String fileUrl) {

        }
    }

    /**
     * Reports a like tap and brings the local like state into line with the server's reply.
     */
    class LikeTask extends AsyncTask<String,String,String> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * writes visible on the main thread. statusCode stays 0 unless a reply is parsed, so a
         * failed request leaves the screen unchanged.
         */
        int statusCode = 0;
        String likedValue = "";

        protected String doInBackground(String... args) {
            try {
                JSONObject jObject = new JSONObject();

                jObject.accumulate("user_id", userId);
                jObject.accumulate("wallpaper_id",wallpaperId);

                String json = jObject.toString();

                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost("http://backend.example/wallpapers_for_galaxy_s8/a_like_wallpaper.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept","application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                Charset encoding = Charset.forName("utf-8");

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, encoding), 8);

                String result = "";

                String line = null;

                // Lines are joined with their breaks dropped, which the JSON parse below does not
                // need.
                while ((line = reader.readLine()) != null) {
                    result = result + line;
                }

                inputStream.close();

                // The reply must be a JSON object with an integer "result"; "liked" is read only
                // when result is 1.
                JSONObject jObjectResult = new JSONObject(result);

                statusCode = jObjectResult.getInt("result");

                if (statusCode == 1) {
                    likedValue = jObjectResult.getString("liked");
                }
            }

            catch (org.json.JSONException e) {}

            catch (UnsupportedEncodingException e) {}

            catch (IOException e) { }

            return null;
        }

        /**
         * Runs on the main thread. When the server's "liked" value differs from likedState, the
         * local state follows the server: for example, a tap that set likedState to "1" followed
         * by a reply of "0" clears the tint and removes the id with the same list rebuild as the
         * like button, then saves.
         */
        protected void onPostExecute(String args) {
            if (statusCode == 1) {
                if (!(likedValue.equalsIgnoreCase(likedState))) {
                    likedState = likedValue;

                    if (likedState.equalsIgnoreCase("0")) {
                        likeButton.clearColorFilter();

                        String[] ids = likedWallpaperIds.split(",");

                        likedWallpaperIds = "";

                        for (int i=0;i<ids.length;i++) {
                            if (!(ids[i].equalsIgnoreCase(wallpaperId))) {
                                if (likedWallpaperIds.equalsIgnoreCase("")) {
                                    likedWallpaperIds = ids[i];
                                }
                                
                                else {
                                    likedWallpaperIds = likedWallpaperIds + "," + ids[i];
                                }
                            }
                        }
                    }
                    
                    else {
                        likeButton.setColorFilter(Color.parseColor("#F44336"), PorterDuff.Mode.SRC_IN);
                        
                        if (likedWallpaperIds.equalsIgnoreCase("")) {
                            likedWallpaperIds = wallpaperId;
                        }

                        else {
                            likedWallpaperIds = likedWallpaperIds + "," + wallpaperId;
                        }
                    }

                    saveLikedIds();
                }
            }
        }
    }

    /**
     * Code 1 comes only from the download button. The download steps run only when the first
     * result is granted; a denial, or an empty result array from a cancelled request, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadWallpaper();

                    if (isNetworkAvailable()) {
                        new DownloadTask().execute();
                    }

                    recordShowCount();
                }

                return;
            }
        }
    }

    /**
     * Non-static inner class, so getSharedPreferences, getAssets and startActivity below resolve
     * to the enclosing activity, and the handlers can write its rateChoice.
     */
    private class RateDialog extends Dialog {
        private RateDialog(Activity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must come before setContentView, since window features cannot be requested once
            // content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_rate);

            Button buttonRate = (Button) findViewById(R.id.buttonRate);
            Button buttonNo = (Button) findViewById(R.id.buttonNo);
            Button buttonLater = (Button) findViewById(R.id.buttonLater);

            // The light face is used for the body text, the regular face for the title and
            // buttons.
            Typeface tf1 = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            Typeface tf2 = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

            TextView tv1 = (TextView) findViewById(R.id.textViewTitle);
            TextView tv2 = (TextView) findViewById(R.id.textViewText);

            tv1.setTypeface(tf2);
            tv2.setTypeface(tf1);
            buttonRate.setTypeface(tf2);
            buttonNo.setTypeface(tf2);
            buttonLater.setTypeface(tf2);

            buttonRate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Choice 1 is stored in "r" and permanently stops recordShowCount, then the
                    // store page for this package opens through a market: URI.
                    rateChoice = 1;

                    SharedPreferences sp = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putInt("r", 1);
                    ed.apply();

                    Uri uri = Uri.parse("market://details?id=" + "com.albelio.oppor15x");

                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);

                    dismiss();
                }
            });

            buttonNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Choice 2 also stops the counting permanently, without opening anything.
                    rateChoice = 2;

                    SharedPreferences sp = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putInt("r", 2);
                    ed.apply();

                    dismiss();
                }
            });

            buttonLater.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Choice 3 is recorded but, like 0, lets recordShowCount keep counting, so the
                    // dialog returns after five more actions.
                    rateChoice = 3;

                    SharedPreferences sp = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putInt("r", 3);
                    ed.apply();

                    dismiss();
                }
            });
        }
    }
}
