/*
 * Builds a one-line label for a MessageData, such as "MessageData([logId: a1] [rec: r9])". It
 * reads logId and receiverId through their getters, and only when invoked.
 */
package app.messages;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DescriptionFactory extends Lambda<String> implements Function0<String> {
    final MessageData data;

    DescriptionFactory(MessageData messageData) {
        super(0);
        this.data = messageData;
    }

    public final String invoke() {
        StringBuilder sb = new StringBuilder();
        return sb.append("MessageData([logId: ").append(this.data.getLogId()).append("] [rec: ").append(this.data.getReceiverId()).append("])").toString();
    }
}
