// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo(String billNo, Object pkValue, int dataIndex, int rowIndex, String errorCode, String title,
            String message, ErrorLevel level) {
        // billNo and rowIndex are dropped here, unlike the platform's class.
        super(pkValue, dataIndex, errorCode, title, message, level);
    }
}
