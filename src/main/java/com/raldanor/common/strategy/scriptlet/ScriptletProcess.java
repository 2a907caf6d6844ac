package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.io.NullOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The specific Process to be used by the scriptlet Process Execution Strategy.
 * <p/>
 * <p>This instance exchanges data created with the scriptlet through an
 * appropriate pair of Streams.</p>
 */
class ScriptletProcess extends Process {

	/**
	 * The real runnable that runs the scriptlet.
	 * <p>
	 * It is set to <i>null</i> once {@link #destroy} is called.
	 * </p>
	 */
	private ScriptletRunnable scriptletRunnable;

	private final ThreadLocalPrintStream stdout;

	private final ThreadLocalPrintStream stderr;

    /**
     * Set only after run() returns normally. If run() throws, the next waitFor() runs the
     * scriptlet again.
     */
    private boolean scriptletRunnableExecuted;


    /**
	 * Constructs a new scriptlet process.
	 * <p>
	 * The process created is bound to the given scriptletRunnable object, which is run on the first
	 * call to {@link #waitFor()}.
	 * </p>
     *
     * @param scriptletRunnable the scriptlet to be run.
     * @param stdout            the process stdout.
     * @param stderr            the process stderr.
	 */
	ScriptletProcess(final ScriptletRunnable scriptletRunnable, final ThreadLocalPrintStream stdout, final ThreadLocalPrintStream stderr) {
        this.scriptletRunnable = scriptletRunnable;
        this.stdout = stdout;
		// destroy() undoes this marking on both streams.
		this.stdout.setRunningScriptlet();
		this.stderr = stderr;
		this.stderr.setRunningScriptlet();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy() {
		// After this, waitFor() does nothing and getResult() would fail with NullPointerException.
		// Call getResult() only before destroy().
		scriptletRunnable = null;
		stdout.unsetRunningScriptlet();
		stdout.clear();
		stderr.unsetRunningScriptlet();
		stderr.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int exitValue() {
		// The scriptlet is run first, but the exit value is always 0, whatever the scriptlet did.
		waitBeforeAnswering();
		return 0;
	}

	/**
	 * Returns the error stream of the scriptlet, once it has run.
	 *
	 * @return the error stream.
	 */
	@Override
	public InputStream getErrorStream() {
		waitBeforeAnswering();
        return stderr.getInputStream();
    }

	/**
	 * Returns the output stream of the scriptlet as an input stream, once it has run.
	 *
	 * @return the standard input stream
	 */
	@Override
	public InputStream getInputStream() {
		waitBeforeAnswering();
		return stdout.getInputStream();
	}

	/**
	 * Returns NullOutputStream to the client code (e.g. the connector
	 * implementation).
	 * <p/>
	 * <p>
	 * Data written to the returned stream is discarded.
	 * </p>
	 *
	 * @return a null OutputStream
	 */
	@Override
	public OutputStream getOutputStream() {
		return NullOutputStream.sharedInstance();
	}

	/**
	 * Runs the underlying runnable in the calling thread, if it has not been run yet.
	 */
	@Override
	public int waitFor()
			throws InterruptedException {
		// Runs synchronously in the calling thread; no other thread is started. It always returns
		// 0 and never actually throws InterruptedException.
		if (null != scriptletRunnable && !scriptletRunnableExecuted) {
			scriptletRunnable.run();
			scriptletRunnableExecuted = true;
		}
		return 0;
	}

	/**
	 * Returns <code>true</code> if the associated stdout or stderr stream
	 * is still active.
	 * <p/>
	 * <p>
	 * The scriptlet is run first, if it has not been run yet.
	 * </p>
	 */
	boolean isStreaming() {
		waitBeforeAnswering();
		return stdout.isActive() || stderr.isActive();
	}

	/**
	 * Gets the result of the encompassed scriptlet execution.
	 * <p>
	 * According to method {@link #waitBeforeAnswering()}, the scriptlet is run
	 * first, if it has not been run yet.
	 * </p>
	 *
	 * @return the scriptlet execution result.
	 */
	Object getResult() {
		waitBeforeAnswering();
		return scriptletRunnable.getValue();
	}

	/**
	 * Ensures that the scriptlet has run, ready to answering questions.
	 */
	private void waitBeforeAnswering() {
		try {
			// The catch exists only because waitFor() declares InterruptedException. The current
			// waitFor() never throws it.
			waitFor();
		} catch (final InterruptedException e) {
			// continue
		}
	}
}
