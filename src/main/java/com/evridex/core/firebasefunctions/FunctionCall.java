/*
 * Describes one function call, made of its name, an optional JSON argument and a retry limit. It
 * converts to and from WorkManager Data under the keys funcName, funcData and maxRetry. toWorkData
 * stores the JSON in its string form, and Companion.fromWorkData reverses that. The static methods
 * on FunctionCall forward to the companion so that Java callers can call them directly.
 */
package com.evridex.core.firebasefunctions;

import androidx.work.Data;

import app.device.JsonString;
import app.device.TextUtilsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FunctionCall {
    public static final FunctionCall.Companion Companion = new FunctionCall.Companion(null);
    private final String funcName;
    private final JsonString funcData;
    private final int maxRetry;

    public FunctionCall(String funcName, JsonString funcData, int maxRetry) {
        Intrinsics.checkNotNullParameter(funcName, "funcName");
        this.funcName = funcName;
        this.funcData = funcData;
        this.maxRetry = maxRetry;
    }

    public final Data toWorkData() {
        Data.Builder builder = (new Data.Builder()).putString("funcName", this.funcName);
        JsonString data = this.funcData;
        // A null funcData is stored as a null string, which fromWorkData reads back as no
        // argument.
        Data workData = builder.putString("funcData", data != null ? data.toString() : null).putInt("maxRetry", this.maxRetry).build();
        Intrinsics.checkNotNullExpressionValue(workData, "Builder()\n        .putSt\u2026axRetry)\n        .build()");
        return workData;
    }

    public final JsonString getFuncData() {
        return this.funcData;
    }

    public final String getFuncName() {
        return this.funcName;
    }

    public final int getMaxRetry() {
        return this.maxRetry;
    }

    public static FunctionCall fromWorkData(Data data) {
        return Companion.fromWorkData(data);
    }

    public static String readFuncName(Data data) {
        return Companion.readFuncName(data);
    }

    public static final class Companion {

        private Companion() {
        }

        public final FunctionCall fromWorkData(Data data) {
            Intrinsics.checkNotNullParameter(data, "<this>");
            String funcName = this.readFuncName(data);
            String funcData = data.getString("funcData");
            // A missing maxRetry key falls back to 1.
            int maxRetry = data.getInt("maxRetry", 1);

            // A missing or blank name is rejected with IllegalArgumentException before any
            // JsonString is built.
            if (!TextUtilsKt.hasText(funcName)) {
                String message = "Function name can not be null or blank";
                throw new IllegalArgumentException(message);
            }

            JsonString json;
            // funcData with no text is treated like a missing key and yields a null argument.
            if (TextUtilsKt.hasText(funcData)) {
                Intrinsics.checkNotNull(funcData);
                json = new JsonString(funcData);
            } else {
                json = null;
            }

            Intrinsics.checkNotNull(funcName);
            return new FunctionCall(funcName, json, maxRetry);
        }

        public final String readFuncName(Data data) {
            Intrinsics.checkNotNullParameter(data, "<this>");
            return data.getString("funcName");
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
