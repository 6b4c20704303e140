/*
 * Runs uniqueness checks for records of the entity named by the service, returning errors rather
 * than throwing. Each check first collects the batch's non-blank key values and loads matching
 * stored rows with one query per key field. It then compares every record against those rows and
 * the rest of the batch through existsOther, which ignores the record's own stored copy via
 * isOther. Natural persons are keyed by name plus id number, others by creating org plus number
 * and by creating org plus name, and a submit operation picks the submit variant of each error.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bd.master.enums.UniquenessErrorEnum;
import kd.bd.master.service.MasterCheckService;
import kd.bd.master.vo.ErrorVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 客商唯一性校验帮助类。
 * 其他数据指主键和主数据内码都与当前数据不同的数据（已保存的数据或同一批次的数据）。
 */
public class MasterCheckHelper {

    private static final String OPERATE_SUBMIT = "submit";

    private static final String SELECT_FIELDS = "id,masterid,number,name,idno,createorg";

    private final MasterCheckService service;

    public MasterCheckHelper(MasterCheckService service) {
        this.service = service;
    }

    /**
     * 自然人校验：创建组织、身份证号必录，名称和身份证号不能与其他数据相同
     *
     * @param persons 自然人数据
     * @param opKey 操作标识
     * @return 校验错误
     */
    public List<ErrorVo> checkPersonData(List<ExtendedDataEntity> persons, String opKey) {
        List<ErrorVo> errors = new ArrayList<>();
        Set<String> idnos = new HashSet<>();
        for (ExtendedDataEntity person : persons) {
            String idno = person.getDataEntity().getString("idno");
            if (StringUtils.isNotBlank(idno)) {
                idnos.add(idno);
            }
        }
        List<DynamicObject> stored = loadStored("idno", idnos);
        // Only the exact key "submit" selects the submit wording; any other operation uses the
        // save wording.
        boolean submit = OPERATE_SUBMIT.equals(opKey);
        for (ExtendedDataEntity person : persons) {
            DynamicObject data = person.getDataEntity();
            // A missing org is reported but does not stop the id-number check, so one person can
            // get two errors.
            if (data.getLong("createorg") == 0L) {
                errors.add(new ErrorVo(person, UniquenessErrorEnum.ORGNOEXIST));
            }
            if (StringUtils.isBlank(data.getString("idno"))) {
                errors.add(new ErrorVo(person, UniquenessErrorEnum.IDCARDNOEXIST));
                // A person without an id number gets no duplicate check.
                continue;
            }
            if (existsOther(person, persons, stored, "name", "idno")) {
                errors.add(new ErrorVo(person,
                        submit ? UniquenessErrorEnum.NAMEANDIDCARDEXITSUMBIT : UniquenessErrorEnum.NAMEANDIDCARDEXIT));
            }
        }
        return errors;
    }

    /**
     * 非自然人校验：创建组织必录，同一创建组织下编码、名称不能与其他数据相同
     *
     * @param others 非自然人数据
     * @param opKey 操作标识
     * @return 校验错误
     */
    public List<ErrorVo> checkOtherData(List<ExtendedDataEntity> others, String opKey) {
        List<ErrorVo> errors = new ArrayList<>();
        Set<String> numbers = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (ExtendedDataEntity other : others) {
            DynamicObject data = other.getDataEntity();
            if (StringUtils.isNotBlank(data.getString("number"))) {
                numbers.add(data.getString("number"));
            }
            if (StringUtils.isNotBlank(data.getString("name"))) {
                names.add(data.getString("name"));
            }
        }
        List<DynamicObject> storedByNumber = loadStored("number", numbers);
        List<DynamicObject> storedByName = loadStored("name", names);
        boolean submit = OPERATE_SUBMIT.equals(opKey);
        for (ExtendedDataEntity other : others) {
            DynamicObject data = other.getDataEntity();
            if (data.getLong("createorg") == 0L) {
                errors.add(new ErrorVo(other, UniquenessErrorEnum.ORGNOEXIST));
                // Unlike persons, a missing org ends checking for this record, since both keys are
                // scoped by org.
                continue;
            }
            // Number and name are checked independently, so a record can collect both errors;
            // blank values are never compared.
            if (StringUtils.isNotBlank(data.getString("number"))
                    && existsOther(other, others, storedByNumber, "createorg", "number")) {
                errors.add(new ErrorVo(other,
                        submit ? UniquenessErrorEnum.ORGNUMBEREXITSUMBIT : UniquenessErrorEnum.ORGNUMBEREXIT));
            }
            if (StringUtils.isNotBlank(data.getString("name"))
                    && existsOther(other, others, storedByName, "createorg", "name")) {
                errors.add(new ErrorVo(other,
                        submit ? UniquenessErrorEnum.ORGNAMEEXITSUMBIT : UniquenessErrorEnum.ORGNAMEEXIT));
            }
        }
        return errors;
    }

    /**
     * 加载字段值在给定值中的已保存数据
     */
    private List<DynamicObject> loadStored(String field, Collection<String> values) {
        // An empty value set returns an empty list without querying.
        if (values.isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.asList(BusinessDataServiceHelper.load(service.getEntityName(), SELECT_FIELDS,
                new QFilter[] {new QFilter(field, "in", values)}));
    }

    /**
     * 已保存数据或同批次数据中是否存在字段值都相同的其他数据
     */
    private static boolean existsOther(ExtendedDataEntity current, List<ExtendedDataEntity> batch,
            List<DynamicObject> stored, String... fields) {
        DynamicObject data = current.getDataEntity();
        // Stored rows are checked first; the batch loop compares by reference so a record never
        // matches itself, and every other pair still passes through isOther.
        for (DynamicObject storedData : stored) {
            if (isOther(data, storedData) && sameValues(data, storedData, fields)) {
                return true;
            }
        }
        for (ExtendedDataEntity batchData : batch) {
            if (batchData != current && isOther(data, batchData.getDataEntity())
                    && sameValues(data, batchData.getDataEntity(), fields)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 主键和主数据内码都不同（新数据的主键、内码为空时视为不同）
     */
    private static boolean isOther(DynamicObject data, DynamicObject another) {
        long pk = data.getLong("id");
        // Example: editing record id 10 finds its own stored row with id 10 and treats it as the
        // same record, so it does not collide with itself.
        if (pk != 0L && pk == another.getLong("id")) {
            return false;
        }
        long masterId = data.getLong("masterid");
        // A record with zero masterid counts as different from every row reaching this line;
        // otherwise a row with the same masterid is not counted as a duplicate.
        return masterId == 0L || masterId != another.getLong("masterid");
    }

    private static boolean sameValues(DynamicObject data, DynamicObject another, String[] fields) {
        for (String field : fields) {
            // Values are compared as strings with Objects.equals, so two nulls count as equal, and
            // every listed field must match.
            if (!Objects.equals(data.getString(field), another.getString(field))) {
                return false;
            }
        }
        return true;
    }
}
