/*
 * Contract for reading and saving whether usage records are sent.
 */
package com.zendavel.vwcp.settings;

public interface SettingService {
	public boolean getQapSendRecord() throws Exception;

	public boolean updateSettings(SettingModel setting) throws Exception;
}
