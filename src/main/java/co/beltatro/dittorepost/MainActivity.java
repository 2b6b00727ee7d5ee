/*
 * Shows one social-media post described by a JSON string passed in the intent extra "json", and
 * lets the user save its photos and videos to an external folder or share the current one to
 * Instagram. onCreate wires the views and prepares the cache and external folders, then
 * handleIntent and parseJson fill mediaArrayList, postText and username, and initAdapter shows the
 * items in a pager. The post button goes through showCopyCaptionAlert to either
 * sendPostToInstagram (current page only) or savePost (all items). Those run downloads through
 * AsyncTasks or Picasso into downloadFileFromUrl or saveImage, and cache-file results end in
 * sendFileToInstagram. Session and use counters kept in the "MyPrefs" SharedPreferences decide
 * when the rating dialog or the interstitial ad appears. The click handlers index mediaArrayList,
 * so they depend on parseJson having filled it.
 */
package co.beltatro.dittorepost;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import co.beltatro.dittorepost.util.CustomPagerAdapter;
import co.beltatro.dittorepost.util.Media;
import co.beltatro.dittorepost.util.MyViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tapadoo.alerter.Alerter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class MainActivity extends BaseActivity {

    /**
     * Request code passed by savePost and sendPostToInstagram and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 2;
    /**
     * Only the write permission is requested; the same array serves both the save and the share
     * paths.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE

    };

    /**
     * Folder name created under the external storage root in onCreate; every gallery save lands
     * there with a timestamp file name.
     */
    private static final String DIR_NAME = "/DittoRepost";


    private static final String APP_ID = "ca-app-pub-0000000000000000~0000000000";
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    public static final boolean LIVE = true;

    //Convert to bitmap
    ArrayList<Bitmap> bitmaps = new ArrayList<>();

    /**
     * Rebuilt on every initAdapter call, so a new adapter replaces the old one each time the
     * activity resumes.
     */
    private CustomPagerAdapter customPagerAdapter;
    /**
     * Stays null until parseJson runs; items keep the post's order, so a pager page index is also
     * an index into this list.
     */
    private ArrayList<Media> mediaArrayList;

    /**
     * Body of the first caption edge, or "" when the post has no caption edges.
     */
    private String postText;

    /**
     * Fixed cache target images/image.jpg, overwritten on every image share and handed to the
     * FileProvider.
     */
    private File imageFileInternal;
    /**
     * Fixed cache target videos/video.mp4, overwritten on every video share.
     */
    private File videoFileInternal;
    /**
     * External DittoRepost folder that receives the timestamp-named saves.
     */
    private File fileFolderExternal;

    private String username;


    /**
     * Page saved in onPause and restored by initAdapter, because onResume rebuilds the adapter and
     * would otherwise reset the pager to page 0.
     */
    private int lastItemPosition = 0;

    Button postButton;
    Button saveButton;
    Button editButton;
    ImageView backButton;
    ImageView instaFollowIV;

    LinearLayout footerLayout;
    EditText captionET;

    MyViewPager viewPager;
    RelativeLayout viewPagerHolder;
    private Switch copySwitch;
    private FirebaseAnalytics firebaseAnalytics;
    private InterstitialAd mInterstitialAd;
    /**
     * Limits showAd to a single display while this activity instance lives.
     */
    private boolean interstitialAdShown = false;


    /**
     * The order of steps matters: the views are bound and the folders are created before
     * handleIntent, because parseJson writes into captionET and the pager. The ad is requested
     * before the final choice between the review prompt and showAd.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        postButton = findViewById(R.id.postButton);
        saveButton = findViewById(R.id.saveButton);
        editButton = findViewById(R.id.editButton);
        backButton = findViewById(R.id.backButton);
        instaFollowIV = findViewById(R.id.instagramFollowIV);
        footerLayout = findViewById(R.id.layout_footer);
        captionET = findViewById(R.id.tv_caption);
        viewPager = findViewById(R.id.view_pager);
        viewPagerHolder = findViewById(R.id.view_pager_holder);
        copySwitch = findViewById(R.id.switch_copy);

        // Used by showReviewAlert to log which rating branch the user took.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // fit and centerInside scale the banner to the ImageView bounds without cropping it.
        Picasso.get()
                .load(R.drawable.instagram_follow)
                .fit()
                .centerInside()
                .into(instaFollowIV);

        postButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_done_white_24dp), null, null, null);
        saveButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_file_download_white_24dp), null, null, null);
        editButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_baseline_edit_24), null, null, null);

        // FileOutputStream does not create parent folders, so the images and videos cache folders
        // must exist before downloadFileFromUrl or saveImage open their fixed files.
        File dir = new File(getCacheDir(), "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        imageFileInternal = new File(dir, "image.jpg");


        File videoDir = new File(getCacheDir(), "videos");
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
        videoFileInternal = new File(videoDir, "video.mp4");


        // Created at startup so the timestamp-named saves always have a parent folder to write
        // into.
        fileFolderExternal = new File(Environment.getExternalStorageDirectory(), DIR_NAME);
        if (!fileFolderExternal.exists()) {
            fileFolderExternal.mkdirs();
        }

        //To scroll caption text
        captionET.setMovementMethod(new ScrollingMovementMethod());

        // Runs before the listeners are set. If the JSON cannot be parsed, the activity finishes
        // here and returns to StartActivity.
        handleIntent();

        // Save downloads every item to the external folder without sending anything to Instagram.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // When the rating prompt is due, it replaces the save, and the user has to tap
                // again after dismissing it.
                if (askForReview()) {
                    showReviewAlert();
                    return;
                }

                savePost(false);
            }
        });

        // Post shares either the whole post or only the visible item, depending on the menu
        // choice.
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (askForReview()) {
                    showReviewAlert();
                    return;
                }

                // With more than one item the popup asks which to post; a single item goes
                // straight to the current-item path.
                if (mediaArrayList.size()>1){
                    final PopupMenu popupMenu = new PopupMenu(MainActivity.this, postButton);
                    popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());


                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.post_all:
                                    // post_all passes false, which leads to savePost(true);
                                    // post_current passes true, which shares only the visible
                                    // page.
                                    showCopyCaptionAlert(false);
                                    break;
                                case R.id.post_current:
                                    showCopyCaptionAlert(true);
                                    break;
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }else showCopyCaptionAlert(true);

            }
        });

        // Moves focus to the caption, opens the soft keyboard and puts the cursor at the start of
        // the text.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captionET.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(captionET, InputMethodManager.SHOW_IMPLICIT);
                captionET.setSelection(0);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                goBack();
            }
        });

        // The listener gives haptic feedback only.
        copySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean b) {
                switchView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        // Hands off to the inherited instagramPage.
        instaFollowIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                instagramPage();
            }
        });

        // Initialises the ad SDK and requests the first interstitial; showAd later only shows it
        // if it has finished loading.
        MobileAds.initialize(this, APP_ID);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);

        //Add to queue
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);

        // After an ad closes, a fresh one is requested. showAd still refuses a second display once
        // interstitialAdShown is true.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mInterstitialAd.loadAd(adRequest);
            }

            @Override
            public void onAdLoaded() {
                Log.e("Ad", "Loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("Ad", "Failed ");
            }
        });

        // Reset on each creation, so a new instance of this screen may show one ad again.
        interstitialAdShown = false;

        // Launch shows either the rating prompt or the ad, never both at once; the prompt's "Ask
        // Me Later" button calls showAd afterwards.
        if (askForReview()) {
            showReviewAlert();
        } else {
            showAd();
        }

    }

    /**
     * Both buttons take the same route and differ only in copying. The copied text comes from
     * getCopyText, built from the parsed username and postText, not from whatever is currently in
     * captionET.
     */
    private void showCopyCaptionAlert(final boolean postCurrent) {
        new AlertDialog.Builder(this)
                .setMessage("Do you want to copy the caption text to your clipboard so you can paste it in Instagram?")
                .setCancelable(false)
                .setPositiveButton("Yes, Copy", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // copy text to clipboard

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // "Caption" is the clip label; the clip content is the credit line
                        // followed by the original caption.
                        ClipData clip = ClipData.newPlainText("Caption", getCopyText());
                        clipboard.setPrimaryClip(clip);

                        // postCurrent true shares only the visible item. False saves every item to the
                        // gallery, and the success alert then opens Instagram.
                        if (postCurrent) {
                            sendPostToInstagram();
                        } else savePost(true);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (postCurrent) {
                            sendPostToInstagram();
                        } else savePost(true);
                    }
                })
                .show();
    }

    /**
     * Without permission it only asks and returns; onRequestPermissionsResult does not restart the
     * save, so the user must tap again once permission is granted.
     */
    private void savePost(boolean sendToInstagram){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            return;
        }
        // The whole list goes to one task, which downloads each item in turn. Uses are counted
        // when the task starts, whether or not the downloads succeed.
        new DownloadFilesAndSave(sendToInstagram).execute(mediaArrayList);

        addNumberOfUses();
    }

    /**
     * Shares only the item on the visible page. Videos go through an AsyncTask, and images through
     * Picasso into targetInternal; both write to the fixed cache files.
     */
    private void sendPostToInstagram(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            return;
        }

        // Valid as an index because initAdapter built the pager from this same list.
        int page = viewPager.getCurrentItem();

        Media media = mediaArrayList.get(page);

        if (media.isVideo()){
            new DownloadVideoAndPost().execute(media);
        } else {
            downloadImageAndPost(media.getUrl());
        }

        addNumberOfUses();

    }
    /**
     * Free users only: the inherited numberOfUses counter is incremented and persisted under
     * "numberOfUses" so it survives restarts.
     */
    private void addNumberOfUses(){
        if (!StartActivity.isProVersion) {
            numberOfUses++;
            SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            prefs.edit().putInt("numberOfUses", numberOfUses).apply();
        }
    }
    /**
     * A missing intent, missing extras or missing "json" leaves mediaArrayList null and the pager
     * empty. Any exception thrown while parsing instead sends the user back to StartActivity with
     * "invalidJson" set and closes this screen.
     */
    private void handleIntent() {

        Intent intent = getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                String json = bundle.getString("json");

                if (json != null) {
                    try {
                        parseJson(json);
                    } catch (Exception e) {
                        Log.e("json e", "" + e.getMessage());

                        Intent goBackIntent = new Intent(this, StartActivity.class);
                        goBackIntent.putExtra("invalidJson", true);
                        startActivity(goBackIntent);
                        // finish closes this screen so the back stack does not return to a screen
                        // with no data.
                        finish();
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Walks entry_data.PostPage[0].graphql.shortcode_media. Gson's getAsJsonObject returns null
     * for an absent key, so any missing level makes a later call throw, and handleIntent catches
     * that.
     */
    private void parseJson(String json) {

        //main json tree
        JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
        jsonObject = jsonObject.getAsJsonObject("entry_data");

        JsonArray jsonArray = jsonObject.getAsJsonArray("PostPage");

        jsonObject = jsonArray.get(0).getAsJsonObject();

        jsonObject = jsonObject.getAsJsonObject("graphql");
        //JsonObject logging.
        Log.e("graphql", jsonObject.toString());
        jsonObject = jsonObject.getAsJsonObject("shortcode_media");
        // Holds on to shortcode_media because jsonObject is reassigned while the caption is read,
        // and the owner must be read from this object afterwards.
        JsonObject mediaJsonObject = jsonObject;

        JsonObject childrenJsonObject = jsonObject.getAsJsonObject("edge_sidecar_to_children");

        mediaArrayList = new ArrayList<>();

        // No edge_sidecar_to_children means a single item. For example, a photo post yields one
        // Media built from display_url with isVideo false.
        if (childrenJsonObject == null) {
            boolean isVideo = jsonObject.get("is_video").getAsBoolean();

            String url;
            if (isVideo) {
                url = jsonObject.get("video_url").getAsString();
            } else {
                url = jsonObject.get("display_url").getAsString();
            }
            Media media = new Media(url, isVideo);
            mediaArrayList.add(media);
        } else {

            JsonArray jsonArraySlide = childrenJsonObject.getAsJsonArray("edges");


            // Each carousel edge's node decides between video_url and display_url by its own
            // is_video flag, so a carousel can mix photos and videos in order.
            for (JsonElement jsonElement : jsonArraySlide) {
                //Now choose either display or video url.
                boolean isVideo = jsonElement.getAsJsonObject().getAsJsonObject("node").get("is_video").getAsBoolean();
                String url;
                if (isVideo) {
                    url = jsonElement.getAsJsonObject().getAsJsonObject("node").get("video_url").getAsString();
                } else {
                    url = jsonElement.getAsJsonObject().getAsJsonObject("node").get("display_url").getAsString();
                }

                Media media = new Media(url, isVideo);
                mediaArrayList.add(media);
            }
        }

        // edge_media_to_caption itself must be present; only its "edges" array may be absent or
        // empty.
        jsonObject = jsonObject.getAsJsonObject("edge_media_to_caption");

        jsonArray = jsonObject.getAsJsonArray("edges");

        // A missing, empty or null-first edges array all give an empty caption instead of an
        // error.
        if (jsonArray == null || jsonArray.size() <= 0 || jsonArray.get(0) == null) {
            postText = "";
        } else {

            jsonObject = jsonArray.get(0).getAsJsonObject();

            jsonObject = jsonObject.getAsJsonObject("node");

            postText = jsonObject.get("text").getAsString();
        }


        // Read from the saved shortcode_media object, because jsonObject now points at the caption
        // node.
        jsonObject = mediaJsonObject.getAsJsonObject("owner");

        username = jsonObject.get("username").getAsString();

        //Update user Interface
        captionET.setText(getCopyText());
        // onResume calls initAdapter again right after onCreate, so on first launch the adapter is
        // built twice.
        initAdapter();
    }

    private String getCopyText(){
        String text = "Posted with @DittoRepost #dittorepost • @" + username + "\n\n" + postText;

        Log.e("postText", text);
        return text;
    }
    /**
     * Does nothing while mediaArrayList is null, which covers an onResume that runs before a JSON
     * has been parsed.
     */
    private void initAdapter() {

        if (viewPager != null && mediaArrayList != null) {
            customPagerAdapter = new CustomPagerAdapter(this, viewPager, mediaArrayList);
            viewPager.setAdapter(customPagerAdapter);

            // Restores the page without animation; 0 is already the adapter's starting page, so
            // that case is skipped.
            if (lastItemPosition > 0) {
                viewPager.setCurrentItem(lastItemPosition, false);
            }

            // The holder is made visible only once there is data to show.
            viewPagerHolder.setVisibility(View.VISIBLE);

            TabLayout tabLayout = findViewById(R.id.tab_layout);
            // Passing true for autoRefresh keeps the tab dots in step with the adapter's page
            // count.
            tabLayout.setupWithViewPager(viewPager, true);

            // One item needs no indicator; INVISIBLE keeps the layout space rather than collapsing
            // it.
            if (mediaArrayList.size() <= 1) {
                tabLayout.setVisibility(View.INVISIBLE);
            }

        }
    }


    /**
     * Downloads every item to the external folder in sequence. isSaveAndSend only decides what
     * tapping the success alert does.
     */
    private class DownloadFilesAndSave extends AsyncTask<ArrayList<Media>, String, String> {

        boolean isSaveAndSend;
        DownloadFilesAndSave(boolean isSaveAndSend){
            this.isSaveAndSend = isSaveAndSend;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSpinner(MainActivity.this);
        }

        @Override
        protected String doInBackground(ArrayList<Media>... params) {

            ArrayList<Media> mediaList = params[0];

            // null means every item succeeded. A failure does not stop the loop, and a later error
            // overwrites an earlier one; with three items where the first and third fail, only the
            // third error is returned.
            String result = null;
            for (Media media : mediaList) {
                String error = downloadFileFromUrl(media, false);
                if (error != null) {
                    result = error;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideSpinner();
            // The success alert is shown only when no item failed at all.
            if (result == null) {
                String message;
                if (isSaveAndSend){
                    message = "Images/Videos have been saved to your gallery. Click here to open Instagram and then choose SELECT MULTIPLE option to post.";
                }else {
                    message = "Images/Videos have been saved to your gallery. Click here to open the photos app.";
                }
                Alerter.create(MainActivity.this)
                        .setTitle("Success")
                        .setText(message)
                        .setBackgroundColorRes(R.color.colorPrimaryDark)
                        .setDuration(5000)
                        .setIcon(R.drawable.ic_done_black_24dp)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isSaveAndSend){
                                    openInstagram();
                                }else {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setType("image/*");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                        })
                        .show();
            } else {
                Log.e("Result", result);
                Alerter.create(MainActivity.this)
                        .setTitle("Error")
                        .setText("Unable to download one or more image/video from this post. Please check your network connection.")
                        .setBackgroundColorRes(R.color.colorPrimaryDark)
                        .setIcon(R.drawable.ic_error_outline_black_24dp)
                        .show();
            }
        }
    }

    /**
     * Downloads one video into the fixed cache file and, on success, hands that file to the share
     * sheet.
     */
    private class DownloadVideoAndPost extends AsyncTask<Media, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSpinner(MainActivity.this);
        }


        @Override
        protected String doInBackground(Media... params) {
            Media media = params[0];

            // true targets videoFileInternal, which sendFileToInstagram then shares.
            return downloadFileFromUrl(media, true);
        }

        @Override
        protected void onPostExecute(String result) {
            hideSpinner();
            if (result == null) {
                // The file shared is always the fixed video cache file that doInBackground just
                // overwrote.
                sendFileToInstagram(videoFileInternal, "video/*");
            } else {
                Log.e("Result", result);
                Alerter.create(MainActivity.this)
                        .setTitle("Error")
                        .setText("Unable to download video. Please check your network connection.")
                        .setBackgroundColorRes(R.color.colorPrimaryDark)
                        .setIcon(R.drawable.ic_error_outline_black_24dp)
                        .show();
            }
        }

    }

    /**
     * The spinner is started here because no AsyncTask is involved; targetInternal hides it in
     * both outcomes.
     */
    private void downloadImageAndPost(String url) {
        showSpinner(this);
        Picasso.get()
                .load(url)
                .into(targetInternal);
    }

    /**
     * Kept in a field because Picasso holds targets only through a weak reference, so a local
     * target could be collected before the bitmap arrives.
     */
    private Target targetInternal = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            hideSpinner();
            // Writes the bitmap to the fixed cache JPEG and then opens the share sheet for it.
            saveImage(bitmap, true, true);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            hideSpinner();
            Alerter.create(MainActivity.this)
                    .setTitle("Error")
                    .setText("Unable to download photo. Please check your network connection.")
                    .setBackgroundColorRes(R.color.colorPrimaryDark)
                    .setIcon(R.drawable.ic_error_outline_black_24dp)
                    .show();
        }

        // No placeholder is used, since the spinner already covers the wait.
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };


    /**
     * toCacheFile true writes the fixed cache image.jpg with no scan and no success alert. False
     * writes a new timestamp-named JPEG to the external folder, tells the media scanner and
     * confirms.
     */
    private void saveImage(Bitmap bitmap, boolean toCacheFile, boolean alsoShare) {

        // alsoShare always shares imageFileInternal, whichever file this call wrote, and it runs
        // after the error alert as well.
        try {
            File finalFile;
            if (toCacheFile) {
                finalFile = imageFileInternal;
            } else {
                finalFile = new File(fileFolderExternal, System.currentTimeMillis() + ".jpg");
            }

            FileOutputStream out = new FileOutputStream(finalFile);
            // JPEG at quality 100; a false result shows the error alert instead of the success
            // one.
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            if (success) {
                if (!toCacheFile) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(finalFile)));
                    Alerter.create(this)
                            .setTitle("Success")
                            .setText("Image has been saved to your gallery.")
                            .setBackgroundColorRes(R.color.colorPrimaryDark)
                            .setIcon(R.drawable.ic_done_black_24dp)
                            .show();
                }
            } else {
                Alerter.create(this)
                        .setTitle("Error")
                        .setText("Unable to download file. Please check your network connection.")
                        .setBackgroundColorRes(R.color.colorPrimaryDark)
                        .setIcon(R.drawable.ic_error_outline_black_24dp)
                        .show();
            }
            // Closed before sharing, so the file is fully written when the share intent is sent.
            out.close();

            if (alsoShare) {
                sendFileToInstagram(imageFileInternal, "image/*");
            }

        } catch (IOException e) {

            e.printStackTrace();
        }

    }

    /**
     * The authority must match a FileProvider declared for this app. getUriForFile throws
     * IllegalArgumentException for a file outside that provider's configured paths.
     */
    private void sendFileToInstagram(File file, String type) {

        Uri uri = FileProvider.getUriForFile(this, "co.beltatro.dittorepost", file);

        Log.e("File", file.getAbsolutePath());
        Log.e("FileType", type);

        // getPackageInfo throws NameNotFoundException when the package is absent, which leaves the
        // flag false.
        boolean isAppInstalled = false;
        try {
            getPackageManager().getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES);
            isAppInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isAppInstalled = false;
        }

        if (uri != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setDataAndType(uri, type);
            // Grants the receiving app temporary read access to the content URI, since it cannot
            // read this app's cache folder directly.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // When Instagram is installed, setPackage limits the chooser to its activities;
            // otherwise every ACTION_SEND handler for the type is offered.
            if (isAppInstalled) {
                intent.setPackage("com.instagram.android");
                startActivity(Intent.createChooser(intent, "Share to"));
            } else {
                startActivity(Intent.createChooser(intent, "Share to"));
            }
        }
    }

    /**
     * Deletes the whole images cache folder, including image.jpg, then writes each entry of
     * bitmaps as image-0.png, image-1.png and so on, and returns their content URIs in the same
     * order. It returns null on any IOException.
     */
    private ArrayList<Uri> getImageUris(Context context) {

        try {
            File dir = new File(context.getCacheDir(), "images");
            FileUtils.deleteDirectory(dir);

            // deleteDirectory has just removed the folder, so it has to be recreated before the
            // streams open.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            ArrayList<Uri> imageUri = new ArrayList<Uri>();
            for (int i = 0; i < bitmaps.size(); i++) {
                FileOutputStream stream = new FileOutputStream(dir + "/image-" + i + ".png");
                bitmaps.get(i).compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, stream);

                stream.close();


                // new File(dir, "/image-i.png") resolves to the same path the stream wrote just
                // above.
                File imagePath = new File(dir, "/image-" + i + ".png");
                Uri uri = FileProvider.getUriForFile(context, "co.beltatro.dittorepost", imagePath);
                imageUri.add(uri);
            }
            return imageUri;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns null on success, otherwise a short error text. With toCacheFile true, the target
     * is the fixed cache file, which is overwritten on every call. Otherwise a new timestamp-named
     * file is created in the external folder.
     */
    private String downloadFileFromUrl(Media media, boolean toCacheFile) {

        // Runs on a worker thread inside both AsyncTasks, and its result doubles as their success
        // flag.
        try {
            URL url = new URL(media.getUrl());
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.connect();

            // Expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + c.getResponseCode()
                        + " " + c.getResponseMessage();
            }


            // Input stream to read file
            InputStream is = c.getInputStream();

            // Output stream to write file
            File finalFile;
            // Cache targets are overwritten each time; external targets get a new millisecond
            // timestamp name with an .mp4 or .jpg extension chosen by isVideo.
            if (toCacheFile) {
                if (media.isVideo()) {
                    finalFile = videoFileInternal;
                } else finalFile = imageFileInternal;
            } else {
                if (media.isVideo()) {
                    finalFile = new File(fileFolderExternal, System.currentTimeMillis() + ".mp4");
                } else
                    finalFile = new File(fileFolderExternal, System.currentTimeMillis() + ".jpg");
            }
            FileOutputStream fos = new FileOutputStream(finalFile);

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int len1 = 0;
            if (is != null) {
                while ((len1 = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len1);
                }
            }


            // Tells the media scanner about the file so it appears in gallery apps; the broadcast
            // is sent for cache targets too.
            if (finalFile.exists()) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(finalFile)));
            }

            //Close all connection after doing task

            fos.flush();
            fos.close();
            if (is != null) {
                is.close();
            }
            c.disconnect();

        } catch (Exception e) {
            // Any failure, such as a malformed URL, an I/O error or a file that cannot be opened,
            // becomes the exception's toString as the error text.
            return e.toString();
        }

        return null;

    }

    /**
     * Inserts a PNG row into the external MediaStore images table, streams the bitmap into it and
     * returns the row's URI as a string. A null source or any exception deletes the row again and
     * makes the method return null.
     */
    public static String insertImage(ContentResolver cr,
                                     Bitmap source,
                                     String title,
                                     String description) {

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        Uri url = null;
        String stringUrl = null;    /* value to be returned */

        try {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (source != null) {
                OutputStream imageOut = cr.openOutputStream(url);
                try {
                    source.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
                } finally {
                    imageOut.close();
                }

            } else {

                // Without a bitmap, the empty row just inserted is removed, so no blank entry
                // stays in the gallery.
                cr.delete(url, null, null);
                url = null;
            }
        } catch (Exception e) {
            // The failure cleanup only runs if the insert got as far as returning a row URI.
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }

        if (url != null) {
            stringUrl = url.toString();
        }

        return stringUrl;
    }

    @Override
    public void onBackPressed() {
        // The hardware back key goes through the same confirmation as the on-screen back button.
        goBack();
    }

    private void goBack() {
        new AlertDialog.Builder(this)
                .setMessage("You are about to leave this screen. Are you sure?")
                .setCancelable(false)
                .setPositiveButton("Yes, Leave", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Calls the superclass's onBackPressed to leave; calling this class's
                        // override would only reopen the dialog.
                        MainActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        //Increase the session number
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // Each start adds one session, except at 888 and 999, the values the rating listener
        // stores; those stay fixed. For example 3 becomes 4, but 888 stays 888.
        sessionNumber = prefs.getInt("sessionNumber", 0);

        if (sessionNumber != 999 && sessionNumber != 888) {
            sessionNumber++;
        }

        Log.e("sessionNumber", sessionNumber + "");

        prefs.edit().putInt("sessionNumber", sessionNumber).apply();
    }

    /**
     * Saves the page so initAdapter can restore it when the activity resumes.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (viewPager != null) {
            lastItemPosition = viewPager.getCurrentItem();
        }
    }

    /**
     * Rebuilds the pager each time the screen returns, for example after the share sheet closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        initAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Resets the session counter before asking for a review. If the review request fails, it falls
     * back to the in-app rating dialog.
     */
    private void showNewInAppReview() {

        final SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        sessionNumber = 0;
        prefs.edit().putInt("sessionNumber", sessionNumber).apply();

        final ReviewManager manager = new FakeReviewManager(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    manager.launchReviewFlow(MainActivity.this, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {

                        }
                    });
                } else {
                    showReviewAlert();
                }
            }
        });
    }

    /**
     * The counter is reset as soon as the dialog opens, so the count towards the next prompt
     * restarts even if the user never answers.
     */
    private void showReviewAlert(){

        final SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        sessionNumber = 0;
        prefs.edit().putInt("sessionNumber", sessionNumber).apply();

        View view = getLayoutInflater().inflate(R.layout.review_dialog, null);

        // Non-cancelable, so it closes only through "Ask Me Later" or by choosing a rating.
        final AlertDialog ratingDialog = new AlertDialog.Builder(this)
                .setTitle("Do you like " + getString(R.string.app_name) + "?")
                .setCancelable(false)
                .setView(view)
                .setPositiveButton("Ask Me Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Restarts the session count and then gives the ad its turn, since
                        // onCreate skipped the ad to show this dialog.
                        sessionNumber = 0;
                        prefs.edit().putInt("sessionNumber", sessionNumber).apply();

                        Bundle bundle = new Bundle();
                        firebaseAnalytics.logEvent("rating_ask_later", bundle);
                        showAd();
                    }
                }).create();


        RatingBar ratingBar = view.findViewById(R.id.rating_bar);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                Bundle bundle = new Bundle();
                // Four stars or more stores 888 and calls the inherited review. A lower rating
                // stores 999. Either value freezes the session count in onStart.
                if (rating >= 4) {
                    sessionNumber = 888;
                    prefs.edit().putInt("sessionNumber", sessionNumber).apply();

                    Toast.makeText(MainActivity.this, "Thank you! Please help us spread the word by rating on Google Play.", Toast.LENGTH_LONG).show();
                    review();
                    firebaseAnalytics.logEvent("rating_4_and_over", bundle);
                } else {
                    sessionNumber = 999;
                    prefs.edit().putInt("sessionNumber", sessionNumber).apply();
                    Toast.makeText(MainActivity.this, "Thank you for the rating.", Toast.LENGTH_LONG).show();
                    firebaseAnalytics.logEvent("rating_under_4", bundle);
                }

                // Any change to the rating closes the dialog, so the first tap is final.
                ratingDialog.dismiss();
            }
        });

        ratingDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A grant does not repeat the save or share that asked for it; only a denial, or an empty
        // result from a cancelled request, gives feedback.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
            } else {
                // permission denied
                Toast.makeText(this, "Permission is required to save photos to gallery.", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * The isFinishing check avoids building a dialog on an activity that is closing. "Go Pro"
     * opens StartActivity with startPurchase set, under request code 123.
     */
    private void showGoProAlert() {

        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle("Time to Go Pro")
                    .setMessage("You can split and post only 2 photos on the free version. Please upgrade to the Pro version to unlock unlimited features.")
                    .setCancelable(false)
                    .setPositiveButton("Go Pro", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(MainActivity.this, StartActivity.class);
                            intent.putExtra("startPurchase", true);
                            startActivityForResult(intent, 123);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Decodes in two passes, first reading only the bounds to pick a sample size and then doing
     * the full decode. The first pass consumes the stream, so it is reopened for the second.
     */
    private Bitmap decodeSampledBitmapFromInputStream(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {
// First decode with inJustDecodeBounds=true to check dimensions

        InputStream stream = context.getContentResolver().openInputStream(uri);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills outWidth
        // and outHeight.
        BitmapFactory.decodeStream(stream, null, options);

// Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

// Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        //Close and reopen the stream..
        if (stream != null) {
            stream.close();
        }

        // A fresh stream is needed because the bounds pass already read the first one to the end.
        stream = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);

        if (stream != null) {
            stream.close();
        }

        return bitmap;
    }

    /**
     * Example: a 3000x4000 image with 1000x1000 requested gives halves of 1500 and 2000. Size 1
     * passes the loop test, so it doubles to 2. At 2 the width half is 750, which is below 1000,
     * so 2 is returned.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
// Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        Log.e("image", "width: " + width + "  height: " + height);

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // height / 2 is integer division, done before the result is widened to double.
            final double halfHeight = height / 2;
            final double halfWidth = width / 2;

// Calculate the largest inSampleSize value that is a power of 2 and keeps both
// height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        Log.e("inSampleSize", inSampleSize + "");

        return inSampleSize;
    }

    /**
     * If the ad has not finished loading yet, nothing is shown and the flag stays false, so a
     * later call, such as the one from "Ask Me Later", can still show it.
     */
    private void showAd(){
        // The interstitial loaded in onCreate shows at most once per screen.
        if (!interstitialAdShown && mInterstitialAd.isLoaded()) {
            interstitialAdShown = true;
            mInterstitialAd.show();
        }
    }
}
