/*
 * Wraps a received Intent and exposes its push-message extras as lazily parsed, cached properties.
 * Each property delegate calls a matching Companion helper on first access and keeps the result,
 * so later changes to the Intent's extras are not seen once a value is cached. The action payload
 * is parsed from the cached action string. The Validator snapshots the extra keys so it can report
 * a missing required one without throwing. ExtrasPresence separately records which of a fixed key
 * list exist, giving an all-present flag and the missing names in list order. Parse failures go to
 * ErrorReporter, and sender failures also throw.
 */
package app.messages;

import android.content.Intent;
import android.util.Log;

import com.evridex.personal_safety.pushhandler.fcmmodel.ActionHandlerData;
import com.evridex.personal_safety.pushhandler.fcmmodel.SenderInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.device.IntentExtrasKt;
import reporting.ErrorReporter;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class MessageData {
    private final Intent intent;

    public MessageData(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        this.intent = intent;
    }

    /**
     * Resolved once from the b_action extra and reused by the actionData delegate.
     */
    private final Lazy action$delegate = LazyKt.lazy(new Function0<String>() {
        public final String invoke() {
            return Companion.getAction(MessageData.this.intent);
        }
    });

    /**
     * Depends on getAction, so first access here also resolves the action; a null action yields
     * null data rather than an error.
     */
    private final Lazy actionData$delegate = LazyKt.lazy(new Function0<ActionHandlerData>() {
        public final ActionHandlerData invoke() {
            return Companion.parseActionData(MessageData.this.getAction());
        }
    });
    private final Lazy logId$delegate = LazyKt.lazy(new Function0<String>() {
        public final String invoke() {
            return Companion.getLogId(MessageData.this.intent);
        }
    });

    private final Lazy notId$delegate = LazyKt.lazy(new Function0<Integer>() {
        public final Integer invoke() {
            return Companion.getNotId(MessageData.this.intent);
        }
    });
    private final Lazy receiverId$delegate = LazyKt.lazy(new Function0<String>() {
        public final String invoke() {
            return Companion.getReceiverId(MessageData.this.intent);
        }
    });
    /**
     * If the Companion parse throws, the lazy stays unset, so every later getSender call re-reads
     * the extra and throws again.
     */
    private final Lazy sender$delegate = LazyKt.lazy(new Function0<SenderInfo>() {
        public final SenderInfo invoke() {
            return Companion.getSender(MessageData.this.intent);
        }
    });
    private final Lazy senderTime$delegate = LazyKt.lazy(new Function0<Long>() {
        public final Long invoke() {
            return Companion.getSenderTime(MessageData.this.intent);
        }
    });
    private final Lazy title$delegate = LazyKt.lazy(new Function0<String>() {
        public final String invoke() {
            return Companion.getTitle(MessageData.this.intent);
        }
    });
    private final Lazy type$delegate = LazyKt.lazy(new Function0<String>() {
        public final String invoke() {
            return Companion.getType(MessageData.this.intent);
        }
    });
    /**
     * Created on the first getValidator call, so its key snapshot reflects the extras at that
     * moment, not when MessageData was constructed.
     */
    private final Lazy validator$delegate = LazyKt.lazy(new Function0<Validator>() {
        public final Validator invoke() {
            return new Validator(MessageData.this);
        }
    });

    public final int getNotId() {
        return ((Number) this.notId$delegate.getValue()).intValue();
    }

    public final String getLogId() {
        return (String) this.logId$delegate.getValue();
    }

    public final String getReceiverId() {
        return (String) this.receiverId$delegate.getValue();
    }

    public final SenderInfo getSender() {
        return (SenderInfo) this.sender$delegate.getValue();
    }

    /**
     * Gives -1 when senderTime is absent or is not a valid long.
     */
    public final long getSenderTime() {
        return ((Number) this.senderTime$delegate.getValue()).longValue();
    }

    public final String getAction() {
        return (String) this.action$delegate.getValue();
    }

    public final ActionHandlerData getActionData() {
        return (ActionHandlerData) this.actionData$delegate.getValue();
    }

    public final String getTitle() {
        return (String) this.title$delegate.getValue();
    }

    public final Validator getValidator() {
        return (Validator) this.validator$delegate.getValue();
    }

    public static final class Validator {
        /**
         * Copy of the extras' key set taken in the constructor; it stays empty when the Intent has
         * no extras bundle, so every required key then counts as missing.
         */
        private final Collection<String> present;
        private final Lazy description$delegate;

        public Validator(MessageData data) {
            Intrinsics.checkNotNullParameter(data, "data");
            this.present = new ArrayList();
            if (data.intent.getExtras() != null) this.present.addAll(data.intent.getExtras().keySet());
            // The description is built only when a check fails, through DescriptionFactory, which
            // reads logId and receiverId from the same MessageData.
            this.description$delegate = LazyKt.lazy(new DescriptionFactory(data));
        }

        private String getDescription() {
            return (String) this.description$delegate.getValue();
        }

        /**
         * Reports the description and an IllegalArgumentException naming the key, but returns
         * normally, so callers carry on with incomplete data.
         */
        private final void checkRequired(String key) {
            if (!this.present.contains(key)) {
                ErrorReporter.Companion.getReporter().error(getDescription());
                ErrorReporter.Companion.getReporter().report(new IllegalArgumentException("Invalid messageData. '" + key + "' is missing, but is required"));
            }
        }

        /**
         * Title is the only key this validator can check; the other keys are tracked by
         * ExtrasPresence instead.
         */
        public final void requireTitle() {
            checkRequired("title");
        }
    }

    public static final class ExtrasPresence {
        private final Map<String, Boolean> presence;
        /**
         * ANDs every presence flag; an empty map throws UnsupportedOperationException, but
         * fromIntent fills one entry per ExtraKeys key, five in all.
         */
        private final Lazy allPresent$delegate = LazyKt.lazy(new Function0<Boolean>() {
            public final Boolean invoke() {
                Iterator<Boolean> iterator = ExtrasPresence.this.presence.values().iterator();
                if (!iterator.hasNext()) {
                    throw new UnsupportedOperationException("Empty collection can't be reduced.");
                }
                Boolean accumulator = iterator.next();
                while (iterator.hasNext()) {
                    boolean value = iterator.next();
                    accumulator = accumulator && value;
                }
                return accumulator;
            }
        });
        /**
         * Collects keys whose flag is false, keeping ExtraKeys order because both maps are
         * LinkedHashMaps; for example, an Intent with only type and logId gives [receiverId,
         * sender, senderTime].
         */
        private final Lazy missing$delegate = LazyKt.lazy(new Function0<List<? extends String>>() {
            public final List<String> invoke() {
                Map<String, Boolean> presence = ExtrasPresence.this.presence;
                Map<String, Boolean> absent = new LinkedHashMap();
                for (Map.Entry<String, Boolean> entry : presence.entrySet()) {
                    if (!entry.getValue().booleanValue()) absent.put(entry.getKey(), entry.getValue());
                }
                ArrayList<String> missing = new ArrayList(absent.size());
                for (Map.Entry<String, Boolean> entry : absent.entrySet()) {
                    missing.add(entry.getKey());
                }
                return missing;
            }
        });

        public static final class Companion {
            /**
             * Records Intent.hasExtra for each fixed key; this checks presence only, so an extra
             * holding an empty or invalid value still counts as present.
             */
            public final ExtrasPresence fromIntent(Intent intent) {
                Intrinsics.checkNotNullParameter(intent, "intent");
                Iterable keys = ExtraKeys.INSTANCE.getKeys();
                // The initial capacity is derived from the key count and is never below 16.
                Map presence = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(keys, 10)), 16));
                for (Object key : keys) {
                    presence.put(key, Boolean.valueOf(intent.hasExtra((String) key)));
                }
                return new ExtrasPresence(presence, (DefaultConstructorMarker) null);
            }

            private Companion() {
            }

            public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
                this();
            }
        }

        public final List<String> getMissing() {
            return (List) this.missing$delegate.getValue();
        }

        public final boolean isAllPresent() {
            return (Boolean) this.allPresent$delegate.getValue();
        }

        private ExtrasPresence(Map<String, Boolean> presence) {
            this.presence = presence;
        }

        /**
         * Public delegating overload that lets Companion.fromIntent reach the private constructor;
         * the marker argument is ignored.
         */
        public /* synthetic */ ExtrasPresence(Map presence, DefaultConstructorMarker $constructor_marker) {
            this(presence);
        }

        public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    }

    private static final class ExtraKeys {
        /**
         * Keys checked by ExtrasPresence; notId, b_action and title are not in the list, so their
         * absence never shows up as missing.
         */
        private static final List<String> keys = CollectionsKt.listOf(new String[]{"type", "logId", "receiverId", "sender", "senderTime"});
        public static final ExtraKeys INSTANCE = new ExtraKeys();

        private ExtraKeys() {
        }

        public final List<String> getKeys() {
            return keys;
        }
    }

    public static final class Companion {
        public final String getType(Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "intent");
            // Null from the helper is mapped to an empty string, so the type is never null.
            String stringExtra = IntentExtrasKt.getStringExtra(intent, "type", "");
            if (stringExtra != null) {
                return stringExtra;
            }
            return "";
        }

        public final int getNotId(Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "intent");
            // A null default lets absence show as null, which then becomes 0; for example, no
            // notId extra gives 0.
            Integer intExtra = IntentExtrasKt.getIntExtra(intent, "notId", null);
            return intExtra != null ? intExtra.intValue() : 0;
        }

        public final String getLogId(Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "intent");
            String stringExtra = IntentExtrasKt.getStringExtra(intent, "logId", "");
            // Throws if the helper still returned null despite the empty-string default, so
            // callers never get a null logId.
            Intrinsics.checkNotNull(stringExtra);
            return stringExtra;
        }

        public final String getReceiverId(Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "intent");
            String stringExtra = IntentExtrasKt.getStringExtra(intent, "receiverId", "");
            // Same non-null guarantee as getLogId, applied to receiverId.
            Intrinsics.checkNotNull(stringExtra);
            return stringExtra;
        }

        public final SenderInfo getSender(Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "intent");
            // No default here, so a missing sender is an error rather than an empty value.
            String senderJSON = IntentExtrasKt.getStringExtra(intent, "sender", null);
            if (senderJSON == null) {
                throw new IllegalArgumentException("Missing 'sender' property");
            }
            try {
                return SenderInfo.Companion.decode(senderJSON);
            } catch (Exception e) {
                ErrorReporter.Companion.getReporter().error("Unable to get SenderInfo from 'sender'");
                ErrorReporter.Companion.getReporter().report(e);
                throw new IllegalArgumentException("Invalid data for 'sender' property");
            }
        }

        public final long getSenderTime(Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "intent");
            String senderTimeString = IntentExtrasKt.getStringExtra(intent, "senderTime", null);
            // An absent senderTime returns -1 without reporting; only a present but unparsable
            // value is logged.
            if (senderTimeString == null) {
                return -1;
            }
            long fallback = -1;
            try {
                return Long.parseLong(senderTimeString);
            } catch (NumberFormatException failure) {
                Log.e("MessageDataUtil", "Invalid data for 'senderTime' property", failure);
                ErrorReporter.Companion.getReporter().error("`senderTime` should be a Long. Instead got `" + senderTimeString + "`");
                ErrorReporter.Companion.getReporter().report(new IllegalArgumentException("Invalid data for 'senderTime' property", failure));
                return fallback;
            }
        }

        public final String getAction(Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "intent");
            return IntentExtrasKt.getStringExtraChecked(intent, "b_action", null, false);
        }

        public final ActionHandlerData parseActionData(String actionString) {
            // Null input short-circuits, so an Intent without b_action produces no error reports.
            if (actionString == null) {
                return null;
            }
            try {
                new StringBuilder().append("Parsing action payload [").append(actionString).append(']');
                return ActionHandlerData.Companion.decode(actionString);
            } catch (Exception e) {
                Log.e("MessageDataUtil", "Invalid payload", e);
                ErrorReporter.Companion.getReporter().error("Invalid payload [" + actionString + "]");
                ErrorReporter.Companion.getReporter().report(e);
                return null;
            }
        }

        public final String getTitle(Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "intent");
            return IntentExtrasKt.getStringExtraChecked(intent, "title", null, false);
        }

        /**
         * Builds a fresh ExtrasPresence on each call; nothing is cached here, unlike the
         * MessageData properties.
         */
        public final ExtrasPresence getPresence(Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "intent");
            return ExtrasPresence.Companion.fromIntent(intent);
        }

        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * Shared stateless instance through which the property delegates reach the extraction helpers.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
}
