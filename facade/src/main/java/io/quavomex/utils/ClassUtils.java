package io.quavomex.utils;

import org.apache.commons.lang3.StringUtils;

public class ClassUtils {

    /**
     * The trailing dot keeps a package named like "domainx" from matching.
     */
    private static final String DOMAIN_PACKAGE = "io.quavomex.adapter.facade.domain.";

    /**
     * The service address of a domain class is its package below the domain package, with dots
     * as dashes: "...domain.module_1_1.process.process_processdescription.PROCESSProcessDescriptionImpl"
     * gives "module_1_1-process-process_processdescription". Any other class gives "".
     */
    public static String getEndpointAddress(String contextPath, String className) {
        // Null-safe: a null class name also gives the empty address.
        if (!StringUtils.startsWith(className, DOMAIN_PACKAGE)) {
            return "";
        }
        String packageName = StringUtils.substringBeforeLast(className.substring(DOMAIN_PACKAGE.length()), ".");
        return StringUtils.replace(packageName, ".", "-");
    }
}
