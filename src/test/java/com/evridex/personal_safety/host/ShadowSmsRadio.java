package com.evridex.personal_safety.host;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's SMS radio: Robolectric's SmsManager shadow keeps only the last message, so this one
 * also queues every message sent, for the Host to print and report as sent. It divides texts
 * itself, as the SDK's divideMessage needs the telephony service.
 */
@Implements(SmsManager.class)
public class ShadowSmsRadio extends ShadowSmsManager {
    /** A message the app sent: its destination, text and the intents that report each part sent. */
    public static final class Sent {
        public final String to;
        public final String text;
        public final List<PendingIntent> sentIntents;

        Sent(String to, String text, List<PendingIntent> sentIntents) {
            this.to = to;
            this.text = text;
            this.sentIntents = sentIntents;
        }
    }

    static final ConcurrentLinkedQueue<Sent> SENT = new ConcurrentLinkedQueue<>();

    /** Splits as the radio does for 7-bit text: one part up to 160 characters, else parts of 153. */
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        int size = text.length() <= 160 ? 160 : 153;
        for (int i = 0; i < text.length() || i == 0; i += size) {
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return parts;
    }

    @Implementation
    @Override
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        SENT.add(new Sent(destinationAddress, text, Collections.singletonList(sentIntent)));
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress,
            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        SENT.add(new Sent(destinationAddress, String.join("", parts), sentIntents));
    }
}
