/*
 * Active Objects entity holding a single string column for the send-statistics setting.
 */
package com.norsabex.groupadmin.ao;

import net.java.ao.Entity;

public interface GeneralConfigInfo extends Entity {

    public String getSendStatisticsSetting();

    public void setSendStatisticsSetting(String sendStatistics);
}
