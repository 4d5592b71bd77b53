package org.nornenix.exception;

import java.io.IOException;

/**
 * PDF验签异常
 * 处理在验证PDF数字签名过程中可能出现的异常
 */
public class PdfValidationException extends IOException {

    /**
     * 构造方法
     * @param message 异常信息
     * @param cause 原始异常
     */
    public PdfValidationException(String message, Throwable cause) {
        // An IOException, so it passes through the methods that declare IOException.
        super(message, cause);
    }
}
