/*
 * Splits the payment SDK's result text into three parts at construction, and can rebuild the text
 * from those parts.
 */
package com.lanvezo.app.pay.alipay;

/** The Alipay SDK's answer text: resultStatus={..};memo={..};result={..}. A missing part reads as null. */
public class AlipayResult {

    private final String resultStatus;
    private final String memo;
    private final String result;

    public AlipayResult(String raw) {
        resultStatus = value(raw, "resultStatus");
        memo = value(raw, "memo");
        result = value(raw, "result");
    }

    private static String value(String raw, String key) {
        if (raw == null) {
            return null;
        }
        String prefix = key + "={";
        int start = raw.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        // Each part ends at the next "};". The last part has no such marker, so it ends at the
        // final '}'. For "resultStatus={A};memo={B};result={C}", result starts after "result={"
        // and ends at the last '}', giving C.
        int end = raw.indexOf("};", start);
        if (end < 0) {
            end = raw.lastIndexOf('}');
        }
        return end < start ? null : raw.substring(start, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultInfo() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
