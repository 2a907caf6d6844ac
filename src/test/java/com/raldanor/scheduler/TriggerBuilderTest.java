/*
 * Checks that TriggerBuilder turns an ef:trigger element into a SimpleTrigger or CronTrigger
 * according to its type attribute, and that the fluent builder methods build the same kinds. Each
 * case parses a snippet through the trigger helper, calls build, then casts the result and reads
 * its fields back. Bad definitions must fail at build with InvalidTriggerExcepion.
 */
package com.raldanor.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Triggers built from their <code>ef:trigger</code> definition (as services and EF_ROOT/triggers give them) and
 * through the builder API scriptlets use.
 */
class TriggerBuilderTest {

    /**
     * Wraps the given child elements in an ef:trigger with the fixed id t1 and group reports, so
     * every trigger built from it is named reports.t1.
     */
    private static Element trigger(String type, String children) throws Exception {
        final String xml = "<ef:trigger xmlns:ef='http://www.raldanor.com/2000/RaldaNor' id='t1' group='reports' type='" + type
                + "'>" + children + "</ef:trigger>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    void buildsSimpleTriggers() throws Exception {
        final Element xml = trigger("simple", "<ef:repeat-count>3</ef:repeat-count><ef:repeat-interval unit='MINUTES'>2</ef:repeat-interval>");
        final SimpleTrigger simple = (SimpleTrigger) TriggerBuilder.newTrigger(xml).build();
        assertEquals("reports.t1", simple.toString());
        assertEquals(3, simple.getRepeatCount());
        // The interval is read back in seconds: 2 MINUTES gives 2 × 60 = 120.
        assertEquals(120, simple.getRepeatInterval());
        // The same element given to newSystemTrigger yields a trigger flagged as a system trigger.
        assertTrue(((TriggerImpl) TriggerBuilder.newSystemTrigger(xml).build()).isSystemTrigger());
        // repeatForever stores the repeat count as -1.
        assertEquals(-1, ((SimpleTrigger) TriggerBuilder.newSimpleTrigger().repeatForever().withRepeatInterval(1, TriggerBuilder.TimeUnit.HOURS).build()).getRepeatCount());
        // A repeat count of 0 is refused when the trigger is built.
        assertThrows(InvalidTriggerExcepion.class, () -> TriggerBuilder.newTrigger(trigger("simple", "<ef:repeat-count>0</ef:repeat-count>")).build());
    }

    @Test
    void buildsCronTriggersAndRejectsInvalidExpressions() throws Exception {
        final CronTrigger cron = (CronTrigger) TriggerBuilder.newTrigger(trigger("cron", "<ef:cron-expression>0 30 2 * * ?</ef:cron-expression>")).build();
        assertEquals("0 30 2 * * ?", cron.getCronExpression());
        assertEquals(Trigger.MisfireIstruction.DO_NOTHING, ((CronTrigger) TriggerBuilder.newCronTrigger().withCronExpression("0 0 * * * ?")
                .withMisfireHandlingInstruction(Trigger.MisfireIstruction.DO_NOTHING).build()).getMisfireInstruction());
        // Minute 61 lies outside the cron minute range 0–59, so building fails.
        assertThrows(InvalidTriggerExcepion.class, () -> TriggerBuilder.newCronTrigger().withCronExpression("0 61 * * * ?").build());
        // A cron trigger with no expression at all cannot be built.
        assertThrows(InvalidTriggerExcepion.class, () -> TriggerBuilder.newCronTrigger().build());
        // A cron-typed definition holding only a repeat-count has no cron expression and is
        // refused.
        assertThrows(InvalidTriggerExcepion.class, () -> TriggerBuilder.newTrigger(trigger("cron", "<ef:repeat-count>2</ef:repeat-count>")).build());
    }
}
