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
import app.reporting.ErrorReporter;

import m8.l_2;
import m8.m_2;
import m8.t_2;
import m8.u_2;

import n8.k0_2;
import n8.p_2;

import x8.a_2;

import y8.j_2;
import y8.r_2;

/**
 * Typed view of an Intent's extras. Each getter reads one extra through the matching Companion
 * method, so an absent or malformed extra behaves as described on that method.
 */
public final class MessageData {
    private final Intent intent;

    public MessageData(Intent intent) {
        r_2.e(intent, "intent");
        this.intent = intent;
    }

    private final l_2 action$delegate = m_2.b(new a_2<String>() {
        public final String invoke() {
            return Companion.getAction(MessageData.this.intent);
        }
    });

    private final l_2 actionData$delegate = m_2.b(new a_2<ActionHandlerData>() {
        public final ActionHandlerData invoke() {
            return Companion.parseActionData(MessageData.this.getAction());
        }
    });
    private final l_2 logId$delegate = m_2.b(new a_2<String>() {
        public final String invoke() {
            return Companion.getLogId(MessageData.this.intent);
        }
    });

    private final l_2 notId$delegate = m_2.b(new a_2<Integer>() {
        public final Integer invoke() {
            return Companion.getNotId(MessageData.this.intent);
        }
    });
    private final l_2 receiverId$delegate = m_2.b(new a_2<String>() {
        public final String invoke() {
            return Companion.getReceiverId(MessageData.this.intent);
        }
    });
    private final l_2 sender$delegate = m_2.b(new a_2<SenderInfo>() {
        public final SenderInfo invoke() {
            return Companion.getSender(MessageData.this.intent);
        }
    });
    private final l_2 senderTime$delegate = m_2.b(new a_2<Long>() {
        public final Long invoke() {
            return Companion.getSenderTime(MessageData.this.intent);
        }
    });
    private final l_2 title$delegate = m_2.b(new a_2<String>() {
        public final String invoke() {
            return Companion.getTitle(MessageData.this.intent);
        }
    });
    private final l_2 type$delegate = m_2.b(new a_2<String>() {
        public final String invoke() {
            return Companion.getType(MessageData.this.intent);
        }
    });
    private final l_2 validator$delegate = m_2.b(new a_2<Validator>() {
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

    /**
     * Throws IllegalArgumentException when the "sender" extra is absent or does not decode, so
     * callers that cannot rule that out must catch it.
     */
    public final SenderInfo getSender() {
        return (SenderInfo) this.sender$delegate.getValue();
    }

    /**
     * Returns -1 both when "senderTime" is absent and when it does not parse.
     */
    public final long getSenderTime() {
        return ((Number) this.senderTime$delegate.getValue()).longValue();
    }

    public final String getAction() {
        return (String) this.action$delegate.getValue();
    }

    /**
     * Null means either that there is no "b_action" extra or that its payload failed to decode.
     */
    public final ActionHandlerData getActionData() {
        return (ActionHandlerData) this.actionData$delegate.getValue();
    }

    public final String getTitle() {
        return (String) this.title$delegate.getValue();
    }

    public final Validator getValidator() {
        return (Validator) this.validator$delegate.getValue();
    }

    /**
     * Checks that named extras are listed in present, and reports a missing one together with a
     * description of the message.
     */
    public static final class Validator {
        private final Collection<String> present;
        private final l_2 description$delegate;

        /**
         * The description reads only logId and receiverId, which both default to empty, so
         * building it does not fail on a sparse Intent.
         */
        public Validator(MessageData data) {
            r_2.e(data, "data");
            this.present = new ArrayList();
            this.description$delegate = m_2.b(new DescriptionFactory(data));
        }

        private String getDescription() {
            return (String) this.description$delegate.getValue();
        }

        /**
         * A missing key is reported, not thrown, so callers carry on after this returns.
         */
        private final void checkRequired(String key) {
            if (!this.present.contains(key)) {
                ErrorReporter.Companion.getReporter().error(getDescription());
                ErrorReporter.Companion.getReporter().report(new IllegalArgumentException("Invalid messageData. '" + key + "' is missing, but is required"));
            }
        }

        public final void requireTitle() {
            checkRequired("title");
        }
    }

    /**
     * Records, for each key in ExtraKeys, whether the Intent carries it. The map keeps the order
     * of ExtraKeys.
     */
    public static final class ExtrasPresence {
        private final Map<String, Boolean> presence;
        private final l_2 allPresent$delegate = m_2.b(new a_2<Boolean>() {
            public final Boolean invoke() {
                // Reducing an empty map throws. fromIntent always adds all five ExtraKeys, so the
                // map is never empty there.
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
         * Keeps key order. For example, an Intent with only "type" and "sender" gives [logId,
         * receiverId, senderTime].
         */
        private final l_2 missing$delegate = m_2.b(new a_2<List<? extends String>>() {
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
            public final ExtrasPresence fromIntent(Intent intent) {
                r_2.e(intent, "intent");
                // Only these five keys are checked. "notId", "title" and "b_action" never appear
                // in the result.
                Iterable keys = ExtraKeys.INSTANCE.getKeys();
                Map presence = new LinkedHashMap(e9.j_2.c(k0_2.b(p_2.o(keys, 10)), 16));
                for (Object key : keys) {
                    // hasExtra counts a key as present even if its value is empty or of another
                    // type.
                    presence.put(key, Boolean.valueOf(intent.hasExtra((String) key)));
                }
                return new ExtrasPresence(presence, (j_2) null);
            }

            private Companion() {
            }

            public /* synthetic */ Companion(j_2 $constructor_marker) {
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

        public /* synthetic */ ExtrasPresence(Map presence, j_2 $constructor_marker) {
            this(presence);
        }

        public static final Companion Companion = new Companion((j_2) null);
    }

    private static final class ExtraKeys {
        /**
         * The order here sets the order of ExtrasPresence.getMissing.
         */
        private static final List<String> keys = p_2.i(new String[]{"type", "logId", "receiverId", "sender", "senderTime"});
        public static final ExtraKeys INSTANCE = new ExtraKeys();

        private ExtraKeys() {
        }

        public final List<String> getKeys() {
            return keys;
        }
    }

    public static final class Companion {
        public final String getType(Intent intent) {
            r_2.e(intent, "intent");
            // Never returns null: an absent extra becomes "".
            String stringExtra = IntentExtrasKt.getStringExtra(intent, "type", "");
            if (stringExtra != null) {
                return stringExtra;
            }
            return "";
        }

        public final int getNotId(Intent intent) {
            r_2.e(intent, "intent");
            // An absent "notId" becomes 0, so 0 cannot be told apart from a missing id.
            Integer intExtra = IntentExtrasKt.getIntExtra(intent, "notId", null);
            return intExtra != null ? intExtra.intValue() : 0;
        }

        public final String getLogId(Intent intent) {
            r_2.e(intent, "intent");
            String stringExtra = IntentExtrasKt.getStringExtra(intent, "logId", "");
            r_2.b(stringExtra);
            return stringExtra;
        }

        public final String getReceiverId(Intent intent) {
            r_2.e(intent, "intent");
            String stringExtra = IntentExtrasKt.getStringExtra(intent, "receiverId", "");
            r_2.b(stringExtra);
            return stringExtra;
        }

        public final SenderInfo getSender(Intent intent) {
            r_2.e(intent, "intent");
            // Unlike the other string extras there is no "" default, because SenderInfo cannot be
            // built without a payload.
            String senderJSON = IntentExtrasKt.getStringExtra(intent, "sender", null);
            if (senderJSON == null) {
                throw new IllegalArgumentException("Missing 'sender' property");
            }
            try {
                return SenderInfo.Companion.decode(senderJSON);
            } catch (Exception e) {
                // Only a decode failure is reported. A missing extra is thrown without a report.
                ErrorReporter.Companion.getReporter().error("Unable to get SenderInfo from 'sender'");
                ErrorReporter.Companion.getReporter().report(e);
                throw new IllegalArgumentException("Invalid data for 'sender' property");
            }
        }

        public final long getSenderTime(Intent intent) {
            Object result;
            r_2.e(intent, "intent");
            // The extra is read as a string and parsed here. For example, "42" gives 42 and "abc"
            // gives -1 and a report.
            String senderTimeString = IntentExtrasKt.getStringExtra(intent, "senderTime", null);
            if (senderTimeString == null) {
                // An absent extra returns -1 without a report. A sent "-1" returns the same value.
                return -1;
            }
            long fallback = -1;
            try {
                t_2.a_2 companion = t_2.d;
                result = t_2.b(Long.parseLong(senderTimeString));
            } catch (Throwable error) {
                t_2.a_2 companion2 = t_2.d;
                result = t_2.b(u_2.a(error));
            }
            Throwable failure = t_2.e(result);
            if (failure != null) {
                Log.e("MessageDataUtil", "Invalid data for 'senderTime' property", failure);
                ErrorReporter.Companion.getReporter().error("`senderTime` should be a Long. Instead got `" + senderTimeString + "`");
                ErrorReporter.Companion.getReporter().report(new IllegalArgumentException("Invalid data for 'senderTime' property", failure));
                // The parse failure is replaced by the fallback, so this method never throws on
                // bad input.
                result = Long.valueOf(fallback);
            }
            return ((Number) result).longValue();
        }

        public final String getAction(Intent intent) {
            r_2.e(intent, "intent");
            return IntentExtrasKt.getStringExtraChecked(intent, "b_action", null, false);
        }

        public final ActionHandlerData parseActionData(String actionString) {
            // No action extra is a normal case: it returns null without a report.
            if (actionString == null) {
                return null;
            }
            try {
                new StringBuilder().append("Parsing action payload [").append(actionString).append(']');
                return ActionHandlerData.Companion.decode(actionString);
            } catch (Exception e) {
                Log.e("MessageDataUtil", "Invalid payload", e);
                // The raw payload is included in the error report to help diagnose a bad encoding.
                ErrorReporter.Companion.getReporter().error("Invalid payload [" + actionString + "]");
                ErrorReporter.Companion.getReporter().report(e);
                return null;
            }
        }

        public final String getTitle(Intent intent) {
            r_2.e(intent, "intent");
            return IntentExtrasKt.getStringExtraChecked(intent, "title", null, false);
        }

        public final ExtrasPresence getPresence(Intent intent) {
            r_2.e(intent, "intent");
            return ExtrasPresence.Companion.fromIntent(intent);
        }

        private Companion() {
        }

        public /* synthetic */ Companion(j_2 $constructor_marker) {
            this();
        }
    }

    public static final Companion Companion = new Companion((j_2) null);
}
