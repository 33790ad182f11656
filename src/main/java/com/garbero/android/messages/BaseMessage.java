/*
 * Abstract message that stamps each instance with the current time when it is built and wraps the
 * subclass's data into one tree with group, timestamp and data entries.
 */
package com.garbero.android.messages;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Common;

/**
 * Abstract base class for all messages. Provides the common message data format.
 *
 */
public abstract class BaseMessage {
    private double timestamp;

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Final, so every message gets the same envelope; subclasses only supply getGroup and
     * asDataTree.
     */
    public final Tree asTree() {
        Tree result = new Tree();
        result.setValue("group", getGroup());
        result.setValue("timestamp", timestamp);
        result.attachTree("data", asDataTree());
        return result;
    }

    public abstract String getGroup();

    public abstract Tree asDataTree();

    public BaseMessage() {
        timestamp = Common.getCurrentTimestamp();
    }
}
