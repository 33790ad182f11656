/*
 * Uploads one stored packet file of message JSON to the server. The file is wrapped into a JSON
 * array and spliced into a request with the session key and test cycle id, then sent with the
 * session's credentials, and the response status decides the outcome. On OK the packet file is
 * deleted, and any attachments the server asks for are uploaded and then deleted. A send that
 * fails switches the session to offline mode. The packet being processed is kept in a field shared
 * by the helper methods, so calls must not overlap.
 */
package com.garbero.android.session;

import android.util.Log;
import android.util.Pair;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends packets to the server. Switches to offline mode on error.
 *
 */
public class PacketSender {

    private static final String TAG = PacketSender.class.getSimpleName();

    /**
     * Set by each sendPacket call and read by the helpers that read, log and delete the packet.
     */
    private File packet;

    private Session session;

    public PacketSender(Session session) {
        if (session == null) {
            throw new IllegalArgumentException("Session object must not be null");
        }
        this.session = session;
    }

    /**
     * Attempts to send a packet to the server whose data is in the given file.
     *
     * @param packet
     *            Packet file.
     * @return <code>true</code> if the packet was successfully sent, <code>false</code> otherwise.
     */
    public boolean sendPacket(File packet) {

        if (packet == null) {
            throw new IllegalArgumentException("Packet cannot be null.");
        }

        this.packet = packet;

        // Starts as true, so a missing packet, or one that yields no request (an empty file or a
        // formatting error), is reported as sent and does not trigger offline mode.
        boolean success = true;
        if (!this.packet.exists()) {
            LibLog.w(TAG, "Skipping upload of packet " + this.packet.getName() + " - does not exist");
        }
        else {
            String packetRequest = buildPacketRequest();
            if (packetRequest != null) {
                // A null response caused by an IOException still goes to processPacketResponse,
                // which counts it as a failure.
                JSONObject packetResponse = sendPacketRequest(packetRequest);

                success = processPacketResponse(packetResponse);
                if (!success) {
                    session.switchToOfflineMode();
                }
            }
        }

        return success;
    }

    private String buildPacketRequest() {
        String messages = formatMessagesArray();
        return messages == null ? null : formatRequestJson(messages);
    }

    private JSONObject sendPacketRequest(String request) {
        JSONObject object = null;
        try {
            // The credentials come from the session fields that LoginHandler.login sets.
            object = Network.sendRequest("device/messages", session.email, session.password, request);
        } catch (IOException e) {
            // a null response is handled as a failed send by the caller
        }
        return object;
    }

    /**
     * The file is expected to hold JSON objects each followed by a comma; for example,
     * {"a":1},{"b":2}, has its last comma cut and becomes [{"a":1},{"b":2}].
     */
    private String formatMessagesArray() {
        // read whole file into memory
        String messages = Files.readFile(packet);
        // Fewer than two characters cannot hold a message, so the file is deleted and null tells
        // sendPacket to return true without sending a request.
        if (messages.length() < 2) {
            if (!packet.delete()) {
                LibLog.e(TAG, "Failed to delete empty packet " + packet.getName());
            }
            messages = null;
        }
        else {
            // remove trailing comma
            int lastCommaIndex = messages.lastIndexOf(',');
            // The check is > 0, so a comma found only at index 0 is left in place.
            if (lastCommaIndex > 0) {
                messages = messages.substring(0, lastCommaIndex);
            }

            // surround result with [], this is to make it a valid JSONArray
            messages = "[" + messages + "]";
        }
        return messages;
    }

    private String formatRequestJson(String messages) {
        try {
            Tree req = new Tree();
            req.setValue("session_key", session.getSessionKey());
            // A placeholder is serialized first and then replaced as text, so the messages go in
            // as a raw JSON array instead of an escaped string.
            req.setValue("messages", "#MESSAGES#");
            // When storage holds no test cycle, the id is sent as 0.
            req.setValue(
            			"ut_test_cycle_id", 
            			session.getStorage().getTestCycle() == null ? 
            					0 : session.getStorage().getTestCycle().getId()
            			);

            String requestJson = req.toMinifiedJSON();
            Log.i(TAG, "packet ok");
            return requestJson.replace("\"#MESSAGES#\"", messages);
        } catch (Exception e) {
            Log.w(TAG, "packet failed", e);
            return null;
        }
    }

    private boolean processPacketResponse(JSONObject packetResponse) {
        boolean success = false;

        if (packetResponse == null) {
            LibLog.w(TAG, "Invalid response from the server while sending packet " + packet.getName());
        }

        else {
            // A response without a status is read as INTERNAL_ERROR, which only logs and counts as
            // a failure.
            String status = retrievePacketResponseStatus(packetResponse);
            if (status.equals("OK")) {
                success = processSuccessfulPacketResponse(packetResponse);
            }
            else if (status.equals("BAD_SESSION")) {
                success = processBadSessionPacketResponse(packetResponse);
            }
            else if (status.equals("INTERNAL_ERROR")) {
                LibLog.w(TAG, "Internal server error occurred while trying to send packet " + packet.getName());
            }
            else {
                LibLog.e(TAG, "Unexpected status response from the server: " + status);
            }
        }

        return success;
    }

    private String retrievePacketResponseStatus(JSONObject packetResponse) {

        String status = "INTERNAL_ERROR";
        try {
            status = packetResponse.getString("status");
        } catch (JSONException e) {
            // do nothing - return the default
        }
        return status;
    }

    private boolean processSuccessfulPacketResponse(JSONObject packetResponse) {

        // The packet is deleted before attachments are uploaded, so a later attachment failure
        // returns false even though the packet file is already gone.
        if (!packet.delete()) {
            LibLog.e(TAG, "Failed to delete packet " + packet.getName());
        }

        // if there are attachments to send back to the server, we do it here
        try {
            // Both upload_urls and overlay_urls must be present; if either is missing, the
            // JSONException is caught and the send counts as a success without any attachments.
            JSONObject uploadUrls = packetResponse.getJSONObject("upload_urls");
            JSONObject overlayUrls = packetResponse.getJSONObject("overlay_urls");


            if (uploadUrls.length() > 0)
                return sendAttachments(uploadUrls, overlayUrls);

        } catch (JSONException e) {
            // do nothing - attachments aren't necessary
        }

        return true;
    }

    private boolean processBadSessionPacketResponse(JSONObject packetResponse) {

        LibLog.w(TAG, "BAD_SESSION received - removing session " + session.getSessionKey());

        // The session is discarded only when it is not active; either way the result is false,
        // which sends the session offline.
        if (!session.isActive()) {
            session.discard();
        }
        return false;
    }

    private boolean sendAttachments(JSONObject uploadUrls, JSONObject overlayUrls) {

        // Stops at the first message whose upload fails and returns false, so attachments of
        // messages handled earlier stay deleted; returns true only when every message succeeds.
        boolean result = false;
        try {
            Iterator<?> it = uploadUrls.keys();

            while (it.hasNext()) {

                String messageId = it.next().toString();

                if (!sendMessageAttachments(uploadUrls, overlayUrls, messageId)) {
                    return result;
                }

                LibLog.d(TAG, "Uploaded attachments for message " + messageId);
            }

            return true;

        } catch (JSONException e) {
            LibLog.e(TAG, "Error while parsing upload_urls section of server response");
        }

        return result;
    }

    /**
     * Attempts to upload all attachments of a single message to the server.
     */
    private boolean sendMessageAttachments(JSONObject uploadUrls, JSONObject overlayUrls, String messageId)
            throws JSONException {
        JSONArray screenshotUploadUrl;
        JSONArray overlayUploadUrl;
        // Each URL entry may be an array or a single string, and a string is wrapped into a
        // one-element array. If the key is missing, getString throws a JSONException that
        // sendAttachments turns into false.
        try {
            screenshotUploadUrl = uploadUrls.getJSONArray(messageId);
        } catch (Exception e) {
            screenshotUploadUrl = new JSONArray();
            screenshotUploadUrl.put(uploadUrls.getString(messageId));

        }
        try{
			overlayUploadUrl = overlayUrls.getJSONArray(messageId);
		} catch (Exception e) {
			overlayUploadUrl = new JSONArray();
			overlayUploadUrl.put(overlayUrls.getString(messageId));
		}

        // A null list means no stored attachments, which counts as success with nothing to upload.
        List<Pair<String, File>> attachments = obtainMessageAttachments(messageId);
        // no stored attachments for this message - nothing to upload
        if (attachments == null) {
            return true;
        }
		List<Pair<String, File>> screenshots = new ArrayList<Pair<String, File>>();
		List<Pair<String, File>> overlays = new ArrayList<Pair<String, File>>();
		for(Pair<String, File> p:attachments){
			// Attachments whose type starts with screenshot go to the screenshot URLs and every
			// other type goes to the overlay URLs; each group is uploaded only when it is not
			// empty.
			if(p.first.startsWith("screenshot"))
				screenshots.add(new Pair<String, File>("screenshot", p.second));
			else
				overlays.add(new Pair<String, File>("overlay", p.second));
		}

        LibLog.d(TAG, "Uploading " + attachments.size() + " attachments(s)");

        if (!screenshots.isEmpty() && !Network.uploadFiles(screenshotUploadUrl, screenshots)) {
            LibLog.e(TAG, "Error while uploading attachments");
            return false;
        }
        
        if (!overlays.isEmpty() && !Network.uploadFiles(overlayUploadUrl, overlays)) {
			LibLog.e(TAG, "Error while uploading attachments");
			return false;
		}

        // Local files are deleted only after every needed upload has succeeded, so a failed upload
        // keeps them on disk.
        deleteMessageAttachments(attachments);

        return true;
    }

    private List<Pair<String, File>> obtainMessageAttachments(String messageId) {
        // Storage is read while holding this sender's monitor; an empty list is turned into null
        // for the caller.
        synchronized (this) {
            List<Pair<String, File>> attachments =  session.getStorage().getAttachments(messageId);

            if (attachments.isEmpty())
                return null;

            return attachments;
        }
    }

	private void deleteMessageAttachments(List<Pair<String, File>> attachments) {

        for (Pair<String, File> attachment : attachments) {
            // A failed delete is only logged and does not change the upload result.
            if (!attachment.second.delete())
                LibLog.w(TAG, "Failed to delete attachment " + attachment.second.getName());
        }
    }

}
