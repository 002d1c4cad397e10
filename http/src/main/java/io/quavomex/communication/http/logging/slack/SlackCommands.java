package io.quavomex.communication.http.logging.slack;

import io.quavomex.adapter.facade.gson.GsonCockpit;
import io.quavomex.utils.StringUtils;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends messages to a Slack incoming webhook. The system property "slack.hooks.url", when set,
 * replaces "https://hooks.slack.com" in the webhook URL.
 */
public class SlackCommands {

    private static final Logger LOGGER = LoggerFactory.getLogger(SlackCommands.class);

    private static final String SLACK_HOOKS_URL = "https://hooks.slack.com";

    /**
     * Posts the message as JSON; a failure is logged and the message dropped.
     */
    public void sendMessage(String webhookUrl, SlackMessage message) {
        // The property is read on every call, so setting or clearing it at runtime redirects later
        // messages without a new instance.
        String hooksUrl = System.getProperty("slack.hooks.url");
        if (StringUtils.isNotBlank(hooksUrl)) {
            webhookUrl = StringUtils.replace(webhookUrl, SLACK_HOOKS_URL, hooksUrl);
        }
        PostMethod postMethod = new PostMethod(webhookUrl);
        try {
            postMethod.setRequestEntity(new StringRequestEntity(GsonCockpit.createDefault().toJson(message), "application/json", "UTF-8"));
            int statusCode = new HttpClient().executeMethod(postMethod);
            // Only 200 counts as delivered. Any other status, including other 2xx codes, is logged
            // once and the message is not retried.
            if (statusCode != 200) {
                LOGGER.error("Slack webhook answered HTTP {}", statusCode);
            }
        } catch (IOException e) {
            LOGGER.error("Slack message not sent", e);
        } finally {
            // Releasing in finally frees the connection after a non-200 answer and after an
            // IOException alike.
            postMethod.releaseConnection();
        }
    }
}
