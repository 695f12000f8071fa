/*
 * Serves as both the registry of users and each user's attribute record. The static instance maps
 * uid to a child UserRegistry whose sessionData holds values such as "online" and "name". Calling
 * setAllOffline, then setOnline for each current uid, then removeOffline leaves only the users
 * just marked online. formCache keeps one CachedEvent per key, and putEvent replaces it when
 * lastId changes.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class UserRegistry {
	/**
	 * Attributes of one user, stored as String values.
	 */
	private Hashtable sessionData = new Hashtable();

	/**
	 * Used only on the registry level: uid to a per-user UserRegistry.
	 */
	protected final Hashtable users = new Hashtable();

	/**
	 * Cache of CachedEvent entries, keyed as passed to putEvent.
	 */
	private Hashtable formCache = new Hashtable();

	public static final UserRegistry instance = new UserRegistry();
	
	public final void clearAll() {
		this.sessionData.clear();
		this.users.clear();
		this.formCache.clear();
	}
	
	private void removeKey(String key) {
		if (key != null && this.sessionData.get(key) != null)
			this.sessionData.remove(key);
	}

	/**
	 * A null key is ignored. value must be non-null because Hashtable rejects null values.
	 */
	public final void put(String key, Object value) {
		if (key != null) {
			this.removeKey(key);
			this.sessionData.put(key, value);
		}
	}

	private String getValue(String key) {
		return (String) this.sessionData.get(key);
	}

	/**
	 * Marks users with an empty value instead of removing them, so removeOffline can drop those
	 * not marked again.
	 */
	public final void setAllOffline() {
		Enumeration userKeys = this.users.keys();
		
		while (userKeys.hasMoreElements()) {
			Object key = userKeys.nextElement();
			UserRegistry user;
			
			if ((user = (UserRegistry) this.users.get(key)) != null) {
				user.removeKey("online");
				user.put("online", "");
			}
		}
	}

	/**
	 * Removes users whose entry is missing or whose "online" value is not "online".
	 */
	public final void removeOffline() {
		Enumeration userKeys = this.users.keys();
		
		while (userKeys.hasMoreElements()) {
			Object key = userKeys.nextElement();
			UserRegistry user;
			if (!"online".equals((user = (UserRegistry) this.users.get(key)) != null ? user.getValue("online") : null)) {
				this.users.remove(key);
			}
		}
	}
	
	/**
	 * Returns the uids of online users missing from exclude, which must be non-null.
	 */
	public final Vector getOnlineExcept(Hashtable exclude) {
		Vector result = new Vector();
		Enumeration userKeys = this.users.keys();
		
		while (userKeys.hasMoreElements()) {
			Object key = userKeys.nextElement();
			UserRegistry user;
			
			if ("online".equals((user = (UserRegistry) this.users.get(key)) != null ? user.getValue("online") : null) 
					&& !exclude.containsKey(key)) {
				result.addElement(key);
			}
		}
		return result;
	}

	/**
	 * Creates the entry on first sight and always returns true.
	 */
	public final boolean setOnline(String uid) {
		UserRegistry user;
		
		if ((user = (UserRegistry) this.users.get(uid)) == null) {
			user = new UserRegistry();
			this.users.put(uid, user);
		}
		
		// Only the exact value "online" counts as online in removeOffline, getOnlineExcept and the
		// other checks.
		user.put("online", "online");
		return true;
	}

	public final void setName(String uid, String name) {
		UserRegistry user;
		
		if ((user = (UserRegistry) this.users.get(uid)) != null) {
			user.put("name", name);
		}
		
	}

	/**
	 * Returns true when a new entry was built. That happens when nothing is cached or the cached
	 * lastId differs from the one passed in. lastId must be non-null whenever an entry is
	 * cached.
	 */
	public final boolean putEvent(String key, String count, String lastId, String message, String icon) {
		boolean changed = false;
		CachedEvent markItem;
		
		if ((markItem = (CachedEvent) this.formCache.get(key)) != null
				&& !lastId.equals(markItem.getLastId()))
			markItem = null;
		if (markItem == null) {
			markItem = new CachedEvent(key, count, lastId, message, icon);
			changed = true;
		}

		this.formCache.put(key, markItem);
		return changed;
	}

	public final String getName() {
		return this.getValue("name");
	}

	public final String getUid() {
		return this.getValue("uid");
	}

	/**
	 * Lists the uids whose entry is missing or has no name, joined with commas in Hashtable order.
	 * With a named, b and c unnamed, it gives "b,c" in some order.
	 */
	public static String getOnlineIds() {
		StringBuffer result = new StringBuffer();
		Enumeration enumeration = instance.users.keys();

		while (enumeration.hasMoreElements()) {
			Object key = enumeration.nextElement();
			UserRegistry userItem;

			if ((userItem = (UserRegistry) instance.users.get(key)) == null	|| StringUtil.isEmpty(userItem.getValue("name"))) {
				

				if (result.length() != 0)
					result.append(',');
				result.append(key);
			}
		}

		return result.toString();
	}

	/**
	 * Returns a new table that shares the same user entries. Removing a key from it leaves users
	 * untouched, but changes made to an entry show in both.
	 */
	public final Hashtable copyUsers() {
		Hashtable result = new Hashtable();
		Enumeration enumeration = this.users.keys();
		
		while (enumeration.hasMoreElements()) {
			Object key = enumeration.nextElement();
			result.put(key, this.users.get(key));
		}
		
		return result;
	}
}
