/*
 * Lists XML tag names, one constant each, with UNBEKANNT marking a tag that is not among them.
 */
package de.syteria.utils.xml;

public enum TelegrammTags {
	TarifVerbundListe,
	Preisstufen,
	ZoneEpoche,
	TarifEpoche,
	KarteZuschlag,
	TarifPreis,
	Tarifzone,
	Tarifstufen,
	TS,
	GemeindeOrtsteile,
	Haltestellen,
	HstZonen,
	Gemeinde,
	Ortsteil,
	Hst,
	HZ,
	Tarifzonen,
	Preisstufe,
	Fahrausweise,
	Tarif,
	/** Tag ist unbekannt */
	UNBEKANNT,
}
