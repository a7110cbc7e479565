/*
 * Error record that can be created only through the nested Build class. Callers chain Build's
 * setter methods, each of which returns the builder, and then call build(), which passes the
 * builder to the private constructor to copy every field. There are no setters, so the fields keep
 * their built values, apart from changes made to the shared Calendar. equals and hashCode cover
 * all nine fields. toString prints the number plus only those of the enum and the three texts that
 * are non-null.
 */
package de.syteria.utils.http;

import de.syteria.utils.enums.FehlerEnum;
import de.syteria.utils.esmobjects.Builder;

import java.util.Calendar;

public class ESMFehlerObject {

	private int fehlernummer;
	private String fehlerAnwendung;
	private String fehlerKlasse;
	private String fehlerMethode;
	/**
	 * Holds the Calendar reference taken from the builder, not a copy, so later changes to that
	 * Calendar also change equals and hashCode.
	 */
	private Calendar fehlerZeit;
	private String fehlerText;
	private String fehlerAdminText;
	private String fehlerAnwenderText;
	private FehlerEnum fehler;
	
	/**
	 * ohne eigenen Fehlertext wird der Admin-Text verwendet
	 */
	private ESMFehlerObject(Build b) {
		this.fehlerAnwendung = b.fehlerAnwendung;
		this.fehlerKlasse = b.fehlerKlasse;
		this.fehlerMethode = b.fehlerMethode;
		this.fehlerZeit = b.fehlerZeit;
		this.fehlerAdminText = b.fehlerAdminText;
		this.fehlerAnwenderText = b.fehlerAnwenderText;
		this.fehler = b.fehler;
		this.fehlernummer = b.fehlernummer;
		// Example: fehlerText "" with admin text "X" stores "X"; if the admin text is null as
		// well, fehlerText stays null.
		if(b.fehlerText == null || b.fehlerText.isEmpty()) {
			this.fehlerText = b.fehlerAdminText;
		} else {
			this.fehlerText = b.fehlerText;
		}
	}

	
	public int getFehlernummer() {
		return fehlernummer;
	}


	public String getFehlerAnwendung() {
		return fehlerAnwendung;
	}


	public String getFehlerKlasse() {
		return fehlerKlasse;
	}


	public String getFehlerMethode() {
		return fehlerMethode;
	}


	/**
	 * Returns the stored Calendar itself, so a caller that modifies it modifies this object.
	 */
	public Calendar getFehlerZeit() {
		return fehlerZeit;
	}


	public String getFehlerText() {
		return fehlerText;
	}


	public String getFehlerAdminText() {
		return fehlerAdminText;
	}


	public String getFehlerAnwenderText() {
		return fehlerAnwenderText;
	}


	public FehlerEnum getFehler() {
		return fehler;
	}






	/**
	 * Folds each field in with the factor 31 and treats null as 0; fehlernummer is added as a
	 * plain int, which keeps the hash consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fehler == null) ? 0 : fehler.hashCode());
		result = prime * result + ((fehlerAdminText == null) ? 0 : fehlerAdminText.hashCode());
		result = prime * result + ((fehlerAnwenderText == null) ? 0 : fehlerAnwenderText.hashCode());
		result = prime * result + ((fehlerAnwendung == null) ? 0 : fehlerAnwendung.hashCode());
		result = prime * result + ((fehlerKlasse == null) ? 0 : fehlerKlasse.hashCode());
		result = prime * result + ((fehlerMethode == null) ? 0 : fehlerMethode.hashCode());
		result = prime * result + ((fehlerText == null) ? 0 : fehlerText.hashCode());
		result = prime * result + ((fehlerZeit == null) ? 0 : fehlerZeit.hashCode());
		result = prime * result + fehlernummer;
		return result;
	}


	/**
	 * Requires the exact same class, so an instance of a subclass is never equal to an
	 * ESMFehlerObject.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ESMFehlerObject other = (ESMFehlerObject) obj;
		// Enum values are singletons, so comparing by reference is enough here.
		if (fehler != other.fehler) {
			return false;
		}
		if (fehlerAdminText == null) {
			if (other.fehlerAdminText != null) {
				return false;
			}
		} else if (!fehlerAdminText.equals(other.fehlerAdminText)) {
			return false;
		}
		if (fehlerAnwenderText == null) {
			if (other.fehlerAnwenderText != null) {
				return false;
			}
		} else if (!fehlerAnwenderText.equals(other.fehlerAnwenderText)) {
			return false;
		}
		if (fehlerAnwendung == null) {
			if (other.fehlerAnwendung != null) {
				return false;
			}
		} else if (!fehlerAnwendung.equals(other.fehlerAnwendung)) {
			return false;
		}
		if (fehlerKlasse == null) {
			if (other.fehlerKlasse != null) {
				return false;
			}
		} else if (!fehlerKlasse.equals(other.fehlerKlasse)) {
			return false;
		}
		if (fehlerMethode == null) {
			if (other.fehlerMethode != null) {
				return false;
			}
		} else if (!fehlerMethode.equals(other.fehlerMethode)) {
			return false;
		}
		if (fehlerText == null) {
			if (other.fehlerText != null) {
				return false;
			}
		} else if (!fehlerText.equals(other.fehlerText)) {
			return false;
		}
		// Calendar.equals also compares time zone and other settings, so the same instant in two
		// time zones counts as different.
		if (fehlerZeit == null) {
			if (other.fehlerZeit != null) {
				return false;
			}
		} else if (!fehlerZeit.equals(other.fehlerZeit)) {
			return false;
		}
		if (fehlernummer != other.fehlernummer) {
			return false;
		}
		return true;
	}


	@Override
	public String toString() {
		// Leaves out application, class, method and time; for example, number 5 with only admin
		// text "A" prints "FehlerNr=5; fehlerAdminText=A; fehlerText=A" because of the
		// constructor's fallback.
		StringBuilder sb = new StringBuilder();
		sb.append("FehlerNr=").append(fehlernummer);
		sb = appendNotNullOnly(sb,"FehlerEnum", fehler);
		sb = appendNotNullOnly(sb,"fehlerAdminText", fehlerAdminText);
		sb = appendNotNullOnly(sb,"fehlerAnwenderText", fehlerAnwenderText);
		sb = appendNotNullOnly(sb,"fehlerText", fehlerText);
		return sb.toString();
	}


	/**
	 * Appends "; name=value" only for non-null values and returns the same StringBuilder it
	 * received.
	 */
	private StringBuilder appendNotNullOnly(final StringBuilder sb,final String name, final Object obj) {
		if(obj != null) {
			sb.append("; ").append(name).append("=").append(obj);
		}
		return sb;
	}


	/**
	 * Unset fields stay null and fehlernummer stays 0. Each build() creates a new object from the
	 * builder's current values, so one builder can produce several objects.
	 */
	public static class Build implements Builder<ESMFehlerObject> {
		private int fehlernummer;
		private String fehlerAnwendung;
		private String fehlerKlasse;
		private String fehlerMethode;
		private Calendar fehlerZeit;
		private String fehlerText;
		private String fehlerAdminText;
		private String fehlerAnwenderText;
		private FehlerEnum fehler;
		
		
		
		/**
		 * @param fehlernummer the fehlernummer to set
		 */
		public Build fehlernummer(int fehlernummer) {
			this.fehlernummer = fehlernummer;
			return this;
		}



		/**
		 * @param fehlerAnwendung the fehlerAnwendung to set
		 */
		public Build fehlerAnwendung(String fehlerAnwendung) {
			this.fehlerAnwendung = fehlerAnwendung;
			return this;
		}



		/**
		 * @param fehlerKlasse the fehlerKlasse to set
		 */
		public Build fehlerKlasse(String fehlerKlasse) {
			this.fehlerKlasse = fehlerKlasse;
			return this;
		}



		/**
		 * @param fehlerMethode the fehlerMethode to set
		 */
		public Build fehlerMethode(String fehlerMethode) {
			this.fehlerMethode = fehlerMethode;
			return this;
		}



		/**
		 * @param fehlerZeit the fehlerZeit to set
		 */
		public Build fehlerZeit(Calendar fehlerZeit) {
			this.fehlerZeit = fehlerZeit;
			return this;
		}



		/**
		 * @param fehlerText the fehlerText to set
		 */
		public Build fehlerText(String fehlerText) {
			this.fehlerText = fehlerText;
			return this;
		}



		/**
		 * @param fehlerAdminText the fehlerAdminText to set
		 */
		public Build fehlerAdminText(String fehlerAdminText) {
			this.fehlerAdminText = fehlerAdminText;
			return this;
		}



		/**
		 * @param fehlerAnwenderText the fehlerAnwenderText to set
		 */
		public Build fehlerAnwenderText(String fehlerAnwenderText) {
			this.fehlerAnwenderText = fehlerAnwenderText;
			return this;
		}



		/**
		 * @param fehler the fehler to set
		 */
		public Build fehler(FehlerEnum fehler) {
			this.fehler = fehler;
			return this;
		}



		@Override
		public ESMFehlerObject build() {
			// Later calls on this builder do not change the object returned here, apart from the
			// shared Calendar.
			return new ESMFehlerObject(this);
		}
		
	}
}
