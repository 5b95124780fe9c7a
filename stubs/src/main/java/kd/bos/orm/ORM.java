// Stand-in for the host platform: id generation over the in-memory database
package kd.bos.orm;

import host.Database;

public class ORM {
    private static final ORM INSTANCE = new ORM();

    public static ORM create() {
        return INSTANCE;
    }

    public long[] genLongIds(String entity, int count) {
        return Database.genIds(count);
    }
}
