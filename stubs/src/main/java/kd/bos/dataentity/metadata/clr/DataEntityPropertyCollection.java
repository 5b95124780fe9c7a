// Stand-in for the host platform: the fields of an entity schema by name (includes "id")
package kd.bos.dataentity.metadata.clr;

import java.util.LinkedHashMap;

public class DataEntityPropertyCollection extends LinkedHashMap<String, DataEntityProperty> {
}
