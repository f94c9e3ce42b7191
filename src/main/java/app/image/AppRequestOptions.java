/*
 * Final subclass of the request-options base that re-declares the chainable option setters so they
 * return AppRequestOptions, keeping option chains in the subclass type. Each override forwards its
 * arguments unchanged to the superclass and casts the result, which fails with ClassCastException
 * if the superclass returns a different class. AppRequestManager.u relies on this type to store
 * options.
 */
package app.image;

import a2.j_2;

import android.graphics.Bitmap;

import com.bumptech.glide.h_2;

import app.request.a_2;
import app.request.i_2;

import y1.l_2;

public final class AppRequestOptions extends i_2 {

    @Override
    public AppRequestOptions d0(l_2<Bitmap> transformation) {
        return (AppRequestOptions) super.d0(transformation);
    }

    @Override
    public AppRequestOptions f0(boolean isTransformationRequired) {
        return (AppRequestOptions) super.f0(isTransformationRequired);
    }

    /**
     * AppRequestManager.u calls this on a new instance to wrap options of the base type, so it
     * must keep returning AppRequestOptions.
     */
    @Override
    public AppRequestOptions a(a_2<?> options) {
        return (AppRequestOptions) super.a(options);
    }

    @Override
    public AppRequestOptions b() {
        return (AppRequestOptions) super.b();
    }

    /**
     * The covariant clone return keeps copies in the subclass type, so they can still pass
     * AppRequestManager.u's instanceof check unchanged.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions d(Class<?> resourceClass) {
        return (AppRequestOptions) super.d(resourceClass);
    }

    @Override
    public AppRequestOptions e(j_2 strategy) {
        return (AppRequestOptions) super.e(strategy);
    }

    @Override
    public AppRequestOptions h() {
        return (AppRequestOptions) super.h();
    }

    @Override
    public AppRequestOptions i(h2.l_2 objectPool) {
        return (AppRequestOptions) super.i(objectPool);
    }

    @Override
    public AppRequestOptions M() {
        return (AppRequestOptions) super.M();
    }

    @Override
    public AppRequestOptions N() {
        return (AppRequestOptions) super.N();
    }

    @Override
    public AppRequestOptions O() {
        return (AppRequestOptions) super.O();
    }

    @Override
    public AppRequestOptions P() {
        return (AppRequestOptions) super.P();
    }

    /**
     * Width and height pass through unchecked, so any bounds come from the superclass.
     */
    @Override
    public AppRequestOptions S(int width, int height) {
        return (AppRequestOptions) super.S(width, height);
    }

    @Override
    public AppRequestOptions T(h_2 priority) {
        return (AppRequestOptions) super.T(priority);
    }

    /**
     * Y binds the value to the option's declared type at compile time.
     */
    @Override
    public <Y> AppRequestOptions X(y1.g_2<Y> option, Y value) {
        return (AppRequestOptions) super.X(option, value);
    }

    @Override
    public AppRequestOptions Y(y1.f_2 signature) {
        return (AppRequestOptions) super.Y(signature);
    }

    @Override
    public AppRequestOptions Z(float sizeMultiplier) {
        return (AppRequestOptions) super.Z(sizeMultiplier);
    }

    @Override
    public AppRequestOptions a0(boolean useAnimationPool) {
        return (AppRequestOptions) super.a0(useAnimationPool);
    }

}
