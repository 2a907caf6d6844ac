package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.FutureTask;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ExtendedBaseRules;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is used to represent the <code>acl-actor</code> element of the descriptor.
 */
class ACLActor extends AbstractActor {

    static final String ACTOR_TYPE_EFGROUP = "efgroup";
    static final String ACTOR_TYPE_OSGROUP = "osgroup";
    static final String DEFAULT_TYPE = ACTOR_TYPE_EFGROUP;

    private final Map<String, ACLMember> members;

    private final String type;
    private String desc;

    private final String plugin;

    /**
     * ACLDocument instance
     */
    private final ACLDocument aclDocument;

    /**
     * Holds the source of the load script, used to detect its modification.
     */
    private Source source;

    /**
     * Ids of the members that the last run of the load script added, dropped before the next run.
     */
    private final Set<String> loadedMembers = new HashSet<>();


    ACLActor(final String id, final String type, final String plugin, final ACLDocument aclDocument) {
        super(id);

        if ((type == null) || (type.length() == 0)) {
            this.type = DEFAULT_TYPE;
        } else if (type.equals(ACTOR_TYPE_EFGROUP) || type.equals(ACTOR_TYPE_OSGROUP)) {
            this.type = type;
        } else {
            throw new IllegalArgumentException("The type (" + type + ") attribute is not valid");
        }

        if (((plugin == null) || (plugin.length() == 0)) && isOsGroup()) {
            throw new IllegalArgumentException("The 'plugin' attribute can not be null when type is 'osgroup'");
        }

        this.plugin = plugin;
        this.aclDocument = aclDocument;

        getLog().debug("id (" + id + "), type (" + type + "), plugin (" + plugin + ")");

        this.members = new HashMap<>();

        if (isOsGroup()) {
            loadUsers(this.aclDocument);
        }

    }

    private boolean isOsGroup() {
        return type.equals(ACTOR_TYPE_OSGROUP);
    }


    private void loadUsers(ACLDocument aclDocument) {

        final Digester digester = createDigester(aclDocument);

        Process process = null;

        try {

            process = createProcess();

            closeSTDIN(process);

            // stderr is read while stdout is parsed, so that a full pipe can not block the script
            final InputStream errorStream = process.getErrorStream();
            final FutureTask<StringBuffer> stderr = new FutureTask<>(() -> readStream(errorStream));
            new Thread(stderr, "ef.load.users stderr").start();

            members.keySet().removeAll(loadedMembers);
            final Set<String> before = new HashSet<>(members.keySet());
            InputStream inputStream = process.getInputStream();
            digester.parse(inputStream);
            inputStream.close();
            loadedMembers.clear();
            loadedMembers.addAll(members.keySet());
            loadedMembers.removeAll(before);

            int code = process.waitFor();
            if (code != 0) {
                dumpErrorStatus(process, code, stderr.get());
            }
        } catch (Exception ex) {

            getLog().error("Couldn't load group (" + id() + ")", ex);
            return;

        } finally {
            if (process != null) {
                process.destroy();
            }
        }

    }

    private void closeSTDIN(Process process) {
        if (process.getOutputStream() != null) {
            try {
                process.getOutputStream().close();
            } catch (IOException ioe) {
                //ignore this case
            }

            if (getLog().isDebugEnabled()) {
                getLog().debug("closed ef.load.users process stdin");
            }
        }
    }


    private void dumpErrorStatus(Process process, int code, StringBuffer stderr) throws IOException {

        getLog().error("exit code (" + code + ")");

        InputStream inputStream;
        StringBuffer sb;

        inputStream = process.getInputStream();
        sb = readStream(inputStream);
        inputStream.close();

        if (sb.length() > 0) {
            getLog().error("stdout during group load:\n" + sb);
        }

        sb = stderr;

        if (sb.length() > 0) {
            getLog().error("stderr during group load:\n" + sb);
        }

    }

    private Digester createDigester(ACLDocument aclDocument) {

        Digester digester = new Digester();

        digester.setRules(new ExtendedBaseRules());
        digester.setNamespaceAware(true);
        digester.setRuleNamespaceURI("http://www.raldanor.com/2000/RaldaNor");
        digester.setClassLoader(getClass().getClassLoader());

        digester.push(aclDocument);
        digester.push(this);
        digester.addRuleSet(new ActorRuleSet(digester.getRuleNamespaceURI()));

        return digester;
    }

    private StringBuffer readStream(final InputStream inputStream) {

        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

        String line = null;
        StringBuffer sb = new StringBuffer();
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            br.close();
        } catch (IOException ioe) {
            //ignore this case
        }

        return sb;
    }


    private Process createProcess()
        throws IOException {

        String[] exec = {};
        try {
            exec = getExecutable();
        } catch (SourceCreateException sce) {
            throw new IOException("Trouble loading script: " + sce.getMessage());
        }

        File tmpDir = Utils.getTempDir();

        if (getLog().isDebugEnabled()) {
            getLog().debug("using load script (" + String.join(" ", exec) + ")");
            getLog().debug("executing in tmp dir (" + tmpDir.getAbsolutePath() + ")");
        }

        return Runtime.getRuntime().exec(exec, createEnv(), tmpDir);
    }

    private String[] createEnv() {
        String[] env = {"EF_ROOT=" + Utils.getEfRoot(),
            "EF_USER=" + findUser(),
            "EF_ACTOR_ID=" + id()};
        return env;
    }

    private String findUser() {
        String user = System.getProperty("user.name");

        if (isSuperUser(user)) {
            String efadmin = Utils.getProperty("EF_ADMIN");

            if (Utils.isVoid(efadmin)) {
                throw new IllegalStateException("The EF_ADMIN property does not exist");
            }

            StringTokenizer st = new StringTokenizer(efadmin);

            if (!st.hasMoreTokens()) {
                throw new IllegalStateException("The EF_ADMIN property (" + efadmin + ") is void");
            }

            user = st.nextToken();
        }

        return user;
    }

    private boolean isSuperUser(final String user) {
        return user.equals("root");
    }

    /**
     * Convert the script spec into something
     * that can be run via an exec.
     */
    private String[] getExecutable()
        throws SourceCreateException {
        // the actor id is appended as the single argument,
        // (lets the script change behavior, if necessary)
        return new String[] {getScript().getAbsolutePath(), id()};
    }

    /**
     * Using the <code>plugin</code> member pathname, compute a File to the plugin's load.users script. Also locate a
     * Source for the file so that we can detect a change to it. We assign it to a class level member so that whenever
     * the underlying source gets checked upon, it always gets the same modification state.
     */
    private File getScript()
        throws SourceCreateException {
        String script = "plugins" + File.separator + plugin +
            File.separator + "bin" + File.separator +
            "ef.load.users";
        File scriptFile = new File(Utils.getEfRoot(), script);
        source = Utils.locate(SourceFactory.class).create(scriptFile.getAbsolutePath());
        return scriptFile;
    }

    /**
     * Set the description for this actor
     */
    public void setDescription(final String desc) {
        this.desc = desc;
    }

    /**
     * Return the description of this actor.
     */
    String getDescription() {
        return desc;
    }


    /**
     * Add a new member into the actor list.
     *
     * @param member of the actor
     * @return true is the member has been added, otherwise false
     */
    public boolean add(final ACLMember member) {
        boolean addMember = false;
        if (member != null) {

            getLog().debug(this + " add member (" + member + ")");

            addMember = (members.put(member.id(), member) == null);
        }

        return addMember;
    }

    /**
     * Check to see if we need to reload members
     */
    private void checkModification() {

        if (isOsGroup()
            && source != null
            && source.wasModified()) {

            loadUsers(aclDocument);

        }

    }

    @Override
    protected Collection<ACLMember> members() {
        checkModification();
        return members.values();
    }

    @Override
    public String toString() {
        return "ACLActor[" + id() + "]";
    }

    /**
     * Append a serialization of this <code>ACLActor</code> item to <code>aclActorList</code>
     */
    void appendXmlTo(final Element aclActorList) {
        if (aclActorList != null) {
            Document document = aclActorList.getOwnerDocument();

            Element aclActor = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:acl-actor");
            aclActor.setAttribute("id", id());
            aclActor.setAttribute("type", type);

            aclActorList.appendChild(aclActor);

            if (!Utils.isVoid(desc)) {
                Element info = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:info");
                info.appendChild(document.createTextNode(desc));
                aclActor.appendChild(info);
            }

            for (ACLMember m : members()) {
                m.appendXmlTo(aclActor);
            }

        }
    }

}
