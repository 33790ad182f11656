/*
 * Log message in the LOG group that accepts only DEBUG or METHOD as its type and adds a tag and a
 * checked level to the data tree built by its parent.
 */
package com.garbero.android.messages;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Common;
import com.garbero.android.util.Protocol;

/**
 * Represents a log message sent by the client's QA logger (that is, a piece of instrumentation
 * code in the client's code).
 *
 */
public class LogMessage extends Message {

    private String tag;
    private String level;

    @Override
    public String getGroup() {
        return "LOG";
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        // A level that Common.contains does not find in Protocol.MC.LEVELS is rejected, and the
        // previous level is kept.
        if (!Common.contains(Protocol.MC.LEVELS, level)) {
            throw new IllegalArgumentException("Invalid log message level");
        }
        this.level = level;
    }

    public LogMessage(String type) {
        super(type);
        // A null type makes type.equals throw NullPointerException before the check can report an
        // invalid type.
        if (!type.equals("DEBUG")
                && !type.equals("METHOD")) {
            throw new IllegalArgumentException("Invalid log message type");
        }
    }

    @Override
    public Tree asDataTree() {
        // Adds to the parent's tree instead of building a new one, so tag and level sit beside the
        // parent's fields; a tag or level never set is passed to setValue as null.
        Tree data = super.asDataTree();
        data.setValue("tag", tag);
        data.setValue("level", level);
        return data;
    }
}
