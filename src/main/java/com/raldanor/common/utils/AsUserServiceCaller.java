package com.raldanor.common.utils;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.context.ExecutionContext;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.server.services.ServiceNotFoundException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

/**
 * The Class AsUserServiceCaller. This class extends the Simple Caller implementing the specific behaviour for executing
 * services impersonating a different user respect of the logged one.
 * Executor-Service is used for controlling RunAsUser Requests.
 * <p>
 *
 */
final class AsUserServiceCaller extends SimpleServiceCaller
{
    // -------------------------------------------------------------------------

    private final static ExecutorService RUNASUSER_EXECUTOR = new ThreadPoolExecutor(10,
            Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), new RunAsUserThreadFactory());

    /**
     * The identity the service runs as, fixed when the caller is built.
     */
    private final User user;

    // -------------------------------------------------------------------------

    /**
     * Initializes the caller with the specific user and service URI
     *
     * @param user
     *            the user
     * @param uri
     *            the uri to execute
     */
    AsUserServiceCaller(final User user, final String sdf, final String uri)
    {
        super(sdf, uri);
        this.user = user;
    }

    AsUserServiceCaller(final String username, final String sdf, final String uri)
    {
        this(forgeUserFromCurrent(username), sdf, uri);
    }

    private static User forgeUserFromCurrent(final String username)
    {
        // Copies the current context's user under another username, so a current context with a
        // user must exist.
        return ContextUtils.getContext().getUser().duplicate(username);
    }

    // -------------------------------------------------------------------------

    /*
     * (non-Javadoc)
     * The difference with a normal CurrentUserCaller resides in the construction of the object RunAsCallable that will
     * correctly store the parameters and propagate them when run as a user.
     *
     * @see com.raldanor.common.utils.SimpleServiceCaller#execute(java.util.Map)
     */
    @Override
    public AsUserServiceCaller execute(final Map<java.lang.String, java.lang.String[]> parameters)
    {
        try
        {
            // The context is captured here on the calling thread, because call() runs on a pool
            // thread. The pool's SynchronousQueue holds no backlog, so each submission goes to an
            // idle thread or a new one. Ten core threads stay alive, and extra idle ones end after
            // 60 seconds. get() blocks this thread until the run finishes.
            this.setResult(RUNASUSER_EXECUTOR.submit(new RunAsCallable(ContextUtils.getContext(), parameters)).get());
        }
        catch (ExecutionException | InterruptedException exc)
        {
            // On failure the result is not set and the error is only logged; the caller still
            // receives this object.
            getLog().error("Error during execution of service (" + getServiceInfo() + ") as user (" + this.user.getUsername() + ")", exc);
        }
        return this;
    }

    /*
     * (non-Javadoc)
     * This method invoke the service as the Utils Call, and in case the result is not null, return that result as node.
     *
     * @see com.raldanor.common.utils.SimpleServiceCaller#execute(javax.servlet.http.HttpServletRequest)
     */
    @Override
    Node execute(final HttpServletRequest request)
    {
        if (this.getServiceInfo() != null) {
            // Returns null when there is no service info or when canExecute rejects the request.
            return canExecute(request) ? executeImpl(request) : null;
        }

        return null;
    }

    /*
     * (non-Javadoc)
     * Call the a service or spooler using RaldaNor main locator.
     *
     * @see com.raldanor.common.utils.SimpleServiceCaller#callRaldaNor(javax.servlet.http.HttpServletRequest)
     */
    @Override
    Node callRaldaNor(final HttpServletRequest request)
    {
        return Utils.locate(RaldaNor.class).execute(this.getUri(), request);
    }

    // -------------------------------------------------------------------------

    /**
     * Callable class used for execute a service impersonating a
     * different user respect of the logged one
     */
    class RunAsCallable implements Callable<Node>
    {
        final ExecutionContext origContext;

        final Map<java.lang.String, java.lang.String[]> parameters = new HashMap<>();

        /**
         * Initializes the callable with the specific context and parameters
         *
         * @param origContext
         *            the actual context of the thread asking for RunAs operation
         *
         * @param parameters
         *            the parameters to be cloned and used during service's service execution
         */
        public RunAsCallable(final ExecutionContext origContext,
                final Map<java.lang.String, java.lang.String[]> parameters)
        {
            this.origContext = origContext;
            // Copies the entries so later changes to the caller's map do not affect the run. The
            // String[] values themselves are shared.
            this.parameters.putAll(parameters);
        }

        @Override
        public Node call() throws Exception
        {
            // try-with-resources closes the synthesized environment after execution, including
            // when it throws.
            try (final SynthesizedExecutionEnvironment sexenv = new SynthesizedExecutionEnvironment(user, getServiceInfo()))
            {
                // propagate context attributes
                propagateContextAttributes(origContext, ContextUtils.getContext());
                // The source request comes from the captured caller context, and the target is the
                // current thread's context.
                propagateRequestAttributes(origContext.getRequest(), ContextUtils.getContext().getRequest());

                // Parameters must be set on the synthesized request before execute reads it.
                sexenv.getRequest().setParameters(parameters);
                return AsUserServiceCaller.this.execute(sexenv.getRequest());
            }
            catch (final ServiceNotFoundException snfe)
            {
                // Only a missing service is turned into null here. Other exceptions leave call()
                // and reach execute as ExecutionException.
                AsUserServiceCaller.getLog().error("Unexpected error, service (" + getServiceInfo() + ") not found", snfe);
            }
            return null;
        }

        private void propagateRequestAttributes(final HttpServletRequest origRequest,
                final HttpServletRequest currRequest)
        {
            for (final String attrName : SimpleServiceCaller.GLOBAL_SCOPE_ATTRIBUTES) {
                final Object attrValue = origRequest.getAttribute(attrName);
                // Null values are skipped, so an attribute already on the target request is never
                // overwritten with null.
                if (attrValue != null) {
                    currRequest.setAttribute(attrName, attrValue);
                }
            }
        }

        private void propagateContextAttributes(final ExecutionContext origContext, final ExecutionContext currContext) {
            // no context attributes are propagated
        }
    }

    // --- private later hereunder ---------------------------------------------

    private static Log getLog() {
        return  LogFactory.getLog(AsUserServiceCaller.class);
    }
    // -------------------------------------------------------------------------

}
