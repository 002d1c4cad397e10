/*
 * Checks the file-system side of CockpitRemotePackageUtils in a fresh temp directory: where a
 * domain's uploads go, how addPackage zips a package folder with its deployment and keeps
 * snippets/index.json current, which default apps become dependencies, and which Markdown pages
 * createOnlineHelp writes. index reads the index back through GsonCockpit, and packageFolder lays
 * out a package folder for the case without a domain code.
 */
package io.quavomex.communication.http.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import io.quavomex.adapter.facade.domain.module_1_1.auditlog.auditlog_sensor.AUDITLOGSensorImpl;
import io.quavomex.adapter.facade.domain.module_1_1.dashboard.dashboard_dashboard.DASHBOARDDashboardImpl;
import io.quavomex.adapter.facade.domain.module_1_1.help.help_post.HELPPostImpl;
import io.quavomex.adapter.facade.domain.module_1_1.process.process_processdescription.PROCESSProcessDescriptionImpl;
import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;
import io.quavomex.adapter.facade.domain.module_1_1.userxp.userxp_stepguide.USERXPStepGuideImpl;
import io.quavomex.adapter.facade.gson.GsonCockpit;
import io.quavomex.adapter.facade.remotes.CockpitPackageDeploymentStep;
import io.quavomex.adapter.facade.remotes.CockpitRemoteDeployment;
import io.quavomex.adapter.facade.remotes.CockpitRemotePackage;
import io.quavomex.adapter.facade.remotes.CockpitRemotePackageList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.zip.ZipUtil;

class CockpitRemotePackageUtilsTest {

    @TempDir
    Path tempDir;

    private static CockpitRemotePackage remotePackage(String packageId) {
        CockpitRemotePackage remotePackage = new CockpitRemotePackage();
        remotePackage.setPackageId(packageId);
        return remotePackage;
    }

    /**
     * Resolves the index under the same upload path the tests pass to addPackage; a null domain
     * code gives the base unchanged.
     */
    private List<CockpitRemotePackage> index(String domainCode) throws Exception {
        String json = Files.readString(Path.of(CockpitRemotePackageUtils.getUploadPath(tempDir.toString(), domainCode), "snippets", "index.json"));
        return GsonCockpit.createDefault().fromJson(json, CockpitRemotePackageList.class).getPackages();
    }

    /**
     * Folders go straight under tempDir, the upload path when no domain code is given.
     */
    private void packageFolder(String packageId) throws Exception {
        Files.createDirectories(tempDir.resolve("snippets").resolve(packageId));
        Files.writeString(tempDir.resolve("snippets").resolve(packageId).resolve("content.json"), "{}");
    }

    @Test
    void uploadPathUsesDomainCodeWhenGiven() {
        // A domain code adds a "client_" folder, e.g. "acme" gives "/up/client_acme"; a blank
        // code, even one space, leaves the base as it is.
        assertEquals("/up/client_acme", CockpitRemotePackageUtils.getUploadPath("/up", "acme"));
        assertEquals("/up", CockpitRemotePackageUtils.getUploadPath("/up", " "));
    }

    @Test
    void addPackageZipsFolderWithDeploymentAndWritesIndex() throws Exception {
        Path folder = Path.of(CockpitRemotePackageUtils.getUploadPath(tempDir.toString(), "acme"), "snippets", "PKG1");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("content.json"), "{}");
        CockpitRemoteDeployment deployment = new CockpitRemoteDeployment();
        deployment.setSteps(Maps.newHashMap());
        deployment.getSteps().put(1, new CockpitPackageDeploymentStep("module_1_1-process-process_processdescription"));

        // The returned path names the zip, which holds deployment.json next to the folder's own
        // files at top level; the folder itself is removed.
        String zip = CockpitRemotePackageUtils.addPackage(tempDir.toString(), "acme", deployment, remotePackage("PKG1"));

        assertTrue(ZipUtil.containsEntry(Path.of(zip).toFile(), "deployment.json"));
        assertTrue(ZipUtil.containsEntry(Path.of(zip).toFile(), "content.json"));
        assertFalse(Files.exists(folder));
        List<CockpitRemotePackage> packages = index("acme");
        assertEquals("PKG1", packages.get(0).getPackageId());
        assertNotNull(packages.get(0).getLastupdated());
    }

    @Test
    void addPackageReplacesItsIndexEntryAndKeepsOthers() throws Exception {
        // Both packages first go in with an "OLD" dependency through the overload without a
        // deployment.
        for (String packageId : new String[] { "PKG1", "PKG2" }) {
            packageFolder(packageId);
            CockpitRemotePackage remotePackage = remotePackage(packageId);
            remotePackage.addDependency("OLD");
            CockpitRemotePackageUtils.addPackage(tempDir.toString(), null, remotePackage);
        }
        // The first addPackage removed the folder, so it is laid out again before PKG1 is added a
        // second time, now without dependencies.
        packageFolder("PKG1");
        CockpitRemotePackageUtils.addPackage(tempDir.toString(), null, remotePackage("PKG1"));

        List<CockpitRemotePackage> packages = index(null);
        // Re-adding PKG1 drops its old entry and appends the new one, so there are still two
        // entries, PKG2 is first, and "OLD" is not carried over.
        assertEquals(2, packages.size());
        assertEquals("PKG2", packages.get(0).getPackageId());
        assertEquals(null, packages.get(1).getDependencies());

        // an index without "packages" is started anew
        Files.writeString(tempDir.resolve("snippets/index.json"), "{}");
        packageFolder("PKG3");
        CockpitRemotePackageUtils.addPackage(tempDir.toString(), null, remotePackage("PKG3"));
        assertEquals("PKG3", index(null).get(0).getPackageId());
        // so is an empty one
        Files.writeString(tempDir.resolve("snippets/index.json"), "");
        packageFolder("PKG4");
        CockpitRemotePackageUtils.addPackage(tempDir.toString(), null, remotePackage("PKG4"));
        assertEquals("PKG4", index(null).get(0).getPackageId());
    }

    @Test
    void addDefaultAppsAddsDashboardsOnlyWhenAsked() {
        // false leaves exactly 19 default dependencies and no dashboard samples; true puts
        // C365_DASHBOARDSAMPLES01 among them.
        CockpitRemotePackage without = remotePackage("A");
        CockpitRemotePackageUtils.addDefaultApps(without, false);
        CockpitRemotePackage with = remotePackage("B");
        CockpitRemotePackageUtils.addDefaultApps(with, true);

        assertEquals(19, without.getDependencies().size());
        assertFalse(without.getDependencies().contains("C365_DASHBOARDSAMPLES01"));
        assertTrue(with.getDependencies().contains("C365_DASHBOARDSAMPLES01"));
    }

    /**
     * Returns the same instance with its own type; the key set here names the instance's help page
     * folder, lower-cased.
     */
    private static <T extends BASEObjectImpl> T keyed(T instance, String key) {
        instance.setObjexternalkey(key);
        return instance;
    }

    /**
     * Pages go under <base>content/ in lower-cased folders: the package under product/apps in
     * English and German, the process under product/processes as "<package>_<processid>", and
     * other instances by key in a folder for their type.
     */
    @Test
    void createOnlineHelpWritesPackageAndInstancePages() throws Exception {
        PROCESSProcessDescriptionImpl process = keyed(new PROCESSProcessDescriptionImpl(), "PROC");
        process.setProcessid("P1");
        String base = tempDir + "/";
        CockpitRemotePackageUtils.createOnlineHelp(base, remotePackage("PKG"), new InstanceWithDetails(process, "Starts a request"),
                new InstanceWithDetails(keyed(new DASHBOARDDashboardImpl(), "DASH"), "d"),
                new InstanceWithDetails(keyed(new AUDITLOGSensorImpl(), "SENS"), "s"),
                new InstanceWithDetails(keyed(new USERXPStepGuideImpl(), "GUIDE"), "g"),
                new InstanceWithDetails(keyed(new HELPPostImpl(), "POST"), "h"),
                new InstanceWithDetails(keyed(new BASEObjectImpl(), "BLOCK"), "b"));

        String packagePage = Files.readString(tempDir.resolve("content/product/apps/pkg/_index.en.md"));
        // The package page opens with front matter giving the package id as title and "block" as
        // type, and lists the dashboard's key.
        assertTrue(packagePage.startsWith("---\ntitle: \"PKG\"\ntype: \"block\"\n---"));
        assertTrue(packagePage.contains("- DASH"));
        assertTrue(Files.exists(tempDir.resolve("content/product/apps/pkg/_index.de.md")));
        String processPage = Files.readString(tempDir.resolve("content/product/processes/pkg_p1/_index.de.md"));
        assertTrue(processPage.contains("Starts a request") && processPage.contains("PKG"));
        // Sensor, step guide, help post and a plain BASEObjectImpl land in sensors, intents, help
        // under the package, and blocks respectively.
        for (String page : new String[] { "product/dashboards/dash", "product/sensors/sens", "product/intents/guide", "help/pkg/post",
                "product/blocks/block" }) {
            assertTrue(Files.exists(tempDir.resolve("content/" + page + "/_index.en.md")), page);
        }

        // A solution flag puts the package page under product/solutions and a templateFor list
        // under product/templates, even with no instances given.
        CockpitRemotePackage solution = remotePackage("SOL");
        solution.setSolution(true);
        CockpitRemotePackage template = remotePackage("TPL");
        template.setTemplateFor(ImmutableList.of("PKG"));
        CockpitRemotePackageUtils.createOnlineHelp(base, solution);
        CockpitRemotePackageUtils.createOnlineHelp(base, template);
        assertTrue(Files.exists(tempDir.resolve("content/product/solutions/sol/_index.en.md")));
        assertTrue(Files.exists(tempDir.resolve("content/product/templates/tpl/_index.de.md")));
    }
}
