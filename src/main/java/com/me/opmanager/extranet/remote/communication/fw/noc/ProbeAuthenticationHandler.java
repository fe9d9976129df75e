/*
 * Keeps the authentication keys that probes present to the central server, one per region plus one
 * installation-wide key, in a database table and in two in-memory maps. A single instance is built
 * on first use: it loads the stored rows, creates and stores an installation key if none was
 * loaded, and removes a leftover migration properties file. Later calls issue keys for new
 * regions, validate keys by region name or by probe MOID, and delete regions from both the maps
 * and the table.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.io.File;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProbeAuthenticationHandler {
	/**
	 * Region id to key, for every stored region except the installation-key row.
	 */
	private Map authKeys;
	/**
	 * The same keys keyed by the region's MOID; a region whose MO row is absent has no entry here.
	 */
	private Map probeIDauthKeys;
	private static ProbeAuthenticationHandler authObject = null;
	private int idToGetAuthKeys = -1;
	private String installationKey = "";
	private int idToStoreAuthKey = -1;
	private int idToDeleteAuthKey = -1;
	private static String tableName="EEPIKDetails";
	
	/**
	 * Order matters: the maps must exist before loading, and loading must finish before
	 * setInstallationKey so that a stored installation key is kept.
	 */
	private ProbeAuthenticationHandler(){
		try
		{
			idToGetAuthKeys = NmsUtil.relapi.getPreparedStatementID("SELECT REGIONID,AUTHKEY,MOID FROM "+tableName+" EEPIK LEFT JOIN MANAGEDOBJECT MO on MO.NAME=EEPIK.REGIONID");
			idToStoreAuthKey = NmsUtil.relapi.getPreparedStatementID("Insert INTO "+tableName+" VAlUES(? , ?)");
			idToDeleteAuthKey = NmsUtil.relapi.getPreparedStatementID("Delete From "+tableName+" where REGIONID = ?");
			authKeys = new HashMap();
			probeIDauthKeys = new HashMap();
			intializeAuthKey();
			setInstallationKey();
			deleteMigrationPropertyFile();
		}catch(Exception e){
			e.printStackTrace();
			// no handler without the stored keys: a fresh installation key would replace the stored one
			throw new IllegalStateException("Unable to load the probe authentication keys", e);
		}
	}
	/**
	 * Created lazily on the first call; a constructor failure propagates as IllegalStateException
	 * and no instance is kept.
	 */
	public static ProbeAuthenticationHandler getInstance(){
		if(authObject == null){
			authObject = new ProbeAuthenticationHandler();
		}
		return authObject;
	}

	/**
	 * The installation key lives in the same table as an ordinary row whose REGIONID is the
	 * literal "installationKey".
	 */
	public void setInstallationKey() {
		if(installationKey.equals("")){
			installationKey = getRandomSecureKey();
			updateAuthDB("installationKey", installationKey);
		}
	}

	private void deleteMigrationPropertyFile() {
		try{
			File file = new File(FileConstants.CONF_DIR+"MigrationKey.properties");
	        if(file.exists()){
	        	file.delete();
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public String getInstallationKey() {
		return installationKey;
	}
	
	/**
	 * Returns 32 upper-case hex characters from 16 random bytes; for byte 0xA7 high is 10, giving
	 * 'A' (65), and low is 7, giving '7' (48 + 7).
	 */
	public String getRandomSecureKey() {
		SecureRandom sr = new SecureRandom();
		byte[] randomBytes = new byte[16];
		StringBuilder buffer = new StringBuilder();
		sr.nextBytes(randomBytes);
		byte high;
		byte low;
		// encode each byte as two upper-case hex digits
		for (int j = 0; j < randomBytes.length; j++) {
			high = (byte) ((randomBytes[j] & 0xf0) >> 4);
			low = (byte) (randomBytes[j] & 0x0f);
			if(high < 10)
				buffer.append( (char) (48 + high) );
			else
				buffer.append((char) (65 + (high - 10)));
			if(low < 10)
				buffer.append((char) (48 + low));
			else
				buffer.append((char) (65 + (low - 10)));
		}				
		return buffer.toString();
	}
	
	/**
	 * Rows are read with their joined MANAGEDOBJECT rows; for a duplicated region name the first
	 * row read wins, and the "installationKey" row sets the installation key instead of a region
	 * entry.
	 */
	public void intializeAuthKey() throws Exception {
		String regionName = null;
		String authKey = null;
		Row eePIKRow = null;
		try{
			SelectQueryImpl sq=new SelectQueryImpl(new Table(tableName));
			sq.addSelectColumn(new Column(tableName,"*"));
			sq.addSelectColumn(new Column("MANAGEDOBJECT","*"));
			sq.addJoin(new Join(tableName, "MANAGEDOBJECT", new String[]{"REGIONID"}, new String[]{"NAME"},2));
			DataObject dataObj=DataAccess.get(sq);
			if(!dataObj.isEmpty()){
				Iterator it = dataObj.getRows(tableName);
				while(it.hasNext()){
					eePIKRow = (Row)it.next();
					regionName = (String)eePIKRow.get("REGIONID");
					authKey = (String)eePIKRow.get("AUTHKEY");
					if(regionName != null && authKey != null && !authKeys.containsKey(regionName) && !regionName.equals("installationKey")){
						authKeys.put(regionName, authKey);
						Row moidRow = dataObj.getRow("MANAGEDOBJECT", eePIKRow);
						if(moidRow != null){ // a key issued before its probe's MO was added
							probeIDauthKeys.put((Long)moidRow.get("MOID"),authKey);
						}
					}else if(regionName != null && authKey != null && regionName.equals("installationKey")){
						installationKey = authKey;
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Returns null if the region already has a key. For an essential migration the key is returned
	 * without being stored or cached.
	 */
	public String generateProbeAuthKey(String regionId, boolean isEssentialMigration ){
		if(authKeys.containsKey(regionId)){
			return null;
		}else{
			String key = getRandomSecureKey();
			if(isEssentialMigration){
				return key;
			}
			if(!updateAuthDB(regionId, key)){
				return null; // not stored: it would be lost at the next start
			}
			updateAuthCache(regionId, key);
			return key;
		}
	}

	/**
	 * Keeps an existing entry; a second key for the same region is ignored.
	 */
	public void updateAuthCache(String regionId, String authKey) {
		if(!authKeys.containsKey(regionId)){
			authKeys.put(regionId, authKey);
			probeIDauthKeys.put(MODBUtil.getInstance().getMoID(regionId),authKey);
		}
	}

	/**
	 * Any failure, such as a row that cannot be inserted, is reported as false rather than thrown.
	 */
	public boolean updateAuthDB(String regionId, String authKey) {
		try{
			DataObject dataObj=DataAccess.constructDataObject();
			Row row=new Row(tableName);
			row.set("REGIONID", regionId);
			row.set("AUTHKEY", authKey);
			dataObj.addRow(row);
			DataAccess.add(dataObj);
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	
	// returns null when the region is known but the key does not match
	public Boolean validateAuthKey(String regionID,String authKey){
		// Unknown region: the installation key alone decides. Known region: only its own key
		// passes, so the installation key yields null there.
		Boolean flag = false;
		if(authKeys.containsKey(regionID)){
			if(authKeys.get(regionID).equals(authKey)){
				flag = true;
			}else{
				flag = null;
			}
		}else if(installationKey.equals(authKey)){
			flag = true;
		}
		return flag;
	}
	
	/**
	 * probeID is boxed to Long for the lookup, matching the Long MOIDs loaded at start. Unlike the
	 * region variant, the installation key is accepted even for a probe with its own key.
	 */
	public boolean validateAuthKey(long probeID,String authKey){
		if(probeIDauthKeys.containsKey(probeID) && probeIDauthKeys.get(probeID).equals(authKey)){
			return true;
		} else if(installationKey.equals(authKey)){
			return true;
		}
		return false;
	}
	
	public boolean isRegionExists(String regionID){
		return authKeys.containsKey(regionID);
	}
	
	/**
	 * The cache entries are removed before the delete runs, so they stay removed even when the
	 * database delete fails and only a log line records it.
	 */
	public void deleteRegion(String regionID){
		authKeys.remove(regionID);
		probeIDauthKeys.remove(Long.valueOf(MODBUtil.getInstance().getMoID(regionID)));
		PreparedStatementWrapper wrapper = null;
		try{
			wrapper = NmsUtil.relapi.fetchPreparedStatement(idToDeleteAuthKey);
			PreparedStatement stmtToDeleteRegion = wrapper.getPreparedStatement();
			stmtToDeleteRegion.setString(1, regionID);
			stmtToDeleteRegion.execute();
			DistributedLogManager.DISTOUT.log("Central server Authentication key for "+regionID+" was deleted", 3);
		}catch (Exception exp){
			DistributedLogManager.DISTOUT.log("Central server Authentication key for "+regionID+" was not deleted", 3);
			exp.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(wrapper);
		}	
	}
	
	/**
	 * Reads only the cache; null for a region with no key.
	 */
	public String getAuthKeyForRegion(String regionID){
		if(isRegionExists(regionID)){
			return (String)authKeys.get(regionID);
		}else{
			return null;
		}
	}
	
}
