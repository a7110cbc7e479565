/*
 * Single callback through which AusfMessageDeployer delivers an Ortung together with its AusfData.
 */
package de.syteria.utils.signal;

import de.syteria.utils.esmobjects.AusfData;
import de.syteria.utils.gps.signal.Ortung;

public interface AusfuehrungsListener {
	void ausfDataChanged(Ortung ortung, AusfData data);
}
