/*
 * Forwards log entries to an external channel chosen by the application context; the only channel
 * handled is a Slack incoming webhook. executeExternalLogging picks the channel.
 * executeSlackWebhookLogging checks the webhook parameters, filters by minimum severity and builds
 * the message. shouldExecuteExternalLogging makes the severity decision from the "minSeverity"
 * parameter.
 */
package io.quavomex.communication.http.logging;

import io.quavomex.adapter.facade.logging.ExternalLogger;
import io.quavomex.adapter.facade.model.ApplicationContext;
import io.quavomex.communication.http.logging.slack.SlackCommands;
import io.quavomex.communication.http.logging.slack.SlackMessage;
import io.quavomex.communication.http.logging.slack.message.Attachment;
import io.quavomex.logging.ILogEntry;
import io.quavomex.logging.model.Severity;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExternalLogger implements ExternalLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultExternalLogger.class);

    /**
     * A null context or a null logging type ends the call without logging anything, so a context
     * that is not set up fails silently.
     */
    public void executeExternalLogging(ILogEntry log, ApplicationContext applicationContext) {
        if (applicationContext == null) {
            return;
        }
        if (applicationContext.getExternalLogging() == null) {
            return;
        }

        switch (applicationContext.getExternalLogging()) {
        case SLACKWEBHOOK:
            executeSlackWebhookLogging(log, applicationContext);
            break;
        case NONE:
            // NONE drops the entry.
            break;
        default:
            // other logging types are not handled here
            break;
        }
    }

    /**
     * The context must carry a parameter map with a non-blank "webhook" entry; otherwise only a
     * local error is logged. The entry is the id part of the webhook, not the full address.
     */
    public void executeSlackWebhookLogging(ILogEntry log, ApplicationContext applicationContext) {
        Map<String, String> loggingParams = applicationContext.getExternalLoggingParams();
        if (loggingParams == null || loggingParams.isEmpty()) {
            LOGGER.error("**** Missing slack webhook params map");
            return;
        }
        String webhookUrlId = loggingParams.get("webhook");
        if (StringUtils.isBlank(webhookUrlId)) {
            LOGGER.error("**** Missing slack webhook param");
            return;
        }

        // reduce slack messages by filter out those with min. severity requirement
        if (!shouldExecuteExternalLogging(log, loggingParams)) {
            return;
        }

        // execute log remotely
        String webhookUrl = "https://hooks.slack.com/services/" + webhookUrlId;
        SlackCommands cmd = new SlackCommands();
        SlackMessage msg = new SlackMessage();
        // The text and the header use the same summary. Severity ERROR and method "save" give
        // "Log(ERROR):save".
        msg.setText("Log(" + log.getSeverity() + "):" + log.getCurrentMethod());
        msg.addHeaderBlock("Log(" + log.getSeverity() + "):" + log.getCurrentMethod());
        Attachment attachment = msg.addAttachment();
        attachment.setColor("#D2222D");
        // The red attachment holds status and operation on one line, the title two lines below,
        // and the stack trace after that only when one is present.
        String blockText = "*Status:* " + log.getOperationStatus() + "\t\t" + "*Operation:* " + log.getOperation()
                + "\n\n" + log.getTitle();
        if (log.getExceptionStacktrace() != null) {
            blockText += "\n\n" + log.getExceptionStacktrace();
        }
        attachment.setText(blockText);
        cmd.sendMessage(webhookUrl, msg);
    }

    /**
     * Returns false only when the entry's severity is below the configured minimum. A missing or
     * unknown "minSeverity" value falls back to ERROR. For example, with "WARN", INFO and DEBUG
     * entries are dropped, while WARN and ERROR entries are sent.
     */
    public boolean shouldExecuteExternalLogging(ILogEntry log, Map<String, String> loggingParams) {
        Severity minSeverity;
        try {
            // strip turns surrounding spaces such as " INFO " into "INFO". A missing key leaves
            // null, which valueOf rejects with a NullPointerException that is caught below.
            minSeverity = Severity.valueOf(StringUtils.strip(loggingParams.get("minSeverity")));
        } catch (IllegalArgumentException | NullPointerException e) {
            minSeverity = Severity.ERROR;
        }
        // The order these checks assume is DEBUG < INFO < WARN < ERROR.
        if (log.getSeverity() == Severity.INFO
                && (minSeverity == Severity.WARN || minSeverity == Severity.ERROR)) {
            return false;
        }
        if (log.getSeverity() == Severity.DEBUG && (minSeverity == Severity.INFO || minSeverity == Severity.WARN || minSeverity == Severity.ERROR)) {
            return false;
        }
        if (log.getSeverity() == Severity.WARN && minSeverity == Severity.ERROR) {
            return false;
        }
        return true;
    }

}
