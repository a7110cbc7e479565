package de.syteria.utils.fachdienst;

import java.util.Calendar;

/**Object to delete an astauftrag
 * 
 */
public class AstAuftragLoeschen {
	/** astauftragps */
	private int auftragID;
	/** db-id of vdvserver */
	private String vdvServer;
	/** timestamp */
	private Calendar zst;
	/**
	 * vdvServer setter
	 * @param vdvServer config db id of vdv server to use
	 */
	public void setVdvServer(String vdvServer) {
		// There is no getter, and deleteAuftrag takes the server as its own argument.
		this.vdvServer = vdvServer;
	}
	
	/**zst getter
	 * @return timestamp
	 */
	public Calendar getZst() {
		return zst;
	}
	/**astauftrag getter 
	 * @return auftrag id
	 */
	public int getAuftragID() {
		return auftragID;
	}
	/**
	 * No check is made on the id; the object carries id and timestamp for deleteAuftrag.
	 */
	public void setAuftragID(int astAuftragID) {
		this.auftragID = astAuftragID;
	}
	public void setZst(Calendar zst) {
		this.zst = zst;
	}
}
