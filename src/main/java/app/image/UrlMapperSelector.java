/*
 * Picks a shared UrlMapper from the URL's scheme as parsed by Uri.
 */
package app.image;

import android.net.Uri;

final class UrlMapperSelector {

    public static final UrlMapperSelector INSTANCE = new UrlMapperSelector();

    private final String schemeOf(String url) {
        return Uri.parse(url).getScheme();
    }

    public final UrlMapper mapperFor(String url) {
        String scheme = schemeOf(url);
        if (scheme == null) {
            return RawUrlMapper.INSTANCE;
        }
        switch (scheme) {

            case "gs": {
                return StorageUrlMapper.INSTANCE;
            }

            case "http":
            case "https": {
                return UriUrlMapper.INSTANCE;
            }

        }
        // Unknown schemes such as "content" or "file" fall back to the raw string.
        return RawUrlMapper.INSTANCE;
    }

    private UrlMapperSelector() {

    }

}
