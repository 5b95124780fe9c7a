// Stand-in for the host platform: one typed field of an entity schema
package kd.bos.dataentity.metadata.clr;

import kd.bos.entity.MainEntityType;

public class DataEntityProperty {
    private final String name;
    /** text, long, int, decimal, boolean, date, ref or entry */
    private final String type;
    private final String refEntity;
    private final MainEntityType entryType;

    public DataEntityProperty(String name, String type, String refEntity, MainEntityType entryType) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public MainEntityType getEntryType() {
        return entryType;
    }
}
