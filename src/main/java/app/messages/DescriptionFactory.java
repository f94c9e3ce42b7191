package app.messages;

import x8.a_2;

import y8.s_2;

/**
 * Builds the Validator's report text, for example "MessageData([logId: L1] [rec: R9])".
 */
final class DescriptionFactory extends s_2<String> implements a_2<String> {
    final /* synthetic */ MessageData $data;

    DescriptionFactory(MessageData messageData) {
        super(0);
        this.$data = messageData;
    }

    public final String invoke() {
        StringBuilder sb = new StringBuilder();
        return sb.append("MessageData([logId: ").append(this.$data.getLogId()).append("] [rec: ").append(this.$data.getReceiverId()).append("])").toString();
    }
}
