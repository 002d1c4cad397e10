/*
 * Checks DefaultExternalLogger's Slack webhook output: one test points the webhook base URL, set
 * through the system property slack.hooks.url, at a CockpitStub and counts the messages received;
 * the other checks the minSeverity filter for every pair of severities. entry builds a failed
 * import entry of a given severity, and slack wraps parameters in a context set to SLACKWEBHOOK.
 */
package io.quavomex.communication.http.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;

import io.quavomex.adapter.facade.model.ApplicationContext;
import io.quavomex.adapter.facade.model.ApplicationContext.ExternalLogging;
import io.quavomex.logging.LogEntry;
import io.quavomex.logging.model.Severity;
import io.quavomex.logging.model.Status;
import io.quavomex.stubs.CockpitStub;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DefaultExternalLoggerTest {

    private final DefaultExternalLogger logger = new DefaultExternalLogger();

    private static LogEntry entry(Severity severity) {
        LogEntry entry = new LogEntry();
        entry.setSeverity(severity);
        entry.setCurrentMethod("Importer.run");
        entry.setOperation("import");
        entry.setOperationStatus(Status.FAILURE_CANCELLED);
        entry.setTitle("Import failed");
        entry.setExceptionStacktrace("java.lang.IllegalStateException: no input");
        return entry;
    }

    private static ApplicationContext slack(Map<String, String> params) {
        ApplicationContext context = new ApplicationContext();
        context.setExternalLogging(ExternalLogging.SLACKWEBHOOK);
        context.setExternalLoggingParams(params);
        return context;
    }

    @Test
    void postsEntryToSlackWebhook() throws Exception {
        CockpitStub stub = CockpitStub.start(0, "admin", "secret", null);
        System.setProperty("slack.hooks.url", "http://127.0.0.1:" + stub.getPort());
        try {
            // Exactly one of these four calls must reach the stub; they include an INFO entry, one
            // whose DEBUG minimum admits ERROR but which names no webhook, and one with no
            // parameters.
            logger.executeExternalLogging(entry(Severity.ERROR), slack(ImmutableMap.of("webhook", "T1/B1")));
            logger.executeExternalLogging(entry(Severity.INFO), slack(ImmutableMap.of("webhook", "T1/B1")));
            logger.executeExternalLogging(entry(Severity.ERROR), slack(ImmutableMap.of("minSeverity", "DEBUG")));
            logger.executeExternalLogging(entry(Severity.ERROR), slack(ImmutableMap.of()));

            assertEquals(1, stub.getSlackMessages().size());
            String message = stub.getSlackMessages().get(0);
            assertTrue(message.contains("Log(ERROR):Importer.run"), message);
            // The Java text "\\n" matches a backslash followed by n, so title, blank line and
            // stack trace must arrive as escaped newlines in the posted body.
            assertTrue(message.contains("Import failed\\n\\njava.lang.IllegalStateException: no input"), message);
        } finally {
            // Cleared in finally so later tests do not post to the stopped stub.
            System.clearProperty("slack.hooks.url");
            stub.stop();
        }
    }

    @Test
    void sendsOnlyEntriesAtOrAboveMinSeverity() {
        Severity[] order = Severity.values();
        for (Severity minimum : order) {
            for (Severity severity : order) {
                // The padded minimum must be trimmed; an entry is sent exactly when its severity
                // is at or after the minimum in the enum's declaration order.
                boolean sent = logger.shouldExecuteExternalLogging(entry(severity), ImmutableMap.of("minSeverity", " " + minimum + " "));
                assertEquals(severity.compareTo(minimum) >= 0, sent, severity + " against " + minimum);
            }
        }
        // A blank minimum and "verbose" both lead to a threshold that sends ERROR but not WARN.
        for (String minimum : new String[] { "", "verbose" }) {
            assertTrue(logger.shouldExecuteExternalLogging(entry(Severity.ERROR), ImmutableMap.of("minSeverity", minimum)));
            assertEquals(false, logger.shouldExecuteExternalLogging(entry(Severity.WARN), ImmutableMap.of("minSeverity", minimum)));
        }
    }
}
