package co.beltatro.dittorepost.util;

/**
 * One photo or video of a post, by the URL that the post's JSON gives for it.
 */
public class Media {

    private final String url;
    private final boolean isVideo;

    public Media(String url, boolean isVideo) {
        this.url = url;
        this.isVideo = isVideo;
    }

    public String getUrl() {
        return url;
    }

    public boolean isVideo() {
        return isVideo;
    }
}
