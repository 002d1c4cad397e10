/*
 * Builds deployable snippet packages and online help pages on disk. addPackage zips a package
 * folder under the domain's snippets directory, optionally with a deployment.json inside it. It
 * then records the package in that directory's index.json, keyed by package id. createOnlineHelp
 * writes index pages for a package and its referenced instances, and addDefaultApps adds a fixed
 * set of dependencies to a package.
 */
package io.quavomex.communication.http.utils;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import io.quavomex.adapter.facade.domain.module_1_1.auditlog.auditlog_sensor.IAUDITLOGSensor;
import io.quavomex.adapter.facade.domain.module_1_1.dashboard.dashboard_dashboard.IDASHBOARDDashboard;
import io.quavomex.adapter.facade.domain.module_1_1.help.help_post.IHELPPost;
import io.quavomex.adapter.facade.domain.module_1_1.process.process_processdescription.IPROCESSProcessDescription;
import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;
import io.quavomex.adapter.facade.domain.module_1_1.userxp.userxp_stepguide.IUSERXPStepGuide;
import io.quavomex.adapter.facade.gson.GsonCockpit;
import io.quavomex.adapter.facade.remotes.CockpitRemoteDeployment;
import io.quavomex.adapter.facade.remotes.CockpitRemotePackage;
import io.quavomex.adapter.facade.remotes.CockpitRemotePackageList;
import io.quavomex.utils.DateUtils;
import io.quavomex.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.zip.ZipUtil;

public class CockpitRemotePackageUtils {
    
    /**
     * A blank domain code maps to the base path itself. Otherwise the path is base + "/client_" +
     * code, for example "/data" and "d1" give "/data/client_d1".
     */
    public static String getUploadPath(String uploadBasePath, String domainCode) {
        String uploadPath = uploadBasePath + "/client_" + domainCode;
        if (StringUtils.isBlank(domainCode)) {
            uploadPath = uploadBasePath;
        }
        return uploadPath;
    }
    
    /**
     * Makes sure the snippets folder exists and returns its path with a trailing slash, for
     * example "/data/client_d1/snippets/".
     */
    public static String prepareDirectory(String uploadBasePath, String domainCode) {
        String targetFolder = getUploadPath(uploadBasePath, domainCode) + "/snippets/";
        FileUtils.createDirectories(targetFolder);
        return targetFolder;
    }
    
    /**
     * Both short overloads always update index.json; only the three-argument one omits the
     * deployment definition.
     */
    public static String addPackage(String uploadBasePath, String domainCode, CockpitRemotePackage remotePackage) {
        return addPackage(uploadBasePath, domainCode, remotePackage, null, true);
    }

    public static String addPackage(String uploadBasePath, String domainCode, CockpitRemoteDeployment deploymentDefinition, CockpitRemotePackage remotePackage) {
        return addPackage(uploadBasePath, domainCode, remotePackage, deploymentDefinition, true);
    }
    
    /**
     * remotePackage must not be null, since its id names the folder, the zip and the index key.
     * The zip is built first, so a failure while reading the index still leaves the zip in place.
     */
    public static String addPackage(String uploadBasePath, String domainCode, CockpitRemotePackage remotePackage, CockpitRemoteDeployment deploymentDefinition, boolean updateIndexJson) {
        String zipFileLocation = preparePackage(uploadBasePath, domainCode, remotePackage.getPackageId(), deploymentDefinition);

        Gson gson = GsonCockpit.createDefault();
        // read existing index.json file - if existing
        prepareDirectory(uploadBasePath, domainCode);

        if (updateIndexJson) {

            String absoluteFileLocationPath = getUploadPath(uploadBasePath, domainCode) + "/snippets/index.json";
            File indexFile = new File(absoluteFileLocationPath);
            CockpitRemotePackageList remotePackageList = new CockpitRemotePackageList();
            // An empty index file starts from the empty list created above. When the index cannot
            // be read, it is left as it is and only the zip path is returned.
            if (indexFile.exists()) {
                try {
                    String json = FileUtils.readFileToString(indexFile, "UTF-8");
                    // firstNonNull covers an empty index file: Gson then yields null, and the
                    // fresh empty list is kept.
                    remotePackageList = MoreObjects.firstNonNull(gson.fromJson(json, CockpitRemotePackageList.class), remotePackageList);
                } catch (IOException e) {
                    e.printStackTrace();
                    return zipFileLocation;
                }
            }

            // in case no packages exist, initialize list
            if (remotePackageList.getPackages() == null) {
            	remotePackageList.setPackages(Lists.newArrayList());
            }

            // check if current package already exists, if so, remove this package
            boolean found = false;
            CockpitRemotePackage foundRemotePackage = null;
            // Only the first entry with the same package id is removed. Adding the new entry
            // afterwards moves a re-added package to the end of the list.
            for (CockpitRemotePackage remotePackageEntry : remotePackageList.getPackages()) {
                if (StringUtils.equals(remotePackageEntry.getPackageId(), remotePackage.getPackageId())) {
                    found = true;
                    foundRemotePackage = remotePackageEntry;
                    break;
                }
            }
            if (found) {
            	remotePackageList.getPackages().remove(foundRemotePackage);
            }

            // add current version of remote package
            remotePackage.setLastupdated(DateUtils.now());
            remotePackageList.getPackages().add(remotePackage);

            // save file into directory
            String json = gson.toJson(remotePackageList);
            // The whole index is rewritten, not appended to.
            FileUtils.dumpStringToFile(json, absoluteFileLocationPath);
            return zipFileLocation;
        } else {
            return zipFileLocation;
        }
    }

    /**
     * Packs the folder named by packageId inside the snippets directory into a zip next to it,
     * then deletes the folder. For base "/data", domain "d1" and id "P1",
     * "/data/client_d1/snippets/P1" becomes ".../snippets/P1.zip".
     */
    private static String preparePackage(String uploadBasePath, String domainCode, String packageId, CockpitRemoteDeployment deploymentDefinition) {
        String uploadPath = getUploadPath( uploadBasePath,  domainCode) + "/snippets/";

        FileUtils.createDirectories(uploadPath);

        if (deploymentDefinition != null) {
            // add deployment definition into folder
            String targetFile = uploadPath + packageId;
            
            // deployment.json is written into the package folder before zipping, so it ends up
            // inside the archive.
            targetFile += "/deployment.json";

            Gson gson = GsonCockpit.createDefaultPrettyPrint();
            FileUtils.dumpStringToFile(gson.toJson(deploymentDefinition), targetFile);
        }

        // create snippet package
        String zipFileLocation = uploadPath + packageId + ".zip";
        File sourceFolder = new File(uploadPath + packageId);
        try {
            ZipUtil.pack(sourceFolder, new File(uploadPath,packageId + ".zip"));
            // remove folder after zipping
            FileUtils.deleteDirectory(new File(uploadPath + packageId));

        } catch (IOException e) {
            // On an IOException the trace is printed and the expected zip path is still returned,
            // so callers get the same path whether or not packing succeeded.
            e.printStackTrace();
        }
        return zipFileLocation;
    }

    /**
     * websiteBasePath is joined without a separator, so it needs a trailing slash. The category
     * and pages for the package are written before the loop, because the loop reuses the category
     * variable for each referenced instance.
     */
    public static void createOnlineHelp(String websiteBasePath, CockpitRemotePackage remotePackage,
			InstanceWithDetails...refInstances) {
    	
    	String category = "apps";
    	// A solution flag wins over template targets. A package with neither goes under "apps".
    	if (Boolean.TRUE.equals(remotePackage.getSolution())) {
    		category = "solutions";
    	} else if (remotePackage.getTemplateFor() != null && !remotePackage.getTemplateFor().isEmpty()) {
    		category = "templates";
    	}

    	String pageType = "block";
        String pageBasePath = websiteBasePath + "content/product/" + category + "/" + remotePackage.getPackageId().toLowerCase() + "/";
        FileUtils.createDirectories(pageBasePath);
        
        // The package index page is generated twice, once in German and once in English, into the
        // same folder.
        HelpGenerator.createIndexPage(remotePackage, pageType, pageBasePath, Locale.GERMAN, refInstances);
        HelpGenerator.createIndexPage(remotePackage, pageType, pageBasePath, Locale.ENGLISH, refInstances);
        
        // The check matters only when a caller passes null explicitly as the varargs array;
        // omitted varargs arrive as an empty array.
        if (refInstances != null) {
            for (InstanceWithDetails refInstanceWithDetails : refInstances) {
            	IBASEObject refInstance = refInstanceWithDetails.getInstance();
            	String basePath = websiteBasePath + "content/product/";
            	String filename;
            	
        		if (refInstance instanceof IPROCESSProcessDescription) {
        			category = "processes";
        			IPROCESSProcessDescription process = (IPROCESSProcessDescription) refInstance;
        			// Process pages combine package id and process id in lower case, for example
        			// package "P1" and process "Order" give "p1_order".
        			filename = remotePackage.getPackageId().toLowerCase() + "_" + process.getProcessid().toLowerCase();
        		} else if (refInstance instanceof IDASHBOARDDashboard) {
        			category = "dashboards";
        			filename = refInstance.getObjexternalkey().toLowerCase();
        		} else if (refInstance instanceof IAUDITLOGSensor) {
        			category = "sensors";
        			filename = refInstance.getObjexternalkey().toLowerCase();
        		} else if (refInstance instanceof IUSERXPStepGuide) {
        			category = "intents";
        			filename = refInstance.getObjexternalkey().toLowerCase();
        		} else if (refInstance instanceof IHELPPost) {
        			category = "help";
        			filename = remotePackage.getPackageId().toLowerCase() + "/" + refInstance.getObjexternalkey().toLowerCase();
        			// Help posts leave the product tree: they go to "content/help/<package
        			// id>/<key>", so each package gets its own subfolder.
        			basePath = websiteBasePath + "content/";
        		} else {
        			// Any instance not matched above is filed under "blocks" by its external key.
        			category = "blocks";
        			filename = refInstance.getObjexternalkey().toLowerCase();
        		}
            	
            	String pagePath = basePath + category + "/" + filename;
                FileUtils.createDirectories(pagePath);
                
                HelpGenerator.createIndexPages(remotePackage, refInstanceWithDetails, pageType, pagePath);
            }
        }
	}
    
    /**
     * Adds nineteen fixed dependency ids to the package, plus the sample dashboards id when
     * includeDashboards is true.
     */
    public static void addDefaultApps(CockpitRemotePackage remotePackage, boolean includeDashboards) {
    	remotePackage.addDependency("C365_SNIPPETDASHBOARDSDEFAULT");
        remotePackage.addDependency("C365_SYSADMINDEFAULT");
        remotePackage.addDependency("C365_SNIPPETKBBASE");
        remotePackage.addDependency("C365_KBPROCHELPINTRO");
        remotePackage.addDependency("C365_KBPROCMODANSWERS");
        remotePackage.addDependency("C365_PROCBASE");
        remotePackage.addDependency("C365_PROCESSESAPPX");
        remotePackage.addDependency("C365_PROCESSESDEFAULTKPI");
        remotePackage.addDependency("C365_SNIPPETORGANIZATIONDEFAULT");
        remotePackage.addDependency("C365_SNIPPETSTATUSMGMT");
        remotePackage.addDependency("C365_SNIPPETCHATBASE");
        remotePackage.addDependency("C365_SNIPPETCONTENTBASE");
        remotePackage.addDependency("C365_SNIPPETCOMMMSGBASE");
        remotePackage.addDependency("C365_SNIPPETTASKDEFAULT");
        remotePackage.addDependency("C365_SENSORSBASE");
        remotePackage.addDependency("C365_SNIPPETREMOTEJOBS");
        remotePackage.addDependency("C365_SNIPPETTIMETRACKINGBASE");
        remotePackage.addDependency("C365_KPIBLOCKS");
        remotePackage.addDependency("C365_BASE_NUMERATOR");
        if (includeDashboards) {
	    	remotePackage.addDependency("C365_DASHBOARDSAMPLES01");
	    }
    }
}
