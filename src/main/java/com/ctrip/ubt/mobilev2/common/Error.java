/*
 * Describes an SDK-internal failure by domain, message, an optional exception and extra text, plus
 * a code and a customer message that are set afterwards. equals and hashCode use the same four
 * fields, which keeps the two consistent when errors serve as keys.
 */
package com.ctrip.ubt.mobilev2.common;

import com.ctrip.ubt.mobile.util.SystemUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An SDK-internal error as reported by ErrorHandler/HttpErrorHandler. A plain value, not a
 * Throwable: two errors are equal when domain, message, code and ext match, whatever exception
 * they carry, so equal errors share one count and a fatal kind is sent once.
 */
public class Error {

    private final String domain;
    private final String message;
    private final Throwable exception;
    private final String ext;
    /**
     * code can be changed yet is part of equals and hashCode, so set it before the error goes into
     * a hash map or set; changing it later changes its hash.
     */
    private String code;
    /**
     * customerMessage is outside equality, so errors that differ only in it compare equal.
     */
    private String customerMessage;

    public Error(String domain, String message) {
        this(domain, message, null, null);
    }

    public Error(String domain, String message, Throwable e) {
        this(domain, message, e, null);
    }

    public Error(String domain, String message, Throwable e, String ext) {
        this.domain = domain;
        this.message = message;
        this.exception = e;
        this.ext = ext;
    }

    public String getDomain() {
        return domain;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCustomerMessage() {
        return customerMessage;
    }

    public void setCustomerMessage(String customerMessage) {
        this.customerMessage = customerMessage;
    }

    public String getStackString() {
        // The full stack trace as text, or "" when no exception was given.
        return exception == null ? "" : SystemUtil.getStackTrace(exception);
    }

    public Map<String, Object> toUserData() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("domain", domain);
        data.put("code", code);
        data.put("ext", ext);
        data.put("customerMessage", customerMessage);
        // Only the exception's class name goes into the data, never its message or stack; ""
        // stands for no exception.
        data.put("exception", exception == null ? "" : exception.getClass().getName());
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Error)) {
            return false;
        }
        Error other = (Error) o;
        // Objects.equals lets a null field match null, so two errors with no code are equal when
        // the other fields match.
        return Objects.equals(domain, other.domain)
                && Objects.equals(message, other.message)
                && Objects.equals(code, other.code)
                && Objects.equals(ext, other.ext);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, message, code, ext);
    }

    @Override
    public String toString() {
        // The exception is left out of the text.
        return "Error{domain=" + domain + ", code=" + code + ", message=" + message
                + ", ext=" + ext + ", customerMessage=" + customerMessage + "}";
    }
}
