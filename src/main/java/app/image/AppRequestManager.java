/*
 * Request manager that hands out AppRequestBuilder instances and stores its default options as
 * AppRequestOptions, so both stay in this package's subclasses.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.c_2;
import com.bumptech.glide.k_2;

import n2.l_2;
import n2.q_2;

import app.request.i_2;

public class AppRequestManager extends k_2 {

    @Override
    protected void u(i_2 requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.u(requestOptions);
        } else {
            super.u(new AppRequestOptions().a(requestOptions));
        }
    }

    public AppRequestManager(c_2 glide, l_2 lifecycle, q_2 requestTracker, Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    @Override
    public AppRequestBuilder<Drawable> j() {
        // Casts like this one fail with ClassCastException if the superclass returns a builder of
        // another class.
        return (AppRequestBuilder<Drawable>) super.j();
    }

    @Override
    public AppRequestBuilder<Drawable> p(Uri uri) {
        return (AppRequestBuilder<Drawable>) super.p(uri);
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> a(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(this.c, this, resourceClass, this.d);
    }

    @Override
    public AppRequestBuilder<Bitmap> d() {
        return (AppRequestBuilder<Bitmap>) super.d();
    }

}
