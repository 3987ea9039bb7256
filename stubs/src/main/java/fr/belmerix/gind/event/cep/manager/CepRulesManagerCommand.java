/* Stand-in for the in-JVM CEP engine's rule manager: one per in-process interpretation engine, holding the rules deployed there. */
package fr.belmerix.gind.event.cep.manager;

import fr.belmerix.gind.event.interpretation.config.InterpretationConfigsManagerCommandClient;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

public class CepRulesManagerCommand {

    private static final Map<InterpretationConfigsManagerCommandClient, CepRulesManagerCommand> INSTANCES = new WeakHashMap<>();

    // Comparisons of the event's value with a number in a rule's text, such as "value > 3.5".
    private static final Pattern COMPARISON = Pattern.compile("\\bvalue\\s*(<=|>=|!=|<>|==|=|<|>)\\s*(-?\\d+(?:\\.\\d+)?)");

    private final InterpretationConfigsManagerCommandClient engine;

    private final Context context = new Context();

    private CepRulesManagerCommand(InterpretationConfigsManagerCommandClient engine) {
        this.engine = engine;
    }

    // The CEP of each interpretation engine running in this JVM.
    public static synchronized List<CepRulesManagerCommand> instances() {
        List<CepRulesManagerCommand> res = new ArrayList<>();
        for (InterpretationConfigsManagerCommandClient engine : InterpretationConfigsManagerCommandClient.engines()) {
            res.add(INSTANCES.computeIfAbsent(engine, CepRulesManagerCommand::new));
        }
        return res;
    }

    // The rules deployed for the use case.
    public List<GJaxbInterpretationConfig> findRules(String collaborationName, String knowledgeSpaceName) {
        GJaxbGetInterpretationConfigs req = new GJaxbGetInterpretationConfigs();
        req.setCollaborationName(collaborationName);
        req.setKnowledgeSpaceName(knowledgeSpaceName);
        try {
            return engine.getInterpretationConfigs(req).getInterpretationConfig();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public Context getContext() {
        return context;
    }

    // The text of a rule's statement.
    public static String ruleText(GJaxbInterpretationConfig rule) {
        StringBuilder text = new StringBuilder();
        if (rule.getCepRule() != null) {
            for (Object part : rule.getCepRule().getContent()) {
                text.append(part instanceof Node n ? n.getTextContent() : String.valueOf(part)).append(' ');
            }
        }
        return text.toString();
    }

    // How the engine evaluates its statements on an event.
    public static class Context {

        // Whether the rule fires on an event carrying this value: every comparison of the value in its statement holds.
        public boolean fires(GJaxbInterpretationConfig rule, double value) {
            Matcher m = COMPARISON.matcher(ruleText(rule));
            boolean holds = true;
            while (holds && m.find()) {
                double bound = Double.parseDouble(m.group(2));
                holds = switch (m.group(1)) {
                    case "<" -> value < bound;
                    case "<=" -> value <= bound;
                    case ">" -> value > bound;
                    case ">=" -> value >= bound;
                    case "!=", "<>" -> value != bound;
                    default -> value == bound;
                };
            }
            return holds;
        }
    }
}
