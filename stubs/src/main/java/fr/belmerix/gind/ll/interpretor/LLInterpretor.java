/* Stand-in for the low-level interpretor of condition expressions, read on the model through the core it is given. */
package fr.belmerix.gind.ll.interpretor;

import fr.belmerix.gind.forecast.projection.ProbabilityValue;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Expressions: and/&&, or/||, not/!, parentheses, comparisons (== = != <> < <= > >= contains) between numbers, 'strings',
// true/false and node references: source, target or node('id'), followed by .active, .status, .probability, .name, .id,
// .type or a property (.name or ['a name']). Nodes are read again through the core, so the core decides what they hold.
public class LLInterpretor {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w]*|==|!=|<>|<=|>=|&&|\\|\\||[()\\[\\].,=<>!])");

    private final CoreGov core;
    private List<String> tokens;
    private int pos;
    private GJaxbNode source;
    private GJaxbNode target;
    private LLInterpretorContext context;

    public LLInterpretor(CoreGov core) {
        this.core = core;
    }

    public boolean evaluateConditionExpression(String condition, GJaxbNode source, GJaxbNode target, LLInterpretorContext context)
            throws Exception {
        this.tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(condition);
        int end = 0;
        while (m.lookingAt()) {
            tokens.add(m.group(1));
            end = m.end();
            m.region(end, condition.length());
        }
        if (!condition.substring(end).isBlank()) {
            throw new IllegalArgumentException("Unreadable condition at: " + condition.substring(end));
        }
        this.pos = 0;
        this.context = context;
        this.source = source == null ? null : reread(source);
        this.target = target == null ? null : reread(target);
        boolean value = truth(or());
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in the condition " + condition);
        }
        return value;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String... options) {
        for (String option : options) {
            if (option.equalsIgnoreCase(String.valueOf(peek()))) {
                pos++;
                return true;
            }
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("'" + token + "' expected instead of '" + peek() + "'");
        }
    }

    private Object or() throws Exception {
        Object left = and();
        while (accept("or", "||")) {
            boolean l = truth(left);
            boolean r = truth(and());
            left = l || r;
        }
        return left;
    }

    private Object and() throws Exception {
        Object left = not();
        while (accept("and", "&&")) {
            boolean l = truth(left);
            boolean r = truth(not());
            left = l && r;
        }
        return left;
    }

    private Object not() throws Exception {
        return accept("not", "!") ? !truth(not()) : comparison();
    }

    private Object comparison() throws Exception {
        Object left = operand();
        String op = peek();
        if (!accept("==", "=", "!=", "<>", "<", "<=", ">", ">=", "contains")) {
            return left;
        }
        Object right = operand();
        if ("contains".equalsIgnoreCase(op)) {
            return left != null && right != null && String.valueOf(left).contains(String.valueOf(right));
        }
        if (left instanceof List<?> list && right instanceof String s && (op.equals("==") || op.equals("=") || op.equals("!=") || op.equals("<>"))) {
            return list.contains(s) == (op.startsWith("="));
        }
        int cmp;
        if (left instanceof Number a && right instanceof Number b) {
            cmp = Double.compare(a.doubleValue(), b.doubleValue());
        } else if (left == null || right == null) {
            cmp = left == right ? 0 : 1;
            if (!op.equals("==") && !op.equals("=") && !op.equals("!=") && !op.equals("<>")) {
                return false;
            }
        } else {
            cmp = String.valueOf(left).compareTo(String.valueOf(right));
        }
        return switch (op) {
            case "<" -> cmp < 0;
            case "<=" -> cmp <= 0;
            case ">" -> cmp > 0;
            case ">=" -> cmp >= 0;
            case "!=", "<>" -> cmp != 0;
            default -> cmp == 0;
        };
    }

    private Object operand() throws Exception {
        String t = peek();
        if (t == null) {
            throw new IllegalArgumentException("The condition ends too early");
        }
        pos++;
        if (t.equals("(")) {
            Object value = or();
            expect(")");
            return value;
        }
        if (t.startsWith("'") || t.startsWith("\"")) {
            return t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        if (Character.isDigit(t.charAt(0)) || t.startsWith("-")) {
            return Double.valueOf(t);
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            return Boolean.valueOf(t);
        }
        GJaxbNode node;
        if (t.equals("source")) {
            node = source;
        } else if (t.equals("target")) {
            node = target;
        } else if (t.equals("node")) {
            expect("(");
            Object id = operand();
            expect(")");
            node = id == null ? null : find(String.valueOf(id));
        } else {
            throw new IllegalArgumentException("Unknown name '" + t + "' in the condition");
        }
        String member = null;
        if (accept(".")) {
            member = peek();
            pos++;
        } else if (accept("[")) {
            member = String.valueOf(operand());
            expect("]");
        }
        return member == null ? node : member(node, member);
    }

    private static Object member(GJaxbNode node, String member) {
        if (node == null) {
            return null;
        }
        switch (member) {
            case "active":
                return node.getStatus().stream().anyMatch(s -> "ACTIVE".equals(s.value()));
            case "status":
                return node.getStatus().stream().map(s -> s.value()).toList();
            case "id":
                return node.getId();
            case "name":
                return GenericModelHelper.getName(node);
            case "type":
                return node.getType() == null ? null : node.getType().getLocalPart();
            case "probability":
                GJaxbProperty p = GenericModelHelper.findProperty("probability", node.getProperty());
                return p == null ? null : ProbabilityValue.parse(p.getValue());
            default:
                GJaxbProperty property = GenericModelHelper.findProperty(member, node.getProperty());
                String value = property == null ? null : property.getValue();
                try {
                    return value == null ? null : Double.valueOf(value.trim());
                } catch (NumberFormatException e) {
                    return value;
                }
        }
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            return n.doubleValue() != 0;
        }
        if (value instanceof String s) {
            return Boolean.parseBoolean(s.trim());
        }
        if (value instanceof List<?> l) {
            return !l.isEmpty();
        }
        return value != null;
    }

    private GJaxbNode reread(GJaxbNode node) throws Exception {
        GJaxbNode read = node.getId() == null ? null : find(node.getId());
        return read != null ? read : node;
    }

    private GJaxbNode find(String id) throws Exception {
        GJaxbGetNode req = new GJaxbGetNode();
        req.setId(id);
        if (context != null) {
            req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            req.getSelectedKnowledgeSpace().setCollaborationName(context.getCollaborationName());
            req.getSelectedKnowledgeSpace().setKnowledgeName(context.getKnowledgeSpaceName());
        }
        try {
            GJaxbGetNodeResponse resp = core.getNode(req);
            return resp == null ? null : resp.getNode();
        } catch (Exception e) {
            return null;
        }
    }
}
