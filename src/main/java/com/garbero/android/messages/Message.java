package com.garbero.android.messages;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Tree;

/**
 * Base of the messages that carry a type, a text and debug info (issues and logs).
 */
public abstract class Message extends BaseMessage {

    private String type;
    private String message;
    private DebugInfo debugInfo;

    /**
     * type is fixed by the subclass; message and debug info are set afterwards.
     */
    protected Message(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    @Override
    public Tree asDataTree() {
        Tree data = new Tree();
        data.setValue("type", type);
        data.setValue("message", message);
        // "debug_info" is left out entirely when no debug info was set.
        if (debugInfo != null) {
            data.attachTree("debug_info", debugInfo.toTree());
        }
        return data;
    }
}
