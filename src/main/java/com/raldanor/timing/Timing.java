package com.raldanor.timing;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Service;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class Timing {
    private final JexlEngine engine = new JexlEngine();

    private final ThreadLocal<Object> locks = ThreadLocal.withInitial(Object::new);

    /* Singleton aspect instance support */
    private static Throwable ajc$initFailureCause;
    public static Timing ajc$perSingletonInstance;
    static {
        try {
            ajc$postClinit();
        } catch(Throwable ex) {
            // A failed static initialisation is kept so aspectOf can report it as the cause.
            ajc$initFailureCause = ex;
        }
    }

    /**
     * Aspect for server-side statistics.
     *
     * If profiling is enabled, this advice puts the current {@link TimingStatistics}
     * object (created if non-existent) into the service, to collect function call
     * time samples in other join points (methods annotated with the @Traced annotation).
     *
     * Then the call is forwarded and the statistics returned with the resulting
     * service are stored in the current context, together with the rmi time.
     */
    @Around(value = "execution(public com.raldanor.common.service.Service com.raldanor.common.service.ServiceExecutor.execute(..)) && args(s)", argNames = "pjp,s")
    public Object executingOnServer(ProceedingJoinPoint pjp, Service s) throws Throwable {
        Service ret = null;
        long serverTime = 0;
        try {
            // If profiling enabled, set the timing statistics object
            // in the service
            if (TimingUtils.isProfiling()) {
                // Attached before proceeding so the agent side can record into the same statistics
                // object.
                s.setAttribute(TimingUtils.STATS, TimingUtils.getTimingStatistics());
            }

            // Now submit the service - serverTime includes agent time as well.
            serverTime = System.currentTimeMillis();
            try {
                // serverTime holds the start timestamp until the finally block turns it into the
                // elapsed time.
                ret = (Service) pjp.proceed();
            } finally {
                // Compute the server time
                serverTime = System.currentTimeMillis() - serverTime;
            }
        } finally {
            // Checked again here rather than reusing the first result, because isProfiling reads
            // the log level on every call.
            if (TimingUtils.isProfiling()) {
                if (ret != null) {
                    // We have a new agent-side statistics
                    TimingStatistics statistics = (TimingStatistics) ret.getAttribute(TimingUtils.STATS);
                    // We set the client-side statistics with the agent time
                    // Note we are going to propagate at client-side the same object
                    // we received at server side
                    TimingUtils.setTimingStatistics(statistics);

                    // Now compute the overall time we computed at server side
                    // The rmi time will contain the actual client-server comm
                    // plus serialization deserialization times
                    statistics.setRmiTime(serverTime - statistics.getAgentTime());
                    // We initialized such object, we remove it
                    ret.removeAttribute(TimingUtils.STATS);
                }
            }
        }
        return ret;
    }

    /**
     * This advice wraps all-over requests at agent-side. It collects statistics
     * and sets agent time (accumulated over sub-calls) in the incoming {@link TimingStatistics}
     * object.
     */
    @Around(value = "execution(public com.raldanor.common.service.Service com.raldanor.common.agent.Agent.execute(..)) && args(s)", argNames = "pjp,s")
    public Object executingOnAgent(ProceedingJoinPoint pjp, Service s) throws Throwable {
        try {
            // This may be absent when the server was not profiling. getTimingStatistics then
            // creates a fresh object for this thread.
            TimingStatistics statistics = (TimingStatistics) s.getAttribute(TimingUtils.STATS);
            TimingUtils.setTimingStatistics(statistics);

            long agentTime = System.currentTimeMillis();
            try {
                return pjp.proceed();
            } finally {
                // The agent time is the time from request to response
                if (TimingUtils.isProfiling()) {
                    TimingUtils.getTimingStatistics().setAgentTime(System.currentTimeMillis() - agentTime);
                }
            }
        } finally {
            // If request is handled on Agent side, then we have to clear context
            // and the thread lock
            if (Utils.makeUtils().onAgentSide()) {
                // Agent threads must not carry context or the lock object into the next request.
                ContextUtils.clear();
                locks.remove();
            }
        }
    }

    @Around(value = "execution(@Traced * *(..)) && @annotation(traced)", argNames = "pjp,traced")
    public Object addTimingStatistics(ProceedingJoinPoint pjp, Traced traced) throws Throwable {
        // Wrap by synchronized (locks.get()) to synchronize with other TIMING advices at client-side
        synchronized(locks.get()) {
            // If profiling not enabled, just forward the call.
            if (!TimingUtils.isProfiling()) {
                return pjp.proceed();
            }

            // We push a timing sample
            TimingUtils.getTimingStatistics().push(new TimingSample());

            long startTime = System.currentTimeMillis();
            Object returnValue = null;
            Throwable throwable = null;
            try {
                // Assigned inside the return so the finally block sees the result for $return.
                return returnValue = pjp.proceed();
            } catch (Throwable t) {
                throwable = t;
                throw t;
            } finally {
                TimingSample sample = TimingUtils.getTimingStatistics().pop();
                // Tag and message are built after the call so their expressions can use $return
                // and $exception.
                sample.setTag(getTag(pjp, traced, returnValue, throwable));
                sample.setMessage(getMessage(pjp, traced, returnValue, throwable));
                sample.setElapsedTime(System.currentTimeMillis() - startTime);
            }
        }
    }

    private String getMessage(ProceedingJoinPoint pjp, Traced traced, Object returnValue, Throwable throwable) {
        if (traced.message().contains("{")) {
            return eval(traced.message(), pjp, returnValue, throwable);
        }
        return traced.message();
    }

    private String getTag(ProceedingJoinPoint pjp, Traced traced, Object returnValue, Throwable throwable) {
        // "@@USE_METHOD_NAME" selects SimpleClassName.method, or just the method name when there
        // is no this object (static methods).
        if (!"@@USE_METHOD_NAME".equals(traced.tag())) {
            if (traced.tag().contains("{")) {
                return eval(traced.tag(), pjp, returnValue, throwable);
            }
            return traced.tag();
        }
        Object calledObject = pjp.getThis();
        if (calledObject == null) {
            return pjp.getSignature().getName();
        }
        return String.format("%s.%s", calledObject.getClass().getSimpleName(), pjp.getSignature().getName());
    }

    /**
     * Creates a message or a tag.
     * This method evaluates JEXL expressions wrapped in curly braces.
     * @param text - message or tag with expressions
     * @return message or tag with evaluated expressions
     */
    private String eval(String text, ProceedingJoinPoint pjp, Object returnValue, Throwable throwable) {
        // Expressions in braces can use $0, $1, ... for the arguments, plus $this, $name, $return
        // and $exception. Example: "a{$0}b" with argument 5 yields "a5b".
        StringBuilder eval = new StringBuilder(text.length());
        int bracketIndex;
        int closeBracketIndex = -1;
        JexlContext ctx = new MapContext();
        int i = 0;
        Object[] args = pjp.getArgs();
        for (Object arg : args) {
            ctx.set("$" + i++, arg);
        }
        Object calledObject = pjp.getThis();
        // $this and $name are bound only for non-static join points. Elsewhere they stay
        // undefined.
        if (calledObject != null) {
            ctx.set("$this", calledObject);
            ctx.set("$name", calledObject.getClass().getSimpleName());
        }
        ctx.set("$return", returnValue);
        ctx.set("$exception", throwable);
        while ((bracketIndex = text.indexOf('{', closeBracketIndex + 1)) >= 0) {
            eval.append(text, closeBracketIndex + 1, bracketIndex);
            closeBracketIndex = text.indexOf('}', bracketIndex + 1);
            if (closeBracketIndex == -1) {
                // An unclosed brace makes the rest of the text one expression. Nothing is appended
                // after it.
                closeBracketIndex = text.length();
            }
            String expressionText = text.substring(bracketIndex + 1, closeBracketIndex);
            if (expressionText.isEmpty()) {
                // An empty "{}" produces no output.
                continue;
            }
            try {
                Object value = engine.createExpression(expressionText).evaluate(ctx);
                eval.append(value);
            } catch (Throwable t) {
                if (getLog().isWarnEnabled()) {
                    getLog().warn(String.format("Incorrect JEXL expression '%s'", expressionText), t);
                }
                // A bad expression does not fail the traced call. It leaves a marker in the text
                // and a warning.
                eval.append("_EL_ERROR_");
            }
        }
        if (closeBracketIndex < text.length()) {
            eval.append(text, closeBracketIndex + 1, text.length());
        }
        return eval.toString();
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    public static Timing aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException(
                    "com.raldanor.timing.Timing", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        if (ajc$perSingletonInstance == null) {
            return false;
        }
        return true;
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new Timing();
    }
}
