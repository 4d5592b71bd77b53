package org.nornenix.exception;

import java.io.IOException;

/**
 * 文档处理异常
 * 处理在Word模板替换和转换PDF过程中可能出现的异常
 */
public class DocumentProcessException extends IOException {

    /**
     * 构造方法
     * @param message 异常信息
     * @param cause 原始异常
     */
    public DocumentProcessException(String message, Throwable cause) {
        // An IOException, so it passes through the methods that declare IOException.
        super(message, cause);
    }
}
