package de.lordatec.stringmanipulation;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ReplacementBusiness implements ReplaceFunction {

	Collection<ReplaceFunction> functions;

	public ReplacementBusiness(ReplaceFunction initialFunction) {
		// A set drops functions that are equal; they are applied in the order added, the initial one first.
		this.functions = new LinkedHashSet<ReplaceFunction>();
		functions.add(initialFunction);
	}

	@Override
	public String replace(String origin) {
		// Chained: each function receives the previous function's output.
		for (ReplaceFunction rf : functions) {
			origin = rf.replace(origin);
		}
		return origin;
	}

	public boolean add(ReplaceFunction e) {
		return functions.add(e);
	}

	public boolean addAll(Collection<? extends ReplaceFunction> c) {
		return functions.addAll(c);
	}
}
