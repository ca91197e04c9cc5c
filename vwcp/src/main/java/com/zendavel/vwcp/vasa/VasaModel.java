/*
 * Holds one storage profile as public fields and exposes them by property name through
 * getProperty, which the data adapter uses for query matching and for result items. "name" and
 * "profileName" both return profileName, and "description" and "profileDescription" both return
 * profileDescription. Int fields come back boxed as Integer. The profile reference is assigned by
 * the store and serves as the object's identity in query results. The server and credential
 * getters substitute "N/A" for null or empty values.
 */
package com.zendavel.vwcp.vasa;

import com.zendavel.vwcp.template.ObjectModel;

public class VasaModel extends ObjectModel {

	/* Profile properties */
    public String profileName = "";
    public String profileDescription = "";
    public int ha = 0;
    public int replication = 0;
    public int ssd = 0;
    public int diskType = 0;
    public int protocol = 0;
    public int dedup = 0;
    public int compression = 0;
    public int autogrow = 0;
    public int thinProvisioning = 0;
    public int encryption = 0;
    public int minRaidParity = 0;
    /**
     * Reference supplied by the UI for an existing profile; VasaStore.updateProfile adopts it both
     * as the profile reference and as the source of the map key.
     */
    public Object uiResourceRef;
    public String username;
    public String password;
    public String server;
    /**
     * Set only through setProfileReference; until then getProfileReference and the "vasaRef"
     * property both return null.
     */
    private Object _profileReference = null;
    
	/* Property names */
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_PROFILE_NAME = "profileName";
    private static final String FIELD_PROFILE_DESCRIPTION = "profileDescription";
    private static final String FIELD_HA = "ha";
    private static final String FIELD_REPLICATION = "replication";
    private static final String FIELD_SSD = "ssd";
    private static final String FIELD_DISK_TYPE = "diskType";
    private static final String FIELD_PROTOCOL = "protocol";
    private static final String FIELD_DEDUP = "dedup";
    private static final String FIELD_COMPRESSION = "compression";
    private static final String FIELD_AUTO_GROW = "autogrow";
    private static final String FIELD_THIN = "thin";
    private static final String FIELD_ENCRYPTION = "encryption";
    private static final String FIELD_MIN_RAID_PARITY = "minRaidParity";
    private static final String FIELD_VASA_REFERENCE = "vasaRef";
    private static final String FIELD_USERNAME = "username";
    private static final String FIELD_PASSWORD = "password";
    private static final String FIELD_SERVER = "server";
    
    private static final String FIELD_OBJECT_NAME = "name";
    private static final String FIELD_OBJECT_PRIMARY_ICON_ID = "primaryIconId";
    private static final String FIELD_OBJECT_LABEL_IDS = "labelIds";
    
    /**
     * Placeholder that convertNullValue returns for missing strings.
     */
    private static final String  NO_VALUE = "N/A";
    
    public synchronized void clearCache() {
     
    }
    
    /**
     * Delegates to clearCache, so reloading and clearing have the same effect.
     */
    public synchronized void reload() {
        clearCache();
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public void setServer(String server) {
        this.server = server;
    }
    
    public void setProfileReference(Object profileReference) {
        _profileReference = profileReference;
    }
    
    public Object getProfileReference() {
        return _profileReference;
    }
    
    public String getUsername() {
        return convertNullValue(username);
    }
    
    public String getPassword() {
        return convertNullValue(password);
    }
    
    public String getServer() {
        return convertNullValue(server);
    }
    
    /**
     * Names match case-sensitively against the constants. Null, unknown names and "labelIds" all
     * return null, which createVasaResultItem treats as an absent property. The name "thin" maps
     * to thinProvisioning, so a request for "thinProvisioning" returns null. Int fields are boxed,
     * so callers receive Integer values.
     */
    @Override
    public Object getProperty(String property) {
    	if (FIELD_NAME.equals(property)) {
            return profileName;
        } else if (FIELD_DESCRIPTION.equals(property)) {
            return profileDescription;
        } else if (FIELD_PROFILE_NAME.equals(property)) {
            return profileName;
        } else if (FIELD_PROFILE_DESCRIPTION.equals(property)) {
            return profileDescription;
        } else if (FIELD_HA.equals(property)) {
            return ha;
        } else if (FIELD_REPLICATION.equals(property)) {
            return replication;
        } else if (FIELD_SSD.equals(property)) {
            return ssd;
        } else if (FIELD_DISK_TYPE.equals(property)) {
            return diskType;
        } else if (FIELD_PROTOCOL.equals(property)) {
            return protocol;
        } else if (FIELD_DEDUP.equals(property)) {
            return dedup;
        } else if (FIELD_COMPRESSION.equals(property)) {
            return compression;
        } else if (FIELD_AUTO_GROW.equals(property)) {
            return autogrow;
        } else if (FIELD_THIN.equals(property)) {
            return thinProvisioning;
        } else if (FIELD_ENCRYPTION.equals(property)) {
            return encryption;
        } else if (FIELD_MIN_RAID_PARITY.equals(property)) {
            return minRaidParity;
        } else if (FIELD_OBJECT_LABEL_IDS.equals(property)) {
            return null;
        } else if (FIELD_VASA_REFERENCE.equals(property)) {
            return _profileReference;
        } else {
        	return null;
        }
    }
    
    /**
     * Null and empty strings both become "N/A": a model whose server was never set reports "N/A"
     * from getServer, while "store-a" is returned unchanged.
     */
    private String convertNullValue(String strValue) {
        if (strValue != null && !strValue.isEmpty()) {
            return strValue;
        } else {
            return NO_VALUE;
        }
    }
    
 
 
}
