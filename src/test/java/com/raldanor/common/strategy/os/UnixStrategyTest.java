package com.raldanor.common.strategy.os;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.service.ActionService;
import com.raldanor.common.utils.Utils;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The shell script UnixStrategy writes for a service action, and its run as the (ordinary) JVM user.
 */
class UnixStrategyTest {
    private static final String JVM_USER = System.getProperty("user.name");
    private static final String VALUE = "say \"hi\" to $USER `id` \\";

    private final UnixStrategy strategy = new UnixStrategy("os");

    @Test
    void writesTheEnvironmentEscapedAndTheCommandBetweenDelimiters() throws Exception {
        final ActionService service = new ActionService("os", "echo \"$GREETING\"", JVM_USER);
        service.setEnv("GREETING", VALUE);
        service.setEnv("1ST", "skipped");
        final Script script = strategy.create(service);
        service.update(script.execute());

        final String text = script.getContents();
        final String id = service.getProperty("unique_id");
        assertTrue(text.startsWith("#!/bin/bash\n\ncd " + Utils.getTempDir().getAbsolutePath() + "\n\n"), text);
        assertTrue(text.contains("GREETING=\"say \\\"hi\\\" to \\$USER \\`id\\` \\\\\"\nexport GREETING\n"), text);
        assertFalse(text.contains("1ST"), text);
        assertTrue(text.endsWith("echo " + id + "_START\n(echo \"$GREETING\")\n_ef_exit_code=$?\necho \"\"\necho " + id
                + "_END\n1>&2 echo \"\"\n1>&2 echo " + id + "_END\nexit ${_ef_exit_code}\n"), text);
        assertTrue(service.output().contains("exit-code='0'>" + VALUE + "\n</ef:output>|"), service.output());
    }

    @Test
    void runsAsTheJvmUserAndRefusesTheSuperUserAndOddNames() throws Exception {
        final ActionService service = new ActionService("os", "id -un; exit 3", JVM_USER);
        strategy.execute(service, false);
        assertTrue(service.output().contains("exit-code='3'>" + JVM_USER + "\n</ef:output>|"), service.output());

        // more on stderr than its pipe holds, before stdout ends
        final ActionService loud = new ActionService("os", "head -c 200000 /dev/zero | tr '\\0' e >&2; echo done", JVM_USER);
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> strategy.execute(loud, false));
        assertTrue(loud.output().contains("exit-code='0'>done\n</ef:output>|"), loud.output());

        for (String user : new String[] { "root", "bob;rm" }) {
            final ActionService refused = new ActionService("os", "id -un", user);
            strategy.execute(refused, false);
            assertTrue(refused.output().startsWith("|" + (user.equals("root") ? "Super-user cannot" : "Invalid user " + user)), refused.output());
        }
    }
}
