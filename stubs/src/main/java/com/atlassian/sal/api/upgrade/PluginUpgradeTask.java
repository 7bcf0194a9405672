package com.atlassian.sal.api.upgrade;

import java.util.Collection;

import com.atlassian.sal.api.message.Message;

/** Stand-in for the host's SAL API (Jira/Confluence provide the real one): an upgrade task run once per build number. */
public interface PluginUpgradeTask {
    int getBuildNumber();

    String getShortDescription();

    /** Returns the errors of the upgrade; empty or null when it succeeded. */
    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}
