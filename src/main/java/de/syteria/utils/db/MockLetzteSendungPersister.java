/*
 * Records insertOrUpdateLetzteSendung calls in a map instead of writing them, and can return a
 * preset APS from getLetzteAps.
 */
package de.syteria.utils.db;

import de.syteria.utils.vbhelper.ByRefInteger;

import java.util.HashMap;
import java.util.Map;

public class MockLetzteSendungPersister extends LetzteSendungPersister{
    
			
		public ByRefInteger letzteProtApsProvider=null;
		public Map<String,Integer> letzteSendungInsertedOrUpdated=new HashMap<>();
    	    		
		public MockLetzteSendungPersister(String column) {
			super(column);			
		}
		
		@Override
		public void setMsg(StringBuilder msg) {
			super.setMsg(msg);
		}

		@Override
		public void insertOrUpdateLetzteSendung(String vdvServerId, int aps) {
			// A repeated vdvServerId overwrites the earlier value.
			letzteSendungInsertedOrUpdated.put(vdvServerId, aps);			
		}	
    	    	
    	@Override
    	public int getLetzteAps(String serverId){
    		// Because the inherited getMinSuccessfullySendAps calls getLetzteAps, a set provider
    		// makes it return the provider's value for any set of server ids.
    		if(letzteProtApsProvider==null)
    			return super.getLetzteAps(serverId);
    		else
    			return letzteProtApsProvider.getValue();
    	}
}
