package de.lordatec.stringmanipulation;

import java.util.Collection;
import java.util.HashSet;

public class ReplacementBusiness implements ReplaceFunction {

	Collection<ReplaceFunction> functions;

	public ReplacementBusiness(ReplaceFunction initialFunction) {
		// A HashSet drops functions that are equal and gives no fixed order of application.
		this.functions = new HashSet<ReplaceFunction>();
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
