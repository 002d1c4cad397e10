package io.quavomex.communication.http.logging.slack;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import io.quavomex.communication.http.logging.slack.message.Attachment;

import java.util.List;
import java.util.Map;

/**
 * A Slack webhook message: its text, blocks and attachments.
 */
public class SlackMessage {

    private String text;

    /**
     * Blocks are plain maps, so they serialize as Slack block JSON, e.g.
     * {"type":"header","text":{"type":"plain_text","text":"..."}}.
     */
    private List<Map<String, Object>> blocks = Lists.newArrayList();

    private List<Attachment> attachments = Lists.newArrayList();

    public void setText(String text) {
        this.text = text;
    }

    public void addHeaderBlock(String headerText) {
        // ImmutableMap.of rejects null values, so a null headerText throws NullPointerException
        // here.
        blocks.add(ImmutableMap.of("type", "header", "text", ImmutableMap.of("type", "plain_text", "text", headerText)));
    }

    /**
     * Appends a new attachment and returns it, to be filled by the caller.
     */
    public Attachment addAttachment() {
        Attachment attachment = new Attachment();
        attachments.add(attachment);
        return attachment;
    }
}
