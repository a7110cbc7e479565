/*
 * Pairs an aboId with the AusIstFahrt trips of one message. Builder collects trips through add,
 * and build() wraps the builder's list as a read-only view without copying it, so add calls on the
 * same builder after build() still show up in the built message. toString reports only the trip
 * count.
 */
package de.syteria.utils.esmobjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AusNachricht {
	
	private long aboId;
	private List<AusIstFahrt> fahrten;

	private AusNachricht(Builder builder) {
		this.aboId = builder.aboId;
		this.fahrten = Collections.unmodifiableList(builder.fahrten);
	}

	@Override
	public String toString() {
		return "AusNachricht{" +
				"aboId=" + aboId +
				", fahrtenAnzahl=" + fahrten.size() +
				'}';
	}

	public long getAboId() {
		return aboId;
	}

	public List<AusIstFahrt> getFahrten() {
		return fahrten;
	}

	public static class Builder implements de.syteria.utils.esmobjects.Builder<AusNachricht> {

		private long aboId;
		private List<AusIstFahrt> fahrten = new ArrayList<>();
		
		public void setAboId(long aboId) {
			this.aboId = aboId;
		}
		
		public void add(AusIstFahrt fahrt) {
			this.fahrten.add(fahrt);
		}

		@Override
		public AusNachricht build() {
			return new AusNachricht(this);
		}
	}
}
