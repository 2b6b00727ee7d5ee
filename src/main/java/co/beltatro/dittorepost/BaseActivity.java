package co.beltatro.dittorepost;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

/**
 * What both screens share: the counters kept in MyPrefs, the progress spinner, and the links out
 * to Instagram, the Play Store and the support mail.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    private static final String INSTAGRAM_PROFILE = "dittorepost";
    private static final String SUPPORT_EMAIL = "support@appmaker.example";

    /**
     * The rating prompt comes back once this many sessions are stored in MyPrefs.
     */
    private static final int SESSIONS_BEFORE_REVIEW = 5;

    /**
     * Shared by both screens: StartActivity loads it from MyPrefs and MainActivity counts on from
     * there.
     */
    protected static int numberOfUses;
    protected int sessionNumber;

    private ProgressDialog progressDialog;

    protected void showSpinner(Activity activity) {
        hideSpinner();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void hideSpinner() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    protected void openInstagram() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(INSTAGRAM_PACKAGE);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com"));
        }
        startActivity(intent);
    }

    protected void instagramPage() {
        Intent appIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://instagram.com/_u/" + INSTAGRAM_PROFILE));
        appIntent.setPackage(INSTAGRAM_PACKAGE);
        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/" + INSTAGRAM_PROFILE)));
        }
    }

    protected void review() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    protected void feedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    protected String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True once the stored session count reaches SESSIONS_BEFORE_REVIEW. 888 and 999 mark a user
     * who already rated, and are never asked again.
     */
    protected boolean askForReview() {
        int sessions = getSharedPreferences("MyPrefs", MODE_PRIVATE).getInt("sessionNumber", 0);
        return sessions != 888 && sessions != 999 && sessions >= SESSIONS_BEFORE_REVIEW;
    }
}
