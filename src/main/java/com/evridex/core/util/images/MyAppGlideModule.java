package com.evridex.core.util.images;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.google.firebase.storage.StorageReference;

import java.io.InputStream;

import glidemodule.BaseAppGlideModule;

import storage.StorageLoaders;

import runtime.Intrinsics;

/**
 * Lets Glide load images from Firebase Storage references.
 */
public final class MyAppGlideModule extends BaseAppGlideModule {
	/**
	 * Glide calls this once when it builds its singleton, so the StorageReference loader applies
	 * to every later load request.
	 */
	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(glide, "glide");
		Intrinsics.checkNotNullParameter(registry, "registry");

		registry.a(StorageReference.class, InputStream.class, new StorageLoaders.StorageLoaderFactory());
	}
}
