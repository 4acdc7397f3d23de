package com.brivira.cfm2;

import com.brivira.utils.MessageUtil;

/**
 * CFM2Exception holds all exceptions thrown by the BriviraJNI interface.
 *
 */
public class CFM2Exception extends Exception {
    private static final long serialVersionUID = 1L;
    private int status;
    private String message;

    private String call;

    private void setCall(String call) {
        this.call = call;
    }

    @Override
    public String getMessage() {
        if (this.message != null) {
            return this.message;
        }
        switch (getStatus()) {
        // Explicit text set through the message constructor takes precedence over any status
        // mapping below.
        case Util.RET_MIN_SRV_FAIL:
            return MessageUtil.getError("KEY_CREATE_MIN_SERVER_FAILED");
        case Util.RET_MIN_SRV_CLEANUP_FAIL:
            return MessageUtil.getError("KEYCREATE_MIN_SERVER_CLEANUP_FAILED");
        // This status reports its text with the hex and error text of RET_CLUSTER_OPERATION_FAIL rather than its
        // own value, and adds a hint about login credentials.
        case Util.LOGIN_RET_CLUSTER_OPERATION_FAIL:
            String hexStatus = Integer.toHexString(Util.RET_CLUSTER_OPERATION_FAIL);
            String cfm2Error = Util.getCfmErrorText(Util.RET_CLUSTER_OPERATION_FAIL);
            return MessageUtil.getError("HARDWARE_CALL_FAILED", call, hexStatus, cfm2Error + "Make sure to pass proper login credentials");
        case Util.LOGIN_RET_NO_CREDENTIALS_FOUND:
            return MessageUtil.getError("CREDENTIALS_NOT_FOUND");
        case Util.LOGIN_RET_USER_ALREADY_LOGGED_IN:
            return MessageUtil.getError("RET_USER_ALREADY_LOGGED_IN");
        case Util.LOGIN_RET_USER_CREDS_INVALID:
            return MessageUtil.getError("INVALID_USER_CREDENTIALS");
        case Util.RET_EC_UNSUPPORTED_CURVE:
            return MessageUtil.getError("EC_UNSUPPORTED_CURVE");
        // Any other status is reported with the name of the failing call, its hex form and the
        // library's error text.
        default:
            return MessageUtil.getError("HARDWARE_CALL_FAILED", call, Integer.toHexString(getStatus()), Util.getCfmErrorText(getStatus()));
        }
    }

    /**
     * True when the cause chain holds a CFM2Exception whose status is a cluster error or a client
     * disconnect.
     */
    public static boolean isRetryableNetworkError(Throwable ex) {
        return isClusterError(ex) || isClientDisconnectError(ex);
    }

    /**
     * Walks the cause chain to the first CFM2Exception only; a null input or a chain without one
     * yields false.
     */
    public static boolean isClusterError(Throwable ex) {
        while (ex != null && !(ex instanceof CFM2Exception)) {
            ex = ex.getCause();
        }
        return ex != null ? ((CFM2Exception) ex).isClusterError() : false;
    }
    
    /**
     * Checks the exception itself first, then the first CFM2Exception among its causes; later ones
     * are not examined.
     */
    public static boolean isClientDisconnectError(Throwable ex) {
        if (null == ex) {
            return false;
        }
        if (ex instanceof CFM2Exception) {
            return ((CFM2Exception) ex).isClientDisconnectedError();
        }
        // A CFM2Exception may be nested under one of the causes of the
        // exception, so go through the whole cause list.
        Throwable cause = ex.getCause();
        while (cause != null && !(cause instanceof CFM2Exception)) {
            cause = cause.getCause();
        }
        return (cause != null) ? ((CFM2Exception) cause).isClientDisconnectedError() : false;
    }
    
    /**
     * Same lookup as isClientDisconnectError: the exception itself, else the first CFM2Exception
     * in its cause chain.
     */
    public static boolean isAuthenticationFailure(Throwable ex) {
        if (null == ex) {
            return false;
        }
        if (ex instanceof CFM2Exception) {
            return ((CFM2Exception) ex).isAuthenticationFailure();
        }
        Throwable cause = ex.getCause();
        // Find the first CFM2Exception in exception chain (if present).
        while (cause != null && !(cause instanceof CFM2Exception)) {
            cause = cause.getCause();
        }
        return (cause != null) ? ((CFM2Exception) cause).isAuthenticationFailure() : false;
    }

    /**
     * Default constructor that initializes status with -1
     */
    @Deprecated
    public CFM2Exception() {
        // A status of -1 matches none of the classification lists, so these exceptions never count
        // as retryable or as authentication failures.
        setStatus(-1);
    }

    /**
     * Convenience constructor that initializes CFM2Exception with status and name of the call
     */
    @Deprecated
    public CFM2Exception(int status, String call) {
        setStatus(status);
        setCall(call);
    }

    /**
     * Convenience constructor that initializes CFM2Exception with message
     */
    @Deprecated
    public CFM2Exception(String message) {
        // Status stays 0 here, and getMessage returns this text rather than a mapped one.
        this.message = message;
    }

    /**
     * @return the current status of this CFM2Exception instance in integer value
     */
    public int getStatus() {
        return status;
    }

    /**
     * Sets current status of the exception with the given value
     */
    private void setStatus(int status) {
        this.status = status;
    }


    /**
     * Statuses counted as login or credential failures, including the ones getMessage maps to
     * credential messages.
     */
    private boolean isAuthenticationFailure() {
        switch(getStatus()) {
            case Util.LOGIN_RET_NO_CREDENTIALS_FOUND:
            case Util.LOGIN_RET_USER_CREDS_INVALID:
            case Util.ERR_READ_PUBLIC_KEY:
            case Util.RET_INVALID_PARTITION_ID:
            case 198:
            case Util.RET_USER_DOES_NOT_EXIST:
            case Util.LIQUIDSECURITY_INVALID_USER:
            case Util.LOGIN_RET_CLUSTER_OPERATION_FAIL:
            case 1073741905:
            case 1073741904:
            case Util.RET_USER_PIN_NOT_INITIALIZED:
            case Util.RET_USER_LOGIN_FAILURE:
            case Util.LOGIN_RET_USER_ALREADY_LOGGED_IN:
                return true;
            default:
                return false;
        }
    }

    /**
     * Status RET_CLUSTER_OPERATION_FAIL is also the code whose text getMessage reuses for the credentials hint.
     */
    private boolean isClusterError() {
        switch (getStatus()) {
            case Util.RET_CLUSTER_OPERATION_FAIL:
            case 805306498:
            case 805306504:
                return true;
            default:
                return false;
        }
    }
    
    private boolean isClientDisconnectedError() {
        switch(getStatus()) {
            case Util.LIQUIDSECURITY_SOCKET_CONNECT:
            case Util.LIQUIDSECURITY_SOCKET_SND_TIMEOUT:
            case Util.LIQUIDSECURITY_SOCKET_SND_ERROR:
            case Util.LIQUIDSECURITY_SOCKET_SND_PEER_DOWN:
            case Util.LIQUIDSECURITY_SOCKET_SND_PARTIAL_FATAL:
            case Util.LIQUIDSECURITY_SOCKET_RCV_PEER_DOWN:
                return true;
            default:
                return false;
        }
    }
}
