/*
 * Holds the result of a SAML exchange for one subject: its name id, the local and peer entity ids,
 * a creation instant from SAMLUtils.now(), and an optional attribute map created on the first
 * setAttribute. Lookups tell a missing key from a stored null, either by returning a NullVal
 * marker or by returning the caller's default.
 */
package alrelix.sso.saml.context;

import alrelix.sso.saml.util.SAMLUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;

public class SAMLCredential implements Serializable {

	private static final long serialVersionUID = -1043860101721227730L;
	private String peerEntityId;
	private String localEntityId;
	private String nameId;
	private Map<String, Object> attrbs = null;
	private DateTime instant = null;

	/**
	 * Returned by getAttribute(key) for an absent key; each call builds a new instance, so test
	 * for it with instanceof rather than ==.
	 */
	public static class NullVal {

	}

	public SAMLCredential(String nameId, String localEntityId, String peerEntityId) {
		this.nameId = nameId;
		this.localEntityId = localEntityId;
		this.peerEntityId = peerEntityId;
		this.instant = SAMLUtils.now();
	}

	public String getNameId() {
		return this.nameId;
	}

	public void setNameId(String nameId) {
		this.nameId = nameId;
	}

	public String getLocalEntityId() {
		return this.localEntityId;
	}

	public String getPeerEntityId() {
		return this.peerEntityId;
	}

	public DateTime getInstant() {
		return this.instant;
	}

	public void setAttribute(String key, Object value) {
		if (this.attrbs == null) {
			this.attrbs = new HashMap<String, Object>();
		}
		this.attrbs.put(key, value);
	}

	public Object getAttribute(String key) {
		if (this.attrbs != null && this.attrbs.containsKey(key)) {
			return this.attrbs.get(key);
		}
		return new NullVal();
	}

	public Object getAttribute(String key, Object defaultValue) {
		if (this.attrbs != null && this.attrbs.containsKey(key)) {
			return this.attrbs.get(key);
		}
		return defaultValue;
	}

	/**
	 * Returns null rather than an empty set until an attribute exists; otherwise returns the map's
	 * live key view.
	 */
	public Set<String> getAttributeKeySet() {
		if (this.attrbs == null)
			return null;
		return this.attrbs.keySet();
	}

	/**
	 * Exposes the map itself, which is null until the first attribute; setAttributes replaces it
	 * wholesale, and passing null restores that state.
	 */
	public Map<String, Object> getAttributes() {
		return this.attrbs;
	}

	public void setAttributes(Map<String, Object> map) {
		this.attrbs = map;
	}

	public String toString() {
		String nl = System.getProperty("line.separator");
		StringBuilder builder = new StringBuilder();
		builder.append(this.nameId + nl);
		builder.append(this.localEntityId + nl);
		builder.append(this.peerEntityId + nl);
		if (this.attrbs != null) {
			for (String key : this.attrbs.keySet()) {
				Object attrVal = this.attrbs.get(key);
				// A Collection value expands to one entry per element, e.g. roles holding [a, b]
				// appends "roles=a | roles=b | ".
				if (attrVal instanceof Collection) {
					Iterator<?> iter = ((Collection<?>) attrVal).iterator();
					while (iter.hasNext()) {
						builder.append(key + "=" + iter.next() + " | ");
					}
				} else {
					builder.append(key + "= " + attrVal + ", ");
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Equality and hashCode use the name id and both entity ids, so credentials for different users
	 * of the same peer differ.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof SAMLCredential)) {
			return false;
		} else {
			SAMLCredential target = (SAMLCredential) obj;
			// Assumes a non-null peerEntityId on this object; the other two ids may be null.
			return this.peerEntityId.equals(target.peerEntityId)
					&& Objects.equals(this.localEntityId, target.localEntityId)
					&& Objects.equals(this.nameId, target.nameId);
		}
	}

	public int hashCode() {
		// Equal ids give equal values, matching equals, with the same non-null peerEntityId
		// requirement.
		return 30 ^ this.peerEntityId.hashCode() ^ Objects.hash(this.localEntityId, this.nameId);
	}
}
