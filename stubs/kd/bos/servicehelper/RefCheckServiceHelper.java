// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.Map;

import kd.bos.standin.Store;

/** The host's reference check. */
public class RefCheckServiceHelper {

    /**
     * pk -> the entity whose stored records refer to it (entry fields too); entities in
     * ignoreEntities don't count, nor does a record referring to itself.
     */
    public static Map<Object, String> checkRefs(String entity, Collection<?> pks, Collection<String> ignoreEntities) {
        return Store.references(entity, pks, ignoreEntities);
    }
}
