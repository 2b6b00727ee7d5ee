/*
 * Entry screen that takes an Instagram link and turns the post page into JSON for MainActivity.
 * handleIntent reads the link from shared plain text or from a "copyLink" extra, keeps the first
 * web URL containing "instagram.com", rejects story links and strips any query string. GetJsonTask
 * then fetches the page off the UI thread, cuts an inline script down to the object starting at
 * {"config":, and starts MainActivity with it. Failures at each stage show an alert instead. The
 * "MyPrefs" preferences hold the pro flag, the help-dialog flag and the new-install flag, and the
 * static isProVersion mirrors the stored pro flag.
 */
package co.beltatro.dittorepost;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;
import com.tapadoo.alerter.Alerter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class StartActivity extends BaseActivity {

    /**
     * Preference key for the pro flag; onCreate reads it and updateFullVersion writes it.
     */
    public static final String FULL_VERSION = "isProVersion";

    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Request code sent with the image picker in openGalleryIntent.
     */
    private static int RESULT_LOAD_IMAGE = 11;

    private ImageView iconIV;

    public static final String SKU_FULL_VERSION = "full_version";

    /**
     * Log tag used by complain and alert.
     */
    static final String TAG_BILLING = "Billing";

    /**
     * Static, so it is shared by every instance of the activity; it is set from preferences in
     * onCreate and again by updateFullVersion.
     */
    public static boolean isProVersion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        final Button uploadButton = findViewById(R.id.uploadButton);

        iconIV = findViewById(R.id.icon_iv);
        Picasso.get().load(R.drawable.icon_512).fit().centerInside().into(iconIV);

        // Mode 0 is MODE_PRIVATE; the reference is final so the click listener below reads the
        // current help flag on every tap.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("MyPrefs", 0);

        isProVersion = sharedPreferences.getBoolean(FULL_VERSION, false);

        // Writes back the value just read, so the stored value is unchanged, but it also styles
        // proButton, so it must run after setContentView.
        updateFullVersion(isProVersion);

        numberOfUses = sharedPreferences.getInt("numberOfUses", 0);

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // Defaults to true, so a fresh install shows the help dialog first; once "Don't
                // Show Again" stores false, taps go straight to openInstagram.
                if(sharedPreferences.getBoolean("isShowHelpDialog", true)) {
                    // Avoids showing a dialog on an activity that is already being torn down.
                    if(!isFinishing()) {
                        showHelpDialog();
                    }
                } else {
                    openInstagram();
                }
            }
        });

        Button button = (Button) findViewById(R.id.proButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        // One listener serves all six bottom items by switching on the clicked view's id.
        View.OnClickListener bottomItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                switch (view.getId()) {
                    case R.id.aboutBottom:
                        about();
                        break;
                    case R.id.instagramBottom:
                        instagramPage();
                        break;
                    case R.id.shareBottom:
                        share();
                        break;
                    case R.id.reviewBottom:
                        review();
                        break;
                    case R.id.feedbackBottom:
                        feedback();
                        break;
                    case R.id.tutorialBottom:
                        playYoutubeVideo();
                        break;
                }

            }
        };

        LinearLayout aboutBottomItem = findViewById(R.id.aboutBottom);
        LinearLayout instagramBottomItem = findViewById(R.id.instagramBottom);
        LinearLayout shareBottomItem = findViewById(R.id.shareBottom);
        LinearLayout reviewBottomItem = findViewById(R.id.reviewBottom);
        LinearLayout feedbackBottomItem = findViewById(R.id.feedbackBottom);
        LinearLayout tutorialBottomItem = findViewById(R.id.tutorialBottom);

        aboutBottomItem.setOnClickListener(bottomItemClickListener);
        instagramBottomItem.setOnClickListener(bottomItemClickListener);
        shareBottomItem.setOnClickListener(bottomItemClickListener);
        reviewBottomItem.setOnClickListener(bottomItemClickListener);
        feedbackBottomItem.setOnClickListener(bottomItemClickListener);
        tutorialBottomItem.setOnClickListener(bottomItemClickListener);

        // Handles the launching intent; later intents come in through onNewIntent.
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Save the new intent - it will be needed by the 'handleIntent' method
        this.setIntent(intent);

        // A new intent has been created and the activity resumed, handle this "new" intent
        handleIntent();
    }

    private void handleIntent() {
        // Stays null unless one of the branches below finds text, and a null value ends the method
        // without any alert.
        String shareText = null;

        Intent intent = this.getIntent();

        if(intent != null) {

            // Get intent, action and MIME type
            String action = intent.getAction();
            String type = intent.getType();

            // An ACTION_SEND of any type other than text/plain still takes this branch and leaves
            // shareText null, so the extras branch is never tried for it.
            if(Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    // Handle text being sent
                    shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
                }
            } else if (intent.getExtras() != null) {

                // Both branches read the same "copyLink" extra; the flag only adds an alert, and
                // the link is still processed below, so a second alert can follow.
                if (intent.getExtras().getBoolean("invalidJson", false)) {
                    shareText = intent.getExtras().getString("copyLink");
                    Log.e("handleIntent", "invalid Json. shareText: " + shareText);
                    showInvalidLinkAlert();
                } else {
                    shareText = intent.getExtras().getString("copyLink");
                }
            }
        }

        Log.e("shareText", shareText + "");

        if (shareText != null) {
            Log.e("shareUrl", pullUrl(shareText) + "");

            String url = null;
            // pullUrl has no side effects, so its repeated calls on the same text return the same
            // URL.
            if (pullUrl(shareText) != null) {

                // It's a valid link
                // Check if it's a story page
                if (!pullUrl(shareText).contains("stories")) {
                    url = pullUrl(shareText);
                    if (url.contains("?")) {
                        url = url.substring(0, url.indexOf("?"));
                    }
                    Log.e("URL", "" + url);
                    // The page fetch is network I/O, so it runs in the task rather than on the
                    // main thread.
                    new GetJsonTask().execute(url);
                } else {
                    // Any URL containing the substring "stories" anywhere ends up here.
                    Alerter.create(this)
                        .setTitle("Instagram Story")
                        .setText("Stories are private and cannot be reposted.")
                        .setBackgroundColorRes(R.color.colorPrimaryDark)
                        .setIcon(R.drawable.ic_error_outline_black_24dp)
                        .show();
                }
            } else {
                // Not a valid URL
                Log.e("Url", "invalid url");
                showInvalidLinkAlert();
            }
        }
    }

    private String pullUrl(String string) {
        List<String> links = new ArrayList<>();
        Matcher m = Patterns.WEB_URL.matcher(string);
        while (m.find()) {
            String url = m.group();
            links.add(url);
        }

        for (String url :
                links) {
            if (url.contains("instagram.com")) {
                return url;
            }
        }

        return null;
    }

    /**
     * Synchronous fetch, so it must not run on the main thread. For the first matching script, the
     * regex keeps everything from the first "{" to the last "}". Example: window._sharedData =
     * {"a":1}; gives {"a":1}. The result is returned only if it mentions graphql or StoriesPage;
     * otherwise, or on IOException, the result is null. Jsoup's default body-size cap applies
     * here.
     */
    private String getJsonFromDoc(String url) {
        try {
            Document d = Jsoup.connect(url).get();
            Log.e("document", d.data());
            Elements scripts = d.select("script[type=text/javascript]");
            for (Element script : scripts) {

                String scriptString = script.data();

                if (scriptString.startsWith("window._sharedData") ||
                        scriptString.startsWith("window.__additionalDataLoaded")) {
                    String jsonString = scriptString.replaceAll("[^{]*([{].*})[^}]*", "$1");

                    if (jsonString.contains("graphql") || jsonString.contains("StoriesPage")) {
                        Log.e("JSON", jsonString);
                        return jsonString;
                    }
                }
            }

            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("jsoup", e + "");
        }

        return null;
    }

    /**
     * Splits recursively into 4000-character pieces so each logcat entry stays under the per-entry
     * size limit; a 9000-character message logs 4000, 4000, then 1000. The message must be
     * non-null.
     */
    public static void longError(String message){
        if(message.length()>4000){
            Log.e("error",message.substring(0, 4000));
            longError(message.substring(4000));
        }else
            Log.e("error",message);
    }

    private void showInvalidLinkAlert() {
        Alerter.create(StartActivity.this)
            .setTitle("Invalid Link")
            .setText("Unable to process this link.")
            .setBackgroundColorRes(R.color.colorPrimaryDark)
            .setIcon(R.drawable.ic_error_outline_black_24dp)
            .show();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the storage request code is handled; other codes are ignored.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Permission is needed to access your photos.", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    private void openGalleryIntent() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground. A null result
     * from any cause (I/O error, no matching script) is reported as a private post.
     */
    private class GetJsonTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showSpinner(StartActivity.this);
        }

        @Override
        protected String doInBackground(String... urls) {
            String url = urls[0];

            Log.e("url", url);

            try {
                // maxBodySize(0) removes Jsoup's body-size cap, so a large page is not cut off
                // before the inline script.
                Document d = Jsoup.connect(url).maxBodySize(0).get();
                Elements scripts = d.select("script[type=text/javascript]");

                for (Element script : scripts) {
                    if (script.data().startsWith("window._sharedData") ||
                            script.data().startsWith("window.__additionalDataLoaded")) {
                        String scriptString = script.data();

                        int start = scriptString.indexOf("{\"config\":");
                        // A script without the config object is skipped, and the loop moves on to
                        // the next script.
                        if (start == -1) {
                            continue;
                        }
                        scriptString = scriptString.substring(start);
                        // Drops the last character, which for a script ending in "};" is the
                        // semicolon, leaving {"config":...}.
                        scriptString = scriptString.substring(0, scriptString.length() - 1);

                        // The first script whose trimmed text mentions graphql or StoriesPage is
                        // returned, and the rest are not examined.
                        if (scriptString.contains("graphql") || scriptString.contains("StoriesPage")) {
                            longError(scriptString);
                            return scriptString;
                        }
                    }
                }
                return null;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);

            // The spinner is hidden before branching, so it is cleared on both success and
            // failure.
            hideSpinner();

            if (jsonString != null) {
                startMainWithData(jsonString);
            } else {
                Alerter.create(StartActivity.this)
                    .setTitle("Private Post")
                    .setText("This is a private post. Private posts cannot be reposted.")
                    .setBackgroundColorRes(R.color.colorPrimaryDark)
                    .setIcon(R.drawable.ic_error_outline_black_24dp)
                    .show();
            }
        }
    }

    private void startMainWithData(String jsonString) {

        if (jsonString != null) {

            Intent intent = new Intent(this, MainActivity.class);
            // The JSON payload travels under the extra key "json".
            intent.putExtra("json", jsonString);
            startActivity(intent);
        }

    }

    /**
     * Reads the DATA column of the first row through managedQuery, which ties the cursor to the
     * activity's lifecycle. The URI must resolve to at least one row that has that column, or the
     * column lookup or read fails.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    public void about() {

        String message = "Designed and Developed with Love\n" +
                "by\n" +
                "www.appmaker.example\n" +
                "\n" +
                "For Support, please email\n" +
                "support@appmaker.example";

        String appVersion = getVersionName();

        // The version line is added only when getVersionName returns non-null.
        if(appVersion != null) {
            message = message + "\n\nApp Version: " + appVersion;
        }

        new AlertDialog.Builder(StartActivity.this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Email button runs feedback before dismissing the dialog.
                        feedback();
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void share() {

        // The package name is taken at runtime, so the store link always matches the installed app
        // id.
        String shareLink = "http://play.google.com/store/apps/details?id=" + this.getPackageName();

        String shareBody = "Use this awesome app to Repost photos & videos on Instagram:\n" + shareLink;

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "DittoRepost - Repost for Instagram")
                .putExtra(Intent.EXTRA_TEXT, shareBody);

        // createChooser shows the share picker every time, even when there is a default app.
        startActivity(Intent.createChooser(sharingIntent, "Share Via"));
    }

    private void showHelpDialog() {
        LayoutInflater inflater = getLayoutInflater();

        View dialogLayout = inflater.inflate(R.layout.help_dialog, null);

        // Not cancelable, so the only ways out are the two buttons, and both go on to
        // openInstagram.
        AlertDialog mAlertDialog = new AlertDialog.Builder(StartActivity.this)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openInstagram();
                    }
                })
                .setNegativeButton("Don't Show Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Storing false makes the upload listener in onCreate skip this dialog on
                        // every later tap.
                        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                        sharedPreferences.edit().putBoolean("isShowHelpDialog", false).apply();
                        openInstagram();
                    }
                })
                .create();

        // The custom help layout is attached to the built dialog before it is shown.
        mAlertDialog.setView(dialogLayout);

        mAlertDialog.show();
    }

    private void playYoutubeVideo() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // Clears the new-install flag as soon as the tutorial is opened.
        sharedPreferences.edit().putBoolean("isNewInstall", false).apply();

        String videoId = "p87KJV2_Z14";
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + videoId));
        // Tries the YouTube app scheme first; if no app handles it, ActivityNotFoundException
        // falls back to the web URL.
        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            startActivity(webIntent);
        }

    }

    /**
     * Sets the static flag, persists it under FULL_VERSION and restyles proButton to match. The
     * pro state disables the button with divider colours; the non-pro state enables it with
     * primary colours.
     */
    private void updateFullVersion (boolean fullVersion) {
        isProVersion = fullVersion;
        SharedPreferences sharedPreferences = this.getSharedPreferences("MyPrefs", 0);
        sharedPreferences.edit().putBoolean(FULL_VERSION, fullVersion).apply();

        Button proButton = (Button) findViewById(R.id.proButton);

        if(!fullVersion) {
            proButton.setTextColor(getResources().getColor(R.color.colorPrimary));
            proButton.setBackgroundResource(R.drawable.rounded_border_primary);
            proButton.setText("Go Pro");
            proButton.setEnabled(true);
        } else {
            proButton.setTextColor(getResources().getColor(R.color.colorDivider));
            proButton.setBackgroundResource(R.drawable.rounded_border_divider);
            proButton.setText("You are a Pro. Nice!");
            proButton.setEnabled(false);
        }
    }

    // Helper function for Pro Mode
    void complain(String message) {
        // Logs under the billing tag, then shows the same text in a dialog through alert.
        Log.e(TAG_BILLING, "**** In App Billing Error: " + message);
        alert("Error: " + message);
    }

    // Helper function for Purchase
    void alert(final String message) {
        // Posting to the UI thread lets callers on any thread raise the dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(StartActivity.this);
                bld.setMessage(message);
                // A null listener means OK simply dismisses the dialog.
                bld.setNeutralButton("OK", null);
                Log.d(TAG_BILLING, "Showing alert dialog: " + message);
                bld.create().show();
            }
        });
    }

}
