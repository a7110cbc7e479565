/*
 * Builds the list of passengers (FG) that a change action affects, keeping input order.
 * NichtErschienen keeps changeable entries with a person count above 0, and DochErschienen keeps
 * entries whose count is 0. NeuerGast keeps only the first entry of each group that matches on
 * tariff-related fields. That matching works by wrapping each FG in FgFilterWrapper and collecting
 * the wrappers in a HashSet, which uses the wrapper's equals and hashCode.
 */
package de.syteria.utils.esmobjects.helper;

import de.syteria.utils.esmobjects.FG;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActionRelevantFgFilter {
	public enum ChangeAction { NeuerGast, NichtErschienen, DochErschienen };	
	
	/**
	 * Filtert die fuer die Aktion relevanten Fahrgaeste.
	 * @param fgs alle Fahrgaeste
	 * @param action Aktion
	 * @return die fuer die Aktion relevanten Fahrgaeste
	 */
	public List<FG> filterAufgabenSpezifische(List<FG> fgs, ChangeAction action) {
		List<FG> resultFg = new ArrayList<>();
		// Keys already seen, used only for NeuerGast; two FGs whose compared fields match count as
		// one key.
		Set<FgFilterWrapper> relFG = new HashSet<>();
		for (FG fg : fgs) {
			// Each FG enters at most one branch, chosen by the action; an FG that matches no
			// branch for the given action is dropped.
			if(action.equals(ChangeAction.NichtErschienen) 
					&& fg.getPersAnz() > 0 && fg.isChangeable()) {
				// jeder Gast, der im richtigen Bereich angewählt werden kann.
				resultFg.add(fg);
				
			} else if (action.equals(ChangeAction.DochErschienen) 
					&& fg.getPersAnz() == 0) {
				// für Gäste, die derzeit auf 0 stehen.
				resultFg.add(fg);
				
			} else if (action.equals(ChangeAction.NeuerGast)) {
				FgFilterWrapper fw = new FgFilterWrapper(fg);
				// Keeps the first of each matching group: for A, B, C where A and B agree on all
				// compared fields, A is added, B is skipped and C is added.
				if(!relFG.contains(fw)) {
					// für alle Gäste die betroffen sind, da zuvor nicht existent
					// (ersetzt die Ticketblöcke)
					resultFg.add(fg);
				}
				// Added after the check, so the current key only affects later entries; adding an
				// equal key again leaves the set unchanged.
				relFG.add(fw);
			}
		}
		
		return resultFg;
	}
	
	/**
	 * Gives an FG value equality over tariff price, Fahrkarte, FwPs, price level name and Ps, both
	 * zone names, Zuschlag and Zuschlag price; fields such as the person count play no part.
	 */
	private class FgFilterWrapper {			
		private FG fg;		
		public FgFilterWrapper(FG fg) {
			this.fg = fg;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			long temp;
			// Doubles are hashed from their bit pattern, matching the doubleToLongBits test in
			// equals, so equal wrappers get equal hashes.
			temp = Double.doubleToLongBits(fg.getTarifPreis());
			result = prime * result + (int) (temp ^ (temp >>> 32));
			result = prime * result + ((fg.getFahrkarte() == null) ? 0 : fg.getFahrkarte().hashCode());
			result = prime * result + fg.getFwPs();
			result = prime * result + ((fg.getPreisStufeBez() == null) ? 0 : fg.getPreisStufeBez().hashCode());
			result = prime * result + fg.getPreisstufePs();
			result = prime * result + ((fg.getTarifzoneBezNach() == null) ? 0 : fg.getTarifzoneBezNach().hashCode());
			result = prime * result + ((fg.getTarifzoneBezVon() == null) ? 0 : fg.getTarifzoneBezVon().hashCode());
			result = prime * result + ((fg.getZuschlag() == null) ? 0 : fg.getZuschlag().hashCode());
			temp = Double.doubleToLongBits(fg.getZuschlagPreis());
			result = prime * result + (int) (temp ^ (temp >>> 32));
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			FG other;
			
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Vergleich mit einem Wrapper oder direkt mit einem FG
			if (getClass() != obj.getClass()) {
				// Besides another wrapper, a bare FG of exactly that class is accepted; any other
				// class is unequal.
				if(FG.class != obj.getClass()) {
					return false;
				}
			}
			
			if(obj instanceof FG) {
				other = (FG)obj;
			} else {
				other = ((FgFilterWrapper)obj).fg;
			}
			
			// Comparing bits treats two NaN values as equal and 0.0 and -0.0 as different, unlike
			// ==.
			if (Double.doubleToLongBits(fg.getTarifPreis()) != Double.doubleToLongBits(other.getTarifPreis())) {
				return false;
			}
			if (fg.getFahrkarte() == null) {
				if (other.getFahrkarte() != null) {
					return false;
				}
			} else if (!fg.getFahrkarte().equals(other.getFahrkarte())) {
				return false;
			}
			if (fg.getFwPs() != other.getFwPs()) {
				return false;
			}
			if (fg.getPreisStufeBez() == null) {
				if (other.getPreisStufeBez() != null) {
					return false;
				}
			} else if (!fg.getPreisStufeBez().equals(other.getPreisStufeBez())) {
				return false;
			}
			if (fg.getPreisstufePs() != other.getPreisstufePs()) {
				return false;
			}
			if (fg.getTarifzoneBezNach() == null) {
				if (other.getTarifzoneBezNach() != null) {
					return false;
				}
			} else if (!fg.getTarifzoneBezNach().equals(other.getTarifzoneBezNach())) {
				return false;
			}
			if (fg.getTarifzoneBezVon() == null) {
				if (other.getTarifzoneBezVon() != null) {
					return false;
				}
			} else if (!fg.getTarifzoneBezVon().equals(other.getTarifzoneBezVon())) {
				return false;
			}
			if (fg.getZuschlag() == null) {
				if (other.getZuschlag() != null) {
					return false;
				}
			} else if (!fg.getZuschlag().equals(other.getZuschlag())) {
				return false;
			}
			if (Double.doubleToLongBits(fg.getZuschlagPreis()) != Double.doubleToLongBits(other.getZuschlagPreis())) {
				return false;
			}
			return true;
		}			
	}
}
