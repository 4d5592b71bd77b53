package org.nornenix.exception;

import java.io.IOException;

/**
 * PDF处理异常
 * 处理在添加印章、签名等PDF操作过程中可能出现的异常
 */
public class PdfProcessException extends IOException {

    /**
     * 构造方法
     * @param message 异常信息
     * @param cause 原始异常
     */
    public PdfProcessException(String message, Throwable cause) {
        // An IOException, so it passes through the methods that declare IOException.
        super(message, cause);
    }
}
