/*
 * Builds one pager page per Media entry, in list order. instantiateItem creates a fresh VideoView
 * or ImageView for the position, adds it to the container and returns that view itself as the page
 * key. isViewFromObject can therefore compare by identity, and destroyItem removes the same view.
 * The page count follows the list's size each time it is asked.
 */
package co.beltatro.dittorepost.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * One page per Media, in order: a photo is loaded from its URL with Picasso, a video plays from
 * its URL, looping.
 */
public class CustomPagerAdapter extends PagerAdapter {

    private final Context context;
    /**
     * Held by reference and read by position in instantiateItem, so the list's order is the page
     * order.
     */
    private final ArrayList<Media> mediaArrayList;

    public CustomPagerAdapter(Context context, MyViewPager viewPager, ArrayList<Media> mediaArrayList) {
        this.context = context;
        this.mediaArrayList = mediaArrayList;
    }

    @Override
    public int getCount() {
        return mediaArrayList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key is the page view that instantiateItem returned, so identity is the whole test.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Media media = mediaArrayList.get(position);
        View page;
        if (media.isVideo()) {
            VideoView videoView = new VideoView(context);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Looping is a MediaPlayer setting, and the view hands its player over only
                    // once it is prepared, so it is set here rather than at creation.
                    mediaPlayer.setLooping(true);
                }
            });
            videoView.setVideoURI(Uri.parse(media.getUrl()));
            videoView.start();
            page = videoView;
        } else {
            ImageView imageView = new ImageView(context);
            // fit() sizes the image to the ImageView's bounds, and centerInside() keeps its aspect
            // ratio within them.
            Picasso.get().load(media.getUrl()).fit().centerInside().into(imageView);
            page = imageView;
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
