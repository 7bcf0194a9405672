/*
 * Runs as a plugin upgrade task that copies each row from getAllDelegatedGroups into group
 * delegation and owner records through the delegation service. Unlike the manual servlet rebuild,
 * it removes nothing first and produces no HTML, only info log lines.
 */
package com.norsabex.groupadmin.upgradetasks;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.norsabex.groupadmin.ao.Delegation;
import com.norsabex.groupadmin.ao.DelegationService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatedGroupUpgradeTask implements PluginUpgradeTask {

    private final PluginLicenseManager pluginLicenseManager;
    private final DelegationService delegationService;
    private static Logger logger = LoggerFactory.getLogger(DelegatedGroupUpgradeTask.class);

    public DelegatedGroupUpgradeTask(PluginLicenseManager pluginLicenseManager,
                                     DelegationService delegationService) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.delegationService = delegationService;
    }

    /**
     * SAL compares this build number with the one stored for the plugin to decide whether
     * doUpgrade still has to run.
     */
    public int getBuildNumber() {
        return 1;
    }

    public String getShortDescription() {
        return "Refactor delegated group tables";
    }

    public Collection<Message> doUpgrade() throws Exception {
        // Raised to INFO so each migrated record is logged. Setting null afterwards restores
        // inheritance from the parent logger.
        LogManager.getLogger( "com.norsabex" ).setLevel(Level.INFO);

        List<Delegation> delegationObjs = delegationService.getAllDelegatedGroups();

        int count=0;
        String userKey;
        String groupOwnerName;

        for(Delegation delegation: delegationObjs) {
            String delegatedGroup=delegation.getGroupObj();
            // Each group delegation is added before its owners, the same order the manual rebuild
            // uses.
            delegationService.addGroupDelegation(delegatedGroup);
            userKey= delegation.getUserKey();
            groupOwnerName=delegation.getGroupKey();
            // Blank user keys or group keys are skipped, so a row can yield only the group with no
            // owner attached.
            if(StringUtils.isNotBlank(userKey)){
                delegationService.addUserOwner(delegatedGroup,userKey);
            }
            if(StringUtils.isNotBlank(groupOwnerName)){
                delegationService.addGroupOwner(delegatedGroup,groupOwnerName);
            }
            count++;
            logger.info("Migrated record : " + count );
        }
        LogManager.getLogger( "com.norsabex" ).setLevel(null);
        // An empty collection reports no messages back to the upgrade framework.
        return Collections.emptySet();
    }

    /**
     * Ties the task to this plugin through the key held by the license manager.
     */
    public String getPluginKey() {
        return pluginLicenseManager.getPluginKey();
    }

}
