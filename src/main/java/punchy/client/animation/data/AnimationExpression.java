/*
 * Parses a scalar expression string once into a tree of nodes, then evaluates that tree for any
 * animation time. compile hands the trimmed text to a recursive-descent Parser whose methods, from
 * parseExpression down to parsePrimary, set precedence. Addition and subtraction bind loosest,
 * then multiplication and division, then unary signs, then numbers, parentheses, function calls
 * and names. Every node is evaluated with the single animation-time argument, which only the
 * anim-time variable reads. Malformed text yields a null expression or zero-valued parts rather
 * than an exception.
 */
package punchy.client.animation.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Best-effort expression evaluator for common Bedrock/Molang-ish scalar expressions.
 * Supported:
 * - Numeric literals (123, 0.5, 1.2e-3)
 * - query.anim_time (bound to animation local time in seconds)
 * - math constants: math.pi / pi, math.e / e (aliases)
 * - Functions: sin, cos, tan, abs, sqrt, floor, ceil, round, min, max, clamp
 * - Trig functions accept degrees.
 */
public final class AnimationExpression {
    private final Node root;

    private AnimationExpression(Node root) {
        this.root = root;
    }

    public static AnimationExpression compile(String source) {
        if (source == null) return null;
        String trimmed = source.trim();
        if (trimmed.isEmpty()) return null;
        // Any exception during parsing is turned into null, the same result as null or blank
        // input, so callers need only a null check.
        try {
            Parser p = new Parser(trimmed);
            Node n = p.parse();
            // parse returns null when text remains after the expression; for example, "1 2" parses
            // 1 and then stops at 2.
            if (n == null) return null;
            return new AnimationExpression(n);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Evaluates expression at the given animation time in seconds.
     */
    public double evaluate(double animTimeSeconds) {
        return root.eval(animTimeSeconds);
    }

    /**
     * Wraps a base expression with unary negation.
     */
    public static AnimationExpression negated(AnimationExpression base) {
        if (base == null) return null;
        // The lambda works as a Node because Node has a single method, and it re-evaluates the
        // base expression on every call.
        return new AnimationExpression(animTimeSeconds -> -base.evaluate(animTimeSeconds));
    }

    private interface Node {
        double eval(double animTimeSeconds);
    }

    private record ConstantNode(double value) implements Node {
        @Override public double eval(double animTimeSeconds) { return value; }
    }

    /**
     * A single shared constant serves every anim-time reference, since it holds no state.
     */
    private enum VariableNode implements Node {
        ANIM_TIME;

        @Override
        public double eval(double animTimeSeconds) {
            return animTimeSeconds;
        }
    }

    private record UnaryNode(char op, Node operand) implements Node {
        @Override
        public double eval(double animTimeSeconds) {
            double v = operand.eval(animTimeSeconds);
            // Any operator other than '-' passes the value through unchanged, which is how a unary
            // '+' evaluates.
            return op == '-' ? -v : v;
        }
    }

    private record BinaryNode(char op, Node left, Node right) implements Node {
        @Override
        public double eval(double animTimeSeconds) {
            double a = left.eval(animTimeSeconds);
            double b = right.eval(animTimeSeconds);
            return switch (op) {
                case '+' -> a + b;
                case '-' -> a - b;
                case '*' -> a * b;
                // Division by zero yields 0.0 instead of infinity or NaN, so 1 / 0 evaluates to 0.
                case '/' -> b == 0.0 ? 0.0 : (a / b);
                default -> 0.0;
            };
        }
    }

    private record FunctionNode(String name, List<Node> args) implements Node {
        @Override
        public double eval(double animTimeSeconds) {
            // All arguments are evaluated first, including ones a function ignores, such as a
            // second argument to sin.
            List<Double> vals = new ArrayList<>(args.size());
            for (Node n : args) {
                vals.add(n.eval(animTimeSeconds));
            }

            return switch (name) {
                // Inputs are in degrees, so sin(90) converts to pi/2 and gives 1. A
                // single-argument function called with no arguments returns 0.
                case "sin" -> vals.isEmpty() ? 0.0 : Math.sin(Math.toRadians(vals.get(0)));
                case "cos" -> vals.isEmpty() ? 0.0 : Math.cos(Math.toRadians(vals.get(0)));
                case "tan" -> vals.isEmpty() ? 0.0 : Math.tan(Math.toRadians(vals.get(0)));
                case "abs" -> vals.isEmpty() ? 0.0 : Math.abs(vals.get(0));
                // Negative inputs are clamped to 0, so sqrt(-4) gives 0 rather than NaN.
                case "sqrt" -> vals.isEmpty() ? 0.0 : Math.sqrt(Math.max(0.0, vals.get(0)));
                case "floor" -> vals.isEmpty() ? 0.0 : Math.floor(vals.get(0));
                case "ceil" -> vals.isEmpty() ? 0.0 : Math.ceil(vals.get(0));
                // rint rounds halves to the even neighbour, so round(2.5) gives 2 and round(3.5)
                // gives 4.
                case "round" -> vals.isEmpty() ? 0.0 : Math.rint(vals.get(0));
                case "min" -> {
                    if (vals.isEmpty()) yield 0.0;
                    double m = vals.get(0);
                    for (int i = 1; i < vals.size(); i++) m = Math.min(m, vals.get(i));
                    yield m;
                }
                case "max" -> {
                    if (vals.isEmpty()) yield 0.0;
                    double m = vals.get(0);
                    for (int i = 1; i < vals.size(); i++) m = Math.max(m, vals.get(i));
                    yield m;
                }
                case "clamp" -> {
                    // With fewer than three arguments, clamp returns its first argument unchanged,
                    // or 0 when there are none.
                    if (vals.size() < 3) yield vals.isEmpty() ? 0.0 : vals.get(0);
                    double x = vals.get(0);
                    double min = vals.get(1);
                    double max = vals.get(2);
                    // If min exceeds max the outer max wins; for example, clamp(5, 10, 0) gives
                    // max(10, min(0, 5)) = 10.
                    yield Math.max(min, Math.min(max, x));
                }
                // Unknown function names evaluate to 0.
                default -> 0.0;
            };
        }
    }

    private static final class Parser {
        private final String src;
        private int pos;

        private Parser(String src) {
            this.src = src;
        }

        private Node parse() {
            Node n = parseExpression();
            skipWs();
            // Any text left after the expression makes the whole parse fail, so compile returns
            // null.
            if (pos != src.length()) {
                // Didn't consume entire expression.
                return null;
            }
            return n;
        }

        private Node parseExpression() {
            Node left = parseTerm();
            while (true) {
                skipWs();
                // The loop makes these operators left-associative, so "5 - 2 - 1" builds (5 - 2) -
                // 1 and gives 2.
                if (match('+')) {
                    left = new BinaryNode('+', left, parseTerm());
                } else if (match('-')) {
                    left = new BinaryNode('-', left, parseTerm());
                } else {
                    return left;
                }
            }
        }

        private Node parseTerm() {
            Node left = parseUnary();
            while (true) {
                skipWs();
                if (match('*')) {
                    left = new BinaryNode('*', left, parseUnary());
                } else if (match('/')) {
                    left = new BinaryNode('/', left, parseUnary());
                } else {
                    return left;
                }
            }
        }

        private Node parseUnary() {
            skipWs();
            // Signs recurse, so "--3" becomes two nested negations and evaluates to 3.
            if (match('+')) {
                return new UnaryNode('+', parseUnary());
            }
            if (match('-')) {
                return new UnaryNode('-', parseUnary());
            }
            return parsePrimary();
        }

        private Node parsePrimary() {
            skipWs();
            if (match('(')) {
                Node inner = parseExpression();
                // A missing ')' is tolerated, so "(1 + 2" still parses and evaluates to 3.
                expect(')');
                return inner == null ? new ConstantNode(0.0) : inner;
            }

            // A number must start with a digit or '.', so a leading sign is handled by parseUnary
            // instead.
            if (peekNumberStart()) {
                return new ConstantNode(parseNumber());
            }

            String id = parseIdentifier();
            // A character that starts neither a number nor a name is not consumed and stands for
            // 0; for example, in "(1 + )" the missing operand becomes 0, giving 1.
            if (id == null || id.isEmpty()) {
                return new ConstantNode(0.0);
            }
            // Names are lowercased and a leading "math." is dropped, so "Math.Sin" and "sin" both
            // become "sin".
            id = normalizeIdentifier(id);

            skipWs();
            // A name followed by '(' is a function call whose arguments are comma-separated full
            // expressions, and "f()" gives an empty argument list.
            if (match('(')) {
                List<Node> args = new ArrayList<>();
                skipWs();
                if (!peek(')')) {
                    do {
                        args.add(parseExpression());
                        skipWs();
                    } while (match(','));
                }
                expect(')');
                return new FunctionNode(id, args);
            }

            // Variables / constants
            if ("query.anim_time".equals(id) || "query.animtime".equals(id)) {
                return VariableNode.ANIM_TIME;
            }
            if ("pi".equals(id) || "math.pi".equals(id)) {
                return new ConstantNode(Math.PI);
            }
            if ("e".equals(id) || "math.e".equals(id)) {
                return new ConstantNode(Math.E);
            }

            // Unknown identifier => 0
            return new ConstantNode(0.0);
        }

        private String normalizeIdentifier(String id) {
            String out = id.trim().toLowerCase(Locale.ROOT);
            // The length check keeps a bare "math." as it is instead of reducing it to an empty
            // name.
            if (out.startsWith("math.") && out.length() > "math.".length()) {
                String fn = out.substring("math.".length());
                return fn.isBlank() ? out : fn;
            }
            return out;
        }

        private boolean peekNumberStart() {
            if (pos >= src.length()) return false;
            char c = src.charAt(pos);
            return Character.isDigit(c) || c == '.';
        }

        private double parseNumber() {
            int start = pos;
            while (pos < src.length()) {
                char c = src.charAt(pos);
                if (Character.isDigit(c) || c == '.') {
                    pos++;
                    continue;
                }
                // 'e' or 'E' counts as an exponent only if another character follows, so "1.2e-3"
                // reads as 0.0012.
                if ((c == 'e' || c == 'E') && pos + 1 < src.length()) {
                    pos++;
                    // optional sign
                    if (src.charAt(pos) == '+' || src.charAt(pos) == '-') pos++;
                    continue;
                }
                break;
            }
            // The scan accepts any run of digits and dots, so text such as "1.2.3" fails in
            // parseDouble and becomes 0.
            String s = src.substring(start, pos);
            try {
                return Double.parseDouble(s);
            } catch (Exception ignored) {
                return 0.0;
            }
        }

        private String parseIdentifier() {
            skipWs();
            if (pos >= src.length()) return null;
            int start = pos;
            char c = src.charAt(pos);
            // A name must start with a letter or underscore but may contain dots, so
            // query.anim_time is read as one identifier.
            if (!Character.isLetter(c) && c != '_') return null;
            pos++;
            while (pos < src.length()) {
                char ch = src.charAt(pos);
                if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '.') {
                    pos++;
                } else {
                    break;
                }
            }
            return src.substring(start, pos);
        }

        private void skipWs() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
        }

        /**
         * match skips whitespace through peek before comparing, so callers need not skip it first.
         */
        private boolean match(char c) {
            if (peek(c)) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean peek(char c) {
            skipWs();
            return pos < src.length() && src.charAt(pos) == c;
        }

        /**
         * The position advances only when the expected character is present; if it is missing,
         * parsing continues without an error.
         */
        private void expect(char c) {
            skipWs();
            if (pos < src.length() && src.charAt(pos) == c) {
                pos++;
            }
        }
    }
}
