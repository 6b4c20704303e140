package kd.bd.master.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;

/**
 * 主数据工具类
 */
public class MasterDataUtil {

    /**
     * 获取数据主键：数据取主键，Long 直接返回，其他为 0
     *
     * @param data 数据或主键
     * @return 主键
     */
    public static Long getDataPkByType(Object data) {
        return GroupStandardUtils.getDataByType(data);
    }

    /**
     * 构造单条数据的操作错误信息
     *
     * @param obj 数据
     * @param exp 业务异常
     * @param title 错误标题
     * @return 错误信息
     */
    public static ValidationErrorInfo buildErrMessage(DynamicObject obj, KDBizException exp, String title) {
        // Code comes from the exception's ErrorCode, the message from the exception text. The
        // level is always Error.
        return new ValidationErrorInfo("", obj.getPkValue(), 0, 0, exp.getErrorCode().getCode(), title,
                exp.getMessage(), ErrorLevel.Error);
    }
}
