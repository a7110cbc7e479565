/*
 * Decides per FG whether its surcharge or its ticket counts for printing.
 */
package de.syteria.ansatcomdiscomp.activity.widgets.druckhelper;

import de.syteria.utils.esmobjects.FG;

public interface FGRelevanzChecker {
    boolean isZuschlagRelevant(FG fg);
    boolean isFahrkarteRelevant(FG fg);
}
