// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.validate;

public enum ErrorLevel {
    /**
     * Only Error here; the platform's enum also has Warning and FatalError.
     */
    Error
}
