/*
 * Scans the persisted Auftrag list to find the entry matching this auftragId and vdvServer and to
 * learn whether any plus entry exists. It then updates a label and the image line's action to
 * match. The constructor runs the first scan, so label, context and imageLineManager must already
 * be usable.
 */
package de.syteria.androidutils.activity.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.syteria.androidutils.R;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.init.ESMInit;

public class PlusAuftragManager {
	private ImageLineManager imageLineManager;
	private final AuftragPersister persister;
	private TextView label;
	private boolean hasPlusAuftrag;
	private Auftrag current;
	private Context context;
	private final ESMInit instance ;
	private final int auftragId;
	private final String vdvServer;

	public PlusAuftragManager(AuftragPersister persister, int auftragId, String vdvServer, ImageLineManager imageLineManager, TextView label, Context context) {
		this.persister = persister;
		this.auftragId = auftragId;
		this.vdvServer = vdvServer;
		this.imageLineManager = imageLineManager;
		this.label = label;
		this.instance = ESMInit.getInstance();
		this.context = context;
		refreshAuftraege();
	}
	
	public void refreshAuftraege(){
		hasPlusAuftrag = false;
		current = Auftrag.INVALID;
		// Any plus entry sets the flag. A match needs both the id and the server, the last match
		// wins, and Auftrag.INVALID remains when nothing matches.
		for (Auftrag auftrag : persister.getAuftragListe(instance.isMobileZentraleSelected())){
			if (auftrag.isAuftragPlus())
				hasPlusAuftrag = true;
			if (auftrag.getAuftragPs() == auftragId && auftrag.getVdvServer().equals(vdvServer))
				current = auftrag;
		}
		if (hasPlusAuftrag) {
			label.setBackgroundResource(ListAdapter.COLOR_MARKED_ITEM_BG);
			// The count comes from a separate persister query, not from this loop.
			String text = context.getString(R.string.unbestaetigte_auftraege, persister.countPlusItems());
			label.setText(text);
			imageLineManager.showAuftragAction();
		}
		else{
			resetlabel(); 
			imageLineManager.hideAuftragAction();
		}
	}

	public boolean hasPlusAuftrag() {
		return hasPlusAuftrag;
	}

	public Auftrag getCurrent() {
		return current;
	}
	
	/**
	 * refreshAuftraege and resetlabel use the dropped references, so calls to them belong before
	 * this one.
	 */
	public void shutdown() {
		imageLineManager = null;
		label = null;
	}
	
	public void resetlabel() {
		label.setBackgroundResource(ListAdapter.COLOR_STANDARD_BG);
		label.setText("");
		label.setVisibility(View.INVISIBLE);
	}
}
