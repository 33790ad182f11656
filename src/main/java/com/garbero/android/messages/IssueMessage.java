/*
 * Issue message in the ISSUE group that checks its type when built and collects typed file
 * attachments in a list, which callers can read only through a read-only view.
 */
package com.garbero.android.messages;

import android.util.Pair;

import com.garbero.android.util.Common;
import com.garbero.android.util.Protocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a user-generated message to the server.
 *
 */
public class IssueMessage extends Message {

    private List<Pair<String, File>> attachments;

    @Override
    public String getGroup() {
        return "ISSUE";
    }

    public void addAttachment(String attachmentType, File attachment) {
        attachments.add(Pair.create(attachmentType, attachment));
    }

    public int getAttachmentCount() {
        return attachments.size();
    }

    public List<Pair<String, File>> getAttachments() {
        return Collections.unmodifiableList(attachments);
    }

    /**
     * The type is checked only after super(type) has run, and the attachment list is created last,
     * so addAttachment works only on an instance whose type passed the check.
     */
    public IssueMessage(String type) {
        super(type);
        if (!Common.contains(Protocol.MC.TYPES, type)) {
            throw new IllegalArgumentException("Invalid issue type");
        }
        attachments = new ArrayList<Pair<String, File>>();
    }
}
