/*
 * Service variant for scheduled runs. It keeps the base default parameters and adds an environment
 * flag that marks the run as scheduled, plus the trigger details sent as request parameters.
 */
package com.raldanor.server.services;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerRepository;

import javax.servlet.http.HttpServletRequest;

class ScheduledService extends SimpleService
{
    ScheduledService(SpoolerRepository spoolerRepository, 
        AuthorizationManager authorizationManager,
                 HttpServletRequest request, ServiceInfo info)
    {
        super(spoolerRepository, authorizationManager, request, info);
    }

    @Override
    protected void setDefaultParameters(HttpServletRequest request, ServiceInfo info)
    {
        // Base defaults are set first; the scheduled flag and the trigger values are added after
        // them.
        super.setDefaultParameters(request, info);

        setEnv("EF_SCHEDULED_REQUEST", "true");
        setEnvFromRequest(request, "EF_TRIGGER_ID");
        setEnvFromRequest(request, "EF_TRIGGER_GROUP");
        setEnvFromRequest(request, "EF_TRIGGER_TIMES_FIRED");
        setEnvFromRequest(request, "EF_TRIGGER_IS_SYSTEM");
        setEnvFromRequest(request, "EF_TRIGGER_PREVIOUS_RUN_TIME");
        setEnvFromRequest(request, "EF_TRIGGER_CURRENT_RUN_TIME");
    }

    private void setEnvFromRequest(HttpServletRequest request, String paramName)
    {
        String paramValue = request.getParameter(paramName);

        // A parameter absent from the request is skipped, so no variable is set for it.
        if (paramValue != null)
            setEnv(paramName, paramValue);
    }
}
