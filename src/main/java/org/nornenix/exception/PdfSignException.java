package org.nornenix.exception;

import java.security.GeneralSecurityException;

/**
 * PDF签名异常
 * 处理在PDF签名过程中可能出现的异常
 */
public class PdfSignException extends GeneralSecurityException {

    /**
     * 构造方法
     * @param message 异常信息
     */
    public PdfSignException(String message) {
        // As a GeneralSecurityException, this is a checked exception and is caught by handlers for
        // GeneralSecurityException.
        super(message);
    }

    /**
     * 构造方法
     * @param message 异常信息
     * @param cause 原始异常
     */
    public PdfSignException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 构造方法
     * @param cause 原始异常
     */
    public PdfSignException(Throwable cause) {
        super(cause);
    }
}
