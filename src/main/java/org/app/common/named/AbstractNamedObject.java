package org.app.common.named;

import org.app.base.BaseObject;

public abstract class AbstractNamedObject extends BaseObject {
    protected String cachedName;

    // Caches the inherited string with everything up to its last '.' removed.
    @Override
    public String toString() {
        if (cachedName == null) {
            cachedName = super.toString();
            // With no '.', lastIndexOf returns -1, so the whole string is kept.
            cachedName = cachedName.substring(cachedName.lastIndexOf('.') + 1);
        }
        return cachedName;
    }
}
