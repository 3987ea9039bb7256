/* Stand-in for the platform's deduction strategy type: what a process generator describes of itself. */
package fr.belmerix.gind.workflow.deduction;

import java.util.List;

import org.json.JSONObject;

public abstract class AbstractDeductionStrategy {

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getJavascriptFunction();

    public abstract JSONObject getJavascriptFunctionParameters();

    public abstract List<String> getFavoriteDomains();
}
