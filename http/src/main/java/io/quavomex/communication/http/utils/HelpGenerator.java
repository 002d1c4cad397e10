package io.quavomex.communication.http.utils;

import io.quavomex.adapter.facade.remotes.CockpitRemotePackage;
import io.quavomex.utils.FileUtils;

import java.util.Locale;

/**
 * Writes the website's Markdown help pages ("_index.<language>.md"): front matter with title and
 * type, then the text.
 */
public class HelpGenerator {

    /**
     * Writes the package's page for the locale into pageBasePath, listing the referenced
     * instances.
     */
    public static void createIndexPage(CockpitRemotePackage remotePackage, String pageType, String pageBasePath, Locale locale,
            InstanceWithDetails... refInstances) {
        StringBuilder text = new StringBuilder();
        // A null or empty array still writes the page, with front matter only.
        if (refInstances != null && refInstances.length > 0) {
            text.append(german(locale) ? "## Enthaltene Elemente\n\n" : "## Included elements\n\n");
            for (InstanceWithDetails refInstance : refInstances) {
                // Each entry is listed by objexternalkey, not by its details. A null instance
                // throws here.
                text.append("- ").append(refInstance.getInstance().getObjexternalkey()).append("\n");
            }
        }
        writePage(pageBasePath, locale, remotePackage.getPackageId(), pageType, text.toString());
    }

    /**
     * Writes the German and the English page of a referenced instance into pagePath, with its
     * details and its package.
     */
    public static void createIndexPages(CockpitRemotePackage remotePackage, InstanceWithDetails instanceWithDetails, String pageType,
            String pagePath) {
        for (Locale locale : new Locale[] { Locale.GERMAN, Locale.ENGLISH }) {
            // A null details value is written as the text "null".
            String text = instanceWithDetails.getDetails() + "\n\n" + (german(locale) ? "Paket: " : "Package: ")
                    + remotePackage.getPackageId() + "\n";
            // Both locales share the folder; the files differ only by language, "_index.de.md" and
            // "_index.en.md".
            writePage(pagePath + "/", locale, instanceWithDetails.getInstance().getObjexternalkey(), pageType, text);
        }
    }

    private static boolean german(Locale locale) {
        // Only the language is compared, so Locale.GERMANY also counts as German.
        return Locale.GERMAN.getLanguage().equals(locale.getLanguage());
    }

    private static void writePage(String folder, Locale locale, String title, String pageType, String text) {
        // E.g. title "PKG" and type "block" give "---\ntitle: \"PKG\"\ntype: \"block\"\n---\n\n"
        // followed by the text.
        String page = "---\ntitle: \"" + title + "\"\ntype: \"" + pageType + "\"\n---\n\n" + text;
        FileUtils.dumpStringToFile(page, folder + "_index." + locale.getLanguage() + ".md");
    }
}
