// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Called by the host when base data moves to another organisation or is modified for one. */
public interface IBaseDataCtrlPlugin {

    /** Moves the records to the org; id -> message for each refused one. */
    default Map<Long, String> orgPermChangeCheck(List<Long> ids, DynamicObject org) {
        return Collections.emptyMap();
    }

    Boolean chectDuplicate(String entityKey, Long orgId, List<Long> ids);

    QFilter getExtendOrgQFilter();

    default boolean handleModify(DynamicObject dataInfo) {
        return true;
    }

    default boolean checkNeedCustomData(String entityType, DynamicObject dataInfo) {
        return false;
    }
}
