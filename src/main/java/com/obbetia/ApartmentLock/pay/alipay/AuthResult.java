/*
 * Result map of an Alipay authorization: resultStatus, memo and a result of "key=value" pairs
 * joined by '&' that holds result_code ("200" granted); removeBrackets strips quotes around values.
 */
package com.obbetia.ApartmentLock.pay.alipay;

import java.util.Map;

/**
 * Parses the raw map once in the constructor and keeps the pieces. resultCode is taken from the
 * '&'-joined result string; a null map or null result leaves the fields unset.
 */
public class AuthResult {
    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        // With a null map every field stays null, and toString prints "null" in each slot.
        if (rawResult == null) return;
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (result == null) return;
        // Every pair is checked, so when result_code appears twice the last one wins.
        for (String pair : result.split("&")) {
            if (pair.startsWith("result_code=")) {
                resultCode = pair.substring("result_code=".length());
                // For result "a=1&result_code=\"200\"&b=2", removeBrackets gives "200" and without
                // it gives "\"200\"". The length check keeps a lone quote from matching both ends,
                // since substring(1, 0) would throw.
                if (removeBrackets && resultCode.length() >= 2 && resultCode.startsWith("\"") && resultCode.endsWith("\"")) {
                    resultCode = resultCode.substring(1, resultCode.length() - 1);
                }
            }
        }
    }

    public String getResultStatus() { return resultStatus; }
    public String getResultCode() { return resultCode; }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
