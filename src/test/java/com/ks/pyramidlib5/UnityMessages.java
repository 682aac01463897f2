/*
 * Reads back the messages sent to Unity from Robolectric's captured log under the tag UnityPlayer,
 * in the order they were sent. It can also join the NativeMsgPart pieces of a split answer.
 */
package com.ks.pyramidlib5;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Reads what the Unity stand-in received: "<object>.<method> <text>", in order. */
final class UnityMessages {
    static List<String> all() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    static String last() {
        List<String> messages = all();
        // null when nothing has been sent yet.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The text of a long answer: the NativeMsgPart parts sent under the id that method got. */
    static String joined(String method) {
        List<String> messages = all();
        String id = null;
        // If the method was answered several times, the last answer's id wins.
        for (String m : messages) {
            if (m.startsWith("PyramidGPBilling." + method + " ")) {
                id = m.substring(m.indexOf(' ') + 1);
            }
        }
        // If the method was never answered, id stays null and the prefix only matches parts sent
        // under the literal id "null".
        String part = "PyramidGPBilling.NativeMsgPart " + id + " ";
        StringBuilder text = new StringBuilder();
        for (String m : messages) {
            if (m.startsWith(part)) {
                text.append(m.substring(part.length()));
            }
        }
        return text.toString();
    }
}
