package org.nornenix.contract;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.nornenix.template.TemplateContext;
import org.nornenix.template.strategy.WordTemplateStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 合同管理器
 * 统一管理合同模板和生成过程
 */
public class ContractManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContractManager.class);
    
    /**
     * 模板缓存，将模板内容内存化
     * Templates are held as raw bytes in a concurrent map. Each generation call writes them out to
     * its own temp .docx file, because TemplateContext is given a file path rather than bytes.
     */
    private final Map<String, byte[]> templateCache = new ConcurrentHashMap<>();
    
    /**
     * 私有构造函数
     */
    private ContractManager() {
    }
    
    /**
     * 加载模板到内存中
     * @param templateId 模板ID
     * @param templateFile 模板文件路径
     * @return 当前管理器
     * @throws IOException 如果加载失败
     */
    public ContractManager loadTemplate(String templateId, String templateFile) throws IOException {
        LOGGER.info("加载模板: {} -> {}", templateId, templateFile);
        File file = new File(templateFile);
        if (!file.exists()) {
            throw new IOException("模板文件不存在: " + templateFile);
        }
        byte[] content = Files.readAllBytes(file.toPath());
        // An existing entry with the same id is replaced, so the last load wins. The bytes are
        // read once, so later edits to the file on disk are not seen until the template is loaded
        // again.
        templateCache.put(templateId, content);
        LOGGER.info("模板加载成功: {}, 大小: {} 字节", templateId, content.length);
        return this;
    }
    
    /**
     * 生成合同
     * @param templateId 模板ID
     * @param data 合同数据
     * @param outputPath 输出路径
     * @return 是否成功
     * @throws IOException 如果生成失败
     */
    public boolean generateContract(String templateId, Map<String, Object> data, String outputPath) throws IOException {
        // An unknown id returns false instead of throwing. Errors raised while rendering still
        // propagate as exceptions.
        if (!templateCache.containsKey(templateId)) {
            LOGGER.warn("模板不存在: {}", templateId);
            return false;
        }
        
        LOGGER.info("生成合同: {} -> {}", templateId, outputPath);
        
        // 创建临时文件用于替换占位符
        String tempFilePath = createTempTemplateFile(templateId);
        
        // The finally block deletes the temp file whether rendering succeeds or throws.
        try {
            // 创建模板上下文
            TemplateContext templateContext = new TemplateContext(new WordTemplateStrategy(), tempFilePath);
            
            // 渲染模板
            templateContext.render(outputPath, data);
            LOGGER.info("合同生成成功: {}", outputPath);
            return true;
        } finally {
            // 删除临时文件
            deleteTempFile(tempFilePath);
        }
    }
    
    /**
     * 生成PDF格式合同
     * @param templateId 模板ID
     * @param data 合同数据
     * @param outputPdfPath 输出PDF路径
     * @param fontPath 字体路径（可选）
     * @return 是否成功
     * @throws IOException 如果生成失败
     */
    public boolean generatePdfContract(String templateId, Map<String, Object> data, String outputPdfPath, String fontPath) throws IOException {
        if (!templateCache.containsKey(templateId)) {
            LOGGER.warn("模板不存在: {}", templateId);
            return false;
        }
        
        LOGGER.info("生成PDF合同: {} -> {}", templateId, outputPdfPath);
        
        // 创建临时文件用于替换占位符
        String tempFilePath = createTempTemplateFile(templateId);
        
        try {
            // 创建模板上下文
            TemplateContext templateContext = new TemplateContext(new WordTemplateStrategy(), tempFilePath);
            
            // 渲染模板并转换为PDF
            templateContext.renderToPdf(outputPdfPath, data, fontPath);
            LOGGER.info("PDF合同生成成功: {}", outputPdfPath);
            return true;
        } finally {
            // 删除临时文件
            deleteTempFile(tempFilePath);
        }
    }
    
    /**
     * 生成PDF格式合同（使用默认字体）
     * @param templateId 模板ID
     * @param data 合同数据
     * @param outputPdfPath 输出PDF路径
     * @return 是否成功
     * @throws IOException 如果生成失败
     */
    public boolean generatePdfContract(String templateId, Map<String, Object> data, String outputPdfPath) throws IOException {
        // Passes a null font path, which leaves the choice of font to renderToPdf.
        return generatePdfContract(templateId, data, outputPdfPath, null);
    }
    
    /**
     * 清空模板缓存
     */
    public void clearTemplateCache() {
        templateCache.clear();
        LOGGER.info("模板缓存已清空");
    }
    
    /**
     * 移除特定模板
     * @param templateId 模板ID
     */
    public void removeTemplate(String templateId) {
        if (templateCache.containsKey(templateId)) {
            templateCache.remove(templateId);
            LOGGER.info("已移除模板: {}", templateId);
        } else {
            // Removing an unknown id only logs a warning and never throws.
            LOGGER.warn("模板不存在，无法移除: {}", templateId);
        }
    }
    
    /**
     * 获取缓存的模板数量
     * @return 模板数量
     */
    public int getTemplateCacheSize() {
        return templateCache.size();
    }
    
    /**
     * 检查模板是否存在
     * @param templateId 模板ID
     * @return 是否存在
     */
    public boolean hasTemplate(String templateId) {
        return templateCache.containsKey(templateId);
    }
    
    /**
     * 从缓存中创建临时模板文件
     * @param templateId 模板ID
     * @return 临时文件路径
     * @throws IOException 如果创建失败
     */
    private String createTempTemplateFile(String templateId) throws IOException {
        byte[] template = templateCache.get(templateId);
        if (template == null) {
            throw new IOException("模板不存在: " + templateId);
        }
        // createTempFile picks a unique name on every call, so concurrent generations of the same
        // template never write to the same file.
        File tempFile = File.createTempFile("contract-template-", ".docx");
        Files.write(tempFile.toPath(), template);
        return tempFile.getAbsolutePath();
    }
    
    /**
     * 删除临时文件
     * @param filePath 文件路径
     */
    private void deleteTempFile(String filePath) {
        try {
            Files.deleteIfExists(new File(filePath).toPath());
            LOGGER.debug("已删除临时文件: {}", filePath);
        } catch (IOException e) {
            // A failed delete is only logged. Because it runs in the finally block, it cannot
            // replace the render result or a render exception.
            LOGGER.warn("删除临时文件失败: {}", filePath, e);
        }
    }
    
    /**
     * 构建器类
     */
    public static class Builder {
        /**
         * One manager instance is shared by every build() call. Each call loads all registered
         * templates into it again and returns that same instance.
         */
        private final ContractManager manager = new ContractManager();
        private final Map<String, String> templateFilePaths = new HashMap<>();
        
        /**
         * 添加模板文件路径
         * @param templateId 模板ID
         * @param templateFile 模板文件路径
         * @return 构建器
         */
        public Builder addTemplate(String templateId, String templateFile) {
            templateFilePaths.put(templateId, templateFile);
            return this;
        }
        
        /**
         * 构建合同管理器
         * @return 合同管理器
         * @throws IOException 如果加载模板失败
         */
        public ContractManager build() throws IOException {
            // Templates load in HashMap order, not in the order they were added, and a repeated id
            // keeps only its last path. The first missing file aborts the build with an
            // IOException, but templates loaded before it stay in the manager.
            for (Map.Entry<String, String> entry : templateFilePaths.entrySet()) {
                manager.loadTemplate(entry.getKey(), entry.getValue());
            }
            return manager;
        }
    }
}
