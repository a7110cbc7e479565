/*
 * Describes an entry of kind FT or SF for one Bundesland over the period von to bis, with a label
 * bez, assembled through the chainable Build. INVALID is a placeholder instance with
 * Bundesland.INVALID and both dates taken from ESMFormat.defaultMinTime().
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.Bundesland;

import java.util.Calendar;

public class AusSFFTag {

	public enum Art { FT, SF };
	
	public static AusSFFTag INVALID = new AusSFFTag(new Build()
			.setArt(Art.FT).setBez("UNGÜLTIG").setBundesland(Bundesland.INVALID)
			.setSfftVon(ESMFormat.defaultMinTime())
			.setSftBis(ESMFormat.defaultMinTime()));
	
	private final Bundesland bundesland;
	private final Calendar von;
	private final Calendar bis;
	private final String bez;
	private final Art art;
	
	public Art getArt() {
		return art;
	}

	public Bundesland getBundesland() {
		return bundesland;
	}

	public Calendar getVon() {
		return von;
	}

	public Calendar getBis() {
		return bis;
	}

	public String getBez() {
		return bez;
	}

	/**
	 * Copies the Calendar references without cloning them; the builder's sfftVon becomes von and
	 * sftBis becomes bis.
	 */
	public AusSFFTag(Build build) {
		this.bundesland = build.bundesland;
		this.von = build.sfftVon;
		this.bis = build.sftBis;
		this.bez = build.bez;
		this.art = build.art;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		sb.append("{");
		sb.append(bundesland.name());
		// When von equals bis, one date is printed; otherwise the range is printed as von - bis.
		// bundesland, von and bis must be non-null here.
		if(von.equals(bis)) {
			sb.append(": ").append(ESMFormat.esmDatumDe(von));
		} else {
			sb.append(": ").append(ESMFormat.esmDatumDe(von)).append(" - ").append(ESMFormat.esmDatumDe(bis));
		}
		sb.append(", art=").append(art);
		sb.append(", bez='").append(bez).append('\'');
		sb.append('}');
		return sb.toString();
	}
	
	public static class Build implements de.syteria.utils.esmobjects.Builder<AusSFFTag> {
		
		private Art art;
		private Bundesland bundesland;
		private Calendar sfftVon;
		private Calendar sftBis;
		private String bez;

		public Build setArt(Art art) {
			this.art = art;
			return this;
		}
		
		/**
		 * Resolves the numeric key through Bundesland.getBy, as an alternative to setBundesland.
		 */
		public Build setBundeslandPs(int ps) {
			this.bundesland = Bundesland.getBy(ps);
			return this;
		}
		
		public Build setBundesland(Bundesland bundesland) {
			this.bundesland = bundesland;
			return this;
		}

		public Build setSfftVon(Calendar sfftVon) {
			this.sfftVon = sfftVon;
			return this;
		}

		public Build setSftBis(Calendar sftBis) {
			this.sftBis = sftBis;
			return this;
		}

		public Build setBez(String bez) {
			this.bez = bez;
			return this;
		}

		@Override
		public AusSFFTag build() {
			return new AusSFFTag(this);
		}
	}
}
