package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationInput
import com.raldanor.plugin.hpc.common.model.ApplicationState

/**
 * Contract for the application lifecycle. registerJobSubmission moves an application from
 * TRANSFERRING to RUNNING and marks its job SUBMITTED. updateApplicationState with from = null
 * always applies the state. With a list, it applies the state only when the current state is in
 * that list. Its Boolean result is the only way to tell whether the update happened, so callers
 * that depend on the transition must check it.
 */
interface ApplicationManager {

    /**
     * Start the specified application according to the data encapsulated in the ApplicationInput object.
     * @param input ApplicationInput
     * @return ApplicationData the application information.
     */
    fun start(input: ApplicationInput): ApplicationData

    /**
     * Check submitted application state.
     * @return Nothing
     *
     * Check the state of all the applications submitted to jobs/containers.
     */
    fun refreshApplications()

    /**
     * Run a validation script（UserStaging, UserSubmit,UserInputReq etc) to validate user setting during submit procedure.
     * @param applicationId a unique application id.
     * @param scriptPath the file path of the validate script.
     * @return Nothing
     *
     * Run a validation script, check that the input user data is well formatted, and the
     * environment is as expected by the application definition.
     */
    fun runValidationScript(applicationId: String, scriptPath: String)

    /**
     * Delete all the files created for the given application - on both host computer and remote storage.
     * @param application ApplicationData - the application.
     * @return Nothing
     *
     * Delete all the files created for the given application - on both host computer and remote storage.
     */
    fun deleteApplication(application: ApplicationData)

    /**
     * Register the job submission related to an application.
     * @param application ApplicationData - the application.
     * @param jobId String - the id of the job (or container) just submitted.
     * @return Boolean - true if the submission succeeded, false otherwise.
     *
     * The HpcJobInfo associated to the application is created and the application state is moved
     * from TRANSFERRING to RUNNING.
     * The HpcJobInfo state is set to SUBMITTED.
     */
    fun registerJobSubmission(application: ApplicationData, jobId: String): Boolean

    /**
     * Set application state and update the internal memory repository.
     * @param application ApplicationData - the application.
     * @param state ApplicationState - the state to be set
     * @param from A list of ApplicationStates, run the state updated only if the application was in anyone of the specified states. The default value is null, no condition.
     * @return Boolean - true if the state has been updated. False if the state was no valid.
     *
     */
    fun updateApplicationState(application: ApplicationData, state: ApplicationState, from: List<ApplicationState>? = null) : Boolean

    /**
     * Has no arguments and no result, so callers can only observe its effect through the stored
     * application states.
     */
    fun refreshSubmittedApplications()
}
