/*
 * Holds the setting for sending usage records; getProperty returns null for every name.
 */
package com.zendavel.vwcp.settings;

import com.zendavel.vwcp.template.ObjectModel;

public class SettingModel extends ObjectModel {
	@Override
	public Object getProperty(String propertyName) {

		return null;
	}

	public boolean qapSendRecord = false;
}
