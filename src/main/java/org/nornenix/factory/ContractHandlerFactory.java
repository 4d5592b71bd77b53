/*
 * Hands out Word and PDF document handlers, either as lazily created shared instances or as fresh
 * ones. Each handler is set up from ContractConfig.getInstance() at the moment it is created. The
 * shared instances are built under the class lock with double-checked locking and kept in volatile
 * fields. resetHandlers clears them so the next get call builds new ones from the configuration
 * current at that time. Because settings are copied only at creation, a configuration change does
 * not reach an existing shared handler until resetHandlers runs.
 */
package org.nornenix.factory;

import org.nornenix.contract.ContractConfig;
import org.nornenix.core.DocumentHandler;
import org.nornenix.core.PdfHandler;
import org.nornenix.core.impl.DefaultPdfHandler;
import org.nornenix.core.impl.WordDocumentHandler;

/**
 * 处理器工厂类
 * 用于创建和管理文档处理器实例，避免重复创建相同配置的处理器
 * <p>
 * 使用单例模式确保处理器只被创建一次，并按全局配置进行设置
 */
public final class ContractHandlerFactory {

    /**
     * Word文档处理器单例实例
     */
    private static volatile DocumentHandler wordDocumentHandler;

    /**
     * PDF处理器单例实例
     */
    private static volatile PdfHandler pdfHandler;

    /**
     * 私有构造函数，防止实例化
     */
    private ContractHandlerFactory() {
        // Throwing here makes even reflective instantiation fail, not just ordinary construction.
        throw new UnsupportedOperationException("工厂类不应该被实例化");
    }

    /**
     * 获取Word文档处理器实例（单例模式）
     * <p>
     * 该方法确保Word文档处理器只被创建一次，
     * 除非调用 {@link #resetHandlers()} 重置后才会重新创建实例。
     *
     * @return Word文档处理器实例
     */
    public static DocumentHandler getWordDocumentHandler() {
        // 双重检查锁定模式
        if (wordDocumentHandler == null) {
            // Both getters and resetHandlers lock on the class object, so creation and reset never
            // interleave.
            synchronized (ContractHandlerFactory.class) {
                if (wordDocumentHandler == null) {
                    // The handler is fully configured in a local variable before it is stored, so
                    // a thread that reads the volatile field without the lock never sees an
                    // unconfigured instance.
                    DocumentHandler handler = new WordDocumentHandler();
                    configureHandler(handler);
                    wordDocumentHandler = handler;
                }
            }
        }
        return wordDocumentHandler;
    }

    /**
     * 获取PDF处理器实例（单例模式）
     * <p>
     * 该方法确保PDF处理器只被创建一次，
     * 除非调用 {@link #resetHandlers()} 重置后才会重新创建实例。
     *
     * @return PDF处理器实例
     */
    public static PdfHandler getPdfHandler() {
        // 双重检查锁定模式
        if (pdfHandler == null) {
            synchronized (ContractHandlerFactory.class) {
                if (pdfHandler == null) {
                    PdfHandler handler = new DefaultPdfHandler();
                    configureHandler(handler);
                    pdfHandler = handler;
                }
            }
        }
        return pdfHandler;
    }

    /**
     * 创建新的Word文档处理器实例（非单例模式）
     * <p>
     * 通常情况下应该使用 {@link #getWordDocumentHandler()} 方法获取单例实例，
     * 只有在需要独立实例时才使用此方法。
     *
     * @return 新的Word文档处理器实例
     */
    public static DocumentHandler createWordDocumentHandler() {
        // Each call builds and configures a new handler from the configuration at that moment. It
        // is never stored, so resetHandlers has no effect on it.
        DocumentHandler handler = new WordDocumentHandler();
        configureHandler(handler);
        return handler;
    }

    /**
     * 创建新的PDF处理器实例（非单例模式）
     * <p>
     * 通常情况下应该使用 {@link #getPdfHandler()} 方法获取单例实例，
     * 只有在需要独立实例时才使用此方法。
     *
     * @return 新的PDF处理器实例
     */
    public static PdfHandler createPdfHandler() {
        PdfHandler handler = new DefaultPdfHandler();
        configureHandler(handler);
        return handler;
    }

    /**
     * 配置处理器实例
     * 根据全局配置设置处理器的相关属性
     *
     * @param handler 待配置的处理器实例
     */
    private static void configureHandler(Object handler) {
        // Dispatch is on the concrete classes: a WordDocumentHandler receives the template markers
        // and the font path, a DefaultPdfHandler receives only the font path, and any other object
        // is left unchanged.
        if (handler instanceof WordDocumentHandler) {
            WordDocumentHandler wordHandler = (WordDocumentHandler) handler;
            ContractConfig config = ContractConfig.getInstance();
            wordHandler.setTemplatePrefixSuffix(
                    config.getTemplatePrefix(),
                    config.getTemplateSuffix()
            );
            wordHandler.setDefaultFontPath(config.getDefaultFontPath());
        } else if (handler instanceof DefaultPdfHandler) {
            DefaultPdfHandler pdfHandler = (DefaultPdfHandler) handler;
            ContractConfig config = ContractConfig.getInstance();
            pdfHandler.setDefaultFontPath(config.getDefaultFontPath());
        }
    }

    /**
     * 重置所有处理器实例（线程安全）
     * <p>
     * 当全局配置发生变化时，应调用此方法重置处理器实例，
     * 以确保后续获取的处理器实例使用最新的配置。
     */
    public static void resetHandlers() {
        synchronized (ContractHandlerFactory.class) {
            // Callers that already hold the old instances keep using them; only later getter calls
            // create new handlers.
            wordDocumentHandler = null;
            pdfHandler = null;
        }
    }
}
