/*
 * Stand-in for the Alerter library (com.tapadoo.android:alerter), which no package registry here
 * serves. Only the members the app calls: show() puts a banner with the icon, title and text in the
 * given background colour at the top of the activity's window, hides it after the duration, and a
 * tap on it hides it and runs the click listener. A new alert replaces the one showing.
 */
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Alerter {

    private static final long DEFAULT_DURATION = 3000;
    private static final String TAG = "com.tapadoo.alerter.Alert";

    private final Activity activity;
    private String title;
    private String text;
    private int backgroundColorRes;
    private int iconRes;
    private long duration = DEFAULT_DURATION;
    private View.OnClickListener onClickListener;

    private Alerter(Activity activity) {
        this.activity = activity;
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setTitle(String title) {
        this.title = title;
        return this;
    }

    public Alerter setText(String text) {
        this.text = text;
        return this;
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        this.backgroundColorRes = colorRes;
        return this;
    }

    public Alerter setIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public Alerter setDuration(long milliseconds) {
        this.duration = milliseconds;
        return this;
    }

    public Alerter setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
        return this;
    }

    /**
     * The banner appears and disappears at once, with no slide animation, unlike the library,
     * which animates alerts in from the top and out again.
     */
    public void show() {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View showing = decor.findViewWithTag(TAG);
        if (showing != null) {
            decor.removeView(showing);
        }

        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        final LinearLayout banner = new LinearLayout(activity);
        banner.setTag(TAG);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(padding, padding * 2, padding, padding);
        banner.setBackgroundColor(activity.getResources().getColor(backgroundColorRes));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        banner.addView(icon);

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        texts.addView(textView(title, Typeface.BOLD));
        texts.addView(textView(text, Typeface.NORMAL));
        banner.addView(texts);

        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decor.removeView(banner);
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
            }
        });
        decor.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                decor.removeView(banner);
            }
        }, duration);
    }

    private TextView textView(String value, int style) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(0xFFFFFFFF);
        view.setTypeface(null, style);
        return view;
    }
}
