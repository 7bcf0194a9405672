/*
 * Reads and stores the global send-statistics setting.
 */
package com.norsabex.groupadmin.services;

public interface GeneralConfigService

{
    String getSendStatisticsSetting();

    void saveSendStatisticsSetting(String sendStatistics);
}
