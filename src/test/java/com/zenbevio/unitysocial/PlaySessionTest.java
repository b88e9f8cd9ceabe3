/*
 * Checks play sessions and expression evaluation. An expression added with an id is evaluated at
 * once, and again after each event counted in a session. Each result is emitted as
 * USGameServicesExpressionEvaluated, before and between the session begin, end and cancel events.
 * Event values add up, events sent while paused are ignored, and events sent while a tag is active
 * count under "tag.key". An expression that cannot be parsed, or one that has been removed, emits
 * nothing.
 */
package com.zenbevio.unitysocial;

import com.facebook.react.JavaScriptSide;
import com.facebook.react.bridge.JavaOnlyMap;
import com.zenbevio.unitysocial.modules.USExpressionEvaluator;
import com.zenbevio.unitysocial.modules.USGameServicesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaySessionTest {
    @Test
    public void sessionsReachJsAndExpressionsAreEvaluatedOverRecordedEvents() throws Exception {
        SdkRun.ready();
        USExpressionEvaluator ev = SdkRun.module("USExpressionEvaluator");
        USGameServicesManager gs = SdkRun.module("USGameServicesManager");
        SdkRun.Answer a = new SdkRun.Answer();
        // Start-up calls are cleared, so the expected string starts with the value 0 that
        // registering expression 7 emits.
        JavaScriptSide.clearCalls();
        // Traced values: damage 5 under tag boss gives 0*2+5=5; score 10 gives 10*2+5=25; after
        // resume score 1 adds up to 11, giving 27.
        ev.addExpression("score * 2 + boss.damage", 7);
        PlaySession.begin();
        PlaySession.activateTag("boss");
        PlaySession.sendEvent(singletonMap("damage", 5.0));
        gs.sendEvent(JavaOnlyMap.of("score", 10.0), a);
        PlaySession.pause();
        assertFalse(PlaySession.isActive());
        // Sent while paused, so 100 is not added, and no value is emitted for it.
        PlaySession.sendEvent(singletonMap("score", 100.0));
        PlaySession.resume();
        assertTrue(PlaySession.isActive());
        PlaySession.sendEvent(singletonMap("score", 1.0));
        // "score *" cannot be parsed, and no event with id 8 appears in the expected output.
        ev.addExpression("score *", 8);
        gs.end(a);
        gs.begin(a);
        ev.removeExpression(7);
        // Expression 7 was removed, so this event emits nothing before the cancel.
        PlaySession.sendEvent(singletonMap("score", 1.0));
        PlaySession.cancel();
        String e = "RCTNativeAppEventEmitter.emit(\"USGameServices";
        String v = e + "ExpressionEvaluated\", {\"id\":7,\"value\":";
        String b = e + "SessionBegin\", {\"sessionId\":\"ID\"}), ";
        // Session ids are 36-character hex-and-dash strings that change on each run; they are
        // replaced with "ID" before comparing.
        assertEquals("[" + v + "0}), " + b + v + "5}), " + v + "25}), " + v + "27}), "
                + e + "SessionEnd\", null), " + b + e + "SessionCancel\", null)]",
                SdkRun.js().replaceAll("\"[-0-9a-f]{36}\"", "\"ID\""));
        JavaScriptSide.clearCalls();
        // Evaluated at once to 0; after begin and activating cave, gems 4 counts as cave.gems and
        // gives 4.
        ev.addExpression("cave.gems", 9);
        gs.begin(a);
        gs.activateTag("cave", a);
        gs.sendEvent(JavaOnlyMap.of("gems", 4.0), a);
        gs.deactivateTag("cave", a);
        // Sent after cave is deactivated, so it does not add to cave.gems, yet the unchanged 4 is
        // still emitted.
        gs.sendEvent(JavaOnlyMap.of("gems", 4.0), a);
        String t = e + "ExpressionEvaluated\", {\"id\":9,\"value\":";
        assertEquals("[" + t + "0}), " + b + t + "4}), " + t + "4})]",
                SdkRun.js().replaceAll("\"[-0-9a-f]{36}\"", "\"ID\""));
    }
}
