/*
 * Renders a Word template to a file or a PDF by turning the caller's Object-valued parameters into
 * a String map and passing it to a DocumentHandler. Both render methods follow the same path: log,
 * convert through convertParams, delegate to the handler, log again. The prefix and suffix
 * settings and the handler are fixed at construction, and convertParams reads them on every call.
 */
package org.nornenix.template.strategy;

import java.io.IOException;
import java.util.Map;

import org.nornenix.core.DocumentHandler;
import org.nornenix.factory.ContractHandlerFactory;
import org.nornenix.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Word模板渲染策略
 * 实现Word模板的渲染和PDF转换
 */
public class WordTemplateStrategy implements TemplateRenderStrategy {
    private static final Logger LOGGER = LoggerFactory.getLogger(WordTemplateStrategy.class);
    
    /**
     * Chooses which StringUtil conversion convertParams uses; prefix and suffix are read only when
     * this is true.
     */
    private final boolean usePrefix;
    private final String prefix;
    private final String suffix;
    private final DocumentHandler documentHandler;
    
    /**
     * 默认构造函数
     */
    public WordTemplateStrategy() {
        // Turns prefixing on, with StringUtil's default markers and the Word handler from
        // ContractHandlerFactory.
        this(true, StringUtil.DEFAULT_PREFIX, StringUtil.DEFAULT_SUFFIX, ContractHandlerFactory.getWordDocumentHandler());
    }
    
    /**
     * 仅设置是否使用前后缀的构造函数
     * 
     * @param usePrefix 是否使用前后缀
     */
    public WordTemplateStrategy(boolean usePrefix) {
        this(usePrefix, StringUtil.DEFAULT_PREFIX, StringUtil.DEFAULT_SUFFIX, ContractHandlerFactory.getWordDocumentHandler());
    }
    
    /**
     * 完整参数构造函数
     * 
     * @param usePrefix 是否使用前后缀
     * @param prefix 前缀
     * @param suffix 后缀
     * @param documentHandler 文档处理器
     */
    public WordTemplateStrategy(boolean usePrefix, String prefix, String suffix, DocumentHandler documentHandler) {
        this.usePrefix = usePrefix;
        this.prefix = prefix;
        this.suffix = suffix;
        this.documentHandler = documentHandler;
    }
    
    @Override
    public void render(String templatePath, String outputPath, Map<String,Object> params) throws IOException {
        LOGGER.debug("渲染Word模板: {} -> {}", templatePath, outputPath);
        // Conversion runs before the handler call, so the handler only ever receives String
        // values.
        Map<String, String> stringParams = convertParams(params);
        documentHandler.replaceTemplate(templatePath, outputPath, stringParams);
        LOGGER.debug("Word模板渲染完成");
    }
    
    @Override
    public void renderToPdf(String templatePath, String pdfPath, Map<String,Object> params, String fontPath) throws IOException {
        LOGGER.debug("渲染Word模板并转换为PDF: {} -> {}", templatePath, pdfPath);
        Map<String, String> stringParams = convertParams(params);
        // fontPath is passed through unchanged; it is null when reached through TemplateContext's
        // two-argument renderToPdf.
        documentHandler.replaceTemplateAndConvertToPdf(templatePath, pdfPath, stringParams, fontPath);
        LOGGER.debug("Word模板渲染并转换为PDF完成");
    }
    
    /**
     * 转换参数类型
     * 按配置处理前后缀
     * 
     * @param params 原始参数
     * @return 转换后的参数
     */
    private Map<String, String> convertParams(Map<String, Object> params) {
        // When false, the configured prefix and suffix are ignored entirely.
        if (usePrefix) {
            return StringUtil.objectMapToStringMap(params, true, prefix, suffix);
        } else {
            return StringUtil.objectMapToStringMapNoPrefix(params);
        }
    }
}
