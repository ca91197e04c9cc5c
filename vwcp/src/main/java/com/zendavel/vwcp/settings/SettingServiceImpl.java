/*
 * Reads and writes the send-record flag through the DatabaseCtrl singleton. A read that throws
 * yields false. An update sets the flag, then saves, and returns false if either step throws.
 */
package com.zendavel.vwcp.settings;

import com.zendavel.vwcp.db.DatabaseCtrl;

public class SettingServiceImpl implements SettingService {

	@Override
	public boolean getQapSendRecord() throws Exception {
		boolean sendRecord = false;

		try {
			DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
			sendRecord = dbCtrl.getQapSendRecord();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sendRecord;
	}

	@Override
	public boolean updateSettings(SettingModel setting) throws Exception {
		boolean sendRecord = setting.qapSendRecord;
		try {
			DatabaseCtrl dbCtrl = DatabaseCtrl.getInstance();
			dbCtrl.setQapSendRecord(sendRecord);
			dbCtrl.save();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
