/*
 * Runs one ASTAuftragOK call, with direkt and aktiv both true, under a thread name taken from the
 * parent class. The call uses the order number and server given to setAuftragPs. Each run resets
 * the number to the -1 marker, so setAuftragPs must come before every run or it throws
 * IllegalStateException.
 */
package de.syteria.utils.fachdienst;

public class AstAuftragOkRunnable implements Runnable{
	private int auftragPs;
	private String vdvServer;
	private Class<?> parent;	
	private VDVCommon vdvCommon;
	
	public AstAuftragOkRunnable(Class<?> parent, VDVCommon vdvCommon) {
		this.auftragPs = -1;
		this.parent = parent;
		this.vdvCommon = vdvCommon;
	}
	
	@Override
	public void run() {
		if(this.auftragPs == -1) {
			throw new IllegalStateException("auftragPs = -1: wurde setAuftragPs vergessen?");
		}
		Thread.currentThread().setName(this.parent.getSimpleName() + "_activityFahrerBestaetigtAuftrag");
		this.vdvCommon.ASTAuftragOK(this.auftragPs, vdvServer, true, true);
		this.auftragPs = -1; // sicherheit
	}

	public void setAuftragPs(int ps, String vdvServer) {
		this.auftragPs = ps;
		this.vdvServer = vdvServer;		
	}
}
