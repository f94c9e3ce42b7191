/*
 * Returns the URL string unchanged as the model, through a single shared instance.
 */
package app.image;

final class RawUrlMapper implements UrlMapper {

    public static final RawUrlMapper INSTANCE = new RawUrlMapper();

    private RawUrlMapper() {

    }

    @Override
    public Object map(String url) {
        return url;
    }

}
