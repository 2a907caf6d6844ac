/*
 * Collects scriptlet source text, a language name, a class loader and named beans, then returns a
 * ScriptletProcess whose runnable evaluates that source through a javax.script engine. The setters
 * and addBean/addBeans must run before executeScriptlet, and the runnable reads language,
 * classLoader, scriptletContents and beans when it runs, not when it is created. Engines are
 * shared between runners through a static map keyed by class loader. Evaluation failures are held
 * inside the runnable and surface only when its value is read.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.strategy.EfEnvComparator;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LoggingContext;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

import org.apache.commons.io.FileUtils;

class ScriptletRunner {

    /**
     * Static cache of ScriptEngines, keyed by class loader - this makes them
     * re-useable between Scriptlet executions.
     */
    private static final Map<ClassLoader, ScriptEngine> ENGINE_MAP = Collections.synchronizedMap(new HashMap<ClassLoader, ScriptEngine>());

    /**
     * These beans (EF config props) are injected into all Scriptlets.
     */
    private final Map<String, Object> beans = new TreeMap<String, Object>(new EfEnvComparator());

    private final Log log;

    private final ThreadLocalPrintStream stdout;
    private final ThreadLocalPrintStream stderr;

    private String language;
    private URLClassLoader classLoader;
    private String scriptletContents;
    /**
     * Static, so once setTestingOn is called, every runner in the JVM builds engine managers from
     * the thread's original context loader instead of the configured class loader.
     */
    private static boolean isTesting;

    ScriptletRunner(Log log, ThreadLocalPrintStream stdout, ThreadLocalPrintStream stderr) {
        this.log = log;
        this.stdout = stdout;
        this.stderr = stderr;
        this.scriptletContents = "";
    }

    static void setTestingOn() {
        isTesting = true;
    }

    //
    // Injection of EF beans into Scriptlets
    //

    void addBeans(Properties properties) {
        // Only string-valued entries are returned by stringPropertyNames; each becomes a bean and
        // replaces any earlier bean whose key the EfEnvComparator treats as equal.
        for(String key : properties.stringPropertyNames())
            addBean(key, properties.getProperty(key));
    }

    void addBean(String key, Object bean) {
        beans.put(key, bean);
        if (log.isDebugEnabled())
            log.debug(String.format("key: %s associated to bean: %s", key, bean));
    }

    /**
     * The exit check runs on the text gathered so far, so setSrc and addText must be called first;
     * it is a plain substring match over the whole source, comments and string literals included.
     */
    ScriptletProcess executeScriptlet(String execName) throws ServiceExecuteException {
        if (language == null)
            throw new ServiceExecuteException("Scriptlet language must be specified");

        // Prevent a System.exit call from terminating RaldaNor
        if (scriptletContents.contains("System.exit") ||
                scriptletContents.contains(".getRuntime().exit") ||
                    scriptletContents.contains(".getRuntime().halt"))
                        throw new ScriptletError("System.exit() is not allowed in scriptlets",
                                                                                new ScriptletExited(1));

        return new ScriptletProcess(createRunnable(execName), stdout, stderr);
    }

    private ScriptletRunnable createRunnable(final String execName) {
        return new ScriptletRunnable() {
            private Throwable rootCause = null;
            private Object value = null;

            @Override public void run() {
                // The caller's context loader is saved so the finally block can restore it; in
                // testing mode it is also the loader used to build the engine manager.
                ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(classLoader);
                    ScriptEngine engine = getScriptEngine(contextLoader);
                    setupLoggingContext(execName);
                    if (engine instanceof Compilable) {
                        CompiledScript compiledScript = ((Compilable) engine).compile(scriptletContents);
                        value = compiledScript.eval(getBindings(execName));
                    } else {
                        value = engine.eval(scriptletContents, getBindings(execName));
                    }
                } catch (Throwable throwable) {
                    // Any Throwable, Errors included, is captured rather than propagated out of
                    // run, so getValue can rethrow it wrapped as a ScriptletError.
                    rootCause = throwable;
                } finally {
                    // Cleanup runs after success or failure: the logging context keys are removed,
                    // System.out and System.err are closed and the original context loader is
                    // restored.
                    clearLoggingContext();
                    closeStreams();
                    Thread.currentThread().setContextClassLoader(contextLoader);
                }
            }

            private SimpleBindings getBindings(String filename) {
                SimpleBindings bindings = new SimpleBindings(beans);
                // Slashes in the exec name are replaced, e.g. "agent/service" becomes
                // "agent_service".
                bindings.put("javax.script.filename", filename.replace('/', '_'));
                return bindings;
            }

            private ScriptEngine getScriptEngine(ClassLoader contextLoader) {
                ScriptEngine engine = ENGINE_MAP.get(classLoader);
                // A cached engine is reused only if its factory lists the requested language;
                // otherwise a new engine replaces the cache entry for this class loader.
                if (engine ==  null || !engine.getFactory().getNames().contains(language)) {
                    ScriptEngineManager manager = new ScriptEngineManager(isTesting ? contextLoader : classLoader);
                    log.debug(String.format("Creating new engine: %s", language));
                    engine = manager.getEngineByName(language);
                    ENGINE_MAP.put(classLoader, engine);
                } else {
                    log.debug(String.format("Found engine: %s in cache", language));
                }
                return engine;
            }

            private void setupLoggingContext(String execName) {
                // The caller class and method shown in log lines are the agent and service parts
                // of the exec name, each wrapped in square brackets.
                LoggingContext.getCurrentLoggingContext().add("log.caller.class", "[" + Utils.uriToAgent(execName)   + "]");
                LoggingContext.getCurrentLoggingContext().add("log.caller.method", "[" + Utils.uriToService(execName) + "]");
            }

            private void clearLoggingContext() {
                LoggingContext.getCurrentLoggingContext().remove("log.caller.class");
                LoggingContext.getCurrentLoggingContext().remove("log.caller.method");
            }

            private void closeStreams() {
                System.out.close();
                System.err.close();
            }

            @Override public Object getValue() {
                if (rootCause != null)
                    throw new ScriptletError("Error encountered during Scriptlet execution", rootCause);
                return value;
            }
        };
    }

    void setClassLoader(URLClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    void setLanguage(String language) {
        this.language = language;
        // "java" scriptlets run on the groovy engine; language must not be null, because equals is
        // called on it.
        if (this.language.equals("java"))
            this.language = "groovy";
    }

    void setSrc(File file) throws ServiceExecuteException {
        if (log.isDebugEnabled())
            log.debug("reading source from file: " + file);
        try {
            // Each file is read with the platform default charset and appended after a newline;
            // contents start empty, so the first addition begins with a newline.
            scriptletContents = String.format("%s\n%s", scriptletContents, FileUtils.readFileToString(file, Charset.defaultCharset()));
        } catch (IOException ioe) {
            log.error("I/O error reading file:" + file, ioe);
            throw new ServiceExecuteException("Error reading source file: " + file, ioe);
        }
    }

    void addText(String text) {
        // Joins text the same way as setSrc, e.g. addText("a") then addText("b") leaves "\na\nb".
        scriptletContents = String.format("%s\n%s", scriptletContents, text);
    }
}
