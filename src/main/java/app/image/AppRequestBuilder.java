/*
 * Narrows the return type of each chainable request-builder call to AppRequestBuilder, so a chain
 * of calls keeps the subclass type from start to finish. Every override forwards its arguments
 * unchanged to the superclass and casts the result. The cast checks only the class at runtime, not
 * TranscodeType. A superclass result that is not an AppRequestBuilder therefore fails at the call
 * with ClassCastException. The constructor is package-private, so code outside this package gets
 * instances through AppRequestManager.a.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.c_2;
import com.bumptech.glide.j_2;
import com.bumptech.glide.k_2;

import app.bitmap.l_2;

import app.request.a_2;
import app.request.h_2;

import y1.f_2;
import y1.g_2;

public class AppRequestBuilder<TranscodeType> extends j_2<TranscodeType> {

    /**
     * Used by AppRequestManager.a, which passes its inherited fields c and d and the manager
     * itself.
     */
    AppRequestBuilder(c_2 glide, k_2 requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public AppRequestBuilder<TranscodeType> g0(h_2<TranscodeType> requestListener) {
        // The generic part of this cast is unchecked, so a wrong TranscodeType would only surface
        // later, where the result is used.
        return (AppRequestBuilder<TranscodeType>) super.g0(requestListener);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(a_2<?> options) {
        return (AppRequestBuilder<TranscodeType>) super.a(options);
    }

    /**
     * The covariant clone return lets a copied builder be reconfigured and chained without a cast
     * at the call site.
     */
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> d(Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.d(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> e(a2.j_2 strategy) {
        return (AppRequestBuilder<TranscodeType>) super.e(strategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> f() {
        return (AppRequestBuilder<TranscodeType>) super.f();
    }

    @Override
    public AppRequestBuilder<TranscodeType> h() {
        return (AppRequestBuilder<TranscodeType>) super.h();
    }

    @Override
    public AppRequestBuilder<TranscodeType> i(l_2 objectPool) {
        return (AppRequestBuilder<TranscodeType>) super.i(objectPool);
    }

    @Override
    public AppRequestBuilder<TranscodeType> t0(h_2<TranscodeType> requestListener) {
        return (AppRequestBuilder<TranscodeType>) super.t0(requestListener);
    }

    @Override
    public AppRequestBuilder<TranscodeType> u0(Uri uri) {
        return (AppRequestBuilder<TranscodeType>) super.u0(uri);
    }

    @Override
    public AppRequestBuilder<TranscodeType> v0(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.v0(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> M() {
        return (AppRequestBuilder<TranscodeType>) super.M();
    }

    @Override
    public AppRequestBuilder<TranscodeType> N() {
        return (AppRequestBuilder<TranscodeType>) super.N();
    }

    @Override
    public AppRequestBuilder<TranscodeType> O() {
        return (AppRequestBuilder<TranscodeType>) super.O();
    }

    @Override
    public AppRequestBuilder<TranscodeType> P() {
        return (AppRequestBuilder<TranscodeType>) super.P();
    }

    /**
     * Neither value is checked here, so any range rule comes from the superclass.
     */
    @Override
    public AppRequestBuilder<TranscodeType> S(int overrideWidth, int overrideHeight) {
        return (AppRequestBuilder<TranscodeType>) super.S(overrideWidth, overrideHeight);
    }

    @Override
    public AppRequestBuilder<TranscodeType> T(com.bumptech.glide.h_2 priority) {
        return (AppRequestBuilder<TranscodeType>) super.T(priority);
    }

    /**
     * Y ties value to the option's type at compile time, so a mismatched pair is rejected before
     * it reaches the superclass.
     */
    @Override
    public <Y> AppRequestBuilder<TranscodeType> X(g_2<Y> option, Y value) {
        return (AppRequestBuilder<TranscodeType>) super.X(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> Y(f_2 key) {
        return (AppRequestBuilder<TranscodeType>) super.Y(key);
    }

    @Override
    public AppRequestBuilder<TranscodeType> Z(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.Z(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a0(boolean useAnimationPool) {
        return (AppRequestBuilder<TranscodeType>) super.a0(useAnimationPool);
    }

    @Override
    @Deprecated
    public AppRequestBuilder<TranscodeType> A0(float thumbSizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.A0(thumbSizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> d0(y1.l_2<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.d0(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> f0(boolean isTransformationRequired) {
        return (AppRequestBuilder<TranscodeType>) super.f0(isTransformationRequired);
    }

}
