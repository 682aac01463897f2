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
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The text of a long answer: the NativeMsgPart parts sent under the id that method got. */
    static String joined(String method) {
        String id = null;
        for (String m : all()) {
            if (m.startsWith("PyramidGPBilling." + method + " ")) {
                id = m.substring(m.indexOf(' ') + 1);
            }
        }
        StringBuilder text = new StringBuilder();
        for (String m : all()) {
            if (m.startsWith("PyramidGPBilling.NativeMsgPart " + id + " ")) {
                text.append(m.substring(("PyramidGPBilling.NativeMsgPart " + id + " ").length()));
            }
        }
        return text.toString();
    }
}
