/*
 * Registers a Glide module that lets Firebase StorageReference objects be loaded as image input
 * streams, using a factory from StorageLoaders.
 */
package com.evridex.core.util.images;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.google.firebase.storage.StorageReference;

import java.io.InputStream;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import storage.StorageLoaders;

import kotlin.jvm.internal.Intrinsics;

/**
 * Lets Glide load images from Firebase Storage references.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
		// These checks fail fast with an exception naming the null parameter before anything is
		// registered.
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(glide, "glide");
		Intrinsics.checkNotNullParameter(registry, "registry");

		// append adds this loader after those already registered for the same types.
		registry.append(StorageReference.class, InputStream.class, new StorageLoaders.StorageLoaderFactory());
	}
}
