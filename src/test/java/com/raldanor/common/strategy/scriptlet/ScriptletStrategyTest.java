/*
 * Runs Groovy scriptlets through the strategy the factory creates, after EfRootFixture has loaded
 * the roots and bound the parser, source factory and cache manager. Each run builds an
 * ActionService in the "script" context, which picks the groovy interpreter, and sets GREETING on
 * it. The answer is taken as a DOM element, and the tests read the text of named elements from it.
 */
package com.raldanor.common.strategy.scriptlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldanor.cache.CacheManager;
import com.raldanor.cache.ExecutionContextCacheManager;
import com.raldanor.common.service.ActionService;
import com.raldanor.common.strategy.ServiceStrategy;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.utils.EfRootFixture;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.sources.DefaultSourceFactory;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.JAXPParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Groovy scriptlets run by the strategies the portal installs (context "script"): their output, their
 * ef:error answers and their sandbox. The portal refuses to run scriptlets as root.
 */
class ScriptletStrategyTest {
    /**
     * Shared by every test; it is set once in installStrategies and only read afterwards.
     */
    private static ServiceStrategy strategy;

    @BeforeAll
    static void installStrategies() throws Exception {
        EfRootFixture.load(binder -> {
            binder.bind(DocParser.class).to(JAXPParser.class);
            binder.bind(SourceFactory.class).to(DefaultSourceFactory.class);
            binder.bind(CacheManager.class).to(ExecutionContextCacheManager.class);
        });
        strategy = new ServiceStrategyFactory().create("RaldaNorAgent");
    }

    private static Element run(String scriptlet) throws Exception {
        final ActionService service = new ActionService("script", scriptlet, System.getProperty("user.name"));
        service.setEnv("GREETING", "hello");
        return (Element) strategy.execute(service, false).toNode();
    }

    /**
     * Reads the first element with the tag. If there is none, item(0) gives null and the call
     * fails with a NullPointerException.
     */
    private static String text(Element output, String tag) {
        return output.getElementsByTagName(tag).item(0).getTextContent();
    }

    @Test
    void runsGroovyScriptletsAndCapturesTheirOutput() throws Exception {
        assertEquals("hello world", text(run("println \"<greeting>$GREETING world</greeting>\""), "greeting"));
        // Nothing is printed here, so the answer comes from the value of the scriptlet's last
        // expression: 6 * 7 joined between the tags.
        assertEquals("42", text(run("'<answer>' + (6 * 7) + '</answer>'"), "answer"));
    }

    @Test
    void answersEfErrorsAndRefusesSystemClassesAndExit() throws Exception {
        final Element error = run("throw new " + EFErrorException.class.getName() + "('No data', 'The file is missing')");
        assertEquals("No data", text(error, "ef:title"));
        assertEquals("The file is missing", text(error, "ef:message"));
        // Reaching a portal class such as Utils is answered with the generic scriptlet error
        // message, not with the root path.
        assertEquals("Error encountered during Scriptlet execution", text(run(Utils.class.getName() + ".getEfRoot()"), "ef:message"));
        // Unlike the two errors above, exit is not answered as output: execute throws
        // ScriptletError.
        assertThrows(ScriptletError.class, () -> run("System.exit(0)"));
    }
}
