/*
 * Builds an analytics service for one host and plugin pair and forwards events to it, logging
 * failures instead of throwing them. The constructor loads both Keen configuration files from the
 * given class loader into a static cache shared by all instances. It picks dev or prod settings
 * from the host license type and creates AnalyticsServiceImpl with that file's project id and
 * write key. If either map is null or setup throws, the service stays null and both post methods
 * do nothing.
 */
package com.galdalin.common.analytics.util;

import com.galdalin.common.analytics.bean.EventDetails;
import com.galdalin.common.analytics.bean.GlobalEventData;
import com.galdalin.common.analytics.core.AnalyticsService;
import com.galdalin.common.analytics.core.AnalyticsServiceImpl;
import com.galdalin.common.analytics.core.GlobalDataKeys;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsHelper {


    /**
     * application-dev.properties is used for developer and testing host licenses,
     * application-prod.properties for all others.
     */
    public static final String APPLICATION_PROD_PROPERTIES = "application-prod.properties";
    public static final String APPLICATION_DEV_PROPERTIES = "application-dev.properties";


    public static final String KEEN_WRITE_KEY = "keen.writeKey";
    public static final String KEEN_PROJECT_ID_KEY = "keen.projectId";
    public static final String LICENSE_TYPE_TESTING = "TESTING";
    public static final String LICENSE_TYPE_DEVELOPER = "DEVELOPER";

    private static final Logger log = LoggerFactory.getLogger(AnalyticsHelper.class);
    /**
     * Keyed by file name and shared by every instance. A failed load stores null, so the entry
     * looks unloaded and is tried again next time.
     */
    private static final Map<String,Properties> applicationPropertiesCache = Collections.synchronizedMap(new HashMap<String,Properties>());

    /**
     * Stays null when input was missing or construction threw; the post methods check it before
     * use.
     */
    private AnalyticsService analyticsService;

    public AnalyticsHelper(Map<String,Object> hostData,Map<String,Object> pluginData,ClassLoader classLoader){

        try{

            if ((hostData != null) && (pluginData != null)) {
                loadApplicationPropertiesIntoCache(classLoader);
                // A null license type falls through to the prod file, because containsIgnoreCase
                // and equalsIgnoreCase both return false for null.
                String hostLicenseType = (String) hostData.get(GlobalDataKeys.HOST_LICENSE_TYPE_KEY.getValue());

                // If the chosen file could not be loaded, properties is null and the next line
                // throws. The outer catch then logs it and leaves analyticsService null.
                Properties properties = getApplicationProperties(hostLicenseType);
                String projectKey = properties.getProperty(getProjectIdPropertyName());
                String writeKey = properties.getProperty(getWriteKeyPropertyName());
                analyticsService = new AnalyticsServiceImpl(projectKey,writeKey,new GlobalEventData(hostData,pluginData));
            }
            else {
                log.debug("Unable to retrieve HostInfo or PluginInfo and hence not posting analytics...");
            }
        }catch(Throwable e){
            log.debug("Error while creating AnalyticsHelper instance",e);
        }

    }
    /**
     * Overridable so a subclass can read the project id and write key under other property names.
     */
    protected String getProjectIdPropertyName() {
        return KEEN_PROJECT_ID_KEY;
    }

    protected String getWriteKeyPropertyName() {
        return KEEN_WRITE_KEY;
    }
    protected void loadApplicationPropertiesIntoCache(ClassLoader classLoader){
        String[] propFiles = {APPLICATION_DEV_PROPERTIES,APPLICATION_PROD_PROPERTIES};
        for (String fileName : propFiles){
            // A null entry means the file was never loaded or its last load failed.
            if(applicationPropertiesCache.get(fileName) == null){
                applicationPropertiesCache.put(fileName, loadPropertiesFromFile(fileName,classLoader));
            }
        }
    }
    private Properties loadPropertiesFromFile(String propertiesFileName,ClassLoader classLoader) {

        Properties prop = new Properties();
        InputStream input = null;
        try {

            // A missing resource gives a null stream, so load throws and the catch turns the
            // result into null.
            input = classLoader.getResourceAsStream(propertiesFileName);
            // load a properties file
            prop.load(input);

        } catch (Exception  ex) {
            prop = null;
            log.debug("Exception while reading analytics configuration ",ex);

        } finally{
            if(input != null){
                try{
                    input.close();
                }catch(Exception ex){
                    log.debug(ex.getMessage(),ex);
                }

            }

        }
        return  prop;

    }
    protected Properties getApplicationProperties(String hostLicenseType){

        String propertiesFileName = getApplicationPropertiesFile(hostLicenseType);
        return applicationPropertiesCache.get(propertiesFileName);
    }
    protected String getApplicationPropertiesFile(String licenseType){
        // A type containing "developer" in any case picks the dev file, while TESTING must match
        // whole: "testing" picks dev, but "TESTING_X" picks prod.
        if (StringUtils.containsIgnoreCase(licenseType,LICENSE_TYPE_DEVELOPER  ) || LICENSE_TYPE_TESTING.equalsIgnoreCase(licenseType)){
            return APPLICATION_DEV_PROPERTIES;
        }else{
            return APPLICATION_PROD_PROPERTIES;
        }
    }


    /**
     * Sends one event under the given collection name. It does nothing when the service was never
     * built and logs any exception instead of rethrowing it.
     */
    public void postAnalyticsEvent(String collectionName,Map<String,Object> eventDataMap){

        try{
            if(analyticsService != null){
                log.debug("Trying to post event  : "+ collectionName);
                analyticsService.addEvent(collectionName,eventDataMap);
            }
        }catch(Exception e){
            log.debug("Error while posting analytics data ",e);
        }

    }
    /**
     * Batch form of postAnalyticsEvent, with the same null-service check and exception logging.
     */
    public void postAnalyticsEvents(Collection<EventDetails> eventDetailsList){
        try{
            if(analyticsService != null){
                analyticsService.addEvents(eventDetailsList);
            }
        }catch(Exception e){
            log.debug("Error while posting analytics data ",e);
        }
    }
}
