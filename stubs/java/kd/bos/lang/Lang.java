// Stand-in of the platform's language enum: the host runs in Chinese.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    /**
     * Always zh_CN here; the platform returns the current session's language.
     */
    public static Lang get() {
        return zh_CN;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    /** The language tag, e.g. "zh-CN". */
    public String getLangTag() {
        return name().replace('_', '-');
    }
}
