// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.db;

/** The database a statement runs on; the stand-in has one. */
public class DBRoute {
    public static final DBRoute basedata = new DBRoute();
}
