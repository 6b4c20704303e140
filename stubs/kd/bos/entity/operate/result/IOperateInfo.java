// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
