/*
 * Keeps one play session's state in static fields guarded by a single lock: a random session id, a
 * pause flag, the active tags, and running totals keyed both by event name and by "tag.name".
 * playSessionSendEvent adds each value to its own total and to one total per tag, then
 * re-evaluates every registered expression and reports each id and result to the expression
 * callback. An expression is parsed once when added and is only registered if that parse succeeds.
 * Evaluation runs under the lock, while the expression callback and the reflective start, end and
 * cancel calls into PlaySession run after it is released. Events count only between
 * playSessionBegin and an end or cancel, and not while paused.
 */
package com.zenbevio.unitysocial.communication;

import com.zenbevio.unitysocial.PlaySession;
import com.zenbevio.unitysocial.logging.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Game services logic: play sessions with their event totals and tags, and expressions over those totals.
 */
public final class GameServicesNativeWrapper {
    /**
     * Receives an expression's id and its current value, always from outside the lock.
     */
    public interface ExpressionEvaluatedRunnable {
        void run(int id, double value);
    }

    /**
     * The one monitor for all mutable static state below; callbacks are never invoked while it is
     * held.
     */
    private static final Object lock = new Object();

    // Set by initialize: PlaySession passes baked achievements and leaderboards, UnitySocialImpl an id and a secret.
    private static String clientId;
    private static String firstConfig;
    private static String secondConfig;

    private static String userId;
    private static String sessionToken;
    private static int loginCallbackId = -1;

    private static String sessionId = null;         // Null while no session runs
    /**
     * Can be true only while a session exists: pause sets it from sessionId, and begin and finish
     * reset it.
     */
    private static boolean paused = false;
    /**
     * Not cleared by playSessionBegin, so tags activated before a session apply to its events
     * until it ends or is cancelled; duplicates collapse.
     */
    private static final Set<String> activeTags = new LinkedHashSet<>();
    /**
     * Cleared by begin but not by end or cancel, so expressions keep reading the last session's
     * totals after it finishes.
     */
    private static final Map<String, Double> totals = new HashMap<>();

    private static ExpressionEvaluatedRunnable expressionCallback = null;
    /**
     * Keyed by expression id, iterated in first-registration order; re-adding an id replaces its
     * text in place.
     */
    private static final Map<Integer, String> expressions = new LinkedHashMap<>();

    private GameServicesNativeWrapper() {
    }

    public static void initialize(String clientId, String firstConfig, String secondConfig) {
        synchronized (lock) {
            GameServicesNativeWrapper.clientId = clientId;
            GameServicesNativeWrapper.firstConfig = firstConfig;
            GameServicesNativeWrapper.secondConfig = secondConfig;
        }
    }

    public static void setLogin(String userId, String sessionToken, int callbackId) {
        synchronized (lock) {
            GameServicesNativeWrapper.userId = userId;
            GameServicesNativeWrapper.sessionToken = sessionToken;
            loginCallbackId = callbackId;
        }
    }

    // Play sessions

    public static void playSessionBegin() {
        // Calling begin while a session runs replaces the id and clears the totals without any end
        // or cancel callback.
        String id = UUID.randomUUID().toString();
        synchronized (lock) {
            sessionId = id;
            paused = false;
            totals.clear();
        }
        // Runs after the lock is released, so PlaySession code can call back into this class.
        callPlaySession("onStartSession", id);
    }

    public static void playSessionEnd() {
        // finishSession is true only if a session was running, so an end without a begin, or a
        // second end, sends nothing.
        if (finishSession()) {
            callPlaySession("onEndSession");
        }
    }

    public static void playSessionCancel() {
        if (finishSession()) {
            callPlaySession("onCancelSession");
        }
    }

    private static boolean finishSession() {
        synchronized (lock) {
            if (sessionId == null) {
                return false;
            }
            sessionId = null;
            paused = false;
            activeTags.clear();
            return true;
        }
    }

    public static void playSessionPause() {
        synchronized (lock) {
            // Without a session this leaves paused false, keeping the invariant above.
            paused = sessionId != null;
        }
    }

    public static void playSessionResume() {
        synchronized (lock) {
            paused = false;
        }
    }

    public static boolean playSessionIsActive() {
        synchronized (lock) {
            return sessionId != null && !paused;
        }
    }

    public static void playSessionActivateTag(String tag) {
        synchronized (lock) {
            activeTags.add(tag);
        }
    }

    public static void playSessionDeactivateTag(String tag) {
        synchronized (lock) {
            activeTags.remove(tag);
        }
    }

    public static void playSessionSendEvent(String[] keys, double[] values, String[] tags) {
        synchronized (lock) {
            if (sessionId == null || paused) {
                return;
            }
            // Copies the active tags so per-event tags add to them without changing them. Example:
            // active {"a"}, tags ["b","a"], keys ["score"], values [5] adds 5 to "score",
            // "a.score" and "b.score", once each, because the set drops the repeated "a".
            Set<String> eventTags = new LinkedHashSet<>(activeTags);
            if (tags != null) {
                eventTags.addAll(Arrays.asList(tags));
            }
            // Only pairs present in both arrays count: three keys with two values add two totals.
            for (int i = 0; i < Math.min(keys.length, values.length); i++) {
                addToTotal(keys[i], values[i]);
                for (String tag : eventTags) {
                    addToTotal(tag + "." + keys[i], values[i]);
                }
            }
        }
        // Reached only when the event was accepted; a dropped event triggers no re-evaluation.
        evaluateExpressions(null);
    }

    /**
     * Caller holds the lock; a missing total starts from the value itself.
     */
    private static void addToTotal(String name, double value) {
        Double total = totals.get(name);
        totals.put(name, total == null ? value : total + value);
    }

    // Calls one of PlaySession's private static callbacks, as the native library did.
    private static void callPlaySession(String name, String... args) {
        // One String parameter type per argument, so ("onStartSession", id) looks up
        // onStartSession(String).
        try {
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            Method method = PlaySession.class.getDeclaredMethod(name, types);
            // Needed because the target methods are private; invoke gets a null receiver because
            // they are static.
            method.setAccessible(true);
            method.invoke(null, (Object[]) args);
        } catch (Exception e) {
            Logger.error("Failed to call PlaySession.%s: %s", name, e);
        }
    }

    // Expressions

    public static void setExpressionCallback(ExpressionEvaluatedRunnable callback) {
        synchronized (lock) {
            expressionCallback = callback;
        }
    }

    public static void addExpression(String expression, int id) {
        synchronized (lock) {
            try {
                // Trial parse against the current totals; the result is discarded and only the
                // syntax check matters.
                new Evaluator(expression, totals).evaluate();
            } catch (IllegalArgumentException e) {
                Logger.error("Malformed expression %d \"%s\": %s", id, expression, e.getMessage());
                return;
            }
            expressions.put(id, expression);
        }
        // Reports just the new expression right away, not the others.
        evaluateExpressions(id);
    }

    public static void removeExpression(int id) {
        synchronized (lock) {
            expressions.remove(id);
        }
    }

    // Evaluates the registered expressions (only the given one when onlyId is set) and reports them.
    private static void evaluateExpressions(Integer onlyId) {
        List<Integer> ids = new ArrayList<>();
        List<Double> results = new ArrayList<>();
        ExpressionEvaluatedRunnable callback;
        // Stored expressions passed the parse in addExpression, and parsing does not depend on the
        // totals, so evaluation here does not throw; division by zero yields Infinity or NaN.
        synchronized (lock) {
            callback = expressionCallback;
            for (Map.Entry<Integer, String> entry : expressions.entrySet()) {
                if (onlyId == null || onlyId.equals(entry.getKey())) {
                    ids.add(entry.getKey());
                    results.add(new Evaluator(entry.getValue(), totals).evaluate());
                }
            }
        }
        // The callback was read under the lock; with none set, results are computed and dropped.
        if (callback != null) {
            for (int i = 0; i < ids.size(); i++) {
                callback.run(ids.get(i), results.get(i));
            }
        }
    }

    /**
     * Recursive descent evaluator: numbers, names of totals (0 when missing), + - * /, unary minus and parentheses.
     * Throws IllegalArgumentException for a malformed expression.
     */
    private static class Evaluator {
        private final String text;
        private final Map<String, Double> values;
        /**
         * Index of the next unread character, shared by all the recursive methods as one cursor.
         */
        private int pos = 0;

        Evaluator(String text, Map<String, Double> values) {
            // A null text parses as empty, which unary rejects, so addExpression logs it and does
            // not register it.
            this.text = text == null ? "" : text;
            this.values = values;
        }

        double evaluate() {
            double result = sum();
            skipSpaces();
            // Leftover input is an error: in "a b", "a" is read, then 'b' remains, giving
            // "Unexpected 'b' at 2".
            if (pos < text.length()) {
                throw new IllegalArgumentException("Unexpected '" + text.charAt(pos) + "' at " + pos);
            }
            return result;
        }

        /**
         * Left-associative: "10-3-2" is (10-3)-2 = 5.
         */
        private double sum() {
            double result = product();
            while (true) {
                if (accept('+')) {
                    result += product();
                } else if (accept('-')) {
                    result -= product();
                } else {
                    return result;
                }
            }
        }

        /**
         * Binds tighter than sum: "2+3*4" reads 2, then product gives 12, so 14.
         */
        private double product() {
            double result = unary();
            while (true) {
                if (accept('*')) {
                    result *= unary();
                } else if (accept('/')) {
                    result /= unary();
                } else {
                    return result;
                }
            }
        }

        private double unary() {
            if (accept('-')) {
                // Recursion allows repeats: "--2" is 2, and in "-2*3" the minus applies to 2
                // before product multiplies, giving -6.
                return -unary();
            }
            if (accept('(')) {
                double result = sum();
                if (!accept(')')) {
                    throw new IllegalArgumentException("Missing ')' at " + pos);
                }
                return result;
            }
            skipSpaces();
            int start = pos;
            // Takes a run of digits and dots, so ".5" works, while "1.2.3" is collected whole and
            // fails as "Bad number".
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                try {
                    return Double.parseDouble(text.substring(start, pos));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Bad number at " + start);
                }
            }
            // Names start with a letter or underscore and may hold dots, so "a.score" reads a tag
            // total.
            if (pos < text.length() && (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_')) {
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos))
                        || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                    pos++;
                }
                Double value = values.get(text.substring(start, pos));
                // Unknown names count as 0, never as an error.
                return value == null ? 0 : value;
            }
            // Hit by input such as "2+" or "*3".
            throw new IllegalArgumentException("Expected a number, name or '(' at " + pos);
        }

        private boolean accept(char c) {
            // Spaces are skipped before each check; the cursor advances only on a match.
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
