// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    /** True once the record was loaded from or written to the store. */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
