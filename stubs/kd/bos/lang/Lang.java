// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
