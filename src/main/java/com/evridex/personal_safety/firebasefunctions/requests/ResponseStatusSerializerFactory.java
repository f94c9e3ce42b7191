/*
 * Builds the serializer for ResponseStatus on demand, as the initializer of that enum's lazy
 * cache, mapping Approved to "approved" and Declined to "declined" by array position.
 */
package com.evridex.personal_safety.firebasefunctions.requests;

import java.lang.annotation.Annotation;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import kotlinx.serialization.KSerializer;

import kotlinx.serialization.internal.EnumsKt;

final class ResponseStatusSerializerFactory extends Lambda<KSerializer<Object>> implements Function0<KSerializer<Object>> {
    public static final ResponseStatusSerializerFactory INSTANCE = new ResponseStatusSerializerFactory();

    ResponseStatusSerializerFactory() {
        super(0);
    }

    @Override
    public final KSerializer<Object> invoke() {
        // The names array must match values() in length and order; the null entries mean neither
        // constant carries annotations.
        return (KSerializer) EnumsKt.createMarkedEnumSerializer("com.evridex.personal_safety.firebasefunctions.requests.ResponsePayload.ResponseStatus", ResponsePayload.ResponseStatus.values(), new String[]{"approved", "declined"}, new Annotation[][]{
                null, null
        });
    }
}
