// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.property;

/** The reference of a tree record to its parent. */
public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp(String name, String refEntity) {
        super(name, refEntity);
    }

    /** Separator of long numbers and full names. */
    public String getLongNumberDLM() {
        // Fixed here; the platform gives the separator set on the field.
        return ".";
    }
}
