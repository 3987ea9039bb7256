/* Stand-in for the platform's process generator plug-in type (found with ServiceLoader; this build ships none). */
package fr.belmerix.gind.workflow;

import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;

public abstract class AbstractProcessGenerator {

    public abstract AbstractDeductionStrategy getDeductionStrategy();
}
