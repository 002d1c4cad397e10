/*
 * Colored text part of a SlackMessage; unset fields are left out of the JSON, because Gson skips
 * nulls by default.
 */
package io.quavomex.communication.http.logging.slack.message;

public class Attachment {

    private String color;

    private String text;

    public void setColor(String color) {
        this.color = color;
    }

    public void setText(String text) {
        this.text = text;
    }
}
