/*
 * Contract for turning a URL string into the object used as a load model.
 */
package app.image;

interface UrlMapper {

    Object map(String url);

}
