/*
 * Stand-in for the business platform's transaction scopes: a required scope joins the running transaction of the
 * stand-in's database or starts one.
 */
package kd.bos.db.tx;

import kd.bos.db.StandInDatabase;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        StandInDatabase.begin();
        return new TXHandle();
    }
}
