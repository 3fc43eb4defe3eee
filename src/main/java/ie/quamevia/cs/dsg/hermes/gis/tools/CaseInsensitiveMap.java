/*
 * Hashtable whose keys are stored lower-cased, so lookups, puts and removals match a key
 * regardless of its case. Each stored value is a KeyAndValue wrapper holding the key as the caller
 * wrote it together with the value, and get, put and remove unwrap it so callers see plain values.
 * Keys must be Strings or the casts throw. Inherited methods such as elements return the wrappers,
 * not the values.
 */
package ie.quamevia.cs.dsg.hermes.gis.tools;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;

import java.util.Hashtable;

public class CaseInsensitiveMap extends Hashtable
{
    public boolean containsKey(Object key) {
        // A null key answers false instead of reaching Hashtable, which would throw.
        return key == null ? false : super.containsKey(((String)key).toLowerCase());
    }

    public Object get(Object key) {
        if(key != null) {
            KeyAndValue kv = (KeyAndValue)super.get(((String)key).toLowerCase());
            return kv != null ? kv.getValue() : null;
        } else {
            return null;
        }
    }

    /**
     * Overloads rather than overrides Hashtable.put, so it is chosen only through a
     * CaseInsensitiveMap reference. Returns the earlier value under the same key in any case; a
     * failure such as a null key is logged and null is returned.
     */
    public Object put(String key, Object value)
    {
        KeyAndValue kv = null;
        try
        {
            // The wrapper is never null, so a null value can be stored even though Hashtable
            // itself rejects nulls.
            kv = (KeyAndValue)super.put(key.toLowerCase(), new KeyAndValue(key, value));
        }
        catch(Exception e) {
            MobileGIS.log.error(e.getMessage(), this);
        }

        return kv != null ? kv.getValue() : null;
    }

    public Object remove(Object key) {
        if(key != null) {
            KeyAndValue kv = (KeyAndValue)super.remove(((String)key).toLowerCase());
            return kv != null ? kv.getValue() : null;
        } else {
            return null;
        }
    }

    public boolean equals(Object obj) {
        boolean areEqual = false;
        if(this == obj) {
            areEqual = true;
        } else if(obj != null && obj.getClass().equals(CaseInsensitiveMap.class)) {
            CaseInsensitiveMap _otherMap = (CaseInsensitiveMap)obj;
            System.out.println("equals is not fully implemented yet");
        }

        return areEqual;
    }

    /**
     * Keeps the caller's original-case key beside the value in each entry.
     */
    private static class KeyAndValue
    {
        private Object key;
        private Object value;

        public KeyAndValue(Object inKey, Object inValue) {
            key = inKey;
            value = inValue;
        }

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object newValue) {
            value = newValue;
        }
    }
}
