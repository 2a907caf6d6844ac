package com.raldanor.server.spoolers;

import com.raldanor.common.User;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * {@link Spooler} Proxy that keeps all basic {@link Spooler} information (id,
 * name, properties, visibility, owner, guests)<br/>
 * 
 */
final class SpoolerProxy extends SpoolerImpl {

	private static final long serialVersionUID = 7151636407392036435L;

	/**
	 * Inherited fields hold a delta over itsSpooler. Set values override it, and null map values
	 * mark removals. Being transient, this field is null after deserialization, so refresh() needs
	 * a proxy built by the constructor.
	 */
	private transient final DefaultSpoolerRepository repository;

	private final String spoolerUri;
	private SpoolerImpl itsSpooler;
	private boolean setAgentInfo = false;

	/**
	 * Creates a <code>SpoolerProxy</code> for the {@link Spooler} that has the
	 * given {@link SpoolerImpl} as its actual instance.
	 * 
	 * @param spooler sets itsSpooler.
	 * @param repository used to reload enclosed spooler
	 */
	SpoolerProxy(SpoolerImpl spooler, DefaultSpoolerRepository repository) {
		super(spooler);
		itsSpooler = spooler;
		spoolerUri = spooler.getURI();
		this.repository = repository;
	}

	/**
	 * Returns the spooler name.
	 * 
	 * @return the spooler name or null.
	 */
	@Override
	public synchronized String getName() {
		if (getAlias() != null) {
			return getAlias();
		}
		return getSpooler().getName();
	}

	private SpoolerImpl getSpooler() {
		return itsSpooler;
	}

	/**
	 * Save the spooler itsSpooler
	 * 
	 * @param out the output stream.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.ObjectOutputStream
	 */
	@Override
	public void save(ObjectOutputStream out) throws IOException {
		getSpooler().save(out);
	}

	/**
	 * Get the time-to-live of this <code>Spooler</code>.
	 * 
	 * @return the time-to-live (ttl).
	 */
	@Override
	protected long getTimeToLive() {
		// A value >= 0 means the proxy overrides the ttl. clean() sets -1 to fall back to
		// itsSpooler.
		if (super.getTimeToLive() >= 0) {
			return super.getTimeToLive();
		}
		return getSpooler().getTimeToLive();
	}

	/**
	 * Get the spooler's expiration time.
	 * 
	 * @return the spooler's expiration time.
	 */
	@Override
	protected long getExpirationTime() {
		if (super.getExpirationTime() > 0) {
			return super.getExpirationTime();
		}
		return getSpooler().getExpirationTime();
	}

	/**
	 * Returns the owner name of the enclosed spooler.
	 * 
	 * @return the spooler owner username.
	 */
	@Override
	public String getOwnerName() {
		return itsSpooler.getOwnerName();
	}

	/**
	 * Get the info related with the agent that the spooler is using.
	 */
	@Override
	public AgentInfo getAgent() {
		if (super.getAgent() != null) {
			return super.getAgent();
		}
		return getSpooler().getAgent();
	}

	/**
	 * Set the agent related info with this spooler. It can update itsSpooler.
	 * 
	 * @param agentInfo the agent information.
	 */
	@Override
	protected void setAgent(AgentInfo agentInfo) {
		// The flag records that an agent was set, even to null, so update() copies it across.
		setAgentInfo = true;
		super.setAgent(agentInfo);
	}

	/**
	 * Obtains the agent abstract path
	 * 
	 * @return {@link File}
	 */
	@Override
	protected File getAgentAbstractPath() {
		if (super.getAgentAbstractPath() != null) {
			return super.getAgentAbstractPath();
		}
		return itsSpooler.getAgentAbstractPath();
	}

	/**
	 * Returns metadata related to this spooler.
	 * 
	 * @return metadata related to this spooler.
	 */
	@Override
	public Collection<Spooler.Metadata> getAllMetadata() {
		final Map<String, Spooler.Metadata> metadataMap = mergeMaps(getSpooler().getMetadataMap(),
				super.getMetadataMap());
		return Collections.unmodifiableCollection(metadataMap.values());
	}

	/**
	 * Returns the metadata related to the specified name.
	 * 
	 * @param key the metadata key.
	 * @return metadata associated with name.
	 */
	@Override
	public synchronized Spooler.Metadata getMetadata(String key) {
		if (super.getMetadataMap().containsKey(key)) {
			return super.getMetadataMap().get(key);
		}
		return getSpooler().getMetadata(key);
	}

	/**
	 * Removes the metadata related to the specified name.
	 * 
	 * @param key the metadata key.
	 */
	@Override
	public synchronized void removeMetadata(String key) {
		if (isReadOnly(key)) {
			getLog().warn(
					"Spooler (" + getURI() + ") - metadata (" + key + ") cannot be removed.");
		} else {
			// A null tombstone, not a removal, so getMetadata returns null instead of falling back
			// to itsSpooler.
			super.getMetadataMap().put(key, null);
		}
	}

	/**
	 * Accessor method for guests.
	 * 
	 */
	@Override
	public SpoolerGuest getGuest(String username) {
		if (super.getGuestsMap().containsKey(username)) {
			return super.getGuestsMap().get(username);
		}
		return getSpooler().getGuest(username);
	}

	/**
	 * Changes baseMap in place, with null deltas removing keys. Base {a:1,b:2} with delta
	 * {b:null,c:3} becomes {a:1,c:3}.
	 */
	static <T> Map<String, T> updateMap(Map<String, T> baseMap, Map<String, T> deltaMap) {
		for (Map.Entry<String, T> entry : deltaMap.entrySet()) {
			if (entry.getValue() != null) {
				baseMap.put(entry.getKey(), entry.getValue());
			} else {
				baseMap.remove(entry.getKey());
			}
		}
		return baseMap;
	}

	static <T> Map<String, T> mergeMaps(Map<String, T> baseMap, Map<String, T> deltaMap) {
		// Same rule as updateMap, but on a copy, so neither input changes.
		Map<String, T> mergedMap = new HashMap<>(baseMap);
		for (Map.Entry<String, T> entry : deltaMap.entrySet()) {
			if (entry.getValue() != null) {
				mergedMap.put(entry.getKey(), entry.getValue());
			} else {
				mergedMap.remove(entry.getKey());
			}
		}
		return mergedMap;
	}

	/**
	 * Returns the guests related to this spooler.
	 * 
	 * @return retuns a set of SpoolerGuests.
	 */
	@Override
	public Set<SpoolerGuest> getGuests() {
		final Map<String, SpoolerGuest> guestMap = mergeMaps(getSpooler().getGuestsMap(),
				super.getGuestsMap());
		return new HashSet<SpoolerGuest>(guestMap.values());
	}

	/**
	 * Removes given guest.
	 */
	@Override
	public void remove(SpoolerGuest g) {
		// Tombstone, so a guest present only in itsSpooler is hidden as well.
		getGuestsMap().put(g.getId(), null);
	}

	/**
	 * Finds out if the spooler has a guest or not.
	 * 
	 * @param id
	 * 
	 * @return true if there is a guest for the specified namespace, false if not.
	 */
	@Override
	public boolean hasGuest(String id) {
		if (super.getGuestsMap().containsKey(id)) {
			return super.getGuestsMap().get(id) != null;
		}
		return getSpooler().hasGuest(id);
	}

	/**
	 * Returns the user owning this spooler.
	 * 
	 * @return {@link User} object or <code>null</code> if there's no end-user
	 */
	@Override
	protected User getOwner() {
		return itsSpooler.getOwner();
	}

	@Override
	public boolean belongsTo(User user) {
		return itsSpooler.belongsTo(user);
	}

	/**
	 * @param guests the guests to set
	 */
	@Override
	public void setGuests(Set<SpoolerGuest> guests) {
		// Tombstones every guest in both layers before adding the given ones, so getGuests() ends
		// up equal to the argument.
		for (final String key : getGuestsMap().keySet()) {
			getGuestsMap().put(key, null);
		}
		for (final String key : getSpooler().getGuestsMap().keySet()) {
			getGuestsMap().put(key, null);
		}

		for (final SpoolerGuest g : guests) {
			getGuestsMap().put(g.getId(), g);
		}

	}

	/**
	 * @param group the group to set guests for
	 * @param users guests to set
	 */
	@Override
	public void setGroupGuests(String group, Map<String, String> users) {
		// Locks the delta guest map for the whole add-then-prune pass.
		synchronized (getGuestsMap()) {
			for (final Map.Entry<String, String> user : users.entrySet()) {
				final String username = user.getKey();
				String realname = user.getValue();
				SpoolerGuest newGuest;
				if (!hasGuest(username)) {
					newGuest = SpoolerGuest.newSpoolerGuest(username);
				} else {
					newGuest = getGuest(username);
				}

				// The guest may be the instance that itsSpooler holds, so it is changed in place.
				// A null real name keeps the old name.
				newGuest.setName(realname);
				newGuest.addGroup(group);
				add(newGuest);
			}

			// Guests not in users lose this group, and guests left with no groups are tombstoned.
			for (final SpoolerGuest guest : getGuests()) {
				if (!users.containsKey(guest.getId())) {
					guest.removeGroup(group);
					if (guest.getGroups().isEmpty()) {
						getGuestsMap().put(guest.getId(), null);
					} else {
						add(guest);
					}
				}
			}
		}
	}

	String getSpoolerUri() {
		return spoolerUri;
	}

	/**
	 * Replays the delta onto a freshly loaded spooler, then adopts it. The agent is copied only
	 * when set through setAgent, including null.
	 */
	void update(SpoolerImpl spooler) {
		if (isSetAgentInfo()) {
			spooler.setAgent(super.getAgent());
		}
		if (super.getExpirationTime() > 0) {
			spooler.setExpirationTTLTimes(super.getExpirationTime(), super.getTimeToLive());
		}
		if (super.getAgentAbstractPath() != null) {
			spooler.setAgentAbstractPath(super.getAgentAbstractPath());
		}
		if (super.getAlias() != null) {
			spooler.setAlias(super.getAlias());
		}
		updateMap(spooler.getMetadataMap(), super.getMetadataMap());
		updateMap(spooler.getGuestsMap(), super.getGuestsMap());
		// The effective value is the AND of both layers, so this only writes when that result
		// differs from the new spooler's value.
		if (isServerLocalEnabled() != spooler.isServerLocalEnabled()) {
			spooler.setServerLocalEnabled(isServerLocalEnabled());
		}
		itsSpooler = spooler;
	}

	boolean isSetAgentInfo() {
		return setAgentInfo;
	}

	@Override
	protected boolean isServerLocalEnabled() {
		return super.isServerLocalEnabled() && getSpooler().isServerLocalEnabled();
	}

	void clean() {
		setAgentInfo = false;
		super.setAgent(null);
		// -1 makes getTimeToLive and getExpirationTime fall back to itsSpooler.
		super.setExpirationTTLTimes(-1, -1);
		super.setAlias(null);
		getMetadataMap().clear();
		getGuestsMap().clear();
	}

	@Override
	public void refresh() {
		// Swaps in the repository's instance without replaying the delta. The delta still takes
		// precedence when read.
		itsSpooler = repository.getSpoolerImpl(spoolerUri);
	}

	private Log getLog() {
		return LogFactory.getLog(getClass());
	}
}
