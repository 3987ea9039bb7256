/* Stand-in for the manager of indicator range strategies: the project only creates it, so it holds nothing. */
package fr.belmerix.gind.indicators.plugin;

public class IndicatorsRangeStrategyPluginManager {
}
