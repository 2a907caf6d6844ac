/*
 * Gathers cluster, spooler and job settings from the request environment into one
 * ApplicationInput, hands it to the application manager to start, and then answers with a redirect
 * to the spooler view. The spooler details are read from HpcEnvironment once and used twice:
 * inside the input and in the redirect target.
 */
package com.raldanor.plugin.hpc.service.actions

import com.ef.EFRedirect
import com.raldanor.plugin.hpc.common.model.ApplicationInput
import com.raldanor.plugin.hpc.common.model.JobInputData
import com.raldanor.plugin.hpc.common.model.SpoolerInputData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element
import java.net.URLEncoder

class SubmitApplicationAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        val clusterId = env.submitCluster()
        val spoolerDetails = env.applicationSpooler()
        // If the properties have no EF_USER entry, the application is recorded with the owner
        // "efnobody".
        val user = env.properties()["EF_USER"] ?: "efnobody"

        val details = ApplicationInput(
            ruleId = clusterId,
            owner = user,
            spooler = SpoolerInputData(
                uri = spoolerDetails.uri,
                name = env.spoolerName(),
                path = spoolerDetails.path,
                metadata = spoolerDetails.allMetadata
            ),
            job = JobInputData(
                queue = env.queue(),
                jobName = env.jobname(),
                project = env.project(),
                stdout = env.stdout(),
                stderr = env.stderr(),
                resource = env.resource(),
                host = env.host(),
                submitopts = env.submitopts(),
                commandType = env.commandType(),
                command = env.command(),
                input = env.input()
            ),
            environment = env.hpcProperties() as Map<String, String>
        )
        // The redirect is built only after start returns, so if start throws, no redirect is
        // produced.
        env.applicationManager().start(details)

        // The spooler URI is URL-encoded as UTF-8 so that characters such as & or / inside it stay
        // within the _spooler query parameter.
        return EFRedirect("?_uri=//com.raldanor.system/show.spooler&_spooler=" + URLEncoder.encode(spoolerDetails.uri, "UTF-8")).toElement()
    }

}
