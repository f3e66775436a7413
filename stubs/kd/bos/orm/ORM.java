/*
 * Stand-in for the business platform's ORM entry point: hands out ids from the stand-in database's sequence.
 */
package kd.bos.orm;

import kd.bos.db.StandInDatabase;
import kd.bos.entity.EntityType;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(EntityType type, int count) {
        return StandInDatabase.nextIds(count);
    }

    public long genLongId(String entity) {
        return StandInDatabase.nextIds(1)[0];
    }
}
