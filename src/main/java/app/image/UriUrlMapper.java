/*
 * Parses the URL string into an android Uri. UrlMapperSelector uses it for http and https URLs.
 */
package app.image;

import android.net.Uri;

final class UriUrlMapper implements UrlMapper {

    public static final UriUrlMapper INSTANCE = new UriUrlMapper();

    private UriUrlMapper() {

    }

    @Override
    public Object map(String url) {
        return Uri.parse(url);
    }

}
