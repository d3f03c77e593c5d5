/*
 * Keeps SAML messages by message id in a map held as an HTTP session attribute, so every storage
 * built for one session reads and writes the same entries. Building a storage drops entries that
 * have already expired. Later reads skip expired entries, and a successful get by id restarts that
 * entry's expiry window.
 */
package alrelix.sso.saml.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.opensaml.xml.XMLObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLMessageStorage {

    final static Logger LOGGER = LoggerFactory.getLogger(SAMLMessageStorage.class);
	
	private Map<String, SAMLObjectEntry<XMLObject>> messages;

    /**
     * Session attribute name under which the shared map is kept.
     */
    private final String SAML_MESSAGE_STORAGE_KEY =  "samlMessageStorageKey";
    
	public SAMLMessageStorage(HttpServletRequest request) {
		this(request.getSession());
	}

    /**
     * 
     * <pre>
     * binds the storage to the message map kept in the session
     * </pre>
     *
     * @param session
     */
	public SAMLMessageStorage(HttpSession session) {
		init(session);
	}

	private void init(HttpSession session) {
		// Every storage built for the same session works on this one map instance, which is looked
		// up and created under the session's lock.
		synchronized (session) {
			messages = (Map<String, SAMLObjectEntry<XMLObject>>) session.getAttribute(SAML_MESSAGE_STORAGE_KEY);
			if (messages == null) {
				messages = new ConcurrentHashMap<String, SAMLObjectEntry<XMLObject>>();
				session.setAttribute(SAML_MESSAGE_STORAGE_KEY, messages);
			} else {
				// Expired entries are purged only here, when a storage is built on an existing
				// map; later reads ignore them but leave them in place.
				refresh();
			}
		}
	}

	private void refresh() {
		if (messages == null)
			return;

		// The explicit iterator lets expired entries be removed during the pass, and the
		// concurrent map tolerates other threads changing it meanwhile.
		Iterator<Map.Entry<String, SAMLObjectEntry<XMLObject>>> iterator = messages
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, SAMLObjectEntry<XMLObject>> entry = iterator.next();
			if (entry.getValue().isExpired()) {
				iterator.remove();
			}
		}

	}

	/**
	 * Stores a message that never expires, replacing any entry under the same id.
	 */
	public void put(String messageId, XMLObject message) {
		messages.put(messageId, new SAMLObjectEntry<XMLObject>(message));
	}

	public void put(String messageId, XMLObject message, long duration) {
		messages.put(messageId, new SAMLObjectEntry<XMLObject>(message, duration));
	}

	/**
	 * <pre>
	 * get SAML Message
	 * </pre>
	 *
	 * @param messageId
	 * @return
	 */
	public XMLObject get(String messageId) {
		SAMLObjectEntry<XMLObject> entry = messages.get(messageId);
		if (entry == null) {
            LOGGER.debug("the message [{}] in storage does not exist.", messageId);
			return null;
		}
		// An expired entry stays in the map and is reported as missing.
		if (entry.isExpired()) {
            LOGGER.debug("the message [{}] in storage was expired.", messageId);
			return null;
		}
        entry.extendExpirationTime(); // 만료시간을 연장한다.
		return entry.getObject();
	}

	public <T> List<T> get(Class<T> type) {
		// This local list shadows the field, which is reached through this.messages below.
		List<T> messages = new ArrayList<T>();
		 
		for (Map.Entry<String, SAMLObjectEntry<XMLObject>> entry : this.messages.entrySet()) {
			SAMLObjectEntry<XMLObject> samlEntry = entry.getValue();
			if (samlEntry.isExpired()) {
				continue;
			}			

	          if(type.isInstance(samlEntry.getObject())) {       
	        	  messages.add((T)samlEntry.getObject());
	          }
		}
		return messages;
	}
	
    /**
     * <pre>
     * remove SAML Message
     * </pre>
     *
     * @param messageId
     * @return
     */
	public XMLObject remove(String messageId) {
		// The entry is removed even when expired, but then null is returned as if it were absent.
		SAMLObjectEntry<XMLObject> entry = messages.remove(messageId);
		if (entry == null) {
            return null;
		}
		if (entry.isExpired())
			return null;

		return entry.getObject();
	}

	public void removeAll() {
		messages.clear();
	}

	public Set<String> all() {
		// The view is backed by the live key set, so it reflects later puts and removals and may
		// include expired ids.
		return Collections.unmodifiableSet(messages.keySet());
	}

	public int size() {
		return messages.size();
	}

}
