package com.raldanor.common.strategy.os;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.EfEnvComparator;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.SessionValue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * OS-specific Script abstraction. Provides a contract for these
 * subclasses that have to provide the system with an executable script.
 */
public abstract class Script {
   
   protected static final String VAR_SEP = "=";
   
   protected static final String ECHO = "echo ";
   
   protected static final String EF_MAX_VALUE_LEN = "ef.max.value.len";
   private static final String DEFAULT_MAX_VALUE_LENGTH = "16384";
   
   private String user;
   
   private final Service service;
   
   private StringWriter stringWriter; // streams scripts
   private PrintWriter printWriter;
   
   private boolean isStreamClosed;
   
   private File scriptFile;    // non streaming
   
   private boolean streamScriptsInited;
   private boolean streamScripts;
   private int maxValueLength = -1;
   
   protected Script(Service service) throws IOException {
      if (service == null) {
         throw new IllegalArgumentException("The service can not be null");
      }
      // The service must be assigned before createWriters(), since streamScripts() and
      // createScriptFile() read it.
      this.service = service;
      // The user is fixed at construction. An AuthorizationService supplies it directly; otherwise
      // EF_RUN_OS_ACTION_AS_USER overrides EF_USER only when the subclass supports switching.
      defineUser(service);
      createWriters();
   }
   private void defineUser(Service service) {
      if (service instanceof AuthorizationService) {
         user = ((AuthorizationService) service).userRunningAuthorization();
      }
      else {
         user = service.getProperty("EF_USER");
         String runAsUser =
                service.getProperty("EF_RUN_OS_ACTION_AS_USER");
         if (!Utils.isVoid(runAsUser)) {
            if (supportsRunOsActionAsUser()) {
               getLog().debug("Executing service with EF_RUN_OS_ACTION_AS_USER"
                                           + " (" + runAsUser + ")");
               user = runAsUser;
            }
            else {
               String message = "Cannot switch user to EF_RUN_OS_ACTION_AS_USER"
                                  + " (" + runAsUser + ")";
               getLog().info(message);
            }
         }
      }
      
   }
   abstract boolean supportsRunOsActionAsUser();
   
   private Log getLog(){
      return LogFactory.getLog(getClass());
   }
   
   private void createWriters() throws IOException {
      // Streaming keeps the script in memory; otherwise it is written from the start to a temp
      // file in the working directory.
      if (streamScripts()) {
         stringWriter = new StringWriter();
         printWriter = new PrintWriter(stringWriter);
      }
      else {
         scriptFile = createScriptFile(service());
         printWriter = new PrintWriter(new FileWriter(scriptFile));
      }
   }
   
   protected Service service(){
      return service;
   }
   /**
    * Returns this <code>Script</code> contents.
    *
    * @return <code>String</code> containing this <code>Script</code>'s contents
    * when streaming, otherwise the path of the script file
    * @see #execute
    */
   protected String getContents(){
      if (streamScripts()) {
         return stringWriter.toString();
      }
      return scriptFile.getAbsolutePath();
   }
   
   /**
    * Executes this <code>Script</code>.
    *
    * @return The executing <code>Process</code>
    * @throws IOException If an input/output error occurs
    */
   public Process execute() throws IOException {
      // Order matters: the working directory is set before getEnv, so EF_SPOOLER is part of the
      // environment. The stream is closed before getContents and the process start, so the script
      // is complete.
      writeHeader(service(), printWriter);
      printWriter.println();
      File workingDir = getWorkingDir(service());
      setScriptWorkingDir(workingDir, printWriter);
      printWriter.println();
      
      String[] env = getEnv(service());
      writeEnv(env, printWriter);
      printWriter.println();
      
      writeCommand(service(), printWriter);
      closeStream();
      String[] cmd = getCommand(service());
      return createProcess(cmd, env, workingDir);
   }
   
   private void closeStream() {
      if (!isStreamClosed){
         printWriter.flush();
         printWriter.close();
         isStreamClosed = true;
      }
   }
   /**
    * Writes a change of directory to the given working directory and
    * exports it to the service as EF_SPOOLER.
    *
    * @param workingDir the new working directory
    * @param printWriter custom writer
    */
   protected void setScriptWorkingDir(File workingDir, PrintWriter printWriter){
      if (workingDir != null) {
         printWriter.println("cd " + workingDir.getAbsolutePath());
         service().setEnv("EF_SPOOLER", workingDir.getAbsolutePath());
      }
   }
   /**
    * Deletes the physical Script.
    *
    * @return <b>True</b> if this <code>Script</code> has been deleted,
    * <b>False</b> otherwise
    */
   public boolean delete(){
      // Streamed scripts have no file, so there is nothing to delete and success is reported.
      if (!streamScripts() && scriptFile != null){
         closeStream();
         return scriptFile.delete();
      }
      return true;
   }
   
   /**
    * Creates a <code>Process</code> that will execute this <code>Script</code>.
    *
    * @param cmd	Runnable
    * @param env	The environment
    * @param dir	Working directory for running program (if dir == null,
    *		working directory is same as RaldaNor's working directory)
    *
    * @return The executing process
    * @throws IOException If an I/O error occurs
    * @see #execute
    */
   protected Process createProcess(String cmd[], String env[], File dir)
           throws IOException
   {
      // A null environment makes the child inherit the JVM's environment. That is the default
      // here; env is passed only when useEnvDuringExec() is overridden to return true.
      String execEnv[] = useEnvDuringExec() ? env : null;
      
      Process process = Runtime.getRuntime().exec(cmd, execEnv, dir);
      // A streamed script reaches the process only through its standard input. Closing the writer
      // ends that input.
      if (streamScripts()) {
         try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), Utils.getPlatformCharset()))){
            out.write(getContents());
            out.flush();
         }
      }
      return process;
   }
   
   public void writeScript() throws IOException {
      if (streamScripts()) {
         writeScript(createScriptFile(service()));
      }
      else {
         printWriter.flush();
      }
   }
   
   protected File createScriptFile(Service service) throws IOException {
      // A file script reuses its one file. A streamed script gets a new temp file on every call,
      // for example on each writeScript().
      if (scriptFile == null || streamScripts()) {
         File dir = getWorkingDir(service);
         scriptFile = File.createTempFile(getPrefix(),
                                          getSuffix(),
                                          dir);
      }
      return scriptFile;
   }
   /**
    * Returns the prefix of the script file's name
    *
    * @return the prefix of the script file's name
    */
   protected String getPrefix(){
      return ".ef";
   }
   /**
    * Returns the suffix of the script file's name
    *
    * @return the suffix of the script file's name
    */
   protected String getSuffix(){
      return ".tmp";
   }
   /**
    * Writes this <code>Script</code> contents to a file.
    *
    * @param script The <code>File</code> to write its contents.
    * @throws IOException If an I/O error occurs
    */
   public void writeScript(File script) throws IOException {
      // The file must already exist as a regular file. createTempFile creates it, so files from
      // createScriptFile pass.
      if (script != null && script.isFile()) {
         try (FileWriter fw = new FileWriter(script)){
            fw.write(getContents());
            fw.flush();
         }
      }
      else if (script == null){
         throw new IOException("The file to write to cannot be null");
      }
      else {
         throw new IOException("The file to write to cannot be a directory");
      }
   }
   /**
    * Writes the header for this <code>Script</code>.
    *
    * @param service The service that needs to generate the <code>Script</code>
    * @param printWriter A <code>PrintWriter</code> instance to write the
    * <code>Script</code> to
    * @see #writeCommand
    * @see #getContents
    */
   protected abstract void writeHeader(Service service, PrintWriter printWriter);
   
   /**
    * Gets the working directory for this <code>Script</code>.
    *
    * @param service The service that needs to generate the <code>Script</code>
    *
    * @return The working directory for this <code>Script</code>
    */
   protected File getWorkingDir(Service service){
      File dir = null;
      if (service.getSpooler() != null) {
         dir = service.getSpooler().getWorkingDirectory();
      }
      if (dir == null) {
         dir = Utils.getTempDir();
      }
      return dir;
   }
   /**
    * Gets the encoded environment for the service
    *
    * @param service The service that has to generate the <code>Script</code>
    * @return <code>String []</code> containing the service environment,
    * in key=value format
    * @see #execute
    */
   protected String[] getEnv(Service service){
      Properties env = service.getEnv();
      Map<String, SessionValue> sessionSettings;
      if (service.getUser() != null){
         sessionSettings = service.getUser().getSessionSettings();
      }
      else {
         sessionSettings = Collections.emptyMap();
      }
      // The array is sized for every env entry plus every session setting.
      String[] retEnv = new String[env.size() + sessionSettings.size()];
      int index = 0;
      // we want to have a sorted environment always
      TreeSet<String> orderedEnv = new TreeSet<>(new EfEnvComparator());
      // Service variables come first, sorted by EfEnvComparator. Session settings follow in map
      // order.
      orderedEnv.addAll(env.stringPropertyNames());
      for (String key : orderedEnv) {
         retEnv[index++] = key + VAR_SEP + encode(env.getProperty(key));
      }
      // adds the session private ones
      for (Map.Entry<String, SessionValue> entry: sessionSettings.entrySet()){
         String val = entry.getValue().toString();
         if (val != null){
            retEnv[index++] = entry.getKey() + VAR_SEP + encode(val);
         }
      }
      return retEnv;
   }
   protected String encode(String value){
      // A void value, including null, is returned unchanged. Each character the subclass flags
      // gets escapeChar() before it; with a backslash escape for quotes, a"b becomes a\"b.
      if (Utils.isVoid(value)) {
         return value;
      }
      StringBuilder result = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         if (needsEscaping(c)){
            result.append(escapeChar());
         }
         result.append(c);
      }
      return result.toString();
   }
   protected abstract boolean needsEscaping(char c);
   protected abstract char escapeChar();
   protected abstract void writeEnv(String[] env, PrintWriter printWriter);
   
   protected boolean useEnvDuringExec(){
      return false;
   }
   
   /**
    * Gets the executable code.
    *
    * @param service The service that has to generate the <code>Script</code>
    * @return <code>String []</code> containing the code
    * @see #execute
    */
   protected abstract String [] getCommand(Service service);
   
   /**
    * Writes the command to PrintWriter. The service command is written in a
    * sub-shell, between the optional start and end delimiters, followed by
    * the exit code.
    *
    * @param service The service that has to generate the <code>Script</code>
    * @param printWriter A <code>PrintWriter</code> instance to write the
    * service commands to
    * @see #getContents
    */
   protected void writeCommand(Service service, PrintWriter printWriter){
      // A fresh id per script is stored as unique_id, so the _START and _END delimiters can be
      // matched in the output.
      String id = getUniqueID();
      service.setEnv("unique_id", id);
      if (service.wantsStartDelimiter()) {
         writeStartDelimiters(printWriter, id);
      }
      writePreCommands(printWriter);
      // The command runs in a sub-shell, and its exit status is grabbed right after it, before
      // post-commands can overwrite $?.
      printWriter.println(getSubShell(fixLF(getExecutionCommand(service))));
      writeGrabExitCode(printWriter);
      writePostCommands(printWriter);
      if (service.wantsEndDelimiter()) {
         writeEndDelimiters(printWriter, id);
      }
      // The script exits with the command's status, not that of the delimiters or post-commands.
      writeExitCode(printWriter);
   }
   String getSubShell(String command) {
      return "(" + command + ")";
   }
   void writeGrabExitCode(PrintWriter printWriter) {
      printWriter.println("_ef_exit_code=$?");
   }
   void writeExitCode(PrintWriter printWriter) {
      printWriter.println("exit ${_ef_exit_code}");
   }
   String getExecutionCommand(Service service) {
      return service.getProperty("COMMAND");
   }
   void writeStartDelimiters(PrintWriter printWriter, String id) {
      // When possible, the delimiters also go to the error stream, each after an empty line.
      if (canRedirectErrorMessages()) {
         printWriter.println(redirectError("\"\""));
         printWriter.println(redirectError(id + "_START"));
      }
      if (canWriteEmptyEcho()) {
         printWriter.println("echo \"\"");
      }
      printWriter.println(ECHO + id + "_START");
   }
   void writeEndDelimiters(PrintWriter printWriter, String id) {
      if (canWriteEmptyEcho()) {
         printWriter.println("echo \"\"");
      }
      printWriter.println(ECHO + id + "_END");
      if (canRedirectErrorMessages()) {
         printWriter.println(redirectError("\"\""));
         printWriter.println(redirectError(id + "_END"));
      }
   }
   boolean canRedirectErrorMessages() {
      return true;
   }
   boolean canWriteEmptyEcho() {
      return true;
   }
   String redirectError(String message) {
      return null;
   }
   /**
    * Returns the unique id used to build the output delimiters.
    *
    * @return <code>String </code> representing this <code>Script</code> 's UID
    * @see #getContents
    */
   abstract String getUniqueID();
   
   /**
    * Writes some commands of the shell script before the command
    * that the service wants to execute.
    *
    * @param printWriter A <code>PrintWriter</code> instance to write the
    * <code>Script</code> to
    */
   
   protected void writePreCommands(PrintWriter printWriter) {
   }
   
   /**
    * Writes some commands of the shell script after the command
    * that the service wants to execute.
    *
    * @param printWriter A <code>PrintWriter</code> instance to write the
    * <code>Script</code> to
    */
   void writePostCommands(PrintWriter printWriter) {
   }
   
   /**
    * Gets the EF variable name from compound
    *
    * @param compound	name = value string
    *
    * @return Variable name of the compound variable
    */
   String getEnvVar(String compound){
      if (Utils.isVoid(compound)){
         return "";
      }
      int index = compound.indexOf(VAR_SEP);
      // index > 0 means a leading "=" is not a separator. "A=b=c" gives name "A" and value "b=c",
      // while "=x" gives "=x" for both.
      if (index > 0){
         return compound.substring(0, index);
      }
      return compound;
   }
   
   /**
    * Gets the EF variable value from compound
    *
    * @param compound 	name = value string
    *
    * @return Variable value of the compound variable
    */
   String getEnvValue(String compound){
      if (Utils.isVoid(compound)){
         return "";
      }
      int index = compound.indexOf(VAR_SEP);
      if (index > 0){
         return compound.substring(index + 1);
      }
      return compound;
   }
   
   boolean streamScripts() {
      // Decided once per script; the finally block marks it decided even on an early return.
      // EF_STREAM_SCRIPTS can only turn streaming off, never on against Utils.streamScripts().
      if (!streamScriptsInited) {
         try {
            String serviceStreamScripts =
                   service().getProperty("EF_STREAM_SCRIPTS");
            if (serviceStreamScripts != null){
               streamScripts = Boolean.parseBoolean(serviceStreamScripts);
			   if (!streamScripts) return false;
            }
            streamScripts = Utils.streamScripts();
			if (!streamScripts) return false;

			// count all the characters in the EF environment, if
			// the count is not more than the maximum value length,
			// keep streaming enabled
			int totalValueLength = 0;
               // Only value lengths count. With the default limit of 16384, values totalling 15000
               // characters keep streaming, while 17000 switch to a file.
               for (Object obj : service().getEnv().values()) {
                  totalValueLength += obj.toString().length();
               }
			streamScripts = totalValueLength <= getMaxValueLength();
         }
         finally {
            streamScriptsInited = true;
         }
      }
      return streamScripts;
   }
   
   /**
    * Cleans up a string from ugly CRs and targets the correct system
    * line separator
    *
    * @param s The string that contains the original ughly LFs
    *
    * @return A string with the CR cleaned up, with the target system
    * line separator
    */
   String fixLF(String s) {
      if (s != null) {
         StringBuilder out = new StringBuilder();
         // Every LF becomes the platform separator and every CR is dropped. On Unix, "a\r\nb"
         // becomes "a\nb", and null becomes "".
         String goodLF = System.getProperty("line.separator", "");
         for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case 0x0d:
               /* skip CR: char '\r' */
               break;
            case 0x0a:
               /* LF: char '\n' */
               out.append(goodLF);
               break;
            default:
               /* other char */
               out.append(c);
            }
         }
         return out.toString();
      }
      return "";
   }
   
   protected String getUser(){
      return user;
   }
   
   protected int getMaxValueLength(){
      // -1 marks "not yet read". Lookup order is the service property, then the global property,
      // then 16384. A non-numeric value makes parseInt throw NumberFormatException.
      if (maxValueLength == -1){
         String valueLength = service().getProperty(EF_MAX_VALUE_LEN);
         if (Utils.isVoid(valueLength)) {
            valueLength = Utils.getProperty(EF_MAX_VALUE_LEN);
            if (Utils.isVoid(valueLength)) {
               valueLength = DEFAULT_MAX_VALUE_LENGTH;
            }
         }
         maxValueLength = Integer.parseInt(valueLength);
      }
      return maxValueLength;
   }
}
