// Stand-in for the host platform: an entity schema (also the row type of an entry)
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class MainEntityType {
    private final String name;
    private final LocaleString displayName;
    private final DataEntityPropertyCollection properties;

    MainEntityType(String name, String displayName, DataEntityPropertyCollection properties) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
